/*
 * Tests the app's measuring screens under Robolectric, each opened from the main screen after a
 * fresh install, with the level connected and tilted to X 1.25°, Y -0.50°. Each test changes the
 * tilt, clicks icons, taps labelled controls and advances the clock, then checks texts, drawables,
 * background colours, vibration, dialogs and the saved picture. The small helpers read what a
 * screen shows through Robolectric shadows. After a change, many steps wait routine_PERIOD before
 * reading the result.
 */
package com.brarelix.machinistlevelsync;

import static com.brarelix.machinistlevelsync.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.wooplr.spotlight.SpotlightView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The four screens' jobs, each opened from the main screen with the stand-in level connected. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own level object at this
	 * address.
	 */
	StandInLevel level = new StandInLevel("Level 1300", "00:11:22:33:44:01");
	MainActivity main;

	@Before
	public void setUp() {
		freshInstall();
		// The tilt is set before connecting, so the first readings every screen shows are X 1.25°
		// and Y -0.50°.
		level.tilt(1.25, -0.5);
		main = connected(level);
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from, so it can be compared
	 * with R.drawable ids.
	 */
	private static int drawn(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The cast needs the view's background to be a plain ColorDrawable; any other background
	 * throws ClassCastException.
	 */
	private static int background(Activity screen, int id) {
		return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	/**
	 * The shadow records the length of the last vibration; 0 means none yet.
	 */
	private static long vibrated(Activity screen) {
		return shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void singleAxisShowsXThenYLevelAndOverRange() {
		AngleMeterActivity screen = open(main, "Single axis", AngleMeterActivity.class);
		assertEquals("Single axis", screen.getSupportActionBar().getTitle());
		assertEquals("X: 1.25°", text(screen, R.id.textView_anglemeter_x));
		// A positive X (1.25°) is drawn as x_right; the negative Y (-0.50°) below is drawn as
		// y_down.
		assertEquals(R.drawable.x_right, drawn(screen, R.id.imageView_x_device_display));
		tap(screen, "Y");
		idle(AngleMeterActivity.routine_PERIOD);
		assertEquals("Y: -0.50°", text(screen, R.id.textView_anglemeter_y));
		assertEquals(R.drawable.y_down, drawn(screen, R.id.imageView_y_device_display));
		assertEquals(screen.getResources().getColor(R.color.white), background(screen, R.id.LinearLayout_background));
		tilt(level, 0.3, 0.005);
		// Only the shown axis counts: Y at 0.005° turns the background green even though X is
		// 0.3°.
		assertEquals(screen.getResources().getColor(R.color.green), background(screen, R.id.LinearLayout_background));
		// Staying level buzzes once for 500 ms at some point between 4 s and 7 s; nothing has
		// vibrated after the first 4 s.
		idle(4000);
		assertEquals(0, vibrated(screen));
		idle(3000);
		assertEquals(500, vibrated(screen));
		tap(screen, "X");
		idle(AngleMeterActivity.routine_PERIOD);
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		// While held, X keeps 0.30° though the level now reads 95°; once released, 95° shows as
		// "Over range".
		tilt(level, 95, 0);
		assertEquals("X: 0.30°", text(screen, R.id.textView_anglemeter_x));
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		assertEquals("Over range", text(screen, R.id.textView_anglemeter_x));
	}

	@Test
	public void singleAxisHintsFollowOneAnotherOnce() {
		AngleMeterActivity screen = open(main, "Single axis", AngleMeterActivity.class);
		// The hints must come in this order, each one appearing only after the one before is
		// dismissed.
		for (String heading : new String[] { "ABS", "ALT 0", "Unit", "Enlarge", "Hold" }) {
			SpotlightView hint = hint(screen);
			assertEquals(heading, ((android.widget.TextView) ((ViewGroup) hint.getChildAt(0)).getChildAt(0)).getText());
			// Waits 400 ms first, because the SpotlightView ignores a touch until
			// introAnimationDuration has passed when the reveal animation and dismiss-after-shown
			// are both on.
			idle(400);
			long now = SystemClock.uptimeMillis();
			// Only ACTION_UP dismisses; touching at (1, 1) is expected to miss the ABS target,
			// which the check that ABS stays off relies on.
			hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		}
		assertEquals(null, hint(screen));
		assertFalse(AngleMeterActivity.meter_abs_on);
		// Each hint is remembered by its usageId in SharedPreferences, so opening the screen again
		// shows none.
		assertEquals(null, hint(open(main, "Single axis", AngleMeterActivity.class)));
	}

	/**
	 * The SpotlightView adds itself to the decor view, so only the decor view's direct children
	 * are searched; null means no hint is showing.
	 */
	private static SpotlightView hint(Activity screen) {
		ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof SpotlightView) {
				return (SpotlightView) decor.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void bubbleShowsBothAxesOnTheFineScaleThenTheCoarseOne() {
		BubbleActivity screen = open(main, "Smart 2D bubble", BubbleActivity.class);
		assertEquals("Smart 2D bubble", screen.getSupportActionBar().getTitle());
		assertEquals("X: 1.25°", text(screen, R.id.textView_anglemeter_x));
		assertEquals("Y: -0.50°", text(screen, R.id.textView_anglemeter_y));
		// At 1.25° the coarse 0–5 scale is drawn; after moving to 0.5°/-0.5° and waiting 1 s, the
		// fine 0–1 scale.
		assertEquals(R.drawable.bubble2_0_to_5, drawn(screen, R.id.imageView_bubble_2D_base));
		tilt(level, 0.5, -0.5);
		idle(1000);
		assertEquals(R.drawable.bubble2_0_to_1, drawn(screen, R.id.imageView_bubble_2D_base));
		assertEquals(screen.getResources().getColor(R.color.white), background(screen, R.id.LinearLayout_bg));
		tilt(level, 0.005, -0.005);
		// Both axes within 0.005° of level turn this background green.
		assertEquals(screen.getResources().getColor(R.color.green), background(screen, R.id.LinearLayout_bg));
		idle(4000);
		assertEquals(0, vibrated(screen));
		idle(3000);
		assertEquals(500, vibrated(screen));
		screen.findViewById(R.id.imageView_icon_enlarge).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearLayout_enlarge).getVisibility());
		tap(screen, "Close");
		assertEquals(View.GONE, screen.findViewById(R.id.LinearLayout_enlarge).getVisibility());
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		// With hold on, the near-zero reading stays as it was and 95° is never shown.
		tilt(level, 95, 0);
		assertEquals("X: 0.00°", text(screen, R.id.textView_anglemeter_x));
	}

	@Test
	public void quickSnapSavesThePictureWithTheReadingAndGoesBackToPreview() {
		cameraAngleActivity preview = open(main, "Quick snap", cameraAngleActivity.class);
		// Back on a screen that only shows the camera preview finishes it.
		preview.onBackPressed();
		assertTrue(preview.isFinishing());
		cameraAngleActivity screen = open(main, "Quick snap", cameraAngleActivity.class);
		assertEquals("Quick snap", screen.getSupportActionBar().getTitle());
		assertEquals("X: 1.25° Y: -0.50°", text(screen, R.id.textView_anglemeter_value));
		View label = screen.findViewById(R.id.textView_anglemeter_value);
		float x = label.getX(), y = label.getY();
		long now = SystemClock.uptimeMillis();
		label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Dragging from (10, 10) to (60, 90) must move the label by the same 50 and 80 pixels.
		label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 90, 0));
		assertEquals(x + 50, label.getX(), 0);
		assertEquals(y + 80, label.getY(), 0);
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		// The reading is held first, so the saved picture carries 1.25°/-0.50° and not the new
		// 2°/1°.
		tilt(level, 2, 1);
		screen.findViewById(R.id.imageView_capture).performClick();
		idle(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_image_view).getVisibility());
		assertEquals("X: 1.25° Y: -0.50°", text(screen, R.id.textView_anglemeter_value_screen_shot));
		String time = text(screen, R.id.textView_datetime_screen_shot);
		// Expects a two-digit, two-digit, four-digit date, then hh:mm:ss and AM or PM.
		assertTrue(time, time.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
		// The saved file name uses the shown time with every ':' replaced by '-'.
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "level_sync_" + time.replace(':', '-') + ".jpg");
		assertTrue(picture.length() > 0);
		assertEquals("Success", dialog().getTitleText());
		// The ABS icon stays disabled while the success dialog is up and is enabled again after
		// Close.
		assertFalse(screen.findViewById(R.id.imageView_icon_abs).isClickable());
		tap(screen, "Close");
		assertTrue(screen.findViewById(R.id.imageView_icon_abs).isClickable());
		screen.findViewById(R.id.imageView_capture).performClick();
		// Back from a captured picture returns to the preview instead of finishing; a second Back
		// finishes.
		screen.onBackPressed();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.preview_view).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.textView_anglemeter_value_screen_shot).getVisibility());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Recreating the activity, as on rotation, must come back showing the preview.
		cameraAngleActivity rotated = Robolectric.buildActivity(cameraAngleActivity.class).setup().recreate().get();
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.preview_view).getVisibility());
	}

	@Test
	public void altUnitsEnlargeAndHold() {
		AngleMeterActivity screen = open(main, "Single axis", AngleMeterActivity.class);
		screen.findViewById(R.id.imageView_icon_alt_zero).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		// Alt zero takes the current reading as the reference, so X shows 0.00° and the reference
		// line shows 1.25°.
		assertEquals("X: 0.00°", text(screen, R.id.textView_anglemeter_x));
		assertEquals("Ref. X: 1.25°", text(screen, R.id.textView_anglemeter_alt_x));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_anglemeter_alt_x).getVisibility());
		// The second click turns alt zero off again, so the unit checks start from the raw 1.25°.
		screen.findViewById(R.id.imageView_icon_alt_zero).performClick();
		screen.findViewById(R.id.imageView_icon_unit).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		// 1.25° as a slope: tan(1.25°) × 1000 ≈ 21.82 mm per metre.
		assertEquals("X: 21.82mm/M", text(screen, R.id.textView_anglemeter_x));
		screen.findViewById(R.id.imageView_icon_unit).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		// tan(1.25°) × 12 ≈ 0.262 inches per foot; the third click returns to degrees.
		assertEquals("X: 0.262In/ft", text(screen, R.id.textView_anglemeter_x));
		screen.findViewById(R.id.imageView_icon_unit).performClick();
		screen.findViewById(R.id.imageView_icon_enlarge).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearLayout_enlarge).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.LinearLayout_x).getVisibility());
		// The enlarged values carry no unit sign; the unit is shown once in its own label.
		assertEquals("X: 1.25", text(screen, R.id.textView_anglemeter_x_enlarge));
		assertEquals("Y: -0.50", text(screen, R.id.textView_anglemeter_y_enlarge));
		assertEquals("Unit: °", text(screen, R.id.textView_unit));
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		tilt(level, 2, 1);
		assertEquals("X: 1.25", text(screen, R.id.textView_anglemeter_x_enlarge));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView_onhold).getVisibility());
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		// With hold released, the enlarged X follows the new 2° tilt.
		assertEquals("X: 2.00", text(screen, R.id.textView_anglemeter_x_enlarge));
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		tap(screen, "Close");
		tilt(level, 3, 1);
		assertEquals(View.GONE, screen.findViewById(R.id.LinearLayout_enlarge).getVisibility());
		// After Close with hold switched on again, the normal view still follows the tilt to
		// 3.00°, and the unit icon can be used again.
		assertEquals("X: 3.00°", text(screen, R.id.textView_anglemeter_x));
		assertTrue(screen.findViewById(R.id.imageView_icon_unit).isClickable());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.imageView_icon_enlarge).performClick();
		// Enlarged and held when Back is pressed; the reopened screen starts enlarged with the
		// unit icon disabled.
		screen.findViewById(R.id.imageView_icon_hold).performClick();
		screen.onBackPressed();
		closed(screen);
		AngleMeterActivity reopened = open(main, "Single axis", AngleMeterActivity.class);
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.LinearLayout_enlarge).getVisibility());
		assertFalse(reopened.findViewById(R.id.imageView_icon_unit).isClickable());
	}

	@Test
	public void quickSnapTellsOfEachLostLink() {
		// Runs twice so that a second dropped link also brings its own "Disconnected" dialog.
		for (int link = 1; link <= 2; link++) {
			cameraAngleActivity screen = open(main, "Quick snap", cameraAngleActivity.class);
			level.drop();
			idle(cameraAngleActivity.routine_PERIOD);
			assertEquals("Disconnected", dialog().getTitleText());
			confirm(dialog());
			closed(screen);
			// Reconnects and keeps the new main screen for the next round.
			main = connected(level);
		}
	}

	@Test
	public void aDroppedLinkTurnsTheSyncIconRedAndOkClosesTheScreen() {
		AngleMeterActivity screen = open(main, "Single axis", AngleMeterActivity.class);
		assertEquals(R.drawable.sync_green, drawn(screen, R.id.imageView_sync));
		level.drop();
		idle(AngleMeterActivity.routine_PERIOD);
		// A dropped link turns the sync icon from sync_green to sync_red.
		assertEquals(R.drawable.sync_red, drawn(screen, R.id.imageView_sync));
		assertEquals("Disconnected", dialog().getTitleText());
		confirm(dialog());
		closed(screen);
		// Counts the dialogs shown so far, so the check after opening the bubble screen expects
		// exactly one more.
		int shown = ShadowDialog.getShownDialogs().size();
		open(main, "Smart 2D bubble", BubbleActivity.class);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}
}
