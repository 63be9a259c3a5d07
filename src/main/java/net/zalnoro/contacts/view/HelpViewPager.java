/*
 * Adds one switch, on by default, in front of ViewPager's touch handling.
 */
package net.zalnoro.contacts.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The guide's pager. While touch interception is off it takes no touches, so they reach its
 * parent (the side menu); its pages still get theirs.
 */
public class HelpViewPager extends ViewPager {
	private boolean mTouchIntercept = true;

	public HelpViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchIntercept(boolean touchIntercept) {
		mTouchIntercept = touchIntercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The && skips super entirely while the switch is off, so ViewPager never sees those
		// events and cannot begin a page drag from them.
		return mTouchIntercept && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mTouchIntercept && super.onTouchEvent(ev);
	}
}
