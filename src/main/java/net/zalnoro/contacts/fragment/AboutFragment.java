/*
 * Shows the about screen: the app's version name, the stored authorization code when one exists,
 * and two buttons that post messages to the main handler kept in CommonData. Package info is
 * looked up once and cached for the version getters. The lifecycle overrides pair the Umeng
 * analytics resume and pause calls, and the JPush start and stop calls, with the fragment's own
 * lifecycle.
 */
package net.zalnoro.contacts.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.data.CommonData;

public class AboutFragment extends Fragment {
	private PackageInfo mPackageInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.layout_about, null);

		TextView about = (TextView) contentView.findViewById(R.id.about);
		TextView authCode = (TextView) contentView.findViewById(R.id.text_about_authcode);
		TextView authCodeShow = (TextView) contentView.findViewById(R.id.text_about_show);
		String versionName = getVersionName(getActivity());
		about.setText(getString(R.string.version, versionName));
		
		// The left button posts MESSAGE_SHOW_CATEGORY to the main handler; the home button below
		// posts SHOW_ALL_PERSON.
		contentView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SHOW_CATEGORY);
			}
		});

		contentView.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.SHOW_ALL_PERSON);
			}
		});
		// "--" is the default when no authcode has been saved; in that case the code and its label
		// are hidden, although the text is still set.
		String strAuthCode = getActivity().getSharedPreferences("contacts", Context.MODE_PRIVATE).getString("authcode", "--");
		if(strAuthCode.equals("--")){
			authCode.setVisibility(View.GONE);
			authCodeShow.setVisibility(View.GONE);
		}
		authCode.setText(strAuthCode);
		
		return contentView;
	}

	private PackageInfo getPackageInfo(Context context) {
		// Cached after the first successful lookup; a failed lookup leaves it null, and the next
		// call tries again.
		if (mPackageInfo == null)
			try {
				mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		return mPackageInfo;
	}

	public int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(getActivity());
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(getActivity());
	}
	@Override
	public void onStart() {
	    super.onStart();
	    JPushInterface.activityStarted(getActivity());
	}
	@Override
	public void onStop() {
	    super.onStop();
	    JPushInterface.activityStopped(getActivity());
	}
}
