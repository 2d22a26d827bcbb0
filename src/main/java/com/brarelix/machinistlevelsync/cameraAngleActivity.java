/*
 * Shows a live camera preview with a two-axis level reading laid over it, and on capture saves a
 * JPEG of the preview area with the reading and a timestamp drawn in. The runnable routine is
 * posted in onCreate and onResume and removed in onPause, and reposts itself every 200 ms. Each
 * run reads MainActivity's static x_value and y_value, subtracts the ABS and Alt zero offsets,
 * zeroes tiny values and writes the result in degrees, mm/M or In/ft, then refreshes the icons and
 * checks the Bluetooth link. The mode flags are static, so the routine, the button handlers and
 * later instances all see the same state. A capture goes captureImage, onPictureTaken,
 * setupImageDisplay, which freezes the picture and writes the file; back, up or close first
 * returns to the live preview and only a second press finishes.
 */
package com.brarelix.machinistlevelsync;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.brarelix.machinistlevelsync.MainActivity.abs_offset_dual_x;
import static com.brarelix.machinistlevelsync.MainActivity.abs_offset_dual_y;
import static com.brarelix.machinistlevelsync.MainActivity.decimal_type_1;
import static com.brarelix.machinistlevelsync.MainActivity.decimal_type_2;
import static com.brarelix.machinistlevelsync.MainActivity.device_model;
import static com.brarelix.machinistlevelsync.MainActivity.max_spec;
import static com.brarelix.machinistlevelsync.MainActivity.unit_degree;
import static com.brarelix.machinistlevelsync.MainActivity.unit_inch;
import static com.brarelix.machinistlevelsync.MainActivity.unit_mm;
import static com.brarelix.machinistlevelsync.MainActivity.x_value;
import static com.brarelix.machinistlevelsync.MainActivity.y_value;

// ----------------------------------------------------------------------

