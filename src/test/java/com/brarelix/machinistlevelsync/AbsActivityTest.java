/*
 * Checks ABS from the single-axis screen with the level at 0.30°. Two OK taps store an offset that
 * the screen then subtracts. Cancelling after one reading stores nothing and leaves ABS off.
 */
package com.brarelix.machinistlevelsync;

import static com.brarelix.machinistlevelsync.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsActivityTest {
	StandInLevel level = new StandInLevel("Level 1300", "00:11:22:33:44:01");
	AngleMeterActivity screen;

	@Before
	public void setUp() {
		freshInstall();
		level.tilt(0.30, 0);
		screen = open(connected(level), "Single axis", AngleMeterActivity.class);
	}

	@Test
	public void twoReadingsSetTheOffsetAndTheScreenSubtractsIt() {
		screen.findViewById(R.id.imageView_icon_abs).performClick();
		ABS_Activity abs = opened(screen, ABS_Activity.class);
		tap(abs, "OK");
		assertEquals(abs.getString(R.string.abs_step2), text(abs, R.id.textView_abs_step));
		// Readings of 0.30° and -0.10° average to a 0.10° offset, so a later 0.30° shows as 0.20°.
		tilt(level, -0.10, 0);
		tap(abs, "OK");
		returned(screen, abs);
		assertTrue(AngleMeterActivity.meter_abs_on);
		tilt(level, 0.30, 0);
		assertEquals("X: 0.20°", text(screen, R.id.textView_anglemeter_x));
	}

	@Test
	public void cancelLeavesAbsOff() {
		screen.findViewById(R.id.imageView_icon_abs).performClick();
		ABS_Activity abs = opened(screen, ABS_Activity.class);
		tap(abs, "OK");
		tap(abs, "Cancel");
		returned(screen, abs);
		assertFalse(AngleMeterActivity.meter_abs_on);
		assertEquals(0, MainActivity.abs_offset_dual_x, 0);
		// One refresh period after returning, the raw 0.30° must still show unchanged.
		idle(AngleMeterActivity.routine_PERIOD);
		assertEquals("X: 0.30°", text(screen, R.id.textView_anglemeter_x));
	}
}
