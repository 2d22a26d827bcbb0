/*
 * Runs a two-axis level screen that polls tilt readings held in static fields of MainActivity
 * every 300 ms and shows them as X/Y text and as a moving bubble image. Each tick of the routine
 * runnable follows the same path: check the Bluetooth link, scale the raw values to degrees,
 * handle over-range, subtract the ABS and ALT offsets, zero small values, format the text in the
 * current unit, then pick a scale image and animate the bubble. The mode flags and bubble
 * positions are static, so they carry over to a new instance of the activity. The loop is posted
 * in onCreate and onResume and removed in onPause, so one loop runs while the screen is in the
 * foreground. The button handlers only flip flags and icons; the next tick applies the change to
 * the readings.
 */
package com.brarelix.machinistlevelsync;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Locale;

/**
 * Layout callbacks named btn_* in the layout call the button methods, and the repeating runnable
 * reads the flags they set.
 */
public class BubbleActivity extends AppCompatActivity {

	/**
	 * Guards the bubble so a new TranslateAnimation starts only after onAnimationEnd of the one
	 * before it. Ticks come every 300 ms but a normal move lasts 800 ms, so the ticks that arrive
	 * during a move leave the bubble where it is.
	 */
	boolean anim_is_finish = true;

	/**
	 * The tick looks up these views again each time, because the enlarge mode swaps them for the
	 * larger text views.
	 */
	TextView x_display;
	TextView y_display;
	/**
	 * Static, so every instance posts to and removes from one queue. The runnable is an instance
	 * field, so removeCallbacks only cancels the runnable of the instance that calls it.
	 */
	static Handler mHandler_routine = new Handler();
	static final int routine_PERIOD = 300;

	ImageView bubble;
    ImageView bubble_base;

	/**
	 * ABS subtracts MainActivity's offsets, ALT subtracts a captured reference, hold freezes the
	 * display, and enlarge switches to the large text views. Being static, these flags survive
	 * when the activity is recreated, for example after the orientation change in btn_close.
	 */
	static boolean meter_abs_on = false;
	static boolean meter_alt_on = false;
    static boolean meter_hold_on = false;
    static boolean meter_enlarge_on = false;

	/**
	 * Latest reading in degrees after offsets and the deadband. btn_alt copies it as the
	 * reference, so it must hold degrees and not the converted mm or inch figure.
	 */
	float display_value_x;
	float display_value_y;
	/**
	 * One animation object serves both sync icon states. Its duration is set again before each
	 * start: 1000 ms when disconnected, 1500 ms when connected.
	 */
	AlphaAnimation transparency = new AlphaAnimation(1.0F, 0.0F);
	/**
	 * ALT reference in degrees, captured by btn_alt and set back to zero when ALT is switched off.
	 */
	static float altvalue_x = 0.0F;
	static float altvalue_y = 0.0F;

    /**
     * Bubble offsets in pixels from its layout position. Each move animates from last_* to
     * destination_*, and fill-after keeps the bubble at the end point, so last_* must always equal
     * the point where the bubble now rests.
     */
    static float destination_position_hor = 0;
    static float last_position_hor = 0;
    static float destination_position_ver = 0;
    static float last_position_ver = 0;
    /**
     * These flags stop sync_icon_alpha from restarting the icon animation or reopening the
     * disconnect dialog on every tick. Each is cleared when the link enters the other state, and
     * onResume clears anim_is_running so the green animation restarts after a pause.
     */
    static boolean anim_is_running = false;
    static boolean anim_is_running_disconnect = false;

    /**
     * Counts level ticks since the last beep. It is not reset when the reading leaves level, so
     * the ticks need not be in a row. Starting at 0, the 22nd level tick finds 21 > 20, beeps and
     * resets.
     */
    int sound_counter = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bubble2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle(getString(R.string.smart_2D_bubble));

		x_display = (TextView) findViewById(R.id.textView_anglemeter_x);
		y_display = (TextView) findViewById(R.id.textView_anglemeter_y);

