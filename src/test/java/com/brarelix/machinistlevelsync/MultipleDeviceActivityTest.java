/*
 * Drives the multiple-devices screen. Level 1 is connected from the start screen and level 2
 * through the screen's own Connect button, both tilted before the links come up. setUp waits two
 * refresh periods so both devices have been read before any check. The tests cover the combined
 * figures, closing and dropping device 2, reconnection, enlarge, and ABS and ALT applied to device
 * 2 alone.
 */
package com.brarelix.machinistlevelsync;

import static com.brarelix.machinistlevelsync.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipleDeviceActivityTest {
	StandInLevel level1 = new StandInLevel("Level 1300", "00:11:22:33:44:01");
	StandInLevel level2 = new StandInLevel("Level 1300 B", "00:11:22:33:44:02");
	MainActivity main;
	MultipleDeviceActivity screen;

	@Before
	public void setUp() {
		freshInstall();
		level1.tilt(1.20, -0.40);
		level2.tilt(0.80, 0.40);
		main = connected(level1);
		screen = open(main, "Multiple devices", MultipleDeviceActivity.class);
		tap(screen, "Connect");
		pick(screen, level2);
		idle(2 * MultipleDeviceActivity.routine_PERIOD);
	}

	@Test
	public void bothLevelsShowWithAverageDeltaMaxAndMinAndCloseDisconnectsDevice2() {
		assertEquals("Multiple devices", screen.getSupportActionBar().getTitle());
		assertEquals("Device 2:\nLevel 1300 B", text(screen, R.id.TextView_device2_name));
		assertEquals("X: 1.20°", text(screen, R.id.textView_anglemeter_x1));
		assertEquals("Y: 0.40°", text(screen, R.id.textView_anglemeter_y2));
		// X readings of 1.20° and 0.80° give an average of 1.00° and a delta of 0.40°. The largest
		// X and the smallest Y both come from device 1.
		assertEquals("1.00°", text(screen, R.id.textView_average_x_value));
		assertEquals("0.40°", text(screen, R.id.TextView_delta_x_value));
		assertEquals("Device 1, 1.20°", text(screen, R.id.TextView_max_x_value));
		assertEquals("Device 1, -0.40°", text(screen, R.id.TextView_min_y_value));
		tap(screen, "Close");
		assertEquals("Are you sure you want to disconnect device 2?", dialog().getContentText());
		confirm(dialog());
		assertTrue(screen.isFinishing());
		// The static GATT must be null after closing, so a later connect builds a new link instead
		// of reusing the old one.
		assertNull(BluetoothLeService2.mBluetoothGatt2);
		assertFalse(MultipleDeviceActivity.device2_connected);
	}

	@Test
	public void device2DroppingShowsDisconnectedReconnectsAndBackStillDisconnectsIt() {
		level2.drop();
		// idle(0) runs only work already queued, which is enough for the disconnect to bring up
		// the dialog.
		idle(0);
		assertEquals("Disconnected", dialog().getTitleText());
		level2.tilt(-0.60, 0.10);
		// Three refresh periods give device 2 time to reconnect and be read at its new tilt.
		idle(3 * MultipleDeviceActivity.routine_PERIOD);
		assertTrue(MultipleDeviceActivity.device2_connected);
		assertEquals("X: -0.60°", text(screen, R.id.textView_anglemeter_x2));
		screen.onBackPressed();
		confirm(dialog());
		closed(screen);
		// With device 2 gone, level 1 must still be polled, as the single-axis screen opened
		// afterwards shows 2.00°.
		tilt(level1, 2, -0.40);
		assertEquals("X: 1.20°", text(screen, R.id.textView_anglemeter_x1));
		assertNull(BluetoothLeService2.mBluetoothGatt2);
		assertTrue(MainActivity.triggered_disconnection);
		assertEquals("X: 2.00°", text(open(main, "Single axis", AngleMeterActivity.class), R.id.textView_anglemeter_x));
	}

	@Test
	public void enlargeMakesBothDevicesReadingsLargerUntilPressedAgain() {
		screen.findViewById(R.id.imageView_icon_enlarge).performClick();
		idle(MultipleDeviceActivity.routine_PERIOD);
		for (int id : new int[] {R.id.textView_anglemeter_x1, R.id.textView_anglemeter_y1, R.id.textView_anglemeter_x2, R.id.textView_anglemeter_y2}) {
			// 30 is the enlarged size and 19 the normal size, as getTextSize reports them.
			assertEquals(30, ((TextView) screen.findViewById(id)).getTextSize(), 0);
		}
		screen.findViewById(R.id.imageView_icon_enlarge).performClick();
		idle(MultipleDeviceActivity.routine_PERIOD);
		assertEquals(19, ((TextView) screen.findViewById(R.id.textView_anglemeter_y2)).getTextSize(), 0);
	}

	@Test
	public void absForDevice2CalibratesDevice2OnlyAndAltZeroesItWithAbsOn() {
		screen.findViewById(R.id.imageView_icon_abs2).performClick();
		ABS_Activity abs = opened(screen, ABS_Activity.class);
		tap(abs, "OK");
		level2.tilt(0.60, 0.20);
		idle(MultipleDeviceActivity.routine_PERIOD);
		tap(abs, "OK");
		returned(screen, abs);
		// Device 2 read 0.80° and then 0.60°, so its offset is 0.70°, and device 1's offset stays
		// zero.
		assertEquals(0.70, MainActivity.abs_offset_dual_x2, 1e-6);
		assertEquals(0, MainActivity.abs_offset_dual_x, 0);
		idle(MultipleDeviceActivity.routine_PERIOD);
		// 0.60° minus the 0.70° offset shows -0.10° for device 2, while device 1 keeps its raw
		// 1.20°.
		assertEquals("X: -0.10°", text(screen, R.id.textView_anglemeter_x2));
		assertEquals("X: 1.20°", text(screen, R.id.textView_anglemeter_x1));
		screen.findViewById(R.id.imageView_icon_alt_zero2).performClick();
		idle(MultipleDeviceActivity.routine_PERIOD);
		// ALT zeroes device 2's value even while ABS is subtracting from it.
		assertEquals("X: 0.00°", text(screen, R.id.textView_anglemeter_x2));
	}
}
