/*
 * Holds the link to the second level in a static field. MultipleDeviceActivity issues reads
 * through it, and the static disconnect and close can end it without a bound instance. Connection
 * changes, discovery and each read are sent as broadcasts. A read also stores both axes in
 * MultipleDeviceActivity.x2_value and y2_value and sets MainActivity.ready_to_read2. initialize
 * must run before connect, because connect uses the adapter it fetches.
 */
package com.brarelix.machinistlevelsync;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * GATT link to device 2 for MultipleDeviceActivity, which issues the reads itself through
 * mBluetoothGatt2 and learns of the link through the broadcasts below.
 */
public class BluetoothLeService2 extends Service {
	/**
	 * Receivers must register for these exact strings to hear the link's events.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	static BluetoothGatt mBluetoothGatt2;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;

	public class LocalBinder extends Binder {
		BluetoothLeService2 getService() {
			return BluetoothLeService2.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/** False when the device has no Bluetooth. */
	public boolean initialize() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null;
	}

	/** A repeated connect to the same address reuses its GATT, as after a drop. */
	public boolean connect(String address) {
		// Cleared on every connect attempt, including a reconnect to the same address.
		MainActivity.triggered_disconnection = false;
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt2 != null) {
			// Reconnecting an existing GATT returns whether the request was started, and that
			// result goes straight back to the caller.
			return mBluetoothGatt2.connect();
		}
		// autoConnect false asks for a direct connection now rather than waiting for the device to
		// appear.
		mBluetoothGatt2 = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public static void disconnect() {
		if (mBluetoothGatt2 != null) {
			mBluetoothGatt2.disconnect();
		}
	}

	public static void close() {
		if (mBluetoothGatt2 != null) {
			mBluetoothGatt2.close();
			// Nulling after close turns a later disconnect or close into a no-op, and the next
			// connect builds a fresh GATT.
			mBluetoothGatt2 = null;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			MultipleDeviceActivity.x2_value = BluetoothLeService.reading(characteristic.getValue(), 0);
			MultipleDeviceActivity.y2_value = BluetoothLeService.reading(characteristic.getValue(), 1);
			// The flag is set before the broadcast, so a receiver already sees it true.
			MainActivity.ready_to_read2 = true;
			sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
		}
	};
}
