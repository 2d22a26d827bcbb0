package com.brarelix.machinistlevelsync;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Two-reading ABS calibration: a reading on the reference surface, then one with the level
 * turned 180° in place. Their mean is the level's own offset, which the screens subtract while
 * ABS is on. For device 2 when MultipleDeviceActivity.abs_for_device2 is set.
 */
public class ABS_Activity extends AppCompatActivity {
	/**
	 * Only the OK handler changes this flag, so the first press stores the reading on the
	 * reference surface and the second uses it.
	 */
	boolean first_reading_taken = false;
	int first_x, first_y;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abs);
		setTitle(getString(R.string.abs));
	}

	public void btn_ok(View view) {
		// The device is picked at each press, so both readings come from the same device only
		// while abs_for_device2 stays unchanged.
		int x = MultipleDeviceActivity.abs_for_device2 ? MultipleDeviceActivity.x2_value : MainActivity.x_value;
		int y = MultipleDeviceActivity.abs_for_device2 ? MultipleDeviceActivity.y2_value : MainActivity.y_value;
		if (!first_reading_taken) {
			first_reading_taken = true;
			first_x = x;
			first_y = y;
			((TextView) findViewById(R.id.textView_abs_step)).setText(getString(R.string.abs_step2));
		} else {
			// Dividing by 2f keeps the half a whole-number mean would drop. Readings of 300000
			// then -100000 µ° give 0.10°.
			float offset_x = (first_x + x) / 2f / 1000000;
			float offset_y = (first_y + y) / 2f / 1000000;
			if (MultipleDeviceActivity.abs_for_device2) {
				MainActivity.abs_offset_dual_x2 = offset_x;
				MainActivity.abs_offset_dual_y2 = offset_y;
			} else {
				MainActivity.abs_offset_dual_x = offset_x;
				MainActivity.abs_offset_dual_y = offset_y;
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	public void btn_cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
