package net.zalnoro.contacts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side menu: the left view lies beneath a SlidingView holding the center view, and takes 4/5 of
 * the width.
 */
public class SlidingMenu extends FrameLayout {
	private View mLeftView;
	private SlidingView mSlidingView;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlidingView = new SlidingView(context);
		addView(mSlidingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mLeftView != null) {
			mLeftView.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec) * 4 / 5;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setLeftView(View view) {
		if (mLeftView != null) {
			removeView(mLeftView);
		}
		mLeftView = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mSlidingView.setMenuView(view);
	}

	public void setCenterView(View view) {
		mSlidingView.removeAllViews();
		mSlidingView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showLeftView() {
		mSlidingView.slide(true);
	}

	public void hideLeftView() {
		mSlidingView.slide(false);
	}

	/**
	 * The state the last show, hide or drag asked for, even while the content is still sliding.
	 */
	public boolean isLeftVisible() {
		return mSlidingView.isOpen();
	}

	public void setTouchEnabled(boolean enabled) {
		mSlidingView.setTouchEnabled(enabled);
	}

	public SlidingView getSlidingView() {
		return mSlidingView;
	}
}