public class cameraAngleActivity extends AppCompatActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

    /**
     * Intent extra key under which mDoneButtonClickListener returns the captured JPEG bytes to the
     * caller.
     */
    public static final String EXTRA_CAMERA_DATA = "camera_data";

    /**
     * Bundle key for mIsCapturing, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String KEY_IS_CAPTURING = "is_capturing";

    /**
     * Held between onResume, which opens it, and onPause, which releases it and sets it back to
     * null; null means no camera is held.
     */
    private Camera mCamera;
    private ImageView mCameraImage;
    private SurfaceView mCameraPreview;
    private ImageView mCaptureImageButton;
    /**
     * JPEG bytes of the last picture, set in onPictureTaken; null until a picture is taken, and
     * setupImageDisplay decodes them into the frozen image.
     */
    private byte[] mCameraData;
    /**
     * Gates startPreview in onResume and surfaceChanged; onCreate sets it true and
     * onRestoreInstanceState reloads it from the bundle.
     */
    private boolean mIsCapturing;

    private SensorManager mSensorManager;
    private Sensor mRotationSensor;

    //-----  VARIABLE  ---------------------------------------//
    final static int routine_PERIOD = 200; //Set Period of routine here
    /**
     * Static so it outlives any one instance. The routine reposts itself here, so it keeps running
     * until onPause removes it.
     */
    static Handler mHandler_routine = new Handler(); //Handler driving the periodic display routine

    /**
     * These mode flags are static, so they outlive this activity and are shared with any later
     * instance; onCreate re-applies enlarge and hold for that reason.
     */
    static boolean meter_abs_on = false;
    static boolean meter_alt_on = false;
    static boolean meter_hold_on = false;
    static boolean meter_enlarge_on = false;
    /**
     * Alt zero reference in degrees, copied from display_value when Alt zero is switched on and
     * reset to 0 when it is switched off.
     */
    static float altvalue_x = 0.0f;
    static float altvalue_y = 0.0f;
    /**
     * Reading in degrees after offsets, dead band and rounding; while hold is on the routine stops
     * refreshing it, so it keeps the last shown value.
     */
    float display_value_x;
    float display_value_y;
    /**
     * Normal (not enlarged) reading label; the routine looks it up again each tick outside enlarge
     * mode and also writes the over-range text into it.
     */
    TextView display;
    /**
     * Enlarge-mode labels for each axis, looked up by the routine only while meter_enlarge_on is
     * set.
     */
    TextView x_display;
    TextView y_display;
    LayoutInflater controlInflater = null;
    /**
     * Static guard that lets connection_status show its disconnect dialog only once until it is
     * cleared again.
     */
    public static boolean showStatus = false;
    /**
     * True while the frozen captured picture is on screen; back, up and close check it to decide
     * between returning to the preview and finishing.
     */
    private boolean screenshot_on = false;
    /**
     * Screen size in pixels from the resource display metrics, set in onCreate and used by
     * onResume to pick the preview size.
     */
    int width = 0 , height =0;
    /**
     * Offset between the dragged label's position and the finger, kept from ACTION_DOWN so later
     * moves keep the same grip point.
     */
    float dX = 0.00f;
    float dY = 0.00f;
    //---------------------------------------------------------//
    private OnClickListener mCaptureImageButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!meter_enlarge_on) {
                captureImage();
            }
        }
    };

    /**
     * setupImageDisplay installs this on the capture button; going back through setupImageCapture
     * puts the capture listener back.
     */
    private OnClickListener mRecaptureImageButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setupImageCapture();
        }
    };

    /**
     * Returns the picture to whoever started this activity: RESULT_OK with the JPEG bytes under
     * EXTRA_CAMERA_DATA, or RESULT_CANCELED when no picture has been taken.
     */
    private OnClickListener mDoneButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCameraData != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CAMERA_DATA, mCameraData);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown, so the live reading does not go dark
        // during a measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera2);
        getSupportActionBar().setTitle(getString(R.string.quick_snap));

        mCameraImage = (ImageView) findViewById(R.id.camera_image_view);
        mCameraImage.setVisibility(View.INVISIBLE);

        mCameraPreview = (SurfaceView) findViewById(R.id.preview_view);
        // Routes the preview surface's create, change and destroy events to this activity, which
        // attaches the camera once the surface exists.
        mCameraPreview.getHolder().addCallback(cameraAngleActivity.this);

        mCaptureImageButton = (ImageView) findViewById(R.id.imageView_capture);
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);

        // Lets onResume start the preview right after opening the camera.
        mIsCapturing = true;

        // Get size of screen
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stored in the fields; the listener below reads its own final copies instead.
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        final TextView textView_anglemeter_value = (TextView)findViewById(R.id.textView_anglemeter_value);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Local copies for the drag bounds; width and height shadow the fields of the same names
        // inside the listener.
        final float height = displaymetrics.heightPixels;
        final float width = displaymetrics.widthPixels;
        // Lets the value label be dragged within the screen, above the icon bar
        textView_anglemeter_value.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                    // Height of the icon bar in pixels, taken off the bottom limit so the label
                    // cannot be dragged over the icons.
                    float icon_bar_height = findViewById(R.id.LinearLayout_icons).getHeight();
                    Log.i("TAG", String.valueOf(icon_bar_height));
                // Raw coordinates are screen-relative, so they stay stable while the view itself
                // moves under the finger.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores how far the view's corner sits from the finger, so the label does
                        // not jump to put its corner under the touch point.
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // The new corner is the finger position plus the offset from ACTION_DOWN.
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        // A move that would put an edge on or past a limit is dropped whole, not
                        // clamped. For example, with a 1080 px wide screen and a 300 px wide
                        // label, newX must lie strictly between 0 and 780.
                        if ((newX <= 0 || newX >= (width - view.getWidth())) || (newY <= 0 || newY >= height - view.getHeight() -icon_bar_height)) {
                            break;
                        }
                        view.setX(newX);
                        view.setY(newY);
                        break;
                    }
                }
                // Consuming every event keeps the drag stream coming to this listener.
                return true;
            }
        });

        // The routine reassigns this label each tick; this early lookup lets the restore calls
        // below and the first routine run find it.
        display = (TextView)findViewById(R.id.textView_anglemeter_value);
        // The static modes outlast the activity, so a new instance shows them again.
        if (meter_enlarge_on) { meter_enlarge_on = false; btn_enlarge(null); }
        if (meter_hold_on) { meter_hold_on = false; btn_hold(null); }

        // Starts the periodic display routine. It runs every routine_PERIOD ms (200 ms, about five
        // times a second) and reposts itself; onResume starts it afresh.
        mHandler_routine.post(routine);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back: from the frozen picture it returns to the live preview,
        // otherwise it finishes.
        if (item.getItemId() == android.R.id.home) {
            // Undoes setupImageDisplay step by step: re-enables the icons, swaps the screenshot
            // labels back to the live label and brings back the preview.
            if (screenshot_on) {
                screenshot_on = false;
                cameraAngleActivity.this.findViewById(R.id.imageView_capture).setClickable(true);
                cameraAngleActivity.this.findViewById(R.id.imageView_icon_abs).setClickable(true);
                cameraAngleActivity.this.findViewById(R.id.imageView_icon_alt_zero).setClickable(true);
                cameraAngleActivity.this.findViewById(R.id.imageView_icon_unit).setClickable(true);
                cameraAngleActivity.this.findViewById(R.id.imageView_icon_enlarge).setClickable(true);
                cameraAngleActivity.this.findViewById(R.id.imageView_icon_hold).setClickable(true);
                findViewById(R.id.textView_anglemeter_value).setVisibility(View.VISIBLE);
                findViewById(R.id.textView_anglemeter_value_screen_shot).setVisibility(View.GONE);
                findViewById(R.id.textView_datetime_screen_shot).setVisibility(View.GONE);
                // Clears screenshot_on, restarts the preview if the camera is held and puts the
                // capture listener back on the button.
                setupImageCapture();
                findViewById(R.id.imageView_capture).setVisibility(View.VISIBLE);
                mCameraPreview.setVisibility(View.VISIBLE);
                mCameraImage.setVisibility(View.INVISIBLE);
                findViewById(R.id.textView_title).setVisibility(View.GONE);
                findViewById(R.id.textView_alt_zero_screen_shot).setVisibility(View.GONE);
            } else {
                finish();
            }
        }
        // Every menu item is reported as handled, including ones other than home.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same two-step exit as the up arrow: the first press leaves the frozen picture, the next
        // one finishes.
        if (screenshot_on) {
            screenshot_on = false;
            cameraAngleActivity.this.findViewById(R.id.imageView_capture).setClickable(true);
            cameraAngleActivity.this.findViewById(R.id.imageView_icon_abs).setClickable(true);
            cameraAngleActivity.this.findViewById(R.id.imageView_icon_alt_zero).setClickable(true);
            cameraAngleActivity.this.findViewById(R.id.imageView_icon_unit).setClickable(true);
            cameraAngleActivity.this.findViewById(R.id.imageView_icon_enlarge).setClickable(true);
            cameraAngleActivity.this.findViewById(R.id.imageView_icon_hold).setClickable(true);
            findViewById(R.id.textView_anglemeter_value).setVisibility(View.VISIBLE);
            findViewById(R.id.textView_anglemeter_value_screen_shot).setVisibility(View.GONE);
            findViewById(R.id.textView_datetime_screen_shot).setVisibility(View.GONE);
            setupImageCapture();
            findViewById(R.id.imageView_capture).setVisibility(View.VISIBLE);
            mCameraPreview.setVisibility(View.VISIBLE);
            mCameraImage.setVisibility(View.INVISIBLE);
            findViewById(R.id.textView_title).setVisibility(View.GONE);
            findViewById(R.id.textView_alt_zero_screen_shot).setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the capturing flag is saved; the picture bytes are not put in the bundle.
        outState.putBoolean(KEY_IS_CAPTURING, mIsCapturing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The default is used only when the key is absent. mCameraData is an instance field, so in
        // a recreated activity it is null and the capture branch runs.
        mIsCapturing = savedInstanceState.getBoolean(KEY_IS_CAPTURING, mCameraData == null);
        if (mCameraData != null) {
            setupImageDisplay();
        } else {
            setupImageCapture();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single chain running: onCreate has already posted the routine,
        // and without this a second chain would double the refresh rate.
        mHandler_routine.removeCallbacks(routine);
        mHandler_routine.post(routine);

        if (mCamera == null) {
            try {
                // Opens the first back-facing camera; it stays held until onPause releases it.
                mCamera = Camera.open();
                mCamera.setPreviewDisplay(mCameraPreview.getHolder());
                // The preview starts only in capture mode; while a picture is frozen, the camera
                // stays open but idle.
                if (mIsCapturing) {
                    mCamera.startPreview();
                }
                Camera.Parameters parameters = mCamera.getParameters();
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // The rotation picks the preview size order: in 0 and 180 the screen's height and
                // width are swapped, in 90 and 270 they are used as they are.
                if(display.getRotation() == Surface.ROTATION_0)
                {
                    parameters.setPreviewSize(height, width);
                    // In the natural portrait rotation the preview image is turned 90 degrees so
                    // it appears upright.
                    mCamera.setDisplayOrientation(90);
                }
                if(display.getRotation() == Surface.ROTATION_90)
                {
                    parameters.setPreviewSize(width, height);
                }
                if(display.getRotation() == Surface.ROTATION_180)
                {
                    parameters.setPreviewSize(height, width);
                }
                if(display.getRotation() == Surface.ROTATION_270)
                {
                    parameters.setPreviewSize(width, height);
                    // Reverse landscape turns the preview 180 degrees.
                    mCamera.setDisplayOrientation(180);
                }
            } catch (Exception e) {
                // Any failure while opening or setting up the camera ends here with a toast, and
                // the activity stays open.
                Toast.makeText(this, "Unable to open camera.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the routine while hidden; the static handler would otherwise run it after finish.
        mHandler_routine.removeCallbacks(routine);

        if (mCamera != null) {
            // Frees the camera for other apps while this one is hidden; setting it to null makes
            // onResume open it again.
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // takePicture passes this activity as the JPEG callback, so data holds the compressed JPEG
        // image.
        mCameraData = data;
        setupImageDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview after a surface change, but only in capture mode and only when a
        // camera is held.
        if (mCamera != null) {
            try {
                if (mIsCapturing) {
                    mCamera.startPreview();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Unable to start camera preview.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Nothing to undo here; the camera is released in onPause instead.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // mCamera is null here if onResume has not opened it or opening failed.
            if (mCamera != null) mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void captureImage() {
        // Only the JPEG callback is given, so no shutter or raw data is delivered; the result
        // arrives in onPictureTaken.
        mCamera.takePicture(null, null, this);
    }

    /**
     * Returns to live mode: hides the frozen image, shows the preview and lets the button take
     * pictures again.
     */
    private void setupImageCapture() {
        screenshot_on = false;
        mCameraImage.setVisibility(View.INVISIBLE);

        mCameraPreview.setVisibility(View.VISIBLE);
        // mCamera is null after onPause, a failed open or before onResume (a restore); onResume
        // then starts the preview.
        if (mCamera != null) mCamera.startPreview();

        // Replaces the recapture listener that setupImageDisplay put on the same button.
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);
    }

    /**
     * Freezes the taken picture with the reading overlaid, then snapshots the camera frame to a
     * JPEG file; the order matters because the snapshot captures whatever the views show at that
     * moment.
     */
    private void setupImageDisplay() {
        screenshot_on = true;
        // The icons are disabled while the picture is frozen, so the modes cannot change under the
        // saved reading.
        cameraAngleActivity.this.findViewById(R.id.imageView_capture).setClickable(false);
        cameraAngleActivity.this.findViewById(R.id.imageView_icon_abs).setClickable(false);
        cameraAngleActivity.this.findViewById(R.id.imageView_icon_alt_zero).setClickable(false);
        cameraAngleActivity.this.findViewById(R.id.imageView_icon_unit).setClickable(false);
        cameraAngleActivity.this.findViewById(R.id.imageView_icon_enlarge).setClickable(false);
        cameraAngleActivity.this.findViewById(R.id.imageView_icon_hold).setClickable(false);
        // The timestamp is shown on the overlay and is also used in the file name, with '-' for
        // the colons that external storage does not allow.
        String currentDateandTime = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa").format(new Date());
        // The format above uses hh, a 12-hour clock, with aa adding the AM/PM marker, both in the
        // default locale.
        Log.d("MainActivity", "Current Timestamp: " + currentDateandTime);
        // The draggable live label is swapped for the fixed screenshot label, and the title is
        // shown for the saved image.
        findViewById(R.id.textView_anglemeter_value).setVisibility(View.GONE);
        findViewById(R.id.textView_anglemeter_value_screen_shot).setVisibility(View.VISIBLE);
        findViewById(R.id.textView_title).setVisibility(View.VISIBLE);
        // Rounds each value to the precision of decimal_type_1; Locale.ROOT writes a '.'
        // separator, which Float.valueOf can parse back.
        altvalue_x = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,altvalue_x));
        altvalue_y = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,altvalue_y));
        display_value_x = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,display_value_x));
        display_value_y = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,display_value_y));
        // Writes the screenshot label in the current unit; degree text is drawn at size 30, the
        // longer mm/M and In/ft text at 25.
        if(unit_degree) {
            ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setTextSize(30);
            // With Alt zero on, the reference values are shown too, on their own label above the
            // reading.
            if (meter_alt_on) {
                findViewById(R.id.textView_alt_zero_screen_shot).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView_alt_zero_screen_shot)).setText("(Ref. X: "+String.format(Locale.ROOT,decimal_type_1,altvalue_x)+"\u00B0 Ref. Y: "+String.format(Locale.ROOT,decimal_type_1,altvalue_y)+"\u00B0)");
                ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setText("X: "+String.format(Locale.ROOT,decimal_type_1,display_value_x)+"\u00B0 Y: "+String.format(Locale.ROOT,decimal_type_1,display_value_y)+"\u00B0");
            }
            else {
                ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setText("X: "+String.format(Locale.ROOT,decimal_type_1,display_value_x)+"\u00B0 Y: "+String.format(Locale.ROOT,decimal_type_1,display_value_y)+"\u00B0");
            }

        } else if(unit_mm){
            ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setTextSize(25);
            // mm/M values go through conversion_mm_m, so a 1 degree reading is saved as about
            // 17.455 mm/M before formatting.
            if (meter_alt_on) {
                findViewById(R.id.textView_alt_zero_screen_shot).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView_alt_zero_screen_shot)).setText("(Ref. X: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(altvalue_x))+"mm/M Ref. Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(altvalue_y))+"mm/M)");
                ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setText("X: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_x))+"mm/M Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_y))+"mm/M");
            }
            else {
                ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setText("X: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_x))+"mm/M Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_y))+"mm/M");
            }
        } else if(unit_inch){
            ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setTextSize(25);
            // In/ft uses decimal_type_2 and conversion_in_ft, so a 1 degree reading is about
            // 0.2094 In/ft.
            if (meter_alt_on){
                findViewById(R.id.textView_alt_zero_screen_shot).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView_alt_zero_screen_shot)).setText("(Ref. X: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(altvalue_x))+"In/ft Ref. Y: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(altvalue_y))+"In/ft)");
                ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setText("X: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_x))+"In/ft Y: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_y))+"In/ft");
            }
            else{
                ((TextView) findViewById(R.id.textView_anglemeter_value_screen_shot)).setText("X: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_x))+"In/ft Y: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_y))+"In/ft");
            }
        }
        // Hides the capture button so it is not in the snapshot of the camera frame.
        findViewById(R.id.imageView_capture).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.textView_datetime_screen_shot)).setText(currentDateandTime);
        findViewById(R.id.textView_datetime_screen_shot).setVisibility(View.VISIBLE);
        // Decodes the JPEG from onPictureTaken into the bitmap shown in place of the preview.
        Bitmap bitmap = BitmapFactory.decodeByteArray(mCameraData, 0, mCameraData.length);
        // The image view is turned 90 degrees so the decoded photo appears upright on screen.
        mCameraImage.setRotation(90);
        mCameraImage.setImageBitmap(bitmap);

        // Stops the live feed so only the frozen picture is seen; setupImageCapture starts it
        // again.
        mCamera.stopPreview();

        mCameraPreview.setVisibility(View.INVISIBLE);
        mCameraImage.setVisibility(View.VISIBLE);

        // From now on the button returns to the preview instead of taking another picture.
        mCaptureImageButton.setOnClickListener(mRecaptureImageButtonClickListener);
        try {
            // File name is level_sync_ plus the timestamp with colons replaced by dashes, in the
            // public Pictures directory.
            String mPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/level_sync_" + currentDateandTime.replace(':', '-') +".jpg";
            File imageFile = new File(mPath);
            View view = findViewById(R.id.camera_frame);
            // The drawing cache gives a bitmap of camera_frame with all its overlay labels;
            // createBitmap copies it before the cache is switched off.
            view.setDrawingCacheEnabled(true);
            Bitmap pictureBitmap = Bitmap.createBitmap(view.getDrawingCache()); // snapshot of the camera frame with overlays
            view.setDrawingCacheEnabled(false);
                FileOutputStream fileOutputStream =
                        new FileOutputStream(imageFile);
                // JPEG at quality 100, the highest setting, then flushed and closed before the
                // media scan reads the file.
                pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Asks the media scanner to index the new file so gallery apps can see it.
                MediaScannerConnection.scanFile(cameraAngleActivity.this,
                        new String[]{imageFile.getPath()},
                        new String[]{"image/jpeg"}, null);
            // The success dialog is reached only if every step above ran without throwing.
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(getResources().getString(R.string.success))
                    .setContentText(getResources().getString(R.string.picture_has_saved_to_your_device))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .show();

        } catch (Throwable e) {
                // Any Throwable from the save steps is logged; no dialog is shown in that case and
                // the frozen picture stays on screen.
                e.printStackTrace();
                Log.e("TAG", e.toString());

        }
    }

    /**
     * Close button handler; it goes through onBackPressed, so it has the same two-step behaviour.
     */
    public void btn_close(View v) {
        onBackPressed();
    }

    /**
     * Returns SQUARE when the display's width equals its height, PORTRAIT when it is narrower than
     * tall, otherwise LANDSCAPE.
     */
    public int getScreenOrientation()
    {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * ABS is switched on through ABS_Activity, whose result arrives in onActivityResult; switching
     * it off happens here at once.
     */
    public void btn_abs(View v) {
        if (!meter_abs_on)//meter_abs_on is false
        {
            Intent intent = new Intent(this, ABS_Activity.class);
            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(intent, 1);           //set abs

        } else
        {
            meter_abs_on = false;
            ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
            icon_abs.setImageResource(R.drawable.icon_abs);
        }
    }

    /**
     * Sets the ABS flag and icon from ABS_Activity's answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            if(resultCode == RESULT_OK){
                meter_abs_on = true;
                ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
                icon_abs.setImageResource(R.drawable.icon_abs_inv);
            }
            // A cancelled result switches ABS off; any other result code leaves the flag as it
            // was.
            if (resultCode == RESULT_CANCELED) {
                meter_abs_on = false;
                ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
                icon_abs.setImageResource(R.drawable.icon_abs);
            }
        }
    }

    /**
     * Toggles Alt zero, which makes the current reading the new zero point.
     */
    public void btn_alt(View v)
    {
        if (!meter_alt_on)  // Alt zero = false
        {
            meter_alt_on = true;
            // display_value already has the ABS offset subtracted if ABS is on, so the reference
            // is taken relative to it.
            altvalue_x = display_value_x;
            altvalue_y = display_value_y;
            update_UI();
        } else              // Alt zero = true
        {
            // Clearing the references here is enough; the next routine tick redraws without them.
            meter_alt_on = false;
            altvalue_x = 0;
            altvalue_y = 0;
        }
    }

    /**
     * Cycles degree, mm/M, In/ft and back to degree; if none of the three flags is set, nothing
     * changes.
     */
    public void btn_unit(View v)
    {
        if(unit_degree){
            unit_mm = true;
            unit_inch = false;
            unit_degree = false;
        }
        else if(unit_mm){
            unit_mm = false;
            unit_inch = true;
            unit_degree = false;
        }
        else if(unit_inch){
            unit_mm = false;
            unit_inch = false;
            unit_degree = true;
        }
        // Applies the new unit to the icons and enlarge labels at once instead of waiting for the
        // next tick.
        update_UI();
    }

    /**
     * Toggles the enlarged reading panel and swaps the icon between its normal and inverted
     * images.
     */
    public void btn_enlarge(View v)
    {
        if (!meter_enlarge_on)  // Enlarge = false
        {
            meter_enlarge_on = true;
            ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
            icon_enlarge.setImageResource(R.drawable.icon_enlarge_inv);
            LinearLayout enlarge_linear_layout = (LinearLayout)findViewById(R.id.LinearLayout_enlarge);
            enlarge_linear_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            meter_enlarge_on = false;
            ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
            icon_enlarge.setImageResource(R.drawable.icon_enlarge);
            LinearLayout enlarge_linear_layout = (LinearLayout)findViewById(R.id.LinearLayout_enlarge);
            enlarge_linear_layout.setVisibility(LinearLayout.GONE);
        }
        // Refreshes the reference labels, which update_UI shows or hides only while enlarge is on.
        update_UI();
    }

    /**
     * Hold freezes the reading and locks the other mode icons, so the frozen value cannot be
     * changed by a mode switch.
     */
    public void btn_hold(View v)
    {
        ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
        ImageView icon_alt_zero = (ImageView) findViewById(R.id.imageView_icon_alt_zero);
        ImageView icon_unit = (ImageView) findViewById(R.id.imageView_icon_unit);
        ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
        ImageView icon_hold = (ImageView) findViewById(R.id.imageView_icon_hold);
        if (!meter_hold_on)  // Hold = false
        {
            meter_hold_on = true;
            icon_hold.setImageResource(R.drawable.icon_hold_inv);
            icon_abs.setClickable(false);
            icon_alt_zero.setClickable(false);
            icon_unit.setClickable(false);
            icon_enlarge.setClickable(false);
            // Alpha 128 of 255 draws the locked icons at about half opacity; 255 restores them
            // fully.
            icon_abs.setAlpha(128);
            icon_alt_zero.setAlpha(128);
            icon_unit.setAlpha(128);
            icon_enlarge.setAlpha(128);
        } else
        {
            meter_hold_on = false;
            icon_hold.setImageResource(R.drawable.icon_hold);
            icon_abs.setClickable(true);
            icon_alt_zero.setClickable(true);
            icon_unit.setClickable(true);
            icon_enlarge.setClickable(true);
            icon_abs.setAlpha(255);
            icon_alt_zero.setAlpha(255);
            icon_unit.setAlpha(255);
            icon_enlarge.setAlpha(255);
        }

    }

    /**
     * Converts an angle in degrees to a slope in millimetres of rise per metre, tan(angle) times
     * 1000, keeping the sign.
     */
    private float conversion_mm_m(float value)
    {
        float magnitude = 0.000f;
        float tangent = 0.000f;
        if (value<0){magnitude = -value;}
        else{magnitude = value;}
        // Only exactly +45 takes this shortcut, giving a tangent of exactly 1; -45 goes through
        // Math.tan like any other value.
        if (value == 45)
            tangent = 1;
        else{
            // Above 90 the magnitude is shifted down by 90 and folded to its complement. For
            // example, ±120 becomes 60 and gives tan 60°.
            if(magnitude>90){magnitude = magnitude-90;}
            if (Math.abs(value)>90) {magnitude = 90 -magnitude;}
            tangent = (float) Math.tan(magnitude/180*Math.PI);
        }
        // The tangent is worked out on the magnitude and the sign is put back here. For example,
        // -2 gives tan 2 degrees, about 0.03492, then -0.03492, and -34.92 mm/M.
        if (value<0)
            tangent = -tangent;
        // Times 1000 turns rise per unit length into millimetres per metre.
        return tangent*1000;
    }

    /**
     * Same angle-to-slope steps as conversion_mm_m, scaled to inches per foot instead.
     */
    private float conversion_in_ft(float value)
    {
        float magnitude = 0.000f;
        float tangent = 0.000f;
        if (value<0){magnitude = -value;}
        else{magnitude = value;}
        if (value == 45)
            tangent = 1;
        else{
            if(magnitude>90){magnitude = magnitude-90;}
            if (Math.abs(value)>90){magnitude = 90 -magnitude;}
            tangent = (float) Math.tan(magnitude/180*Math.PI);
        }
        if (value<0)
            tangent = -tangent;
        // Times 12 gives inches of rise per foot; 1 degree gives about 0.2094 In/ft.
        return tangent*12;
    }

    // update meter screen
    private void update_UI()
    {
        // Called by each routine tick and after button presses, so the icons and enlarge reference
        // labels follow the static flags.
        ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
        ImageView icon_alt_zero = (ImageView) findViewById(R.id.imageView_icon_alt_zero);

        if(meter_abs_on)
        {
            icon_abs.setImageResource(R.drawable.icon_abs_inv);
        }
        else
        {
            icon_abs.setImageResource(R.drawable.icon_abs);
        }

        // The reference labels only exist in the enlarged panel; in normal mode the routine puts
        // the references into the display text itself.
        if(meter_alt_on)
        {
            icon_alt_zero.setImageResource(R.drawable.icon_alt_zero_inv);
            if (meter_enlarge_on)
            {
                TextView alt_x = (TextView)findViewById(R.id.textView_anglemeter_alt_x_enlarge);
                TextView alt_y = (TextView)findViewById(R.id.textView_anglemeter_alt_y_enlarge);
                alt_x.setVisibility(View.VISIBLE);
                alt_y.setVisibility(View.VISIBLE);
                if(unit_degree) {
                    TextView unit = (TextView) findViewById(R.id.textView_unit);
                    unit.setText(getString(R.string.unit)+" \u00B0");
                    alt_x.setText("Ref. X: "+String.format(Locale.ROOT,decimal_type_1,altvalue_x));
                    alt_y.setText("Ref. Y: "+String.format(Locale.ROOT,decimal_type_1,altvalue_y));
                } else if(unit_mm){
                    TextView unit = (TextView)findViewById(R.id.textView_unit);
                    unit.setText(getString(R.string.unit)+" mm/M");
                    alt_x.setText("Ref. X: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(altvalue_x)));
                    alt_y.setText("Ref. Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(altvalue_y)));
                } else if(unit_inch){
                    TextView unit = (TextView)findViewById(R.id.textView_unit);
                    unit.setText(getString(R.string.unit)+" In/ft");
                    alt_x.setText("Ref. X: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(altvalue_x)));
                    alt_y.setText("Ref. Y: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(altvalue_y)));

                }
            }
        }
        else
        {
            icon_alt_zero.setImageResource(R.drawable.icon_alt_zero);
            // With Alt zero off, the enlarged reference labels are hidden but keep their last
            // text.
            if (meter_enlarge_on)
            {
                TextView alt_x = (TextView)findViewById(R.id.textView_anglemeter_alt_x_enlarge);
                TextView alt_y = (TextView)findViewById(R.id.textView_anglemeter_alt_y_enlarge);
                alt_x.setVisibility(View.INVISIBLE);
                alt_y.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * The display routine; it reposts itself through the static handler until onPause removes it.
     */
    final Runnable routine = new Runnable() {                                                     // Runs every routine_PERIOD milliseconds
        public void run() {

            // Enlarge mode writes to the two per-axis labels, normal mode to the single display
            // label.
            if (meter_enlarge_on)
            {
                x_display = (TextView) findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display = (TextView) findViewById(R.id.textView_anglemeter_y_enlarge);
            }
            else
            {
                display = (TextView) findViewById(R.id.textView_anglemeter_value);
            }

            // x_value and y_value hold millionths of a degree. For example, 1234567 becomes
            // 1.234567. Hold keeps the shown values, which a capture then puts on the picture.
            if (!meter_hold_on) {
                // Because this reload runs at the start of each tick, the offsets below are
                // subtracted from the raw reading afresh and never pile up; under hold no reload
                // and no subtraction take place.
                display_value_x = x_value/ 1000000.f;
                display_value_y = y_value/ 1000000.f;
            }
            // limit value

            if (display_value_x < -max_spec || display_value_x > max_spec || display_value_y < -max_spec || display_value_y > max_spec)
            {
                // Over range is checked on the raw reading; an axis beyond ±max_spec replaces the
                // display text with the over-range message.
                try {
                    display.setText(getString(R.string.over_range));
                }catch (Exception ex){};
            }
            else
            {
                // The on-hold marker is shown only while hold is on; the held values were already
                // offset, so nothing is subtracted again.
                if(meter_hold_on) // meter on hold
                {
                    ImageView imageView_onhold = (ImageView)findViewById(R.id.imageView_onhold);
                    imageView_onhold.setVisibility(View.VISIBLE);
                }
                else // meter not on hold
                {
                    ImageView imageView_onhold = (ImageView)findViewById(R.id.imageView_onhold);
                    imageView_onhold.setVisibility(View.INVISIBLE);
                    // With both on, the Alt zero reference was taken from the ABS reading, so both
                    // are subtracted.
                    if((!meter_abs_on  && meter_alt_on) )
                    {
                        display_value_x = display_value_x - altvalue_x;
                        display_value_y = display_value_y - altvalue_y;
                    }
                    else if ((meter_abs_on && !meter_alt_on) )
                    {
                        // ABS alone subtracts the per-axis offset from MainActivity's
                        // abs_offset_dual values.
                        display_value_x = display_value_x - abs_offset_dual_x;
                        display_value_y = display_value_y - abs_offset_dual_y;
                    }
                    else if (meter_abs_on  && meter_alt_on)
                    {
                        display_value_x = display_value_x - altvalue_x - abs_offset_dual_x;
                        display_value_y = display_value_y - altvalue_y - abs_offset_dual_y;
                    }
                    else if (!meter_abs_on  && !meter_alt_on)
                    {
                        // With neither mode on, the raw reading is shown unchanged.
                        display_value_x = display_value_x;
                        display_value_y = display_value_y;
                    }

                    // Dead band: a value strictly inside ±0.0009 for device model 2, or ±0.009 for
                    // others, is shown as 0. For example, 0.005 becomes 0 except on model 2.
                    if(device_model == 2){
                        if (display_value_x < 0.0009 && display_value_x > -0.0009){
                            display_value_x = 0;
                        }
                        if (display_value_y < 0.0009 && display_value_y > -0.0009){
                            display_value_y = 0;
                        }
                    } else
                    {
                        // Note the strict bounds: exactly 0.009 is kept.
                        if (display_value_x < 0.009 && display_value_x > -0.009){
                            display_value_x = 0;
                        }
                        if (display_value_y < 0.009 && display_value_y > -0.009){
                            display_value_y = 0;
                        }
                    }

                    // Rounds to decimal_type_1 precision, so the shown text, the hold value and a
                    // later Alt zero reference all use the same digits.
                    altvalue_x = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,altvalue_x));
                    altvalue_y = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,altvalue_y));
                    display_value_x = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,display_value_x));
                    display_value_y = Float.valueOf(String.format(Locale.ROOT,decimal_type_1,display_value_y));
                    // Unit branches: each writes either the enlarge labels or the single display
                    // label, with the text size set per unit.
                    if(unit_degree) {
                        if (meter_enlarge_on)
                        {
                            TextView unit = (TextView)findViewById(R.id.textView_unit);
                            unit.setText(getString(R.string.unit)+" \u00B0");
                            // Locale.ENGLISH, like Locale.ROOT elsewhere, gives a '.' decimal
                            // separator whatever the device language.
                            x_display.setText("X: "+String.format(Locale.ENGLISH,decimal_type_1,display_value_x));
                            y_display.setText("Y: "+String.format(Locale.ENGLISH,decimal_type_1,display_value_y));
                        }
                        else
                        {
                            // Degree text is drawn at size 25; the longer mm/M and In/ft lines use
                            // 19 to fit.
                            display.setTextSize(25);
                            if(meter_alt_on) {
                                String Draw_String = "(Ref. X: "+ String.format(Locale.ROOT,decimal_type_1,altvalue_x) +"\u00B0 Ref. Y: "+String.format(Locale.ROOT,decimal_type_1,altvalue_y) +  "\u00B0)     \n" +
                                        "X: "+ String.format(Locale.ROOT,decimal_type_1,display_value_x) +"\u00B0 Y: "+String.format(Locale.ROOT,decimal_type_1,display_value_y) + "\u00B0";

                                SpannableString spannableString = new SpannableString(Draw_String);
                                // A 0.5 RelativeSizeSpan halves the size of the first 33
                                // characters, from the start of the bracketed reference part, so
                                // the reading below it stands out.
                                spannableString.setSpan(new RelativeSizeSpan(0.5f),0,33,0);
                                display.setText(spannableString);
                            }
                            else {
                                display.setText("X: "+ String.format(Locale.ROOT,decimal_type_1,display_value_x) +"\u00B0 Y: "+String.format(Locale.ROOT,decimal_type_1,display_value_y) + "\u00B0");
                            }
                        }
                    }
                    else if(unit_mm){
                        if (meter_enlarge_on)
                        {
                            TextView unit = (TextView)findViewById(R.id.textView_unit);
                            unit.setText(getString(R.string.unit)+" mm/M");
                            x_display.setText("X: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_x)));
                            y_display.setText("Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_y)));
                        }
                        else
                        {
                            display.setTextSize(19);
                            if(meter_alt_on) {
                                String Draw_String = "(Ref. X: "+ String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(altvalue_x)) +"mm/M Ref. Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(altvalue_y)) +  "mm/M)     \n" +
                                        "X: "+ String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_x)) +"mm/M Y: "+String.format(Locale.ROOT,decimal_type_1,conversion_mm_m(display_value_y)) + "mm/M";

                                SpannableString spannableString = new SpannableString(Draw_String);
                                // Same half-size span, over the first 39 characters of the longer
                                // mm/M reference text.
                                spannableString.setSpan(new RelativeSizeSpan(0.5f),0,39,0);
                                display.setText(spannableString);
                            }
                            else {
                                display.setText("X: " + String.format(Locale.ROOT, decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M Y: " + String.format(Locale.ROOT, decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
                            }
                        }
                    }
                    else if(unit_inch){
                        if (meter_enlarge_on)
                        {
                            TextView unit = (TextView)findViewById(R.id.textView_unit);
                            unit.setText(getString(R.string.unit)+" In/ft");
                            x_display.setText("X: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_x)));
                            y_display.setText("Y: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_y)));
                        }
                        else
                        {
                            display.setTextSize(19);
                            if(meter_alt_on) {
                                String Draw_String = "(Ref. X: "+ String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(altvalue_x)) +"In/ft Ref. Y: "+String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(altvalue_y))
                                        +  "In/ft)     \n" +
                                        "X: "+ String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_x)) +"In/ft Y: "
                                        +String.format(Locale.ROOT,decimal_type_2,conversion_in_ft(display_value_y)) + "In/ft";

                                SpannableString spannableString = new SpannableString(Draw_String);
                                // Same half-size span, over the first 41 characters of the In/ft
                                // reference text.
                                spannableString.setSpan(new RelativeSizeSpan(0.5f),0,41,0);
                                display.setText(spannableString);
                            }
                            else {
                                display.setText("X: " + String.format(Locale.ROOT, decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft Y: " + String.format(Locale.ROOT, decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
                            }
                        }
                    }
                }
            }

            // Icons and the link check run on every tick, including over-range and held ticks.
            update_UI();
            // Checked every 200 ms, so a lost link is noticed within one period.
            connection_status();
            // Reposting here keeps the routine running until onPause removes it.
            mHandler_routine.postDelayed(this, routine_PERIOD);                 //Set Period of routine to routine_PERIOD
        }
    };

    /**
     * Shows a disconnect dialog when the Bluetooth LE link state is STATE_DISCONNECTED; its OK
     * button closes this activity.
     */
    private void connection_status() {
        // showStatus makes the dialog appear once per link: MainActivity clears it when it
        // connects a level.
        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            try {
                // Without this guard a new dialog would stack every 200 ms while the link stays
                // down.
                if(!showStatus) {
                    showStatus = true;
                    new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(getString(R.string.disconnected))
                            .setContentText(getString(R.string.device_disconnected))
                            .setConfirmText(getString(R.string.ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // Dismisses the dialog with its animation and then closes this
                                    // screen.
                                    finish();
                                }
                            })
                            .show();
                }
            } catch (Exception ex) {
                // Exceptions while building or showing the dialog are only logged; the routine
                // keeps running.
                Log.i("Exception", "Hello check the exception:" + ex);
            }
        }
    }
}
