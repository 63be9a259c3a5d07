/*
 * Keeps the guide's page dots in step with the ViewPager: on each page selection the dot at the
 * selected index gets the focused drawable and every other dot the plain one, while scroll
 * callbacks do nothing.
 */
package net.zalnoro.contacts.listeners;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import net.zalnoro.contacts.R;

/**
 * Marks the dot of the selected guide page.
 */
public class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
	private ImageView[] mImageViews;

	public GuidePageChangeListener(ImageView[] imageViews) {
		mImageViews = imageViews;
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[i].setBackgroundResource(i == position ? R.drawable.ic_page_indicator_focused
					: R.drawable.ic_page_indicator);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
