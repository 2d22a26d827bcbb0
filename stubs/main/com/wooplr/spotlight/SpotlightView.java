/*
 * Stand-in for the Spotlight library (com.wooplr.spotlight), which no package registry serves: a
 * small working replacement written from this app's calls, not the library's code. show() lays
 * a mask over the activity with a hole and a ring around the target and the heading and
 * sub-heading texts, once per usageId (remembered in SharedPreferences). A touch dismisses it
 * (clicking the target when performClick is set and the touch is on it) and calls the listener
 * with the usageId, so hints can follow one another.
 */
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

public class SpotlightView extends FrameLayout {
	private final LinearLayout texts;
	private final TextView heading, subHeading;
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private View target;
	private int maskColor;
	private long introAnimationDuration, fadeinTextDuration, lineAnimDuration, shownAt;
	private boolean revealAnimation, performClick, dismissOnTouch, dismissOnBackPress, dismissAfterShown;
	private String usageId;
	private SpotlightListener listener;

	public SpotlightView(Context context) {
		super(context);
		setWillNotDraw(false);
		setFocusableInTouchMode(true);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(6);
		texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(48, 48, 48, 48);
		heading = new TextView(context);
		subHeading = new TextView(context);
		texts.addView(heading);
		texts.addView(subHeading);
		addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private Rect targetRect() {
		int[] own = new int[2], at = new int[2];
		getLocationOnScreen(own);
		target.getLocationOnScreen(at);
		return new Rect(at[0] - own[0], at[1] - own[1], at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect r = targetRect();
		float radius = Math.max(r.width(), r.height()) * 0.75f;
		// Only a ring that grows to its full radius over lineAnimDuration is drawn here; the
		// library draws an animated line from the target towards the heading text.
		float grown = lineAnimDuration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - shownAt) / (float) lineAnimDuration);
		Path hole = new Path();
		hole.addCircle(r.exactCenterX(), r.exactCenterY(), radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(hole, Region.Op.DIFFERENCE);
		canvas.drawColor(maskColor);
		canvas.restore();
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * grown, ring);
		if (grown < 1) {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean shown = SystemClock.uptimeMillis() - shownAt >= (revealAnimation ? introAnimationDuration : 0);
		if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch && (shown || !dismissAfterShown)) {
			boolean onTarget = targetRect().contains((int) event.getX(), (int) event.getY());
			dismiss();
			if (performClick && onTarget) {
				target.performClick();
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && dismissOnBackPress) {
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void dismiss() {
		((ViewGroup) getParent()).removeView(this);
		if (listener != null) {
			listener.onUserClicked(usageId);
		}
	}

	private void show(Activity activity) {
		SharedPreferences shown = activity.getSharedPreferences("spotlight", Context.MODE_PRIVATE);
		if (shown.getBoolean(usageId, false)) {
			return;
		}
		shown.edit().putBoolean(usageId, true).apply();
		((ViewGroup) activity.getWindow().getDecorView()).addView(this);
		requestFocus();
		shownAt = SystemClock.uptimeMillis();
		if (revealAnimation) {
			AlphaAnimation intro = new AlphaAnimation(0, 1);
			intro.setDuration(introAnimationDuration);
			startAnimation(intro);
		}
		AlphaAnimation fadein = new AlphaAnimation(0, 1);
		fadein.setDuration(fadeinTextDuration);
		texts.startAnimation(fadein);
	}

	public static class Builder {
		private final Activity activity;
		private final SpotlightView view;

		public Builder(Activity activity) {
			this.activity = activity;
			view = new SpotlightView(activity);
		}

		public Builder introAnimationDuration(long duration) {
			view.introAnimationDuration = duration;
			return this;
		}

		public Builder enableRevealAnimation(boolean enable) {
			view.revealAnimation = enable;
			return this;
		}

		public Builder performClick(boolean performClick) {
			view.performClick = performClick;
			return this;
		}

		public Builder fadeinTextDuration(long duration) {
			view.fadeinTextDuration = duration;
			return this;
		}

		public Builder headingTvColor(int color) {
			view.heading.setTextColor(color);
			return this;
		}

		public Builder headingTvSize(int size) {
			view.heading.setTextSize(size);
			return this;
		}

		public Builder headingTvText(String text) {
			view.heading.setText(text);
			return this;
		}

		public Builder subHeadingTvColor(int color) {
			view.subHeading.setTextColor(color);
			return this;
		}

		public Builder subHeadingTvSize(int size) {
			view.subHeading.setTextSize(size);
			return this;
		}

		public Builder subHeadingTvText(String text) {
			view.subHeading.setText(text);
			return this;
		}

		public Builder maskColor(int color) {
			view.maskColor = color;
			return this;
		}

		public Builder target(View target) {
			view.target = target;
			return this;
		}

		public Builder lineAnimDuration(long duration) {
			view.lineAnimDuration = duration;
			return this;
		}

		public Builder lineAndArcColor(int color) {
			view.ring.setColor(color);
			return this;
		}

		public Builder dismissOnTouch(boolean dismiss) {
			view.dismissOnTouch = dismiss;
			return this;
		}

		public Builder dismissOnBackPress(boolean dismiss) {
			view.dismissOnBackPress = dismiss;
			return this;
		}

		public Builder enableDismissAfterShown(boolean enable) {
			view.dismissAfterShown = enable;
			return this;
		}

		public Builder usageId(String usageId) {
			view.usageId = usageId;
			return this;
		}

		public Builder setListener(SpotlightListener listener) {
			view.listener = listener;
			return this;
		}

		public SpotlightView show() {
			view.show(activity);
			return view;
		}
	}
}
