/*
 * Feeds a pager's guide screens from the given GuideFragment list: getCount is the list size and
 * each position indexes straight into it.
 */
package net.zalnoro.contacts.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import net.zalnoro.contacts.fragment.guides.GuideFragment;

/**
 * 引导界面Fragment适配器
 * 
 */
public class GuideFragmentAdapter extends FragmentStatePagerAdapter {
	
	private List<GuideFragment> mGuideFragments = null;
	
	public GuideFragmentAdapter(FragmentManager fm, List<GuideFragment> fragments) {
		super(fm);
		// The list reference is kept as given, so later changes to it change the pages.
		mGuideFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mGuideFragments.get(position);
	}

	@Override
	public int getCount() {
		return mGuideFragments.size();
	}
	
}
