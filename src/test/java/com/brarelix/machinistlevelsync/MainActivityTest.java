/*
 * Checks connecting from the start screen. It covers the permissions requested, the first decoded
 * reading, the model chosen from the name, later polls, and the state after the link drops.
 */
package com.brarelix.machinistlevelsync;

import static com.brarelix.machinistlevelsync.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		freshInstall();
	}

	@Test
	public void connectPicksTheLevelAndReadsItEveryPeriod() {
		StandInLevel level = new StandInLevel("Level 1300", "00:11:22:33:44:01");
		level.tilt(1.25, -0.5);
		MainActivity main = connected(level);
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
		// Tilts are in degrees and readings in millionths, so 1.25° gives 1,250,000 and -0.5°
		// gives -500,000.
		assertEquals(1250000, MainActivity.x_value);
		assertEquals(-500000, MainActivity.y_value);
		assertEquals("Level 1300", text(main, R.id.textView_device_name));
		assertEquals(1, MainActivity.device_model);
		assertEquals(90, MainActivity.max_spec, 0);
		assertEquals("%.2f %.3f", MainActivity.decimal_type_1 + " " + MainActivity.decimal_type_2);
		level.tilt(-0.3, 0.75);
		// One read period lets the poll loop pick up the new tilt.
		idle(BluetoothLeService.read_PERIOD);
		assertEquals(-300000, MainActivity.x_value);
		assertEquals(750000, MainActivity.y_value);
	}

	@Test
	public void aNameWith1500IsModel2() {
		// A "1500" in the name switches to model 2: a ±10° range and one more decimal in each
		// format.
		connected(new StandInLevel("Level 1500", "00:11:22:33:44:02"));
		assertEquals(2, MainActivity.device_model);
		assertEquals(10, MainActivity.max_spec, 0);
		assertEquals("%.3f %.4f", MainActivity.decimal_type_1 + " " + MainActivity.decimal_type_2);
	}

	@Test
	public void aDroppedLinkIsDisconnected() {
		StandInLevel level = new StandInLevel("Level 1300", "00:11:22:33:44:01");
		connected(level);
		// 2 and 0 are BluetoothProfile's connected and disconnected states.
		assertEquals(2, BluetoothLeService.mConnectionState);
		level.drop();
		assertEquals(0, BluetoothLeService.mConnectionState);
	}
}
