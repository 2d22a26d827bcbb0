/*
 * Connects one level by address and polls its UUID_3 characteristic on the main looper. connect
 * opens the GATT link. onConnectionStateChange stores the state and starts service discovery, and
 * onServicesDiscovered starts the read loop. onCharacteristicRead decodes each reply into
 * MainActivity.x_value and y_value. The loop reschedules itself only while mConnectionState is
 * connected, so after a drop it stays stopped until a later discovery posts it again.
 */
package com.brarelix.machinistlevelsync;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GATT link to device 1. Once connected it reads UUID_3 every read_PERIOD ms and keeps the last
 * reading in MainActivity.x_value/y_value, which every screen polls.
 */
public class BluetoothLeService extends Service {
	static final int read_PERIOD = 200;
	/** As BluetoothProfile: 0 disconnected, 2 connected. The screens watch it. */
	static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic characteristic_3;
	private final Handler mHandler_read = new Handler(Looper.getMainLooper());

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/** A UUID_3 value holds X then Y, each a signed 32-bit little-endian int (µ°). */
	static int reading(byte[] value, int axis) {
		// Axis 0 is bytes 0–3 and axis 1 is bytes 4–7, so the value needs at least eight bytes.
		// For example, D0 12 13 00 is 0x001312D0 = 1,250,000, which is 1.25°.
		return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(axis * 4);
	}

	public void connect(String address) {
		// Closing the earlier GATT means a second connect replaces that link rather than running
		// beside it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	final Runnable read = new Runnable() {
		@Override
		public void run() {
			if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
				// The reply arrives later in onCharacteristicRead. The next read is timed by this
				// delay, not by that reply.
				mBluetoothGatt.readCharacteristic(characteristic_3);
				mHandler_read.postDelayed(this, read_PERIOD);
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The raw state is stored as it comes, so any state other than connected ends the loop
			// at its next run.
			mConnectionState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(MainActivity.device_Service_UUID);
			if (service != null) {
				characteristic_3 = service.getCharacteristic(MainActivity.UUID_3);
				// Dropping any queued run first keeps a repeated discovery from starting a second
				// loop.
				mHandler_read.removeCallbacks(read);
				mHandler_read.post(read);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			MainActivity.x_value = reading(characteristic.getValue(), 0);
			MainActivity.y_value = reading(characteristic.getValue(), 1);
		}
	};
}
