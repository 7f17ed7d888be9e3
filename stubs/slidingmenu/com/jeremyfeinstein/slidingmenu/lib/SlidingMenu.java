/*
 * Stand-in for the SlidingMenu library: a menu laid over the activity's content at its left, as
 * wide as the screen less the behind offset, shown by showMenu and toggle. It does not slide or
 * follow swipes.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_WINDOW = 0;
	// Where a swipe may open the menu: 1 anywhere, 2 nowhere. This stand-in opens on no swipe.
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	private View mMenu;
	private OnOpenListener mOpenListener;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
		// Hidden, but laid out, so the menu's views have their sizes when it opens.
		setVisibility(INVISIBLE);
		// Touches on the open menu stay off the screen below it.
		setClickable(true);
	}

	/** Only LEFT is used: the menu sits at the left. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** Nothing fades here: the menu shows at once. */
	public void setFadeDegree(float degree) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		// The slide style is ignored; the menu is simply added over android.R.id.content.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		removeAllViews();
		mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		addView(mMenu);
	}

	public View getMenu() {
		return mMenu;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void showMenu() {
		if (!isMenuShowing()) {
			setVisibility(VISIBLE);
			if (mOpenListener != null) {
				mOpenListener.onOpen();
			}
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			setVisibility(INVISIBLE);
		} else {
			showMenu();
		}
	}

	public void toggle(boolean animate) {
		// The animate flag is ignored; nothing slides here.
		toggle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, a 480-pixel width with a 60-pixel behind offset gives a 420-pixel menu; the
		// offset never drives the width below 0.
		int width = Math.max(MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset, 0);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
	}
}
