/*
 * Checks rules that every screen shares, using a model 1 and a model 2 level. Slope units come
 * from the tangent of the angle, each model has its own dead band, ABS and ALT combine, and each
 * model has an over-range limit. The private open tilts a level, connects it from a fresh start
 * screen and opens one screen. It keeps that start screen in main so later screens can be opened
 * from it.
 */
package com.brarelix.machinistlevelsync;

import static com.brarelix.machinistlevelsync.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on: unit conversion, dead band, ABS and ALT together, over range. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	StandInLevel level = new StandInLevel("Level 1300", "00:11:22:33:44:01");
	StandInLevel level1500 = new StandInLevel("Level 1500", "00:11:22:33:44:02");
	MainActivity main;

	@Before
	public void setUp() {
		freshInstall();
	}

	/**
	 * Tilting before connecting makes the very first reading the angle under test.
	 */
	private <T extends Activity> T open(StandInLevel connect, String button, Class<T> screen, double x, double y) {
		connect.tilt(x, y);
		main = connected(connect);
		return Screens.open(main, button, screen);
	}

	@Test
	public void slopeUnitsAreTheTangentWithItsSignAboveAndAt45Degrees() {
		MainActivity.unit_degree = false;
		MainActivity.unit_mm = true;
		AngleMeterActivity single = open(level, "Single axis", AngleMeterActivity.class, 60, 0);
		// mm/M is 1000·tan(angle): tan 60° ≈ 1.73205 gives 1732.05, tan -30° gives -577.35, and
		// tan 45° gives exactly 1000.00.
		assertEquals("X: 1732.05mm/M", text(single, R.id.textView_anglemeter_x));
		tilt(level, -60, -60);
		assertEquals("X: -1732.05mm/M", text(single, R.id.textView_anglemeter_x));
		tilt(level, -30, 0);
		assertEquals("X: -577.35mm/M", text(single, R.id.textView_anglemeter_x));
		tilt(level, 45, 45);
		assertEquals("X: 1000.00mm/M", text(single, R.id.textView_anglemeter_x));
		single.findViewById(R.id.imageView_icon_unit).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		// In/ft is 12·tan(angle): 45° gives 12.000 and -60° gives -20.785, shown with three
		// decimals.
		assertEquals("X: 12.000In/ft", text(single, R.id.textView_anglemeter_x));
		tilt(level, -60, -60);
		assertEquals("X: -20.785In/ft", text(single, R.id.textView_anglemeter_x));
		BubbleActivity bubble = Screens.open(main, "Smart 2D bubble", BubbleActivity.class);
		// The unit is a shared static, so every screen opened afterwards shows the same In/ft
		// value.
		assertEquals("X: -20.785In/ft", text(bubble, R.id.textView_anglemeter_x));
		cameraAngleActivity snap = Screens.open(main, "Quick snap", cameraAngleActivity.class);
		assertEquals("X: -20.785In/ft Y: -20.785In/ft", text(snap, R.id.textView_anglemeter_value));
		MultipleDeviceActivity multiple = Screens.open(main, "Multiple devices", MultipleDeviceActivity.class);
		assertEquals("X: -20.785In/ft", text(multiple, R.id.textView_anglemeter_x1));
	}

	@Test
	public void eachModelHasItsOwnDeadBand() {
		AngleMeterActivity model1 = open(level, "Single axis", AngleMeterActivity.class, 0.008, 0);
		int green = model1.getResources().getColor(R.color.green);
		// A 0.008° tilt on model 1 already counts as level and turns the background green.
		assertEquals(green, ((ColorDrawable) model1.findViewById(R.id.LinearLayout_background).getBackground()).getColor());
		AngleMeterActivity model2 = open(level1500, "Single axis", AngleMeterActivity.class, 0.008, 0);
		// Model 2 still shows 0.008°. Only 0.0008° reads 0.000° and turns green, so its band is
		// narrower.
		assertEquals("X: 0.008°", text(model2, R.id.textView_anglemeter_x));
		tilt(level1500, 0.0008, 0);
		assertEquals("X: 0.000°", text(model2, R.id.textView_anglemeter_x));
		assertEquals(green, ((ColorDrawable) model2.findViewById(R.id.LinearLayout_background).getBackground()).getColor());
	}

	@Test
	public void altZeroesTheShownValueWithAbsOnAndFarFromLevel() {
		MainActivity.abs_offset_dual_x = 0.10f;
		AngleMeterActivity.meter_abs_on = BubbleActivity.meter_abs_on = cameraAngleActivity.meter_abs_on = true;
		AngleMeterActivity single = open(level, "Single axis", AngleMeterActivity.class, 0.30, 0);
		// A 0.10° offset set directly, with ABS on, turns 0.30° into 0.20°, and ALT then zeroes
		// that shown value.
		assertEquals("X: 0.20°", text(single, R.id.textView_anglemeter_x));
		single.findViewById(R.id.imageView_icon_alt_zero).performClick();
		idle(AngleMeterActivity.routine_PERIOD);
		assertEquals("X: 0.00°", text(single, R.id.textView_anglemeter_x));
		single.findViewById(R.id.imageView_icon_alt_zero).performClick();
		single.findViewById(R.id.imageView_icon_abs).performClick();
		tilt(level, 30, 0);
		single.findViewById(R.id.imageView_icon_alt_zero).performClick();
		tilt(level, 31, 0);
		// ALT taken at 30° makes 31° show 1.00°, so ALT works far from level as well.
		assertEquals("X: 1.00°", text(single, R.id.textView_anglemeter_x));
		tilt(level, 0.30, 0);
		// Each of these screens keeps its own ALT flag and value, so each is zeroed on its own at
		// 0.30°.
		for (Class<? extends Activity> screen : new Class[] { BubbleActivity.class, cameraAngleActivity.class }) {
			Activity opened = Screens.open(main, screen == BubbleActivity.class ? "Smart 2D bubble" : "Quick snap", screen);
			opened.findViewById(R.id.imageView_icon_alt_zero).performClick();
			idle(AngleMeterActivity.routine_PERIOD);
			int shown = screen == BubbleActivity.class ? R.id.textView_anglemeter_x : R.id.textView_anglemeter_value;
			assertTrue(text(opened, shown), text(opened, shown).contains("X: 0.00"));
		}
	}

	@Test
	public void overRangeFollowsTheModelsSpec() {
		AngleMeterActivity model2 = open(level1500, "Single axis", AngleMeterActivity.class, 9.5, 0);
		// 9.5° is within model 2's ±10° spec and shows as it is. 10.5° reads "Over range", and the
		// bubble screen shows the same on its Y reading.
		assertEquals("X: 9.500°", text(model2, R.id.textView_anglemeter_x));
		tilt(level1500, 10.5, 0);
		assertEquals("Over range", text(model2, R.id.textView_anglemeter_x));
		BubbleActivity bubble = Screens.open(main, "Smart 2D bubble", BubbleActivity.class);
		assertEquals("Over range", text(bubble, R.id.textView_anglemeter_y));
	}
}
