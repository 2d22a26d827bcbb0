/*
 * Shows tilt readings from two sensors side by side. Device 1's values come from MainActivity's
 * static fields. Device 2 is picked in DeviceListActivity2, connected through the bound
 * BluetoothLeService2, and followed through GATT broadcasts that mGattUpdateReceiver2 receives. A
 * Runnable on a static Handler runs every 200 ms: each tick requests a read of device 2's
 * characteristic, scales both devices' raw integers, applies the ALT reference, the ABS offsets, a
 * dead band and the chosen unit, then fills the average, delta, maximum and minimum panels and
 * refreshes the icons. Most button handlers only change static mode flags or reference values,
 * which the next tick applies. Leaving while device 2 is connected goes through a confirmation
 * dialog and DisconnectTask, which releases the service and receiver before finishing.
 */
package com.brarelix.machinistlevelsync;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Locale;

import static android.content.ContentValues.TAG;
import static com.brarelix.machinistlevelsync.BluetoothLeService2.mBluetoothGatt2;
import static com.brarelix.machinistlevelsync.MainActivity.UUID_1;
import static com.brarelix.machinistlevelsync.MainActivity.UUID_3;
import static com.brarelix.machinistlevelsync.MainActivity.abs_offset_dual_x;
import static com.brarelix.machinistlevelsync.MainActivity.abs_offset_dual_x2;
import static com.brarelix.machinistlevelsync.MainActivity.abs_offset_dual_y;
import static com.brarelix.machinistlevelsync.MainActivity.abs_offset_dual_y2;
import static com.brarelix.machinistlevelsync.MainActivity.decimal_type_1;
import static com.brarelix.machinistlevelsync.MainActivity.decimal_type_2;
import static com.brarelix.machinistlevelsync.MainActivity.device_Service_UUID;
import static com.brarelix.machinistlevelsync.MainActivity.device_model;
import static com.brarelix.machinistlevelsync.MainActivity.device_name;
import static com.brarelix.machinistlevelsync.MainActivity.max_spec;
import static com.brarelix.machinistlevelsync.MainActivity.ready_to_read2;
import static com.brarelix.machinistlevelsync.MainActivity.triggered_disconnection;
import static com.brarelix.machinistlevelsync.MainActivity.unit_degree;
import static com.brarelix.machinistlevelsync.MainActivity.unit_inch;
import static com.brarelix.machinistlevelsync.MainActivity.unit_mm;
import static com.brarelix.machinistlevelsync.MainActivity.x_value;
import static com.brarelix.machinistlevelsync.MainActivity.y_value;

public class MultipleDeviceActivity extends AppCompatActivity {

    /**
     * The bound service that drives device 2's connection. It is set in onServiceConnected and
     * cleared in onServiceDisconnected, and the receiver uses it again to reconnect after a
     * disconnect that was not requested.
     */
    private static BluetoothLeService2 bluetoothService;
    /**
     * Device 2's GATT service, looked up when service discovery is broadcast. If the lookup gives
     * null, both characteristics stay unset and the routine requests no reads.
     */
    BluetoothGattService deviceService2;

    /**
     * Device 2's raw X and Y readings, scaled like MainActivity.x_value: each tick divides them by
     * 1000000, so 1250000 is shown as 1.25. DisconnectTask sets both back to 0.
     */
    public static int x2_value = 0;
    public static int y2_value = 0;
    /**
     * True from GATT connection or service discovery until disconnect. It gates reading device 2,
     * drawing its panel, the ALT2 button, the device 2 icons in hold mode, and whether leaving
     * asks for confirmation first.
     */
    static boolean device2_connected = false;
    /**
     * btn_abs2 sets this before it opens ABS_Activity under request 3, so onActivityResult applies
     * the result to device 2 instead of device 1. onActivityResult clears it again when the result
     * is OK or Cancel.
     */
    public static boolean abs_for_device2 = false;

    /**
     * These mode flags are static, so they outlast a single screen. ABS and ALT are kept per
     * device, while hold and enlarge here, and the unit flags in MainActivity, cover both devices.
     */
    static boolean meter_abs_on = false, meter_abs2_on = false;
    static boolean meter_alt_on = false, meter_alt2_on = false;
    static boolean meter_hold_on = false;
    static boolean meter_enlarge_on = false;

    /**
     * ALT reference angles in degrees. They are taken from the displayed values when ALT is
     * switched on, subtracted from every later reading, and set back to 0 when ALT is switched
     * off.
     */
    static float altvalue_x = 0;
    static float altvalue_y = 0;
    static float altvalue_x2 = 0;
    static float altvalue_y2 = 0;

    /**
     * Name and address returned by DeviceListActivity2. The address is used for the first connect
     * and for every automatic reconnect.
     */
    static String device2_address = "";
    static String device2_name = "";

    /**
     * Tick period in milliseconds: 200 ms gives five display updates per second, and five read
     * requests to device 2 once its characteristic is known.
     */
    final static int routine_PERIOD = 200;
    /**
     * Static, so a callback posted by one screen instance outlives that instance unless it is
     * removed.
     */
    static Handler mHandler_routine = new Handler();
    /**
     * Found on service discovery and cleared in onCreate, so a new screen starts with no
     * characteristic. characteristic_3 is the one the routine reads.
     */
    static BluetoothGattCharacteristic characteristic_1, characteristic_3;

    /**
     * Progress dialog shown when a device 2 connection starts. It is dismissed on service
     * discovery and again on every tick while device 2 counts as connected.
     */
    public static SweetAlertDialog connecting_dialog = null;

    // multiple device
    float display_value_x, display_value_y, display_value_x2, display_value_y2;
    /**
     * Running extremes across both devices for this screen instance. They start at 0 with Device 1
     * as the source, so a maximum changes only once a reading exceeds 0, and a minimum only once a
     * reading drops below 0.
     */
    float display_max_value_x = 0, display_max_value_y = 0;
    String display_max_device_x = "Device 1", display_max_device_y = "Device 1";
    float display_min_value_x = 0, display_min_value_y = 0;
    String display_min_device_x = "Device 1", display_min_device_y = "Device 1";

    /**
     * Device 1's X and Y readouts, found in onCreate and written by the routine on every tick.
     */
    TextView x_display, y_display;
    TextView x2_display, y2_display;      // used to display angle meter

