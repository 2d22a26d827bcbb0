/*
 * Shows a live tilt reading from a Bluetooth level on one screen. A Runnable reposts itself on a
 * static Handler every routine_PERIOD ms. On each tick it reads MainActivity.x_value and y_value,
 * scales them to degrees and, when the reading is in range and hold is off, applies the ABS offset
 * and ALT reference, snaps tiny values to zero and converts to the chosen unit. It then updates
 * the text, a tilted-device image, the background colour and an animated bubble. Button handlers
 * flip static mode flags (ABS, ALT, unit, enlarge, hold) that the tick and update_UI read, so the
 * modes survive closing and reopening the screen. sync_icon_alpha runs from onCreate, onResume and
 * every tick, shows the link state as a blinking icon, and offers to close the screen after a
 * disconnect.
 */
package com.brarelix.machinistlevelsync;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.Locale;

/**
 * All work happens on the main thread. Button handlers, animation callbacks and the refresh
 * Runnable share the instance and static fields without any synchronization.
 */
public class AngleMeterActivity extends AppCompatActivity {
	static final int routine_PERIOD = 300;// display refresh period (ms)
	/**
	 * Static handler on the main looper. onResume replaces any pending post of the routine from
	 * onCreate, and onPause removes every pending post of it.
	 */
	static Handler mHandler_routine = new Handler();
	/**
	 * Latches that stop sync_icon_alpha from restarting the blink animation and reopening the
	 * disconnect dialog on every tick. Each is cleared when the link enters the other state, and
	 * onResume clears anim_is_running so the green blink is set up again once the activity is
	 * back in front.
	 */
	static boolean anim_is_running;
	static boolean anim_is_running_disconnect;
	/**
	 * The meter_ flags are static, so they carry over to a new instance of this screen. onCreate
	 * re-applies enlarge and hold, and the first tick's update_UI redraws the ABS and ALT icons
	 * from them.
	 */
	static boolean meter_abs_on = false;
	static boolean meter_alt_on = false;
	static boolean meter_hold_on = false;
	static boolean meter_enlarge_on = false;
	/**
	 * ALT references in degrees. btn_alt copies them from the last tick's values, and the routine
	 * subtracts them from the raw reading while meter_alt_on. Both go back to 0 when ALT is
	 * switched off.
	 */
	static float altvalue_x = 0;
	static float altvalue_y = 0;
	/**
	 * Bubble offsets in pixels from different_screen_1500/1300. These are static, so a new
	 * instance starts its first move from the offset the last one stored. last_position_hor is
	 * where the previous animation ended, so the next move starts there instead of jumping. The X
	 * and Y bubbles both read and write the _hor pair.
	 */
	static float destination_position_hor = 0;
	static float last_position_hor = 0;
	static float destination_position_ver = 0;
	static float last_position_ver = 0;
	/**
	 * True while no bubble animation is running. A tick starts a bubble move only when this is
	 * true, clears it, and the animation's onAnimationEnd sets it back. An 800 ms move started at
	 * one tick ends before the third tick after it, so the two ticks in between skip the bubble.
	 */
	boolean anim_is_finish = true;
	/**
	 * Degree values for the current tick. They start as the raw reading, then get the offsets and
	 * the zero snap and, for mm and inch, are rounded through decimal_type_1. btn_alt copies
	 * whatever they hold last.
	 */
	float display_value_x, display_value_y;
	TextView x_display, y_display;
	ImageView x_device, y_device, x_bubble, y_bubble;
	/**
	 * Counts ticks on which the shown axis reads exactly zero. It is not reset when the value
	 * leaves zero, so zero ticks add up until the count passes 20.
	 */
	int sound_counter = 0;
	/**
	 * Picks the axis that normal mode shows. Enlarge mode ignores it and processes both axes.
	 */
	boolean current_selection_is_x = true;
	/**
	 * One animation object serves both the red and the green blink. sync_icon_alpha changes its
	 * duration before restarting it.
	 */
	AlphaAnimation transparency = new AlphaAnimation(1.0f, 0.0f);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anglemeter2);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// keep
																				// screen
																				// on

		getSupportActionBar().setTitle(getString(R.string.single_axis));

		// These views are looked up once here. The routine re-points x_display and y_display at
		// the enlarge or normal TextViews on every tick, while the device and bubble images stay
		// as found here.
		x_display = (TextView) findViewById(R.id.textView_anglemeter_x);
		y_display = (TextView) findViewById(R.id.textView_anglemeter_y);
		x_device = (ImageView) findViewById(R.id.imageView_x_device_display);
		y_device = (ImageView) findViewById(R.id.imageView_y_device_display);
		x_bubble = (ImageView) findViewById(R.id.imageView_x_bubble);
		y_bubble = (ImageView) findViewById(R.id.imageView_y_bubble);
		// The static modes outlast the activity, so a new instance shows them again.
		if (meter_enlarge_on) { meter_enlarge_on = false; btn_enlarge(null); }
		// Each flag is cleared before its toggle is called, so the toggle flips it back on and
		// applies the matching icons and layout. Hold is restored after enlarge, and its toggle
		// greys out the other icons again.
		if (meter_hold_on) { meter_hold_on = false; btn_hold(null); }
		// The routine is posted here and again in onResume, which first removes this post, so
		// one refresh chain runs.
		mHandler_routine.post(routine);
		// Runs before the first tick, so the sync icon, and the dialog if the link is already
		// down, appear at once.
		sync_icon_alpha();

		// A five-step spotlight tutorial: ABS, ALT zero, unit, enlarge, then hold. Each next step
		// is built and shown inside the previous step's onUserClicked, so the order is fixed.
		// Every step uses the same styling and its own usageId string, "6" to "10".
		new SpotlightView.Builder(this).introAnimationDuration(400).enableRevealAnimation(true).performClick(true)
				.fadeinTextDuration(400).headingTvColor(Color.parseColor("#ffffff")).headingTvSize(32)
				.headingTvText(getString(R.string.abs)).subHeadingTvColor(Color.parseColor("#ffffff"))
				.subHeadingTvSize(16).subHeadingTvText(getString(R.string.abs_description))
				.maskColor(Color.parseColor("#dc000000")).target(findViewById(R.id.imageView_icon_abs))
				.lineAnimDuration(400).lineAndArcColor(Color.parseColor("#135fae")).dismissOnTouch(true)
				.dismissOnBackPress(true).enableDismissAfterShown(true).usageId("6")
				.setListener(new SpotlightListener() {
					@Override
					public void onUserClicked(String v) {
						new SpotlightView.Builder(AngleMeterActivity.this).introAnimationDuration(400)
								.enableRevealAnimation(true).performClick(true).fadeinTextDuration(400)
								.headingTvColor(Color.parseColor("#ffffff")).headingTvSize(32)
								.headingTvText(getString(R.string.alt_zero))
								.subHeadingTvColor(Color.parseColor("#ffffff")).subHeadingTvSize(16)
								.subHeadingTvText(getString(R.string.alt_description))
								.maskColor(Color.parseColor("#dc000000")).target(findViewById(R.id.imageView_icon_alt_zero))
								.lineAnimDuration(400).lineAndArcColor(Color.parseColor("#135fae")).dismissOnTouch(true)
								.dismissOnBackPress(true).enableDismissAfterShown(true).usageId("7")
								.setListener(new SpotlightListener() {
									@Override
									public void onUserClicked(String v) {
										new SpotlightView.Builder(AngleMeterActivity.this).introAnimationDuration(400)
												.enableRevealAnimation(true).performClick(true).fadeinTextDuration(400)
												.headingTvColor(Color.parseColor("#ffffff")).headingTvSize(32)
												.headingTvText(getString(R.string.unit_change))
												.subHeadingTvColor(Color.parseColor("#ffffff")).subHeadingTvSize(16)
												.subHeadingTvText(getString(R.string.unit_description))
												.maskColor(Color.parseColor("#dc000000")).target(findViewById(R.id.imageView_icon_unit))
												.lineAnimDuration(400).lineAndArcColor(Color.parseColor("#135fae"))
												.dismissOnTouch(true).dismissOnBackPress(true).enableDismissAfterShown(true)
												.usageId("8")
												.setListener(new SpotlightListener() {
													@Override
													public void onUserClicked(String v) {
														new SpotlightView.Builder(AngleMeterActivity.this).introAnimationDuration(400)
																.enableRevealAnimation(true).performClick(true).fadeinTextDuration(400)
																.headingTvColor(Color.parseColor("#ffffff")).headingTvSize(32)
																.headingTvText(getString(R.string.enlarge))
																.subHeadingTvColor(Color.parseColor("#ffffff")).subHeadingTvSize(16)
																.subHeadingTvText(getString(R.string.enlarge_description))
																.maskColor(Color.parseColor("#dc000000")).target(findViewById(R.id.imageView_icon_enlarge))
																.lineAnimDuration(400).lineAndArcColor(Color.parseColor("#135fae"))
																.dismissOnTouch(true).dismissOnBackPress(true).enableDismissAfterShown(true)
																.usageId("9")
																.setListener(new SpotlightListener() {
																	@Override
																	public void onUserClicked(String v) {
																		// Last step. It has no listener, so the chain ends
																		// here.
																		new SpotlightView.Builder(AngleMeterActivity.this).introAnimationDuration(400)
																				.enableRevealAnimation(true).performClick(true).fadeinTextDuration(400)
																				.headingTvColor(Color.parseColor("#ffffff")).headingTvSize(32)
																				.headingTvText(getString(R.string.hold))
																				.subHeadingTvColor(Color.parseColor("#ffffff")).subHeadingTvSize(16)
																				.subHeadingTvText(getString(R.string.hold_description))
																				.maskColor(Color.parseColor("#dc000000")).target(findViewById(R.id.imageView_icon_hold))
																				.lineAnimDuration(400).lineAndArcColor(Color.parseColor("#135fae"))
																				.dismissOnTouch(true).dismissOnBackPress(true).enableDismissAfterShown(true)
																				.usageId("10")
																				.show();
																	}
																}).show();
													}
												}).show();
									}
								}).show();
					}
				}).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After an onPause nothing is pending and this removal does nothing. For a new activity it
		// drops the post made in onCreate.
		mHandler_routine.removeCallbacks(routine);
		mHandler_routine.post(routine);
		// Cleared so that the next sync_icon_alpha call restarts the green blink. onPause cleared
		// the animation from the view.
		anim_is_running = false;
		sync_icon_alpha();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The routine reposts itself only from inside run, so removing the pending post stops the
		// refresh until onResume posts it again.
		mHandler_routine.removeCallbacks(routine);
		ImageView sync = (ImageView) findViewById(R.id.imageView_sync);
		if (sync != null) {
			// Only the view's animation is cleared. anim_is_running_disconnect keeps its value, so
			// a disconnect seen before the pause does not reopen the dialog on resume.
			sync.clearAnimation();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all menu selections count as handled, not only home.
		// Home clears enlarge before finishing so the next instance starts in the normal layout.
		// Hold is not cleared and is restored by onCreate.
		switch (item.getItemId()) {
		case android.R.id.home:
			meter_enlarge_on = false;
			finish();
			break;
		}
		return true;
	}

	/**
	 * In enlarge mode, close only leaves enlarge mode as btn_enlarge does, forces portrait and
	 * clears hold.
	 */
	public void btn_close(View view) {
		if (meter_enlarge_on) {
			btn_enlarge(view);
			// Leaving enlarge this way locks the screen to portrait from then on.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (meter_hold_on) btn_hold(view);
		} else {
			finish();
		}
	}

	/**
	 * Runs after every tick and from the unit, ALT and enlarge handlers. It sets the ABS and ALT
	 * icons from their flags and shows the ALT reference in the current unit. The labels it uses
	 * depend on the layout: enlarge mode uses its own pair and shows both references, with the
	 * unit in a separate label. Normal mode shows only the selected axis, with the unit appended.
	 */
	private void update_UI() {// update unit and reference setting
		TextView alt_x_display;
		TextView alt_y_display;
		ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
		ImageView icon_alt_zero = (ImageView) findViewById(R.id.imageView_icon_alt_zero);
		if (meter_enlarge_on) {
			alt_x_display = (TextView) findViewById(R.id.textView_anglemeter_alt_x_enlarge);
			alt_y_display = (TextView) findViewById(R.id.textView_anglemeter_alt_y_enlarge);
		} else {
			alt_x_display = (TextView) findViewById(R.id.textView_anglemeter_alt_x);
			alt_y_display = (TextView) findViewById(R.id.textView_anglemeter_alt_y);
		}
		if (meter_abs_on) {
			icon_abs.setImageResource(R.drawable.icon_abs_inv);
		} else {
			icon_abs.setImageResource(R.drawable.icon_abs);
		}
		if (meter_alt_on) {
			icon_alt_zero.setImageResource(R.drawable.icon_alt_zero_inv);
			// In enlarge mode the unit goes into the single textView_unit label, so both
			// references are written as plain numbers.
			if (meter_enlarge_on) {
				TextView unit_text = (TextView) findViewById(R.id.textView_unit);
				alt_x_display.setVisibility(View.VISIBLE);
				if (MainActivity.unit_degree) {
					alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_x));
					unit_text.setText(getString(R.string.unit) + " °");
				} else if (MainActivity.unit_mm) {
					// The reference is stored in degrees and converted only when shown, so
					// changing unit relabels it without a new capture. For example, a 0.1°
					// reference shows as about 1.745 mm/M.
					alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(altvalue_x)));
					unit_text.setText(getString(R.string.unit) + " mm/M");
				} else if (MainActivity.unit_inch) {
					alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(altvalue_x)));
					unit_text.setText(getString(R.string.unit) + " In/ft");
				}
				alt_y_display.setVisibility(View.VISIBLE);
				if (MainActivity.unit_degree) {
					alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_y));
					unit_text.setText(getString(R.string.unit) + " °");
				} else if (MainActivity.unit_mm) {
					alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(altvalue_y)));
					unit_text.setText(getString(R.string.unit) + " mm/M");
				} else if (MainActivity.unit_inch) {
					alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(altvalue_y)));
					unit_text.setText(getString(R.string.unit) + " In/ft");
				}
			} else if (current_selection_is_x) {
				alt_x_display.setVisibility(View.VISIBLE);
				if (MainActivity.unit_degree) {
					alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_x) + "°");
				} else if (MainActivity.unit_mm) {
					alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(altvalue_x)) + "mm/M");
				} else if (MainActivity.unit_inch) {
					alt_x_display.setText("Ref. X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(altvalue_x)) + "In/ft");
				}
			} else {
				alt_y_display.setVisibility(View.VISIBLE);
				if (MainActivity.unit_degree) {
					alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, altvalue_y) + "°");
				} else if (MainActivity.unit_mm) {
					alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(altvalue_y)) + "mm/M");
				} else if (MainActivity.unit_inch) {
					alt_y_display.setText("Ref. Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(altvalue_y)) + "In/ft");
				}
			}
		} else {
			// With ALT off the labels are hidden but not cleared, so their old text stays until
			// the next capture overwrites it.
			icon_alt_zero.setImageResource(R.drawable.icon_alt_zero);
			if (meter_enlarge_on) {
				alt_x_display.setVisibility(View.INVISIBLE);
				alt_y_display.setVisibility(View.INVISIBLE);
			} else {
				if (current_selection_is_x) {
					alt_x_display.setVisibility(View.INVISIBLE);
				} else {
					alt_y_display.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * ABS is switched on only through ABS_Activity's result, under request code 1. Switching it
	 * off needs no confirmation and updates the icon directly.
	 */
	public void btn_abs(View view) {
		if (!meter_abs_on) {
			Intent intent = new Intent(this, ABS_Activity.class);
			startActivityForResult(intent, 1);
		} else {
			meter_abs_on = false;
			ImageView icon_abs = (ImageView) findViewById(R.id.imageView_icon_abs);
			icon_abs.setImageResource(R.drawable.icon_abs);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {// receive
																					// result
																					// from
																					// another
																					// activity
		if (requestCode == 1) {// abs
			// Only RESULT_OK and RESULT_CANCELED change the flag. Any other result code leaves ABS
			// as it was.
			if (resultCode == RESULT_OK) {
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
	 * ALT captures the current value as zero. display_value_x/y at this point already hold what
	 * the last tick computed, which may include an ABS or ALT offset or unit rounding, rather than
	 * the raw reading. Switching ALT off does not call update_UI; the next
	 * tick redraws the icon.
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
	 * Cycles degree, then mm/M, then In/ft, then back to degree. The choice is held in
	 * MainActivity's static flags, not in this activity. If none of the three flags is true,
	 * nothing changes.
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
		// Redraws the reference labels at once. The readings switch unit on the next tick.
		update_UI();
	}

	/**
	 * Entering enlarge hides both single-axis layouts and shows the combined one. Leaving it
	 * restores only the layout of the selected axis. update_UI then redraws the reference labels
	 * in whichever layout is now shown.
	 */
	public void btn_enlarge(View view) {
		if (!meter_enlarge_on) {
			meter_enlarge_on = true;
			ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
			icon_enlarge.setImageResource(R.drawable.icon_enlarge_inv);
			LinearLayout x_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_x);
			x_linear_layout.setVisibility(View.GONE);
			LinearLayout y_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_y);
			y_linear_layout.setVisibility(View.GONE);
			LinearLayout enlarge_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_enlarge);
			enlarge_linear_layout.setVisibility(View.VISIBLE);
		} else {
			meter_enlarge_on = false;
			ImageView icon_enlarge = (ImageView) findViewById(R.id.imageView_icon_enlarge);
			icon_enlarge.setImageResource(R.drawable.icon_enlarge);
			LinearLayout enlarge_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_enlarge);
			enlarge_linear_layout.setVisibility(View.GONE);
			if (current_selection_is_x) {
				LinearLayout x_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_x);
				x_linear_layout.setVisibility(View.VISIBLE);
				LinearLayout y_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_y);
				y_linear_layout.setVisibility(View.GONE);
			} else {
				LinearLayout x_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_x);
				x_linear_layout.setVisibility(View.GONE);
				LinearLayout y_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_y);
				y_linear_layout.setVisibility(View.VISIBLE);
			}
		}
		update_UI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {// if
																	// orientation
																	// of device
																	// is
																	// changed,
																	// this
																	// callback
																	// is being
																	// called
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation. No view or flag changes here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("TAG", "ORIENTATION_LANDSCAPE");
		} else {
			Log.i("TAG", "SCREEN_ORIENTATION_PORTRAIT");
		}
	}

	/**
	 * Hold disables and greys out the ABS, ALT, unit and enlarge icons (alpha 128 of 255) so no
	 * mode can change while the shown value is frozen. The hold icon itself stays clickable so
	 * hold can be released. The freeze itself happens in the routine, which stops updating text
	 * while meter_hold_on is set.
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
	 * Both axis toggles force the animation gate open, so the newly shown bubble can move on the
	 * next tick even if the other axis's move has not ended.
	 */
	public void btn_toggle_y(View view) {
		anim_is_finish = true;
		current_selection_is_x = false;
		LinearLayout x_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_x);
		x_linear_layout.setVisibility(View.GONE);
		LinearLayout y_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_y);
		y_linear_layout.setVisibility(View.VISIBLE);
	}

	public void btn_toggle_x(View view) {
		anim_is_finish = true;
		current_selection_is_x = true;
		LinearLayout x_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_x);
		x_linear_layout.setVisibility(View.VISIBLE);
		LinearLayout y_linear_layout = (LinearLayout) findViewById(R.id.LinearLayout_y);
		y_linear_layout.setVisibility(View.GONE);
	}

	/**
	 * Converts an angle in degrees to a slope in mm per metre as tan(angle) × 1000. It works on
	 * the magnitude and restores the sign at the end. For example, 0.1° gives tan(0.001745 rad) ≈
	 * 0.001745, about 1.745 mm/M, and -0.1 gives about -1.745. Exactly 45 skips tan and returns
	 * 1000, while -45 goes through tan and gives about -1000.
	 */
	private float conversion_mm_m(float value) {
		float m = 0;
		float convert_angle = 0;
		float convert_angle_mm_meter = 0;
		if (value < 0) {
			convert_angle = -1 * value;
		} else {
			convert_angle = value;
		}
		if (value == 45) {
			m = 1;
		} else {
			// Magnitudes above 90 are folded down by 90 and then replaced by the complement, so for
			// example ±120° is converted with tan(60°), and the sign is restored afterwards.
			if (convert_angle > 90) {
				convert_angle = (convert_angle - 90);
			}
			if (Math.abs(value) > 90) {
				m = (90 - convert_angle);
			} else {
				m = convert_angle;
			}
			// Degrees to radians as (m / 180) × π.
			m = m / 180;
			double radian = Math.PI * m;
			m = (float) Math.tan(radian);
			if (value < 0) {
				m = -m;
			}
		}
		convert_angle_mm_meter = m * 1000;
		return convert_angle_mm_meter;
	}

	/**
	 * Same angle-to-slope conversion as conversion_mm_m, scaled by 12 to give inches per foot. For
	 * example 0.1° gives about 0.0209 In/ft, and exactly 45 gives 12.
	 */
	private float conversion_in_ft(float value) {
		float m = 0;
		float convert_angle = 0;
		float convert_angle_in_ft = 0;
		if (value < 0) {
			convert_angle = -1 * value;
		} else {
			convert_angle = value;
		}
		// Only +45 takes this shortcut. -45 goes through tan below and gives about -12.
		if (value == 45) {
			return 12;
		} else {
			if (convert_angle > 90) {
				convert_angle = (convert_angle - 90);
			}
			if (Math.abs(value) > 90) {
				m = (90 - convert_angle);
			} else {
				m = convert_angle;
			}
			m = m / 180;
			double radian = Math.PI * m;
			m = (float) Math.tan(radian);
			if (value < 0) {
				m = -m;
			}
		}
		convert_angle_in_ft = m * 12;
		return convert_angle_in_ft;
	}

	/**
	 * One refresh tick. It re-points the text views for the current layout, checks the link,
	 * scales the raw readings, runs the X block and then the Y block, redraws the labels through
	 * update_UI and reposts itself. Normal mode skips the axis that is not selected. Enlarge mode
	 * updates the text of both axes but draws no device image, bubble, background colour or sound.
	 */
	final Runnable routine = new Runnable() {// periodic display refresh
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
			// The cast to float comes before the division, so fractional degrees are kept. For
			// example, an x_value of 1234567 becomes 1.234567°.
			display_value_x = ((float) MainActivity.x_value) / 1000000;
			display_value_y = ((float) MainActivity.y_value) / 1000000;
			if (!current_selection_is_x && !meter_enlarge_on) {// skip x-axis
																// (current selection
																// is y)
			} else {// enlarge mode always pass through
				// Readings beyond ±max_spec show "over range" and push the bubble to the end of
				// its travel, unless hold keeps the shown value. The range is checked on the raw
				// value, before any ABS or ALT offset is applied.
				if (display_value_x >= (-1) * MainActivity.max_spec && display_value_x <= MainActivity.max_spec || meter_hold_on) {// valid
																													// range
					if (!meter_hold_on) {// condition
											// pass
						ImageView imageView_onhold = (ImageView) findViewById(R.id.imageView_onhold);
						imageView_onhold.setVisibility(View.INVISIBLE);
						// For example, raw 1.25 with ABS offset 0.25 and ALT reference 0.5 shows
						// 0.5 with both modes on, 0.75 with ALT alone and 1.0 with ABS alone.
						if (!meter_abs_on && !meter_alt_on) {
							display_value_x = display_value_x;
						} else if (!meter_abs_on && meter_alt_on) {
							display_value_x = display_value_x - altvalue_x;
						} else if (meter_abs_on && !meter_alt_on) {
							display_value_x = display_value_x - MainActivity.abs_offset_dual_x;
						} else if (meter_abs_on && meter_alt_on) {// both on: the ALT
																	// reference was taken
																	// with ABS applied
							display_value_x = display_value_x - altvalue_x - MainActivity.abs_offset_dual_x;
						}
						// Values inside the dead band show as exactly 0, which also drives the
						// level image, the green background and the beep below. Model 2 uses
						// ±0.0009 and other models ±0.009, so 0.005 reads 0 on other models but
						// stays 0.005 on model 2.
						if (MainActivity.device_model == 2) {
							if (display_value_x < 0.0009 && display_value_x > -0.0009) {
								display_value_x = 0;
							}
						} else {
							if (display_value_x < 0.009 && display_value_x > -0.009) {
								display_value_x = 0;
							}
						}

						if (MainActivity.unit_degree) {
							if (!meter_enlarge_on) {// normal mode
								x_display.setTextSize(30);
								x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x) + "°");
							} else {// enlarge mode
								TextView unit_text = (TextView) findViewById(R.id.textView_unit);
								unit_text.setText(getString(R.string.unit) + " °");
								x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
							}
						} else if (MainActivity.unit_mm) {
							if (!meter_enlarge_on) {// normal mode
								x_display.setTextSize(30);
								// Rounds the angle to the precision decimal_type_1 prints before
								// converting, so the conversion and any ALT capture use the
								// rounded angle. Locale.ENGLISH keeps the '.' decimal point that
								// Float.valueOf needs to parse the text back.
								display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
								x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(display_value_x)) + "mm/M");
							} else {// enlarge mode
								TextView unit_text = (TextView) findViewById(R.id.textView_unit);
								unit_text.setText(getString(R.string.unit) + " mm/M");
								display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
								x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(display_value_x)));
							}
						} else if (MainActivity.unit_inch) {
							if (!meter_enlarge_on) {// normal mode
								x_display.setTextSize(30);
								display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
								x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(display_value_x)) + "In/ft");
							} else {// enlarge mode
								TextView unit_text = (TextView) findViewById(R.id.textView_unit);
								unit_text.setText(getString(R.string.unit) + " In/ft");
								display_value_x = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_x));
								x_display.setText("X: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(display_value_x)));
							}
						}
						// The device image, background colour, beep and bubble are drawn only in
						// normal mode. Any exception in this block is swallowed and ends this
						// axis's drawing for the tick.
						if (!meter_enlarge_on) {// normal mode
							try {
								// An exact zero here means the value fell in the dead band. That
								// shows the level image, turns the background green and counts
								// toward the beep.
								if (display_value_x == 0) {
									x_device.setImageResource(R.drawable.x);
									// Beeps and vibrates for 500 ms on the zero tick after
									// sound_counter passes 20, then counts again from 0. That is
									// every 22 zero ticks, about 6.6 s at 300 ms per tick while
									// the axis stays level. The player releases itself when the
									// sound ends.
									if (sound_counter > 20) {
										sound_counter = 0;// reset
										MediaPlayer ring = MediaPlayer.create(AngleMeterActivity.this, R.raw.beep3x);
										ring.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {public void onCompletion(MediaPlayer p) {p.release();}});
										ring.start();
										Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
										vibrator.vibrate(500);
									} else {
										sound_counter++;
									}
									LinearLayout background = (LinearLayout) findViewById(R.id.LinearLayout_background);
									background.setBackgroundColor(getResources().getColor(R.color.green));
								} else if (display_value_x < 0) {
									x_device.setImageResource(R.drawable.x_left);
									LinearLayout background = (LinearLayout) findViewById(R.id.LinearLayout_background);
									background.setBackgroundColor(getResources().getColor(R.color.white));
								} else if (display_value_x > 0) {
									x_device.setImageResource(R.drawable.x_right);
									LinearLayout background = (LinearLayout) findViewById(R.id.LinearLayout_background);
									background.setBackgroundColor(getResources().getColor(R.color.white));
								}
								// In range, a value beyond the bubble's travel is clamped to its
								// end: ±2° for model 2 and ±5° for other models. For example, 3.1°
								// on model 2 moves the bubble to the +2 position.
								if (anim_is_finish) {// if animation is finished
									anim_is_finish = false;// reset flag
									x_bubble.setVisibility(View.VISIBLE);
									float shown_value_x = display_value_x;// kept for ALT
									float travel_limit;// bubble travel limit for each device
									if (MainActivity.device_model == 2) {
										travel_limit = 2;
										if (Math.abs(display_value_x) > travel_limit && Math.abs(display_value_x) < MainActivity.max_spec) {
											if (display_value_x > 0) {
												display_value_x = travel_limit;
											} else {
												display_value_x = travel_limit * (-1);
											}
										}
										destination_position_hor = different_screen_1500(display_value_x);
									} else {
										if (Math.abs(display_value_x) > 5 && Math.abs(display_value_x) < MainActivity.max_spec) {
											if (display_value_x > 0) {
												display_value_x = 5;
											} else {
												display_value_x = -5;
											}
										}
										destination_position_hor = different_screen_1300(display_value_x);
									}
									display_value_x = shown_value_x;
									// The move starts from where the last one ended. Both Y deltas
									// are equal, so the bubble moves only sideways.
									Animation animation = new TranslateAnimation(last_position_hor, destination_position_hor, x_bubble.getTop(), x_bubble.getTop());
									animation.setDuration(800);
									animation.setFillAfter(true);// flag
																	// fillafter
																	// is to
																	// keep
																	// the
																	// position
																	// after
																	// animation
																	// ends.
																	// Without
																	// it, the
																	// item
																	// will
																	// bounce
																	// back
																	// to
																	// original
																	// position
																	// after
																	// finish
									animation.setFillEnabled(true);
									animation.setInterpolator(new AccelerateDecelerateInterpolator());
									animation.setAnimationListener(new AnimationListener() {
										public void onAnimationEnd(Animation animation) {
											anim_is_finish = true;// reset flag
										}

										public void onAnimationRepeat(Animation animation) {
										}

										public void onAnimationStart(Animation animation) {
										}
									});
									x_bubble.startAnimation(animation);// start
																		// animation
									last_position_hor = destination_position_hor;
								}
							} catch (Exception e) {
							}
						}
					} else {
						// The range check above lets hold through even when the reading is over
						// range. So while holding, the text and bubble keep their last state, only
						// the on-hold marker shows, and "over range" is never shown.
						ImageView imageView_onhold = (ImageView) findViewById(R.id.imageView_onhold);
						imageView_onhold.setVisibility(View.VISIBLE);
					}
				} else {// over range
					// Over range: the text is replaced, and the bubble is sent to the end of its
					// travel on the reading's side with a shorter 200 ms move.
					x_display.setText(getString(R.string.over_range));
					if (anim_is_finish) {// if animation is finished
						anim_is_finish = false;// reset flag
						x_bubble.setVisibility(View.VISIBLE);
						float travel_limit;// bubble travel limit for each device
						if (MainActivity.device_model == 2) {
							travel_limit = 2;
							if (display_value_x > 0) {
								display_value_x = travel_limit;
							} else {
								display_value_x = travel_limit * (-1);
							}
							destination_position_hor = different_screen_1500(display_value_x);
						} else {
							if (display_value_x > 0) {
								display_value_x = 5;
							} else {
								display_value_x = -5;
							}
							destination_position_hor = different_screen_1300(display_value_x);
						}
						Animation animation = new TranslateAnimation(last_position_hor, destination_position_hor, x_bubble.getTop(), x_bubble.getTop());
						animation.setDuration(200);
						animation.setFillAfter(true);// flag fillafter is to
														// keep the position
														// after animation ends.
														// Without it, the item
														// will bounce back to
														// original position
														// after finish
						animation.setFillEnabled(true);
						animation.setInterpolator(new AccelerateDecelerateInterpolator());
						animation.setAnimationListener(new AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								anim_is_finish = true;// reset flag
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
						x_bubble.startAnimation(animation);// start animation
						last_position_hor = destination_position_hor;
					}
				}
			}
			// Same steps as the X block, for the Y reading, with the y, y_down and y_up images. It
			// shares sound_counter, anim_is_finish and the _hor bubble positions with X.
			if (current_selection_is_x && !meter_enlarge_on) {// skip y-axis
																// (current selection
																// is x)
			} else {// enlarge mode always pass through
				if (display_value_y >= (-1) * MainActivity.max_spec && display_value_y <= MainActivity.max_spec || meter_hold_on) {// valid
																													// range
					if (!meter_hold_on) {// condition pass
						ImageView imageView_onhold = (ImageView) findViewById(R.id.imageView_onhold);
						imageView_onhold.setVisibility(View.INVISIBLE);
						if (!meter_abs_on && !meter_alt_on) {
							display_value_y = display_value_y;
						} else if (!meter_abs_on && meter_alt_on) {
							display_value_y = display_value_y - altvalue_y;
						} else if (meter_abs_on && !meter_alt_on) {
							display_value_y = display_value_y - MainActivity.abs_offset_dual_y;
						} else if (meter_abs_on && meter_alt_on) {// both on: the ALT
																	// reference was taken
																	// with ABS applied
							display_value_y = display_value_y - altvalue_y - MainActivity.abs_offset_dual_y;
						}
						if (MainActivity.device_model == 2) {
							if (display_value_y < 0.0009 && display_value_y > -0.0009) {
								display_value_y = 0;
							}
						} else {
							if (display_value_y < 0.009 && display_value_y > -0.009) {
								display_value_y = 0;
							}
						}

						if (MainActivity.unit_degree) {
							if (!meter_enlarge_on) {// normal mode
								y_display.setTextSize(30);
								y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y) + "°");
							} else {// enlarge mode
								TextView unit_text = (TextView) findViewById(R.id.textView_unit);
								unit_text.setText(getString(R.string.unit) + " °");
								y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));
							}
						} else if (MainActivity.unit_mm) {
							if (!meter_enlarge_on) {// normal mode
								y_display.setTextSize(30);
								display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));
								y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(display_value_y)) + "mm/M");
							} else {// enlarge mode
								TextView unit_text = (TextView) findViewById(R.id.textView_unit);
								unit_text.setText(getString(R.string.unit) + " mm/M");
								display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));
								y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_1, conversion_mm_m(display_value_y)));
							}
						} else if (MainActivity.unit_inch) {
							if (!meter_enlarge_on) {// normal mode
								y_display.setTextSize(30);
								display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));
								y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(display_value_y)) + "In/ft");
							} else {// enlarge mode
								TextView unit_text = (TextView) findViewById(R.id.textView_unit);
								unit_text.setText(getString(R.string.unit) + " In/ft");
								display_value_y = Float.valueOf(String.format(Locale.ENGLISH, MainActivity.decimal_type_1, display_value_y));
								y_display.setText("Y: " + String.format(Locale.ENGLISH, MainActivity.decimal_type_2, conversion_in_ft(display_value_y)));
							}
						}
						if (!meter_enlarge_on) {// normal mode
							try {
								// In normal mode only one axis runs per tick, so the shared
								// sound_counter counts zero ticks of the selected axis only.
								if (display_value_y == 0) {
									y_device.setImageResource(R.drawable.y);
									if (sound_counter > 20) {
										sound_counter = 0;// reset
										MediaPlayer ring = MediaPlayer.create(AngleMeterActivity.this, R.raw.beep3x);
										ring.setOnCompletionListener(new OnCompletionListener() {public void onCompletion(MediaPlayer p) {p.release();}});
										ring.start();
										Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
										vibrator.vibrate(500);
									} else {
										sound_counter++;
									}
									LinearLayout background = (LinearLayout) findViewById(R.id.LinearLayout_background);
									background.setBackgroundColor(getResources().getColor(R.color.green));
								} else if (display_value_y < 0) {
									y_device.setImageResource(R.drawable.y_down);
									LinearLayout background = (LinearLayout) findViewById(R.id.LinearLayout_background);
									background.setBackgroundColor(getResources().getColor(R.color.white));
								} else if (display_value_y > 0) {
									y_device.setImageResource(R.drawable.y_up);
									LinearLayout background = (LinearLayout) findViewById(R.id.LinearLayout_background);
									background.setBackgroundColor(getResources().getColor(R.color.white));
								}
								if (anim_is_finish) {// if animation is
														// finished
									anim_is_finish = false;// reset flag
									y_bubble.setVisibility(View.VISIBLE);
									float shown_value_y = display_value_y;// kept for ALT
									float travel_limit;// bubble travel limit for each device
									if (MainActivity.device_model == 2) {
										travel_limit = 2;
										if (Math.abs(display_value_y) > travel_limit && Math.abs(display_value_y) < MainActivity.max_spec) {
											if (display_value_y > 0) {
												display_value_y = travel_limit;
											} else {
												display_value_y = travel_limit * (-1);
											}
										}
										// Uses the same clamp limits and density mapping as X.
										destination_position_hor = different_screen_1500(display_value_y);
									} else {
										if (Math.abs(display_value_y) > 5 && Math.abs(display_value_y) < MainActivity.max_spec) {
											if (display_value_y > 0) {
												display_value_y = 5;
											} else {
												display_value_y = -5;
											}
										}
										destination_position_hor = different_screen_1300(display_value_y);
									}
									display_value_y = shown_value_y;
									Animation animation = new TranslateAnimation(last_position_hor, destination_position_hor, y_bubble.getTop(), y_bubble.getTop());
									animation.setDuration(800);
									animation.setFillAfter(true);// flag
																	// fillafter
																	// is to
																	// keep the
																	// position
																	// after
																	// animation
																	// ends.
																	// Without
																	// it, the
																	// item will
																	// bounce
																	// back to
																	// original
																	// position
																	// after
																	// finish
									animation.setFillEnabled(true);
									animation.setInterpolator(new AccelerateDecelerateInterpolator());
									animation.setAnimationListener(new AnimationListener() {
										public void onAnimationEnd(Animation animation) {
											anim_is_finish = true;// reset flag
										}

										public void onAnimationRepeat(Animation animation) {
										}

										public void onAnimationStart(Animation animation) {
										}
									});
									y_bubble.startAnimation(animation);// start
																		// animation
									last_position_hor = destination_position_hor;
								}
							} catch (Exception e) {
							}
						}
					} else {
						ImageView imageView_onhold = (ImageView) findViewById(R.id.imageView_onhold);
						imageView_onhold.setVisibility(View.VISIBLE);
					}
				} else {// over range
					// Like X, the Y over-range move takes 200 ms and waits for the same gate.
					y_display.setText(getString(R.string.over_range));
					if (anim_is_finish) {// if animation is finished
						anim_is_finish = false;// reset flag
						y_bubble.setVisibility(View.VISIBLE);
						float travel_limit;// bubble travel limit for each device
						if (MainActivity.device_model == 2) {
							travel_limit = 2;
							if (display_value_y > 0) {
								display_value_y = travel_limit;
							} else {
								display_value_y = travel_limit * (-1);
							}
							destination_position_hor = different_screen_1500(display_value_y);
						} else {
							if (display_value_y > 0) {
								display_value_y = 5;
							} else {
								display_value_y = -5;
							}
							destination_position_hor = different_screen_1300(display_value_y);
						}
						Animation animation = new TranslateAnimation(last_position_hor, destination_position_hor, y_bubble.getTop(), y_bubble.getTop());
						animation.setDuration(200);
						animation.setFillAfter(true);// flag fillafter is to
														// keep the position
														// after animation ends.
														// Without it, the item
														// will bounce back to
														// original position
														// after finish
						animation.setFillEnabled(true);
						animation.setInterpolator(new AccelerateDecelerateInterpolator());
						animation.setAnimationListener(new AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								anim_is_finish = true;// reset flag
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
						y_bubble.startAnimation(animation);// start animation
						last_position_hor = destination_position_hor;
					}
				}
			}
			// Redraws the icons and reference labels every tick, then reposts. The chain ends only
			// when onPause removes the pending post.
			update_UI();
			mHandler_routine.postDelayed(this, routine_PERIOD);
		}
	};

	/**
	 * Maps a bubble value in degrees (up to ±2 for model 2) to a pixel offset as value × factor ×
	 * density / 2, with the factor chosen by density band. For example, density 3.0 falls in the
	 * 2.625–3.5 band with factor 136, so 2° gives 2 × 136 × 3 / 2 = 408 px. Densities below 1.5
	 * use the same factor as the 1.5–2 band, 102.
	 */
	private float different_screen_1500(float value) {// bubble offset scaled by screen density
		float final_value = 0;
		if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density < 2) {
			final_value = value * 102 * getResources().getDisplayMetrics().density / 2;
		} else if (getResources().getDisplayMetrics().density >= 2 && getResources().getDisplayMetrics().density < 2.625) {
			final_value = value * 117 * getResources().getDisplayMetrics().density / 2;
		} else if (getResources().getDisplayMetrics().density >= 2.625 && getResources().getDisplayMetrics().density < 3.5) {
			final_value = value * 136 * getResources().getDisplayMetrics().density / 2;
		} else if (getResources().getDisplayMetrics().density >= 3.5) {
			final_value = value * 192 * getResources().getDisplayMetrics().density / 2;
		} else {
			final_value = value * 102 * getResources().getDisplayMetrics().density / 2;
		}
		return final_value;
	}

	/**
	 * Same mapping for the ±5° bubble. Each factor is 2/5 of the matching one in
	 * different_screen_1500, so full travel is the same length on both. At density 3.0, 5 × 54.4 ×
	 * 3 / 2 = 408 px, the same as 2° there.
	 */
	private float different_screen_1300(float value) {// bubble offset scaled by screen density
		// Computed in double because the factors are double literals, then narrowed to float on
		// return.
		double final_value = 0;
		if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density < 2) {
			final_value = (value * 40.8) * getResources().getDisplayMetrics().density / 2;
		} else if (getResources().getDisplayMetrics().density >= 2 && getResources().getDisplayMetrics().density < 2.625) {
			final_value = (value * 46.8) * getResources().getDisplayMetrics().density / 2;
		} else if (getResources().getDisplayMetrics().density >= 2.625 && getResources().getDisplayMetrics().density < 3.5) {
			final_value = (value * 54.4) * getResources().getDisplayMetrics().density / 2;
		} else if (getResources().getDisplayMetrics().density >= 3.5) {
			final_value = (value * 76.8) * getResources().getDisplayMetrics().density / 2;
		} else {
			final_value = (value * 40.8) * getResources().getDisplayMetrics().density / 2;
		}
		return (float) final_value;
	}

	/**
	 * Connection state 0 (disconnected) blinks a red icon and shows a dialog whose OK button
	 * closes this screen. State 2 (connected) blinks a green icon. The latches make each of these
	 * happen once each time the link enters that state; entering one state clears the other's.
	 */
	private void sync_icon_alpha() {
		// States other than these two, such as connecting, match neither branch and leave the
		// icon, latches and dialog as they are.
		if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
			anim_is_running = false;
			if (anim_is_running_disconnect == true) {
			} else {
				anim_is_running_disconnect = true;
				// If the layout has no sync icon, the latch is still set and neither the blink nor
				// the dialog appears.
				ImageView sync = (ImageView) findViewById(R.id.imageView_sync);
				if (sync != null) {
					sync.setImageResource(R.drawable.sync_red);
					// Red fades in 1000 ms and green in 1500 ms, both reversing forever.
					transparency.setDuration(1000);
					transparency.setRepeatMode(Animation.REVERSE);
					transparency.setRepeatCount(Animation.INFINITE);
					transparency.start();
					sync.startAnimation(transparency);
					// Any failure while building or showing the dialog is ignored, and the red
					// blink keeps running.
					try {
						SweetAlertDialog pDialog = new SweetAlertDialog(AngleMeterActivity.this, SweetAlertDialog.NORMAL_TYPE);
						pDialog.setTitleText(getString(R.string.disconnected));
						pDialog.setContentText(getString(R.string.device_disconnected));
						pDialog.setConfirmText(getString(R.string.ok));
						pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismissWithAnimation();
								// OK both dismisses the dialog and closes this activity.
								finish();
							}
						});
						pDialog.show();
					} catch (Exception e) {
					}
				}
			}
		} else if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			anim_is_running_disconnect = false;
			if (anim_is_running == true) {
			} else {
				anim_is_running = true;
				// The green blink replaces the red one on the same view and the same animation
				// object.
				ImageView sync = (ImageView) findViewById(R.id.imageView_sync);
				if (sync != null) {
					sync.setImageResource(R.drawable.sync_green);
					transparency.setDuration(1500);
					transparency.setRepeatMode(Animation.REVERSE);
					transparency.setRepeatCount(Animation.INFINITE);
					transparency.start();
					sync.startAnimation(transparency);
				}
			}
		}
	}
}