		bubble = (ImageView) findViewById(R.id.imageView_bubble_center);
		bubble_base = (ImageView) findViewById(R.id.imageView_bubble_2D_base);
        // The static modes outlast the activity, so a new instance shows them again.
        if (meter_enlarge_on) { meter_enlarge_on = false; btn_enlarge(null); }
        if (meter_hold_on) { meter_hold_on = false; btn_hold(null); }

        // Starts the polling loop (onResume starts it afresh); the first update of the sync icon
        // runs without waiting for the first tick.
        mHandler_routine.post(routine);
        sync_icon_alpha();

	}

	/**
	 * Removing before posting keeps a single loop. onCreate has already posted the runnable, and
	 * without the remove, onResume would start a second loop at double the rate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mHandler_routine.removeCallbacks(routine);
		mHandler_routine.post(routine);
        anim_is_running = false;
		sync_icon_alpha();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Stops the polling loop and the endless alpha animation while the screen is in the
        // background. onResume restarts both.
        mHandler_routine.removeCallbacks(routine);
        ImageView sync_icon = (ImageView) findViewById(R.id.imageView_sync);
        if (sync_icon != null) {
            sync_icon.clearAnimation();
        }
	}

    @Override
    public void onStart() {
        super.onStart();
    }

	/**
	 * One tick of the display loop. It always ends by calling update_UI and posting itself again
	 * after routine_PERIOD, so it keeps running until onPause removes it.
	 */
	final Runnable routine = new Runnable() {
		@Override
		public void run() {
            if (meter_enlarge_on) {
                x_display = (TextView) findViewById(R.id.textView_anglemeter_x_enlarge);
                y_display = (TextView) findViewById(R.id.textView_anglemeter_y_enlarge);
            } else {
                x_display = (TextView) findViewById(R.id.textView_anglemeter_x);
                y_display = (TextView) findViewById(R.id.textView_anglemeter_y);
            }

			sync_icon_alpha();
            // Raw readings are scaled down by one million to degrees. For example, 1500000 becomes
            // 1.5, which the degree mode prints without further conversion.
            display_value_x = MainActivity.x_value / 1000000.0F;
            display_value_y = MainActivity.y_value / 1000000.0F;

            // Readings outside ±max_spec show the over-range text and pin the bubble to the edge
            // of the coarse scale instead of following the value, unless hold keeps them.
            if (!meter_hold_on && (display_value_x < -MainActivity.max_spec || display_value_x > MainActivity.max_spec || display_value_y < -MainActivity.max_spec || display_value_y > MainActivity.max_spec)) {
                // Exceptions in the over-range path are swallowed, but the tick still reaches the
                // repost at its end.
                try {
                    if (!meter_enlarge_on) {
                        x_display.setTextSize(25);
                        y_display.setTextSize(25);
                    }

                    x_display.setText(getString(R.string.over_range));
                    y_display.setText(getString(R.string.over_range));
                    // Model 1 shows the scale whose clamp below is ±5 and model 2 the one clamped
                    // to ±2. Other model values leave the image unchanged.
                    if (MainActivity.device_model == 1) {
                        bubble_base.setImageResource(R.drawable.bubble2_0_to_5);
                    } else if (MainActivity.device_model == 2) {
                        bubble_base.setImageResource(R.drawable.bubble2_0_to_2);
                    }

                    // Clamps to the coarse range so the bubble sits at the edge of the scale. For
                    // example, model 1 with x = 7.3 clamps to 5, and at density 3 that maps to 5 *
                    // 24 * 3 = 360 px. Y is negated because screen y grows downward, so a positive
                    // tilt moves the bubble up.
                    if (anim_is_finish) {
                        anim_is_finish = false;
                        if (MainActivity.device_model == 1) {
                            if (display_value_x > 5) {
                                display_value_x = 5;
                            } else if (display_value_x < -5) {
                                display_value_x = -5;
                            }
                            if (display_value_y > 5) {
                                display_value_y = 5;
                            } else if (display_value_y < -5) {
                                display_value_y = -5;
                            }
                            bubble_base.setImageResource(R.drawable.bubble2_0_to_5);
                            destination_position_hor = different_screen_1300_5((display_value_x));
                            destination_position_ver = different_screen_1300_5(-(display_value_y));
                        } else if (MainActivity.device_model == 2) {
                            if (display_value_x > 2) {
                                display_value_x = 2;
                            } else if (display_value_x < -2) {
                                display_value_x = -2;
                            }
                            if (display_value_y > 2) {
                                display_value_y = 2;
                            } else if (display_value_y < -2) {
                                display_value_y = -2;
                            }
                            bubble_base.setImageResource(R.drawable.bubble2_0_to_2);
                            destination_position_hor = different_screen_1500_2((display_value_x));
                            destination_position_ver = different_screen_1500_2(-(display_value_y));
                        }

                        // 200 ms is shorter than the normal 800 ms move, so the bubble reaches the
                        // edge quickly.
                        TranslateAnimation animation = new TranslateAnimation(last_position_hor, destination_position_hor, last_position_ver, destination_position_ver);
                        animation.setDuration(200);
                        animation.setFillAfter(true);
                        animation.setFillEnabled(true);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                anim_is_finish = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        bubble.startAnimation(animation);
                        // last_* is updated as soon as the animation starts, not when it ends. The
                        // next move's start point assumes this move completes, which fill-after
                        // makes true.
                        last_position_hor = destination_position_hor;
                        last_position_ver = destination_position_ver;
                    }

                } catch (Exception e) {
                }
            } else {

                // Reached for in-range readings, and also whenever hold is on, even if the reading
                // is over range.
                if (!meter_hold_on) {
                    ImageView onhold = (ImageView) findViewById(R.id.imageView_onhold);
                    onhold.setVisibility(View.INVISIBLE);

                    if (!meter_abs_on && !meter_alt_on) {
                        display_value_x = display_value_x;
                        display_value_y = display_value_y;
                    } else if (!meter_abs_on && meter_alt_on) {    //alt_on only
                        display_value_x -= altvalue_x;
                        display_value_y -= altvalue_y;
                    } else if (meter_abs_on && !meter_alt_on) {    //abs_on only
                        display_value_x -= MainActivity.abs_offset_dual_x;
                        display_value_y -= MainActivity.abs_offset_dual_y;
                    } else if (meter_abs_on && meter_alt_on) { // both on: ALT was taken with ABS applied
                        display_value_x -= altvalue_x + MainActivity.abs_offset_dual_x;
                        display_value_y -= altvalue_y + MainActivity.abs_offset_dual_y;
                    }

                    // Deadband: readings within ±0.0009 on model 2, or ±0.009 otherwise, become
                    // exactly 0. The level test below compares with 0 exactly, so without this the
                    // green background and beep would almost never trigger.
                    if (MainActivity.device_model == 2) {       //1500
                        if (display_value_x < 0.0009 && display_value_x > -0.0009) {
                            display_value_x = 0.0F;
                        }
                        if (display_value_y < 0.0009 && display_value_y > -0.0009) {
                            display_value_y = 0.0F;
                        }
                    } else {    //1300
                        if (display_value_x < 0.009 && display_value_x > -0.009) {
                            display_value_x = 0.0F;
                        }
                        if (display_value_y < 0.009 && display_value_y > -0.009) {
                            display_value_y = 0.0F;
                        }
                    }


                    // In degree mode the value is not rounded here, so only the deadband can make
                    // it exactly zero. In enlarge mode the unit symbol moves from each value to
                    // the separate unit label.
                    if (MainActivity.unit_degree) {
                        if (!meter_enlarge_on) {
                            x_display.setTextSize(30);
                            y_display.setTextSize(30);
                            x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x) + "\u00B0");
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y) + "\u00B0");
                        } else {
                            x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));
                            TextView unit_display = (TextView) findViewById(R.id.textView_unit);
                            unit_display.setText(getString(R.string.unit) + " " + "\u00B0");
                        }
                    } else if (MainActivity.unit_mm) {

                        if (!meter_enlarge_on) {
                            x_display.setTextSize(19);
                            y_display.setTextSize(19);

                            // Rounds through the display format and parses back, so the level
                            // check and the bubble use the value as printed. A value that the
                            // format rounds to zero therefore counts as level too. Locale.ENGLISH
                            // keeps '.' as the decimal separator, which Float.valueOf requires.
                            display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
                            display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));

                            // The value stays in degrees. The mm per metre figure is computed only
                            // for the text.
                            x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(display_value_x))) + "mm/M");
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(display_value_y))) + "mm/M");
                        } else {
                            TextView unit_display = (TextView) findViewById(R.id.textView_unit);
                            unit_display.setText(getString(R.string.unit) + " " + "mm/M");

                            display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
                            display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));

                            x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(display_value_x))));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(display_value_y))));
                        }
                    } else if (MainActivity.unit_inch) {
                        if (!meter_enlarge_on) {
                            x_display.setTextSize(20);
                            y_display.setTextSize(20);

                            display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
                            display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));

                            // Inch per foot text uses MainActivity.decimal_type_2, while the
                            // rounding above still uses MainActivity.decimal_type_1.
                            x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(display_value_x))) + "In/ft");
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(display_value_y))) + "In/ft");
                        }  else {
                            TextView unit_display = (TextView) findViewById(R.id.textView_unit);
                            unit_display.setText(getString(R.string.unit) + " " + "In/ft");

                            display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
                            display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));

                            x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(display_value_x))));
                            y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(display_value_y))));
                        }
                    }

                    // bubble animation
                    if (!meter_enlarge_on) {
                        // The bubble, background and beep update only in normal mode. Any
                        // exception here is ignored, and the tick continues to update_UI and the
                        // repost.
                        try {
                            bubble.setVisibility(View.VISIBLE);

                            if (display_value_x == 0 && display_value_y == 0) {
                                if (sound_counter > 20) {
                                    sound_counter = 0;
                                    // Each beep creates its own player, which releases itself when
                                    // playback completes. The 500 ms vibration fires at the same
                                    // moment.
                                    MediaPlayer mPlayer = MediaPlayer.create(BubbleActivity.this, R.raw.beep3x);
                                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            mediaPlayer.release();
                                        }
                                    });
                                    mPlayer.start();
                                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                    vibrator.vibrate(500);
                                } else {
                                    sound_counter++;
                                }
                                // The background is set on every tick: green at exact zero, white
                                // otherwise.
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_bg);
                                linearLayout.setBackgroundColor(getResources().getColor(R.color.green));
                            } else {
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_bg);
                                linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            }

                            // The fine scale is used when both axes are inside it, otherwise the
                            // coarse scale. For model 1 at density 2 with x = 0.5 and y = -0.25,
                            // the ±1 scale gives hor = 0.5 * 120 * 2 = 120 px and ver = 0.25 * 120
                            // * 2 = 60 px, which is down. If neither range holds both axes, the
                            // destinations keep their earlier values and the bubble does not move.
                            if (anim_is_finish) {
                                anim_is_finish = false;

                                if (MainActivity.device_model == 1) {
                                    if (display_value_x >= -1 && display_value_x <= 1 && display_value_y >= -1 && display_value_y <= 1) {
                                        bubble_base.setImageResource(R.drawable.bubble2_0_to_1);
                                        destination_position_hor = different_screen_1300_1((display_value_x)); //*111*density
                                        destination_position_ver = different_screen_1300_1(-(display_value_y));

                                    } else if (display_value_x >= -5 && display_value_x <= 5 && display_value_y >= -5 && display_value_y <= 5) {
                                        bubble_base.setImageResource(R.drawable.bubble2_0_to_5);
                                        destination_position_hor = different_screen_1300_5((display_value_x));
                                        destination_position_ver = different_screen_1300_5(-(display_value_y));
                                    }
                                } else if (MainActivity.device_model == 2) {
                                    // Model 2 has the finer ranges, ±0.1 and ±2. For example, x =
                                    // 0.05 at density 1 maps to 0.05 * 1200 = 60 px.
                                    if (display_value_x >= -0.1 && display_value_x <= 0.1 && display_value_y >= -0.1 && display_value_y <= 0.1) {
                                        bubble_base.setImageResource(R.drawable.bubble2_0_to_0_1);
                                        destination_position_hor = different_screen_1500_01((display_value_x));
                                        destination_position_ver = different_screen_1500_01(-(display_value_y));

                                    } else if (display_value_x >= -2 && display_value_x <= 2 && display_value_y >= -2 && display_value_y <= 2) {
                                        bubble_base.setImageResource(R.drawable.bubble2_0_to_2);
                                        destination_position_hor = different_screen_1500_2((display_value_x));
                                        destination_position_ver = different_screen_1500_2(-(display_value_y));
                                    }
                                }

                                TranslateAnimation animation = new TranslateAnimation(last_position_hor, destination_position_hor, last_position_ver, destination_position_ver);
                                // At 800 ms with a 300 ms tick, the ticks at 300 and 600 ms are
                                // skipped and the move that follows starts at about 900 ms.
                                animation.setDuration(800);
                                animation.setFillAfter(true);
                                animation.setFillEnabled(true);
                                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        anim_is_finish = true;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                bubble.startAnimation(animation);
                                last_position_hor = destination_position_hor;
                                last_position_ver = destination_position_ver;
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {    //hold on
                    // While hold is on, only the indicator is shown, so the texts and the bubble
                    // keep their last values.
                    ImageView onhold = (ImageView) findViewById(R.id.imageView_onhold);
                    onhold.setVisibility(View.VISIBLE);

                }
            }
			update_UI();    // refresh the ALT reference display
			mHandler_routine.postDelayed(this, routine_PERIOD);
		}
	};

	/**
	 * Leaving through the home button clears enlarge, so the next instance opens in normal mode.
	 * The method returns true for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            meter_enlarge_on = false;
			finish();
		}
		return true;
	}

	/**
	 * In enlarge mode, close first leaves enlarge (btn_enlarge toggles it off), forces portrait
	 * and points the text fields back to the normal views. It also releases hold, so the normal
	 * screen is not frozen. Only from the normal mode does it finish the activity.
	 */
	public void btn_close(View view) {

        if (meter_enlarge_on) {
            btn_enlarge(view);
            BubbleActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            x_display = (TextView) findViewById(R.id.textView_anglemeter_x);
            y_display = (TextView) findViewById(R.id.textView_anglemeter_y);

            if (meter_hold_on) btn_hold(view);
        }  else {
            finish();
        }
	}

	/**
	 * Brings the ABS and ALT icons and the reference labels in line with the static flags. The
	 * reference is stored in degrees and converted here into the current unit. When ALT is off,
	 * the labels are hidden.
	 */
	private void update_UI() {
        TextView x_display_alt;
        TextView y_display_alt;

        if (meter_enlarge_on) {
            x_display_alt = (TextView) findViewById(R.id.textView_anglemeter_alt_x_enlarge);
            y_display_alt = (TextView) findViewById(R.id.textView_anglemeter_alt_y_enlarge);
        } else {
            x_display_alt = (TextView) findViewById(R.id.textView_anglemeter_alt_x);
            y_display_alt = (TextView) findViewById(R.id.textView_anglemeter_alt_y);
        }

        ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
        ImageView icon_alt_zero = (ImageView) findViewById(R.id.imageView_icon_alt_zero);

		if (meter_abs_on) {
			icon_abs.setImageResource(R.drawable.icon_abs_inv);
		} else {
			icon_abs.setImageResource(R.drawable.icon_abs);
		}

		if (meter_alt_on) {

			icon_alt_zero.setImageResource(R.drawable.icon_alt_zero_inv);
            x_display_alt.setVisibility(View.VISIBLE);
            y_display_alt.setVisibility(View.VISIBLE);

            if (meter_enlarge_on) {
                TextView unit_display = (TextView) findViewById(R.id.textView_unit);
                if (MainActivity.unit_degree) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_x));
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_y));
                    unit_display.setText(getString(R.string.unit) + " " + "\u00B0");
                } else if (MainActivity.unit_mm) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(altvalue_x))));
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(altvalue_y))));
                    unit_display.setText(getString(R.string.unit) + " " + "mm/M");
                } else if (MainActivity.unit_inch) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(altvalue_x))));
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(altvalue_y))));
                    unit_display.setText(getString(R.string.unit) + " " + "In/ft");
                }
            }  else {
                if (MainActivity.unit_degree) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_x) + "\u00B0");
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_y) + "\u00B0");
                } else if (MainActivity.unit_mm) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(altvalue_x))) + "mm/M");
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, (conversion_mm_m(altvalue_y))) + "mm/M");
                } else if (MainActivity.unit_inch) {
                    x_display_alt.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(altvalue_x))) + "In/ft");
                    y_display_alt.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, (conversion_in_ft(altvalue_y))) + "In/ft");
                }
            }
		} else {
			icon_alt_zero.setImageResource(R.drawable.icon_alt_zero);
			x_display_alt.setVisibility(View.INVISIBLE);
			y_display_alt.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Turning ABS on goes through ABS_Activity with request code 1, and onActivityResult sets the
	 * flag. Turning it off happens at once, with no screen.
	 */
	public void btn_abs(View view) {

		if (!meter_abs_on) {
			startActivityForResult(new Intent(this, ABS_Activity.class), 1);
		} else {
			meter_abs_on = false;
			ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
			icon_abs.setImageResource(R.drawable.icon_abs);
		}
	}

	/**
	 * Only OK or CANCELED results for request 1 change the flag. Any other result code leaves ABS
	 * as it was.
	 */
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		if(requestCode==1){
			if(resultCode==RESULT_OK){
				meter_abs_on = true;
				ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
				icon_abs.setImageResource(R.drawable.icon_abs_inv);
			}
			if (resultCode == RESULT_CANCELED) {
				meter_abs_on = false;
				ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
				icon_abs.setImageResource(R.drawable.icon_abs);
			}
		}
	}

	/**
	 * The reference is captured from the last tick's value, which already has ABS subtracted and
	 * has been rounded in mm or inch mode. Switching off zeros the reference, and the labels are
	 * hidden on the next tick's update_UI.
	 */
	public void btn_alt(View view) {
		if (!meter_alt_on) {
			meter_alt_on = true;
			altvalue_x = display_value_x;
			altvalue_y = display_value_y;
			update_UI();
		} else {
			meter_alt_on = false;
			altvalue_x = 0;
			altvalue_y = 0;
		}
	}

	/**
	 * Cycles the unit from degree to mm to inch and back to degree. If none of the three flags is
	 * set, nothing changes.
	 */
	public void btn_unit(View view) {

		if (MainActivity.unit_degree) {
			MainActivity.unit_mm = true;
			MainActivity.unit_inch = false;
			MainActivity.unit_degree = false;
		} else if (MainActivity.unit_mm) {
			MainActivity.unit_mm = false;
			MainActivity.unit_inch = true;
			MainActivity.unit_degree = false;
		} else if (MainActivity.unit_inch) {
			MainActivity.unit_mm = false;
			MainActivity.unit_inch = false;
			MainActivity.unit_degree = true;
		}

		update_UI();

	}

    /**
     * Toggles the overlay with the large labels. update_UI switches the reference labels at once,
     * and the tick switches the main text fields.
     */
    public void btn_enlarge(View view) {

        if (!meter_enlarge_on) {
            meter_enlarge_on = true;

            ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
            icon_enlarge.setImageResource(R.drawable.icon_enlarge_inv);

            LinearLayout linearLayout_enlarge = (LinearLayout) findViewById(R.id.LinearLayout_enlarge);
            linearLayout_enlarge.setVisibility(View.VISIBLE);
        } else {
            meter_enlarge_on = false;

            ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
            icon_enlarge.setImageResource(R.drawable.icon_enlarge);

            LinearLayout linearLayout_enlarge = (LinearLayout) findViewById(R.id.LinearLayout_enlarge);
            linearLayout_enlarge.setVisibility(View.GONE);

        }

        update_UI();

    }

    /**
     * Hold locks the ABS, ALT, unit and enlarge icons by making them unclickable and dimming them
     * to alpha 128 of 255. Releasing hold restores both. The view argument is unused, which is why
     * onCreate and btn_close can pass null or any view.
     */
    public void btn_hold(View view) {
        ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
        ImageView icon_alt_zero = (ImageView) findViewById(R.id.imageView_icon_alt_zero);
        ImageView icon_unit = (ImageView) findViewById(R.id.imageView_icon_unit);
        ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
        ImageView icon_hold = (ImageView) findViewById(R.id.imageView_icon_hold);

        if (!meter_hold_on) {
            meter_hold_on = true;

            icon_hold.setImageResource(R.drawable.icon_hold_inv);

            icon_abs.setClickable(false);
            icon_alt_zero.setClickable(false);
            icon_unit.setClickable(false);
            icon_enlarge.setClickable(false);

            icon_abs.setAlpha(128);
            icon_alt_zero.setAlpha(128);
            icon_unit.setAlpha(128);
            icon_enlarge.setAlpha(128);
        } else {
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
	 * Converts degrees to slope as tan(angle) * 1000, that is mm of rise per metre. It works on
	 * the absolute angle and restores the sign afterwards. For example, 1° gives about 0.017455 *
	 * 1000 = 17.455 mm/M, and exactly 45 gives 1000. Above 90, for example 100, the angle becomes
	 * 100 - 90 = 10 and then 90 - 10 = 80.
	 */
	private float conversion_mm_m(float angle_x) {
		float tan_theta_x;
		float convert_x;
		float angle_x_a = 0;

		if (angle_x < 0) {
			angle_x_a = -angle_x;
		} else {
			angle_x_a = angle_x;
		}

		if (angle_x == 45) {
			tan_theta_x = 1;
		} else {

			if (angle_x_a > 90) {
				angle_x_a -= 90;
			}
			if (Math.abs(angle_x) > 90) {
				angle_x_a = 90 - angle_x_a;
			}

			tan_theta_x = (float) Math.tan((angle_x_a / 180) * Math.PI);
			if (angle_x < 0) {
				tan_theta_x = -(tan_theta_x);
			}
		}
		convert_x = tan_theta_x * 1000;

		return convert_x;

	}

	/**
	 * Same angle handling as conversion_mm_m, but scaled by 12 for inches of rise per foot. For
	 * example, 1° gives about 0.017455 * 12 = 0.209 In/ft.
	 */
	private float conversion_in_ft(float angle_x) {
		float tan_theta_x;
		float convert_x;
		float angle_x_a = 0;

		if (angle_x < 0) {
			angle_x_a = -angle_x;
		} else {
			angle_x_a = angle_x;
		}

		if (angle_x == 45) {
			tan_theta_x = 1;
		} else {

			if (angle_x_a > 90) {
				angle_x_a -= 90;
			}
			if (Math.abs(angle_x) > 90) {
				angle_x_a = 90 - angle_x_a;
			}

			tan_theta_x = (float) Math.tan((angle_x_a / 180) * Math.PI);
			if (angle_x < 0) {
				tan_theta_x = -tan_theta_x;
			}
		}
		convert_x = tan_theta_x * 12;

		return convert_x;

	}


    /**
     * Runs once per tick and on create and resume. The two flags make each state change act once:
     * when disconnected, a red pulsing icon and a single dialog whose OK button finishes the
     * activity; when connected, a green pulsing icon. Any other connection state changes nothing.
     * Any exception while building or showing the dialog is ignored.
     */
    private void sync_icon_alpha() {

        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            anim_is_running = false;
            if (!anim_is_running_disconnect) {
                anim_is_running_disconnect = true;

                ImageView sync_icon = (ImageView) findViewById(R.id.imageView_sync);
                if (sync_icon != null) {
                    sync_icon.setImageResource(R.drawable.sync_red);

                    transparency.setDuration(1000);
                    transparency.setRepeatMode(AlphaAnimation.REVERSE);
                    transparency.setRepeatCount(Animation.INFINITE);
                    transparency.start();
                    sync_icon.startAnimation(transparency);

                    try {
                        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText(getString(R.string.disconnected))
                                .setContentText(getString(R.string.device_disconnected))
                                .setConfirmText(getString(R.string.ok))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        finish();
                                    }
                                })
                                .show();
                    } catch (Exception e) {

                    }
                }
            }

        } else if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            anim_is_running_disconnect = false;
            if (!anim_is_running) {
                anim_is_running = true;
                ImageView imageView_sync;
                imageView_sync = (ImageView) findViewById(R.id.imageView_sync);
                if (imageView_sync != null) {
                    imageView_sync.setImageResource(R.drawable.sync_green);

                    transparency.setDuration(1500);
                    transparency.setRepeatMode(AlphaAnimation.REVERSE);
                    transparency.setRepeatCount(Animation.INFINITE);
                    transparency.start();
                    imageView_sync.startAnimation(transparency);
                }
            }

        }

    }

    /**
     * Pixels per degree on the ±1 scale: 120 * density, or 111 * density when density is at least
     * 1.5 and below 2. For example, 1° is 166.5 px at density 1.5 and 240 px at density 2.
     */
    private float different_screen_1300_1 (float display_value) {
        double density = getResources().getDisplayMetrics().density;
        if (density >= 1.5 && density < 2) {
            return display_value * 111 * (float) density;    // 120 * 0.925
        } else {
            return display_value * 120 * (float) density;    // 120
        }
    }

    /**
     * ±5 scale at 24 px per degree, times density (22.2 in the 1.5 to 2 band). At the clamp of 5°
     * and density 3, that is 360 px.
     */
    private float different_screen_1300_5 (float display_value) {
        double density = getResources().getDisplayMetrics().density;
        if (density >= 1.5 && density < 2) {
            return (float) (display_value * 22.2 * density);    // 24 * 0.925
        } else {
            return display_value * 24 * (float) density;    // 24
        }
    }

    /**
     * ±0.1 scale at 1200 px per degree, times density (1110 in the 1.5 to 2 band). So 0.1° moves
     * 120 px at density 1.
     */
    private float different_screen_1500_01 (float display_value) {
        double density = getResources().getDisplayMetrics().density;
        if (density >= 1.5 && density < 2) {
            return display_value * 1110 * (float) density;    // 1200 * 0.925
        } else {
            return display_value * 1200 * (float) density;    // 1200
        }
    }

    /**
     * ±2 scale at 60 px per degree, times density (55.5 in the 1.5 to 2 band). At the clamp of 2°
     * and density 1, that is 120 px.
     */
    private float different_screen_1500_2 (float display_value) {
        double density = getResources().getDisplayMetrics().density;
        if (density >= 1.5 && density < 2) {
            return (float) (display_value * 55.5 * density);    // 60 * 0.925
        } else {
            return display_value * 60 * (float) density;    // 60
        }
    }


}