    /**
     * Builds the screen, restores enlarge and hold from their static flags, starts the routine and
     * resets device 2's state. post only queues the routine, so its first tick runs after onCreate
     * has hidden device 2 and cleared its flags and characteristics.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_device);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle(getString(R.string.multiple_devices));
        TextView device1_nameTxt = findViewById(R.id.TextView_device1_name);
        device1_nameTxt.setText("Device 1:\n"+device_name);

        // These views must be found before enlarge is restored below, because btn_enlarge sets
        // their text size.
        x_display = findViewById(R.id.textView_anglemeter_x1);
        y_display = findViewById(R.id.textView_anglemeter_y1);
        // The static modes outlast the activity, so a new instance shows them again.
        if (meter_enlarge_on) { meter_enlarge_on = false; btn_enlarge(null); }
        // Clearing the flag first makes the toggle turn hold back on. That rebuilds the greyed,
        // unclickable icons of the saved mode on this new layout.
        if (meter_hold_on) { meter_hold_on = false; btn_hold(null); }
        mHandler_routine.post(routine);//for update the display

        // A new screen always begins with device 2 hidden, the connect button showing and no
        // device 2 connection, whatever the static flags held before.
        hide_device2();
        device2_connected = false;
        ready_to_read2 = false;
        characteristic_1 = null;
        characteristic_3 = null;

    }

    /**
     * The Up arrow is handled like Back: if device 2 is connected, the user confirms first. Every
     * item returns true, so no item reaches the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (device2_connected) {
                    try {
                        showQuitConfirmationMessage();
                    } catch (Exception e) {
                        Log.e("Tag", "error: " + e);
                    }
                } else {
                    finish();
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With device 2 connected, the dialog's OK runs DisconnectTask, which releases the
        // connection and then finishes; without device 2 the screen simply finishes. If showing
        // the dialog throws, the error is logged and the screen stays open.
        if (device2_connected) {
            try {
                showQuitConfirmationMessage();
            } catch (Exception e) {
                Log.e("Tag", "error: " + e);
            }
        } else {
            finish();
        }
    }

    /**
     * Close leaves as Back does, so device 2 is disconnected and its service and receiver
     * released first.
     */
    public void btn_close(View v){
        onBackPressed();
    }

    /*  ----------------------------------------- update UI begin  ----------------------------------------- */

