package com.brarelix.machinistlevelsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Moves between the app's screens as a user and Android would, for the tests. */
class Screens {
	/**
	 * Kept so closed() can run the rest of the lifecycle for screens started through opened().
	 */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** The app keeps its state in statics, which outlive each test; this is their state at install. */
	static void freshInstall() {
		// Must run before each test, because statics keep earlier tests' values within the same
		// JVM.
		MainActivity.x_value = MainActivity.y_value = 0;
		MainActivity.unit_degree = true;
		MainActivity.unit_mm = MainActivity.unit_inch = false;
		MainActivity.abs_offset_dual_x = MainActivity.abs_offset_dual_y = 0;
		MainActivity.abs_offset_dual_x2 = MainActivity.abs_offset_dual_y2 = 0;
		MainActivity.triggered_disconnection = false;
		BluetoothLeService.mConnectionState = 0;
		BluetoothLeService2.mBluetoothGatt2 = null;
		AngleMeterActivity.meter_abs_on = AngleMeterActivity.meter_alt_on = false;
		AngleMeterActivity.meter_hold_on = AngleMeterActivity.meter_enlarge_on = false;
		AngleMeterActivity.altvalue_x = AngleMeterActivity.altvalue_y = 0;
		BubbleActivity.meter_abs_on = BubbleActivity.meter_alt_on = false;
		BubbleActivity.meter_hold_on = BubbleActivity.meter_enlarge_on = false;
		BubbleActivity.altvalue_x = BubbleActivity.altvalue_y = 0;
		cameraAngleActivity.meter_abs_on = cameraAngleActivity.meter_alt_on = false;
		cameraAngleActivity.meter_hold_on = cameraAngleActivity.meter_enlarge_on = false;
		cameraAngleActivity.altvalue_x = cameraAngleActivity.altvalue_y = 0;
		cameraAngleActivity.showStatus = false;
		MultipleDeviceActivity.meter_abs_on = MultipleDeviceActivity.meter_abs2_on = false;
		MultipleDeviceActivity.meter_alt_on = MultipleDeviceActivity.meter_alt2_on = false;
		MultipleDeviceActivity.meter_hold_on = MultipleDeviceActivity.meter_enlarge_on = false;
		MultipleDeviceActivity.altvalue_x = MultipleDeviceActivity.altvalue_y = 0;
		MultipleDeviceActivity.abs_for_device2 = false;
		MultipleDeviceActivity.x2_value = MultipleDeviceActivity.y2_value = 0;
		StandInLevel.host();
		screens.clear();
	}

	static void idle(long ms) {
		// Advances the paused main looper's clock, running every post due within ms. idle(0) runs
		// only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the view that shows this text, such as a button's label. */
	static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, view != null);
		view.performClick();
	}

	private static View find(View view, String text) {
		// contentEquals compares the characters of any CharSequence. The first match in
		// depth-first order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The screen that activity started last, brought up as Android would. */
	static <T extends Activity> T opened(Activity from, Class<T> screen) {
		// Robolectric removes the intent from the queue it returns it from, so each start can be
		// opened only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, as Android would for a new screen.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** Taps the main screen's button for a screen and lets its first refresh run. */
	static <T extends Activity> T open(MainActivity main, String button, Class<T> screen) {
		tap(main, button);
		T opened = opened(main, screen);
		idle(AngleMeterActivity.routine_PERIOD);
		return opened;
	}

	/** Tilts the level and waits until the screens have read and shown it. */
	static void tilt(StandInLevel level, double x, double y) {
		level.tilt(x, y);
		// Worst case, one read period for the value to arrive plus one refresh to show it.
		idle(AngleMeterActivity.routine_PERIOD + BluetoothLeService.read_PERIOD);
	}

	/** A screen that finished goes away, as Android takes it. */
	static void closed(Activity screen) {
		assertTrue(screen.isFinishing());
		// Fails with a NullPointerException for a screen not opened through opened().
		screens.remove(screen).pause().stop().destroy();
	}

	/** Hands the result of a finished screen back to the one that started it. */
	static void returned(Activity to, Activity from) {
		closed(from);
		// The result is delivered after the finished screen is destroyed, in Android's order.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** In the open device list, waits for the level's advertisement and taps it. */
	static void pick(Activity from, StandInLevel level) {
		DeviceListActivity2 list = opened(from, DeviceListActivity2.class);
		// One advertisement period, so the level is listed before the search.
		idle(StandInLevel.advertise_PERIOD);
		ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < view.getCount(); i++) {
			// Rows read "name\naddress", so the address suffix identifies the level even when
			// names repeat.
			if (view.getItemAtPosition(i).toString().endsWith(level.address)) {
				view.performItemClick(null, i, i);
			}
		}
		returned(from, list);
	}

	/** Starts the app, connects the level from the main screen and lets the first reading in. */
	static MainActivity connected(StandInLevel level) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(main, "Connect");
		pick(main, level);
		// One read period so the first reading is in x_value/y_value.
		idle(BluetoothLeService.read_PERIOD);
		return main;
	}

	static SweetAlertDialog dialog() {
		return (SweetAlertDialog) ShadowDialog.getLatestDialog();
	}

	static void confirm(SweetAlertDialog dialog) {
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
	}
}
