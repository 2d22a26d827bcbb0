/*
 * Starts an LE scan in onCreate and stops it in onDestroy. Each result is handed to the UI thread,
 * where a device not yet in devices is added both to that list and to the adapter. Both lists grow
 * together, so a row's position is also the device's index in devices. The click handler uses that
 * index to build the result.
 */
package com.brarelix.machinistlevelsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Scans for BLE devices while open and lists each once. A tap returns RESULT_OK with the device's
 * name and address; back leaves RESULT_CANCELED.
 */
public class DeviceListActivity2 extends AppCompatActivity {
	public static final String EXTRA_DEVICE_NAME = "device_name";
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Kept in step with the adapter's rows: index i here is the device shown on row i.
	 */
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.select_device));
		mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(mDevicesArrayAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_NAME, devices.get(position).getName());
				intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		setContentView(list);
		BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A scan reports the same device again and again. BluetoothDevice equality
					// compares addresses, so each address is listed once. Because every change
					// runs on the UI thread, both lists stay in step.
					if (!devices.contains(device)) {
						devices.add(device);
						mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};
}
