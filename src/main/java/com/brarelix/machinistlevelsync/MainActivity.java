package com.brarelix.machinistlevelsync;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.UUID;

/**
 * Start screen. Connect picks a level in DeviceListActivity2 and connects it through
 * BluetoothLeService; the statics below are the shared state that every screen reads.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Matched in onActivityResult to tell the device pick from other results.
	 */
	static final int REQUEST_CONNECT = 2;
	// Raw readings of device 1 in millionths of a degree, written by BluetoothLeService.
	public static int x_value = 0;
	public static int y_value = 0;
	// Model 1 (0.01°, ±90°) unless the connected level's name contains "1500" (model 2).
	static int device_model = 1;
	static float max_spec = 90;
	static String decimal_type_1 = "%.2f";
	static String decimal_type_2 = "%.3f";
	// Exactly one unit is set; btn_unit on each screen cycles them.
	static boolean unit_degree = true;
	static boolean unit_mm = false;
	static boolean unit_inch = false;
	// ABS offsets in degrees, set by ABS_Activity (_x2/_y2 for device 2).
	static float abs_offset_dual_x = 0, abs_offset_dual_y = 0;
	static float abs_offset_dual_x2 = 0, abs_offset_dual_y2 = 0;
	static String device_name = "";
	static String device_address = "";
	/**
	 * 16-bit ids fff0 and fff3 on the Bluetooth base UUID. UUID_3 holds the X/Y reading.
	 */
	static final UUID device_Service_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	static boolean ready_to_read2 = false;
	static boolean triggered_disconnection = false;
	private BluetoothLeService bluetoothService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Scanning for BLE devices needs location; Quick snap needs the camera and storage.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
	}

	public void btn_connect(View view) {
		startActivityForResult(new Intent(this, DeviceListActivity2.class), REQUEST_CONNECT);
	}

	public void btn_single_axis(View view) {
		startActivity(new Intent(this, AngleMeterActivity.class));
	}

	public void btn_bubble(View view) {
		startActivity(new Intent(this, BubbleActivity.class));
	}

	public void btn_multiple_devices(View view) {
		startActivity(new Intent(this, MultipleDeviceActivity.class));
	}

	public void btn_quick_snap(View view) {
		startActivity(new Intent(this, cameraAngleActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps the previous device, model and link.
		if (requestCode == REQUEST_CONNECT && resultCode == RESULT_OK) {
			device_name = data.getStringExtra(DeviceListActivity2.EXTRA_DEVICE_NAME);
			device_address = data.getStringExtra(DeviceListActivity2.EXTRA_DEVICE_ADDRESS);
			if (device_name.contains("1500")) {// model 2: 0.001°, ±10°
				device_model = 2;
				max_spec = 10;
				decimal_type_1 = "%.3f";
				decimal_type_2 = "%.4f";
			} else {
				// Set explicitly so picking another level after a 1500 drops the model 2 settings.
				device_model = 1;
				max_spec = 90;
				decimal_type_1 = "%.2f";
				decimal_type_2 = "%.3f";
			}
			((TextView) findViewById(R.id.textView_device_name)).setText(device_name);
			cameraAngleActivity.showStatus = false;// Quick snap may tell of this link's loss too
			// The first pick binds and connects in onServiceConnected, once the service exists.
			// Later picks connect directly, which closes the previous link.
			if (bluetoothService == null) {
				bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
			} else {// already bound: connect the newly picked level
				bluetoothService.connect(device_address);
			}
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
			// Uses the address current when binding completes.
			bluetoothService.connect(device_address);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so the next pick binds again.
			bluetoothService = null;
		}
	};
}