    private void update_UI() {
        // Redraws the ABS and ALT icons and the ALT reference lines for device 1, and for device 2
        // only while it is connected. The routine calls this on every tick, so a flag a button
        // changes without calling it still shows within 200 ms.
        TextView show_alt_x = findViewById(R.id.textView_anglemeter_alt_x1);
        TextView show_alt_y = findViewById(R.id.textView_anglemeter_alt_y1);
        ImageView show_abs = findViewById(R.id.imageView_icon_abs);
        ImageView show_alt = findViewById(R.id.imageView_icon_alt_zero);

        // abs indication
        if(meter_abs_on){
            show_abs.setImageResource(R.drawable.icon_abs_inv);
        }else{
            show_abs.setImageResource(R.drawable.icon_abs);
        }

        // alt indication
        if(meter_alt_on){
            show_alt.setImageResource(R.drawable.icon_alt_zero_inv);
            show_alt_x.setVisibility(View.VISIBLE);
            show_alt_y.setVisibility(View.VISIBLE);
            // The reference is stored in degrees and converted only for display. In mm/M it uses
            // tan × 1000, so a 0.5° reference reads as about 8.73 mm/M.
            if(unit_degree){
                String str_x="Ref. X: "+String.format(Locale.ENGLISH, decimal_type_1, altvalue_x)+"°";
                show_alt_x.setText(str_x);
                String str_y="Ref. Y: "+String.format(Locale.ENGLISH, decimal_type_1, altvalue_y)+"°";
                show_alt_y.setText(str_y);
            }else if(unit_mm){
                String str_x="Ref. X: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_x))+"mm/M";
                show_alt_x.setText(str_x);
                String str_y="Ref. Y: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_y))+"mm/M";
                show_alt_y.setText(str_y);
            }else if(unit_inch){
                String str_x="Ref. X: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_x))+"In/ft";
                show_alt_x.setText(str_x);
                String str_y="Ref. Y: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_y))+"In/ft";
                show_alt_y.setText(str_y);
            }
        }else{
            show_alt.setImageResource(R.drawable.icon_alt_zero);
            show_alt_x.setVisibility(View.INVISIBLE);
            show_alt_y.setVisibility(View.INVISIBLE);
        }


        // Device 2's icons and reference lines are only touched while it is connected.
        if (device2_connected) {
            TextView show_alt2_x = findViewById(R.id.textView_anglemeter_alt_x2);
            TextView show_alt2_y = findViewById(R.id.textView_anglemeter_alt_y2);
            ImageView show_abs2 = findViewById(R.id.imageView_icon_abs2);
            ImageView show_alt2 = findViewById(R.id.imageView_icon_alt_zero2);

            // abs indication
            if(meter_abs2_on){
                show_abs2.setImageResource(R.drawable.icon_abs_inv);
            }else{
                show_abs2.setImageResource(R.drawable.icon_abs);
            }
            // alt indication
            if(meter_alt2_on){
                show_alt2.setImageResource(R.drawable.icon_alt_zero_inv);
                show_alt2_x.setVisibility(View.VISIBLE);
                show_alt2_y.setVisibility(View.VISIBLE);
                if(unit_degree){
                    String str_x="Ref. X: "+String.format(Locale.ENGLISH, decimal_type_1, altvalue_x2)+"°";
                    show_alt2_x.setText(str_x);
                    String str_y="Ref. Y: "+String.format(Locale.ENGLISH, decimal_type_1, altvalue_y2)+"°";
                    show_alt2_y.setText(str_y);
                }else if(unit_mm){
                    String str_x="Ref. X: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_x2))+"mm/M";
                    show_alt2_x.setText(str_x);
                    String str_y="Ref. Y: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(altvalue_y2))+"mm/M";
                    show_alt2_y.setText(str_y);
                }else if(unit_inch){
                    String str_x="Ref. X: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_x2))+"In/ft";
                    show_alt2_x.setText(str_x);
                    String str_y="Ref. Y: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(altvalue_y2))+"In/ft";
                    show_alt2_y.setText(str_y);
                }
            }else{
                show_alt2.setImageResource(R.drawable.icon_alt_zero);
                show_alt2_x.setVisibility(View.INVISIBLE);
                show_alt2_y.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the device picker. Its result comes back to onActivityResult under request code 5,
     * where the connection starts.
     */
    public void btn_scan(View v){
        // Launch the DeviceListActivity2 to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity2.class);
        startActivityForResult(serverIntent, 5);  // cmd 5

    }


    /**
     * Request 3 comes back from ABS_Activity and request 5 from DeviceListActivity2. For request
     * 3, OK turns ABS on and Cancel turns it off, for device 2 when abs_for_device2 is set and for
     * device 1 otherwise. Any other result code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:// cmd 3
                if (resultCode == Activity.RESULT_OK) { //取得結果
                    if (abs_for_device2) {
                        abs_for_device2 = false;
                        meter_abs2_on = true;
                        ImageView abs_icon_2 = findViewById(R.id.imageView_icon_abs2);
                        abs_icon_2.setImageResource(R.drawable.icon_abs_inv);

                    } else {
                        meter_abs_on = true;
                        ImageView abs_icon = findViewById(R.id.imageView_icon_abs);
                        abs_icon.setImageResource(R.drawable.icon_abs_inv);
                    }

                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (abs_for_device2) {
                        abs_for_device2 = false;
                        meter_abs2_on = false;
                        ImageView abs_icon_2 = findViewById(R.id.imageView_icon_abs2);
                        abs_icon_2.setImageResource(R.drawable.icon_abs);

                    } else {
                        meter_abs_on = false;
                        ImageView abs_icon = findViewById(R.id.imageView_icon_abs);
                        abs_icon.setImageResource(R.drawable.icon_abs);
                    }
                }
                break;

            case 5://cmd 5
                if (resultCode == Activity.RESULT_OK) { //when DeviceListActivity2 finishes, receive the result

                    Log.i(TAG, "RESULT_OK");
                    if (data != null) {
                        Log.i(TAG, "data != null");
                        // The dialog is stored in a static field so that the receiver and the
                        // routine can dismiss it later.
                        connecting_dialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
                        connecting_dialog.setTitleText(getResources().getString(R.string.connecting)).
                                show();

                        device2_name = data.getExtras().getString(DeviceListActivity2.EXTRA_DEVICE_NAME);
                        device2_address = data.getExtras().getString(DeviceListActivity2.EXTRA_DEVICE_ADDRESS);

                        // BIND_AUTO_CREATE creates the service if needed. The connect itself waits
                        // for onServiceConnected, which relies on device2_address having been set
                        // just above.
                        Intent gattServiceIntent = new Intent(this, BluetoothLeService2.class);
                        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.i("TAG", "RESULT_CANCELED");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is static, so the routine would otherwise run on for this finished screen.
        mHandler_routine.removeCallbacks(routine);
        System.out.println("HEY onDestroy getting called");
    }

    /*  ----------------------------------------- update UI end  ----------------------------------------- */

    /*  ----------------------------------------- connection part begin  ----------------------------------------- */

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs when the bind from request 5 completes. It keeps the service, connects to device 2
        // and then registers the receiver for its GATT broadcasts.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // A failed initialize finishes the screen without connecting.
            bluetoothService = ((BluetoothLeService2.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                finish();
                return;
            }
            bluetoothService.connect(device2_address);
            registerReceiver(mGattUpdateReceiver2, makeGattUpdateIntentFilter());
            Log.i("1234", "onServiceConnected: ");
        }

        // Android calls this when the connection to the service is lost unexpectedly, not on
        // unbindService, so the receiver is unregistered here only in that case.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
            unregisterReceiver(mGattUpdateReceiver2);
        }
    };

    /**
     * Tracks device 2's GATT state through BluetoothLeService2's broadcasts. It is registered on
     * service connection and unregistered by a disconnect broadcast, by DisconnectTask, or when
     * the service drops away.
     */
    private final BroadcastReceiver mGattUpdateReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These actions must be the ones makeGattUpdateIntentFilter adds, or the broadcasts
            // will not be delivered.
            if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action)) {
                // A connection alone marks device 2 as connected, so the routine shows its panel
                // before services are discovered. Reads still wait until characteristic_3 is
                // found.
                device2_connected = true ;
                ready_to_read2 = true;
            } else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Any exception in the steps below is caught and dropped, and the steps after it
                // in this block are then skipped.
                try {
                    device2_connected = false;
                    Log.i("1234", "device2_connected: " + device2_connected);
                    Log.i("1234", "ACTION_GATT_DISCONNECTED");
                    // Unregister first, so that later broadcasts from the disconnect below are not
                    // received by this receiver.
                    unregisterReceiver(mGattUpdateReceiver2);
                    showDisconnectedMessage();
                    BluetoothLeService2.disconnect();

                    // Reconnect automatically unless the disconnection was started deliberately,
                    // which DisconnectTask marks with triggered_disconnection; the receiver is
                    // registered again to learn of the reconnection.
                    if (!triggered_disconnection) {
                        registerReceiver(mGattUpdateReceiver2, makeGattUpdateIntentFilter());
                        // Reconnects with the same stored address that the first connect used.
                        bluetoothService.connect(device2_address);
                    }

                } catch (Exception e) {
                }
            } else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // The service is looked up on BluetoothLeService2's static GATT object. If
                // device_Service_UUID is absent, nothing is set and no reads are requested.
                deviceService2 = mBluetoothGatt2.getService(device_Service_UUID);
                if (deviceService2 != null) {
                    device2_connected = true;
                    ready_to_read2 = true;
                    // Both characteristics are fetched by UUID. Once characteristic_3 is non-null,
                    // the routine starts requesting reads of it.
                    characteristic_1 = deviceService2.getCharacteristic(UUID_1);
                    characteristic_3 = deviceService2.getCharacteristic(UUID_3);
                    connecting_dialog.dismiss();
                }

            } else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action)) {

            }
        }

    };

    /**
     * A new filter is built for each registration. Its four actions are the ones the receiver
     * compares against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService2.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /*  ----------------------------------------- connection part end  ----------------------------------------- */


    /*  ----------------------------------------- button functions begin  ----------------------------------------- */
    public void btn_alt(View v){
        // Switching ALT on takes the value shown on the last tick as the new zero. That value
        // already has ABS subtracted, so with ABS on the next tick gives raw − reference − offset
        // = 0; for example raw 1.25 with offset 0.5 stores 0.75, and 1.25 − 0.75 − 0.5 = 0.
        // Switching ALT off clears the reference, and the icon updates on the next tick's
        // update_UI.
        if(!meter_alt_on){
            meter_alt_on=true;
            altvalue_x=display_value_x;
            altvalue_y=display_value_y;
            update_UI();
        }else{
            meter_alt_on=false;
            altvalue_x=0;
            altvalue_y=0;
        }
    }

    /**
     * Works like btn_alt but for device 2, and does nothing while device 2 is not connected.
     */
    public void btn_alt2(View v){
        if(device2_connected){
            if(!meter_alt2_on){
                meter_alt2_on=true;
                altvalue_x2=display_value_x2;
                altvalue_y2=display_value_y2;
                update_UI();
            }else{
                meter_alt2_on=false;
                altvalue_x2=0;
                altvalue_y2=0;
            }
        }
    }

    /**
     * Turning ABS on goes through ABS_Activity under request 3, and the flag and icon are set only
     * when that activity returns OK. This method does not set abs_for_device2, so the result goes
     * to device 1 only while that flag is false. Turning ABS off takes effect at once.
     */
    public void btn_abs(View v){
        if(!meter_abs_on){
            Intent setIntent = new Intent(this, ABS_Activity.class);
            startActivityForResult(setIntent, 3);//cmd 3
        }else{
            meter_abs_on=false;
            ImageView abs_icon = findViewById(R.id.imageView_icon_abs);
            abs_icon.setImageResource(R.drawable.icon_abs);
        }
    }

    /**
     * Marks the pending request as device 2's before opening ABS_Activity. Switching ABS off
     * clears that mark as well.
     */
    public void btn_abs2(View v) {
        if (!meter_abs2_on) {
            abs_for_device2 = true;
            Intent setIntent = new Intent(this, ABS_Activity.class);
            startActivityForResult(setIntent, 3);//cmd 3
        } else {
            abs_for_device2 = false;
            meter_abs2_on = false;
            ImageView abs_icon_2 = findViewById(R.id.imageView_icon_abs2);
            abs_icon_2.setImageResource(R.drawable.icon_abs);
        }
    }

    /**
     * Cycles the unit from degree to mm/M to In/ft and back to degree; if none of the three flags
     * is set, nothing changes. The readouts switch on the next tick, while update_UI switches the
     * ALT lines at once.
     */
    public void btn_unit(View v) {
        if (unit_degree) {
            unit_mm = true;
            unit_inch = false;
            unit_degree = false;
        } else if (unit_mm) {
            unit_mm = false;
            unit_inch = true;
            unit_degree = false;
        } else if (unit_inch) {
            unit_mm = false;
            unit_inch = false;
            unit_degree = true;
        }
        update_UI();
    }

    /**
     * Turning enlarge on sets all four readouts to size 30, which the routine keeps while the flag
     * is on. Turning it off only clears the flag; the next tick sets the readouts it writes back
     * to 19. Device 2's views are looked up here because onCreate calls this before hide_device2
     * has found them.
     */
    public void btn_enlarge(View v) {
        if (!meter_enlarge_on) {
            meter_enlarge_on = true;
            x2_display = findViewById(R.id.textView_anglemeter_x2);
            y2_display = findViewById(R.id.textView_anglemeter_y2);
            x_display.setTextSize(30);
            y_display.setTextSize(30);
            x2_display.setTextSize(30);
            y2_display.setTextSize(30);
        } else {
            meter_enlarge_on = false;
        }
        update_UI();
    }

    /**
     * Hold freezes the readouts: the routine stops writing them and shows the on-hold icon. This
     * toggle greys out (alpha 128 of 255) and disables ABS, ALT, unit and enlarge. It does the
     * same for device 2's ABS and ALT only if device 2 is connected at that moment. The hold icon
     * itself stays active so hold can be released.
     */
    public void btn_hold(View v) {
        ImageView abs_img = findViewById(R.id.imageView_icon_abs);
        ImageView alt_img = findViewById(R.id.imageView_icon_alt_zero);
        ImageView unit_img = findViewById(R.id.imageView_icon_unit);
        ImageView enlarge_img = findViewById(R.id.imageView_icon_enlarge);
        ImageView hold_img = findViewById(R.id.imageView_icon_hold);
        if (!meter_hold_on) {
            meter_hold_on = true;
            hold_img.setImageResource(R.drawable.icon_hold_inv);
            abs_img.setClickable(false);
            alt_img.setClickable(false);
            unit_img.setClickable(false);
            enlarge_img.setClickable(false);
            abs_img.setAlpha(128);
            alt_img.setAlpha(128);
            unit_img.setAlpha(128);
            enlarge_img.setAlpha(128);
            if (device2_connected) {
                ImageView abs2_img = findViewById(R.id.imageView_icon_abs2);
                ImageView alt2_img = findViewById(R.id.imageView_icon_alt_zero2);
                abs2_img.setClickable(false);
                alt2_img.setClickable(false);
                abs2_img.setAlpha(128);
                alt2_img.setAlpha(128);
            }
        } else {
            meter_hold_on = false;
            hold_img.setImageResource(R.drawable.icon_hold);
            abs_img.setClickable(true);
            alt_img.setClickable(true);
            unit_img.setClickable(true);
            enlarge_img.setClickable(true);
            abs_img.setAlpha(255);
            alt_img.setAlpha(255);
            unit_img.setAlpha(255);
            enlarge_img.setAlpha(255);
            if (device2_connected) {
                ImageView abs2_img = findViewById(R.id.imageView_icon_abs2);
                ImageView alt2_img = findViewById(R.id.imageView_icon_alt_zero2);
                abs2_img.setClickable(true);
                alt2_img.setClickable(true);
                abs2_img.setAlpha(255);
                alt2_img.setAlpha(255);
            }
        }
    }

    /**
     * Turns a slope in degrees into mm per metre as tan(angle) × 1000, keeping the sign: 0.5 gives
     * about 8.73 and −0.5 about −8.73. An input of exactly 45 returns 1000 directly instead of a
     * float tangent.
     */
    private float conversion_mm_m(float deg) {
        if (deg == 45) {
            return 1 * 1000;
        } else {
            float clipped_degree, ans;
            if (deg >= 0) {
                clipped_degree = deg;
            } else {
                clipped_degree = deg * -1;
            }
            // For |deg| over 90, these two steps give 180 − |deg|. For example, 100 becomes 10 and
            // then 80, and tan 80° ≈ 5.67 gives about 5671.
            if (clipped_degree > 90) {
                clipped_degree = clipped_degree - 90;
            }
            if (Math.abs(deg) > 90) {
                clipped_degree = 90 - clipped_degree;
            }
            ans = (float) Math.tan((clipped_degree / 180) * Math.PI);
            if (deg >= 0) {
                return ans * 1000;
            } else {
                return (ans * -1 * 1000);
            }
        }
    }

    /**
     * The same slope conversion as conversion_mm_m but per foot, tan(angle) × 12. An input of 0.5
     * gives about 0.105, and exactly 45 returns 12.
     */
    private float conversion_in_ft(float deg) {
        if (deg == 45) {
            return 1 * 12;
        } else {
            float clipped_degree, ans;
            if (deg >= 0) {
                clipped_degree = deg;
            } else {
                clipped_degree = deg * -1;
            }
            if (clipped_degree > 90) {
                clipped_degree = clipped_degree - 90;
            }
            if (Math.abs(deg) > 90) {
                clipped_degree = 90 - clipped_degree;
            }
            ans = (float) Math.tan((clipped_degree / 180) * Math.PI);
            if (deg >= 0) {
                return ans * 12;
            } else {
                return (ans * -1 * 12);
            }
        }
    }

    /*  ----------------------------------------- button functions end  ----------------------------------------- */


    /*  ----------------------------------------- multiple display mode begin  ----------------------------------------- */

    private void hide_device2() {

        // Hides device 2's readouts, reference lines and icon row, and shows the connect button.
        // Each view is null-checked, so a layout without one of them is skipped. x2_display and
        // y2_display are kept in their fields for later use.
        x2_display = findViewById(R.id.textView_anglemeter_x2);
        y2_display = findViewById(R.id.textView_anglemeter_y2);
        TextView x2_alt = findViewById(R.id.textView_anglemeter_alt_x2);
        TextView y2_alt = findViewById(R.id.textView_anglemeter_alt_y2);
        LinearLayout icons = findViewById(R.id.LinearLayout_device2_icons);
        Button con = findViewById(R.id.button_create_connection_multiple_device);
        if (x2_display != null) {
            x2_display.setVisibility(View.INVISIBLE);
        }
        if (y2_display != null) {
            y2_display.setVisibility(View.INVISIBLE);
        }
        if (x2_alt != null) {
            x2_alt.setVisibility(View.INVISIBLE);
        }
        if (y2_alt != null) {
            y2_alt.setVisibility(View.INVISIBLE);
        }
        if (icons != null) {
            icons.setVisibility(View.INVISIBLE);
        }
        if (con != null) {
            con.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The reverse of hide_device2, except for the reference lines, which update_UI shows or hides
     * according to ALT2. The routine calls this on every tick while connected, so it also keeps
     * device2_connected and ready_to_read2 true.
     */
    private void show_device2() {
        x2_display = findViewById(R.id.textView_anglemeter_x2);
        y2_display = findViewById(R.id.textView_anglemeter_y2);
        LinearLayout icons = findViewById(R.id.LinearLayout_device2_icons);
        Button con = findViewById(R.id.button_create_connection_multiple_device);
        if (x2_display != null) {
            x2_display.setVisibility(View.VISIBLE);
        }
        if (y2_display != null) {
            y2_display.setVisibility(View.VISIBLE);
        }
        if (icons != null) {
            icons.setVisibility(View.VISIBLE);
        }
        if (con != null) {
            con.setVisibility(View.INVISIBLE);
        }
        ready_to_read2 = true;
        device2_connected = true;
    }

    private void show_average() {
        float average_value_x = 0, average_value_y = 0;
        // Averages this tick's processed readings of the two devices; for example, 1.20 and 0.80
        // give 1.00. If either averaged axis is beyond ±max_spec, both fields show the over-range
        // text.
        average_value_x = (display_value_x + display_value_x2) / 2;
        average_value_y = (display_value_y + display_value_y2) / 2;

        if(average_value_x < -max_spec || average_value_x > max_spec || average_value_y < -max_spec || average_value_y > max_spec){
            TextView average_x_display = findViewById(R.id.textView_average_x_value);
            TextView average_y_display = findViewById(R.id.textView_average_y_value);

            average_x_display.setText(getString(R.string.over_range));
            average_y_display.setText(getString(R.string.over_range));

        }else{
            TextView average_x_display = findViewById(R.id.textView_average_x_value);
            TextView average_y_display = findViewById(R.id.textView_average_y_value);
            if (MainActivity.unit_degree) {
                average_x_display.setText(String.format(Locale.ENGLISH, decimal_type_1, average_value_x) + "°");
                average_y_display.setText(String.format(Locale.ENGLISH, decimal_type_1, average_value_y) + "°");
            } else if (MainActivity.unit_mm) {
                // Rounding to decimal_type_1 first makes the converted value match the degree
                // value that would be shown. Locale.ENGLISH keeps a dot as the decimal mark, so
                // Float.valueOf can parse the text back.
                average_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, average_value_x));
                average_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, average_value_y));
                average_x_display.setText(String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(average_value_x)) + "mm/M");
                average_y_display.setText(String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(average_value_y)) + "mm/M");
            } else if (MainActivity.unit_inch) {
                average_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, average_value_x));
                average_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, average_value_y));
                average_x_display.setText(String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(average_value_x)) + "In/ft");
                average_y_display.setText(String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(average_value_y)) + "In/ft");
            }
        }
    }

    private void show_delta() {
        float delta_value_x = 0, delta_value_y = 0;
        // Device 1 minus device 2, so 1.20 and 0.80 give 0.40, and swapping the devices flips the
        // sign. Over-range is handled as in show_average.
        delta_value_x = display_value_x - display_value_x2;
        delta_value_y = display_value_y - display_value_y2;

        if(delta_value_x < -max_spec || delta_value_x > max_spec || delta_value_y < -max_spec || delta_value_y > max_spec){
            TextView delta_x_display = findViewById(R.id.TextView_delta_x_value);
            TextView delta_y_display = findViewById(R.id.TextView_delta_y_value);

            delta_x_display.setText(getString(R.string.over_range));
            delta_y_display.setText(getString(R.string.over_range));

        }else{
            TextView delta_x_display = findViewById(R.id.TextView_delta_x_value);
            TextView delta_y_display = findViewById(R.id.TextView_delta_y_value);
            if (MainActivity.unit_degree) {
                delta_x_display.setText(String.format(Locale.ENGLISH, decimal_type_1, delta_value_x) + "°");
                delta_y_display.setText(String.format(Locale.ENGLISH, decimal_type_1, delta_value_y) + "°");
            } else if (MainActivity.unit_mm) {
                delta_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, delta_value_x));
                delta_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, delta_value_y));
                delta_x_display.setText(String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(delta_value_x)) + "mm/M");
                delta_y_display.setText(String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(delta_value_y)) + "mm/M");
            } else if (MainActivity.unit_inch) {
                delta_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, delta_value_x));
                delta_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, delta_value_y));
                delta_x_display.setText(String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(delta_value_x)) + "In/ft");
                delta_y_display.setText(String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(delta_value_y)) + "In/ft");
            }
        }
    }

    private void show_max() {

        // Keeps the largest reading seen on each axis and which device gave it. Only the larger of
        // the two current readings is compared, and equal readings change nothing. For example,
        // ticks (0.3, 0.5), (0.7, 0.1) and (0.4, 0.2) give 0.5 Device 2, then 0.7 Device 1, and
        // then it stays at 0.7 Device 1.
        if (display_value_x > display_value_x2) {
            if (display_max_value_x < display_value_x) {
                display_max_value_x = display_value_x;
                display_max_device_x = "Device 1";
            }
        } else if (display_value_x < display_value_x2) {
            if (display_max_value_x < display_value_x2) {
                display_max_value_x = display_value_x2;
                display_max_device_x = "Device 2";
            }
        }

        if (display_value_y > display_value_y2) {
            if (display_max_value_y < display_value_y) {
                display_max_value_y = display_value_y;
                display_max_device_y = "Device 1";
            }
        } else if (display_value_y < display_value_y2) {
            if (display_max_value_y < display_value_y2) {
                display_max_value_y = display_value_y2;
                display_max_device_y = "Device 2";
            }
        }

        // One axis past ±max_spec puts the over-range text on both axes. A kept maximum never
        // decreases, so once this happens it lasts for the rest of the screen instance.
        if(display_max_value_x < -max_spec || display_max_value_x > max_spec || display_max_value_y < -max_spec || display_max_value_y > max_spec){
            TextView max_x_display = findViewById(R.id.TextView_max_x_value);
            TextView max_y_display = findViewById(R.id.TextView_max_y_value);

            max_x_display.setText(getString(R.string.over_range));
            max_y_display.setText(getString(R.string.over_range));

        }else{
            TextView max_x_display = findViewById(R.id.TextView_max_x_value);
            TextView max_y_display = findViewById(R.id.TextView_max_y_value);
            if (MainActivity.unit_degree) {
                max_x_display.setText(display_max_device_x + ", " + String.format(Locale.ENGLISH, decimal_type_1, display_max_value_x) + "°");
                max_y_display.setText(display_max_device_y + ", " + String.format(Locale.ENGLISH, decimal_type_1, display_max_value_y) + "°");
            } else if (MainActivity.unit_mm) {
                // In mm and inch modes the stored maximum itself is rounded, so later comparisons
                // use the rounded value.
                display_max_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_max_value_x));
                display_max_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_max_value_y));
                max_x_display.setText(display_max_device_x + ", " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_max_value_x)) + "mm/M");
                max_y_display.setText(display_max_device_y + ", " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_max_value_y)) + "mm/M");
            } else if (MainActivity.unit_inch) {
                display_max_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_max_value_x));
                display_max_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_max_value_y));
                max_x_display.setText(display_max_device_x + ", " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_max_value_x)) + "In/ft");
                max_y_display.setText(display_max_device_y + ", " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_max_value_y)) + "In/ft");
            }
        }
    }

    private void show_min() {

        // Mirrors show_max for the smallest reading per axis. Starting from 0, the readings (0.3,
        // 0.5) leave it at 0 Device 1, and (−0.2, 0.1) then make it −0.2 Device 1.
        if (display_value_x < display_value_x2) {
            if (display_min_value_x > display_value_x) {
                display_min_value_x = display_value_x;
                display_min_device_x = "Device 1";
            }
        } else if (display_value_x > display_value_x2) {
            if (display_min_value_x > display_value_x2) {
                display_min_value_x = display_value_x2;
                display_min_device_x = "Device 2";
            }
        }

        if (display_value_y < display_value_y2) {
            if (display_min_value_y > display_value_y) {
                display_min_value_y = display_value_y;
                display_min_device_y = "Device 1";
            }
        } else if (display_value_y > display_value_y2) {
            if (display_min_value_y > display_value_y2) {
                display_min_value_y = display_value_y2;
                display_min_device_y = "Device 2";
            }
        }

        // As with the maximum, a kept minimum never increases, so once it passes −max_spec both
        // axes keep showing over-range.
        if(display_min_value_x < -max_spec || display_min_value_x > max_spec || display_min_value_y < -max_spec || display_min_value_y > max_spec){
            TextView min_x_display = findViewById(R.id.TextView_min_x_value);
            TextView min_y_display = findViewById(R.id.TextView_min_y_value);

            min_x_display.setText(getString(R.string.over_range));
            min_y_display.setText(getString(R.string.over_range));

        }else{
            TextView min_x_display = findViewById(R.id.TextView_min_x_value);
            TextView min_y_display = findViewById(R.id.TextView_min_y_value);
            if (MainActivity.unit_degree) {
                min_x_display.setText(display_min_device_x + ", " + String.format(Locale.ENGLISH, decimal_type_1, display_min_value_x) + "°");
                min_y_display.setText(display_min_device_y + ", " + String.format(Locale.ENGLISH, decimal_type_1, display_min_value_y) + "°");
            } else if (MainActivity.unit_mm) {
                display_min_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_min_value_x));
                display_min_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_min_value_y));
                min_x_display.setText(display_min_device_x + ", " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_min_value_x)) + "mm/M");
                min_y_display.setText(display_min_device_y + ", " + String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_min_value_y)) + "mm/M");
            } else if (MainActivity.unit_inch) {
                display_min_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_min_value_x));
                display_min_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_min_value_y));
                min_x_display.setText(display_min_device_x + ", " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_min_value_x)) + "In/ft");
                min_y_display.setText(display_min_device_y + ", " + String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_min_value_y)) + "In/ft");
            }
        }
    }

    private void showDisconnectedMessage() {

        // Tells the user that device 2 was lost. The disconnect broadcast shows it whether or not
        // an automatic reconnect follows.
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.disconnected))
                .setContentText(getString(R.string.device_disconnected))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            sDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }


    /**
     * Releases device 2 and finishes the screen; if device 2 is not connected, it only finishes.
     * The receiver is unregistered before disconnect(), so any disconnect broadcast that follows
     * is not seen here. Seeing it would show the dialog and start a reconnect, because
     * triggered_disconnection is set only at the end.
     */
    private void DisconnectTask() {
        if (device2_connected) {
            try {
                stopService(new Intent(this, BluetoothLeService2.class));
                unbindService(mServiceConnection);
                unregisterReceiver(mGattUpdateReceiver2);
                BluetoothLeService2.disconnect();
                BluetoothLeService2.close();
                x2_value = 0;
                y2_value = 0;
                device2_connected = false;
                ready_to_read2 = false;
                // The receiver's disconnect branch reads this flag and skips the automatic
                // reconnect when it is set.
                triggered_disconnection = true;
            } catch (Exception e) {
                // An exception at any step skips the remaining steps, including the flag resets,
                // but finish below still runs.
                Log.e("Tag", "DisconnectTask error:" + e);
            }
        }
        finish();
    }

    private void showQuitConfirmationMessage() {

        // Asks before leaving. OK runs DisconnectTask, which finishes the screen, and then
        // dismisses the dialog; exceptions from the click are dropped.
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.disconnected))
                .setContentText(getString(R.string.are_you_sure_you_want_to_disconnect))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            DisconnectTask();
                            sDialog.dismiss();
                            Log.i("1234", "device2_connected: " + device2_connected);
                            Log.i("Tag", "Pressed");
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }

    /*  ----------------------------------------- multiple display mode end  ----------------------------------------- */


    /*  ----------------------------------------- timer part begin  ----------------------------------------- */


    final Runnable routine = new Runnable() {
        // One tick: request device 2's next reading, redraw device 1, redraw device 2 and the
        // comparison panels, refresh the icons, then post itself again for 200 ms later.
        @Override
        public void run() {

            if (device2_connected) {
                connecting_dialog.dismiss();
                // ready_to_read2 is set true just before it is tested, so a read is requested on
                // every tick once characteristic_3 exists. readCharacteristic only starts the
                // request; the value arrives later through the GATT callback, not during this
                // tick.
                ready_to_read2 = true;
                if (characteristic_3 != null) {
                    if (ready_to_read2) {
                        try {
                            ready_to_read2 = false;
                            mBluetoothGatt2.readCharacteristic(characteristic_3);
                        } catch (Exception e) {
                            System.out.println("HEY device2 having some ERROR!!!" + e);
                        }
                    }
                }
            }


            //////////////////////     update device 1     //////////////////////
            display_value_x = x_value/1000000f;
            // Raw readings are integers in millionths, so an x_value of 1250000 becomes 1.25. The
            // scaling runs even while held or over range, so display_value_x then holds the
            // unprocessed value.
            display_value_y = y_value/1000000f;

            // When either axis is past ±max_spec, both X and Y show the over-range text and none
            // of the offset, deadband or unit steps below run for that tick, unless hold is on.
            if(!meter_hold_on && (display_value_x < -max_spec || display_value_x > max_spec  || display_value_y < -max_spec || display_value_y > max_spec)){
                if(x_display !=null) x_display.setText(getString(R.string.over_range));
                if(x_display !=null) y_display.setText(getString(R.string.over_range));
            }else{
                if(!meter_hold_on){
                    ImageView hold_ico = findViewById(R.id.imageView_onhold);
                    hold_ico.setVisibility(View.INVISIBLE);
                    // ALT and ABS offsets are subtracted in degrees. With both on, raw 1.25,
                    // reference 0.25 and offset 0.5 give 0.5.
                    if(!meter_abs_on&&meter_alt_on){
                        display_value_x = display_value_x - altvalue_x;
                        display_value_y = display_value_y - altvalue_y;
                    }else if(meter_abs_on&&!meter_alt_on){
                        display_value_x = display_value_x - abs_offset_dual_x;
                        display_value_y = display_value_y - abs_offset_dual_y;
                    }else if(meter_abs_on&&meter_alt_on){
                        display_value_x = display_value_x - altvalue_x - abs_offset_dual_x;
                        display_value_y = display_value_y - altvalue_y - abs_offset_dual_y;
                    }else if(!meter_abs_on&&!meter_alt_on){
                        display_value_x = display_value_x;
                        display_value_y = display_value_y;
                    }

                    // Readings strictly inside the dead band show as 0: ±0.0009 for device_model 2
                    // and ±0.009 for any other model. So 0.005 becomes 0 on other models but stays
                    // 0.005 on model 2.
                    if(device_model==2){
                        if(display_value_x < 0.0009 && display_value_x >-0.0009){
                            display_value_x = 0;
                        }
                        if(display_value_y < 0.0009 && display_value_y >-0.0009){
                            display_value_y = 0;
                        }
                    }else{
                        if(display_value_x < 0.009 && display_value_x >-0.009){
                            display_value_x = 0;
                        }
                        if(display_value_y < 0.009 && display_value_y >-0.009){
                            display_value_y = 0;
                        }
                    }

                    if(unit_degree){
                        // Text size is reset to 19 only when enlarge is off; when enlarge is on,
                        // the size btn_enlarge set (30) is kept.
                        if(!meter_enlarge_on){
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                        }
                        x_display.setText("X: "+String.format(Locale.ENGLISH, decimal_type_1, display_value_x)+"°");
                        y_display.setText("Y: "+String.format(Locale.ENGLISH, decimal_type_1, display_value_y)+"°");

                    }else if(unit_mm){
                        if(!meter_enlarge_on){
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                        }
                        // Rounded to the displayed precision before conversion, as in
                        // show_average. The display_value_x left for ALT and the panels is
                        // therefore a rounded value still in degrees.
                        display_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_x));
                        display_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_y));
                        x_display.setText("X: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_x))+"mm/M");
                        y_display.setText("Y: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_y))+"mm/M");
                    }else if(unit_inch){
                        if(!meter_enlarge_on){
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);
                        }
                        display_value_x = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_x));
                        display_value_y = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_y));
                        x_display.setText("X: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_x))+"In/ft");
                        y_display.setText("Y: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_y))+"In/ft");
                    }

                }else{
                    // While hold is on, the readouts keep their last text and only the on-hold
                    // icon is shown.
                    ImageView hold_ico = findViewById(R.id.imageView_onhold);
                    hold_ico.setVisibility(View.VISIBLE);
                }
            }

            //////////////////////     update device 2     //////////////////////

            if (device2_connected) {

                // Called on every tick, so the panel appears as soon as a broadcast sets
                // device2_connected.
                show_device2();

                // The name and the readout views are fetched again on each tick.
                TextView name_tv = findViewById(R.id.TextView_device2_name);
                name_tv.setText("Device 2:\n"+device2_name);

                x2_display = findViewById(R.id.textView_anglemeter_x2);
                y2_display = findViewById(R.id.textView_anglemeter_y2);

                // Device 2 uses the same millionths scaling as device 1.
                display_value_x2 = x2_value/1000000f;
                display_value_y2 = y2_value/1000000f;

                if(!meter_hold_on && (display_value_x2 < -max_spec || display_value_x2 > max_spec  || display_value_y2 < -max_spec || display_value_y2 > max_spec)){
                    if(x2_display !=null) x2_display.setText(getString(R.string.over_range));
                    if(x2_display !=null) y2_display.setText(getString(R.string.over_range));
                }

                // The over-range test above, without hold: an over-range tick skips the rest, so
                // device 2 keeps the over-range text, or its held values while hold is on.
                if(display_value_x2 < -max_spec || display_value_x2 > max_spec  || display_value_y2 < -max_spec || display_value_y2 > max_spec){
                    //skip this routine
                }else{
                    if(!meter_hold_on){
                        ImageView hold_ico = findViewById(R.id.imageView_onhold);
                        hold_ico.setVisibility(View.INVISIBLE);
                        // The same offset steps as device 1, using device 2's own ALT reference
                        // and ABS offsets.
                        if(!meter_abs2_on&&meter_alt2_on){
                            display_value_x2 = display_value_x2 - altvalue_x2;
                            display_value_y2 = display_value_y2 - altvalue_y2;
                        }else if(meter_abs2_on&&!meter_alt2_on){
                            display_value_x2 = display_value_x2 - abs_offset_dual_x2;
                            display_value_y2 = display_value_y2 - abs_offset_dual_y2;
                        }else if(meter_abs2_on&&meter_alt2_on){
                            display_value_x2 = display_value_x2 - altvalue_x2 - abs_offset_dual_x2;
                            display_value_y2 = display_value_y2 - altvalue_y2 - abs_offset_dual_y2;
                        }else if(!meter_abs2_on&&!meter_alt2_on){
                            display_value_x2 = display_value_x2;
                            display_value_y2 = display_value_y2;
                        }

                        // Device 2 always uses the ±0.009 dead band, whatever device_model is.
                        if(display_value_x2 < 0.009 && display_value_x2 >-0.009){
                            display_value_x2 = 0;
                        }
                        if(display_value_y2 < 0.009 && display_value_y2 >-0.009){
                            display_value_y2 = 0;
                        }

                        if(unit_degree){
                            // Only the degree branch forces these readouts visible; show_device2
                            // has already done so earlier in this tick.
                            x2_display.setVisibility(View.VISIBLE);
                            y2_display.setVisibility(View.VISIBLE);
                            if(!meter_enlarge_on){
                                x2_display.setTextSize(19);
                                y2_display.setTextSize(19);
                            }
                            x2_display.setText("X: "+String.format(Locale.ENGLISH, decimal_type_1, display_value_x2)+"°");
                            y2_display.setText("Y: "+String.format(Locale.ENGLISH, decimal_type_1, display_value_y2)+"°");

                        }else if(unit_mm){
                            if(!meter_enlarge_on){
                                x2_display.setTextSize(19);
                                y2_display.setTextSize(19);
                            }
                            display_value_x2 = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_x2));
                            display_value_y2 = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_y2));
                            x2_display.setText("X: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_x2))+"mm/M");
                            y2_display.setText("Y: "+String.format(Locale.ENGLISH, decimal_type_1, conversion_mm_m(display_value_y2))+"mm/M");
                        }else if(unit_inch){
                            if(!meter_enlarge_on){
                                x2_display.setTextSize(19);
                                y2_display.setTextSize(19);
                            }
                            display_value_x2 = Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_x2));
                            display_value_y2= Float.valueOf(String.format(Locale.ENGLISH, decimal_type_1, display_value_y2));
                            x2_display.setText("X: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_x2))+"In/ft");
                            y2_display.setText("Y: "+String.format(Locale.ENGLISH, decimal_type_2, conversion_in_ft(display_value_y2))+"In/ft");
                        }

                        // The panels run only on ticks where device 2 is in range and not held.
                        // They use device 1's value from this tick, which is the raw scaled value
                        // if device 1 was over range.
                        show_average();
                        show_delta();
                        show_max();
                        show_min();

                    }else{
                        ImageView hold_ico = findViewById(R.id.imageView_onhold);
                        hold_ico.setVisibility(View.VISIBLE);
                    }
                }

            }

            // The icons and reference lines follow the flags on every tick, so button changes
            // appear within one period.
            update_UI();
            // Posting again from inside run keeps the loop going until onDestroy removes the
            // callback.
            mHandler_routine.postDelayed(this,routine_PERIOD);// run again after routine_PERIOD ms
        }
    };

    /*  ----------------------------------------- timer part end  ----------------------------------------- */

}
