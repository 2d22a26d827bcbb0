/*
 * Stand-in for the Bluetooth LE digital level (a device, not rebuilt), on Robolectric's Bluetooth
 * shadows; test scope. While in range it answers the app's LE scan every advertise_PERIOD ms
 * under its name and address. It serves device_Service_UUID with UUID_1 and a readable UUID_3
 * that holds the tilt set on it (X then Y, signed 32-bit little-endian, millionths of a degree),
 * accepts the app's GATT connection and can drop it. host() does the host's part that
 * Robolectric lacks: handing the app's own services to bindService, unbinding as Android does,
 * and playing sounds.
 */
package com.brarelix.machinistlevelsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class StandInLevel {
	static final int advertise_PERIOD = 100;
	final String address;
	final BluetoothDevice device;
	private final BluetoothGattCharacteristic reading = new BluetoothGattCharacteristic(MainActivity.UUID_3,
			BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public StandInLevel(String name, String address) {
		this.address = address;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		BluetoothGattService service = new BluetoothGattService(MainActivity.device_Service_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(MainActivity.UUID_1,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(reading);
		tilt(0, 0);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(service);
			// the link comes up after connectGatt has returned, as with a real level
			handler.post(() -> shadowOf(gatt).notifyConnection(address));
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					scan.onLeScan(device, -50, new byte[0]);
				}
				handler.postDelayed(this, advertise_PERIOD);
			}
		});
	}

	/** Sets the tilt the level reads, in degrees; it may change while connected. */
	public void tilt(double x, double y) {
		reading.setValue(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putInt((int) Math.round(x * 1000000)).putInt((int) Math.round(y * 1000000)).array());
	}

	/** The level drops its link, as when it goes out of range or is switched off. */
	public void drop() {
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	/**
	 * Lets bindService reach BluetoothLeService and BluetoothLeService2 and unbindService leave
	 * onServiceDisconnected uncalled, as Android would, and MediaPlayer play a sound (as a 300 ms
	 * clip, the length of raw/beep3x).
	 */
	public static void host() {
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(300, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		for (Class<? extends Service> service : Arrays.asList(BluetoothLeService.class, BluetoothLeService2.class)) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
					new ComponentName(app, service), Robolectric.buildService(service).create().get().onBind(null));
		}
	}
}
