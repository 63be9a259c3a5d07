/*
 * Shows a three-page guide (search, person, setting) in a HelpViewPager with one indicator dot per
 * page, beneath a top bar (hideLayout) that fades in and out. Whether this is the first launch is
 * read from the "contacts" preferences. On the first launch the bar stays hidden and page taps do
 * nothing; otherwise a java.util.Timer posts message 2 to hide the bar, and page taps send message
 * 3 to toggle it. Other components can send messages 4 and 5 through CommonData to pin the bar and
 * to release it again. The setting page's enjoy button ends the guide, clears the first-launch
 * flag and stores the app's version code.
 */
package net.zalnoro.contacts.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.adapter.GuideFragmentAdapter;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.fragment.guides.GuideFragment;
import net.zalnoro.contacts.fragment.guides.GuidePersonFragment;
import net.zalnoro.contacts.fragment.guides.GuideSearchFragment;
import net.zalnoro.contacts.fragment.guides.GuideSettingFragment;
import net.zalnoro.contacts.listeners.GuidePageChangeListener;
import net.zalnoro.contacts.view.HelpViewPager;

public class HelpFragment extends Fragment implements View.OnClickListener {
	/**
	 * The guide pages in display order: search, person, setting. Their count sets how many dots
	 * are made.
	 */
	private List<GuideFragment> pageViews;
	private ImageView imageView;
	/**
	 * One dot per page, handed to GuidePageChangeListener so it can mark the current page.
	 */
	private ImageView[] imageViews;
	private ViewGroup group;
	private HelpViewPager viewPager;

	private RelativeLayout hideLayout;
	private LinearLayout upLayout;
	/**
	 * Timer tasks run on the timer's own thread, so they only send message 2 and leave the view
	 * changes to handler. A Timer cannot be reused once cancelled, so every reschedule after a
	 * cancel makes a new one.
	 */
	private Timer timer = new Timer();
	/**
	 * True once hideLayout has been hidden. Message 3 reads it to decide whether to show or hide.
	 */
	private boolean isHide = false;
	/**
	 * Read from "is_first_launche" (default true) and set to false, and saved, only by the enjoy
	 * button.
	 */
	private boolean isFirstLaunche;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.layout_help, null);

		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("contacts", Context.MODE_PRIVATE);
		isFirstLaunche = sharedPreferences.getBoolean("is_first_launche", true);
		// On the first launch the bar starts invisible, and the hide timer is not scheduled below.
		if (isFirstLaunche) {
			contentView.findViewById(R.id.hideLayout).setVisibility(View.INVISIBLE);
		}
		contentView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SHOW_CATEGORY_HELP);
			}
		});
		contentView.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.SHOW_ALL_PERSON);
			}
		});

		GuideSearchFragment guideSearchFragment = new GuideSearchFragment();
		GuidePersonFragment guidePersonFragment = new GuidePersonFragment();
		GuideSettingFragment guideSettingFragment = new GuideSettingFragment();
		

		// Taps on any guide page come to onClick, which toggles the bar except on the first
		// launch.
		guideSearchFragment.setOnClickListener(this);
		guidePersonFragment.setOnClickListener(this);
		guideSettingFragment.setOnClickListener(this);
		guideSettingFragment.setOnEnjoyListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// First launch: asks the main screen to select a department with id 0 named
				// all_person (arg1 = 1), then saves the flag as false so later taps and launches
				// take the else branch.
				if (isFirstLaunche) {
					Message msg=new Message();
					msg.what=R.id.MESSAGE_SELECT_DEPARTMENT;
					msg.arg1=1;
					Department department = new Department(0, getString(R.string.all_person), null);
					msg.obj=department;
					CommonData.getInstance().getMainHandler().sendMessage(msg);
					isFirstLaunche=false;
					sharedPreferences.edit().putBoolean("is_first_launche", isFirstLaunche).commit();
					// The version code is written only when it differs from the stored one (0 if
					// none is stored).
					int tempVersionCode = sharedPreferences.getInt("versioncode", 0);
					if(tempVersionCode!=getProVersionCode()){
						sharedPreferences.edit().putInt("versioncode", getProVersionCode()).commit();
					}
				} else {
					// Later launches just return to the all-person list. The version code is
					// updated the same way.
					CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.SHOW_ALL_PERSON);
					//如果不是第一次
					int tempVersionCode = sharedPreferences.getInt("versioncode", 0);
					if(tempVersionCode!=getProVersionCode()){
						sharedPreferences.edit().putInt("versioncode", getProVersionCode()).commit();
					}
				}
			}
		});

		pageViews = new ArrayList<GuideFragment>();
		pageViews.add(guideSearchFragment);
		pageViews.add(guidePersonFragment);
		pageViews.add(guideSettingFragment);

		// 创建imageviews数组，大小是要显示的图片的数量
		imageViews = new ImageView[pageViews.size()];

		group = (ViewGroup) contentView.findViewById(R.id.viewGroup);
		// 包裹滑动图片
		viewPager = (HelpViewPager) contentView.findViewById(R.id.guidePages);
		hideLayout = (RelativeLayout) contentView.findViewById(R.id.hideLayout);
		upLayout = (LinearLayout) contentView.findViewById(R.id.layout_tag);

		// 循环新建底部点点的ImageView，将点点加入到ViewGroup中
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(getActivity());

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 10 on each side between the dots.
			lp.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(lp);
			imageViews[i] = imageView;

			// The first dot starts focused because the pager opens on page 0.
			if (i == 0) {
				// 默认选中第一张图片
				imageViews[i].setBackgroundResource(R.drawable.ic_page_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.ic_page_indicator);
			}
			group.addView(imageViews[i]);
		}

		viewPager.setAdapter(new GuideFragmentAdapter(getFragmentManager(), pageViews));
		viewPager.setOnPageChangeListener(new GuidePageChangeListener(imageViews));

		// On later launches the bar hides itself one second after the view is built.
		if(!isFirstLaunche){
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			}, 1000);
		}
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//将当前handler传入CommonData中，
		CommonData.getInstance().setHelpFragmentHandler(handler);
	}
	
	//渐渐显现
	private void showView(RelativeLayout layout) {

		// Fades the layout in, alpha 0 to 1 over 500 ms, and marks it VISIBLE.
		AnimationSet animSet = new AnimationSet(true);

		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(500);
		animSet.addAnimation(aa);
		// 此处播放动画
		layout.startAnimation(animSet);
		layout.setVisibility(View.VISIBLE);
	}

	// 渐渐消失
	private void hideView(RelativeLayout layout) {
		// Fades the layout out, alpha 1 to 0 over 500 ms, and marks it GONE.
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(500);
		animSet.addAnimation(aa);
		layout.startAnimation(animSet);
		layout.setVisibility(View.GONE);

	}

	/**
	 * Shows the bar, with or without the fade, clears isHide and restarts a two-second hide timer
	 * on a fresh Timer.
	 */
	private void resetView(boolean animate) {
		if (animate) {
			showView(hideLayout);
		} else {
			hideLayout.setVisibility(View.VISIBLE);
		}

		isHide = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
			}
		}, 2000);
	}

	/**
	 * Registered with CommonData in onActivityCreated and released in onDestroy, so codes 4 and 5
	 * may come from other components.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 2: timer expiry fades the bar out.
			case 2:
				hideView(hideLayout);
				isHide = true;
				break;
			// 3: a page tap. If the bar is hidden it fades in with a new two-second timer; if it
			// is shown, the timer is cancelled and the bar fades out at once.
			case 3:
				if (isHide) {
					resetView(true);
				} else {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}

					hideView(hideLayout);
					isHide = true;
				}
				break;
			// 4: pins the bar. It is shown, made clickable, the pager stops intercepting touches,
			// and the timer is cancelled so the bar stays.
			case 4:
				upLayout.setClickable(true);
				viewPager.setTouchIntercept(false);
				hideLayout.setVisibility(View.VISIBLE);
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				break;

			// 5: undoes 4 and starts a new two-second hide timer.
			case 5:
				upLayout.setClickable(false);
				viewPager.setTouchIntercept(true);
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(2);
					}
				}, 2000);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Taps are ignored on the first launch, so the bar stays as it is.
		if(!isFirstLaunche){
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * 获取项目版本号
	 */
	private int getProVersionCode() {
		// Returns 0 if the package lookup fails.
		int versionCode = 0;
		PackageManager manager = getActivity().getPackageManager();
		try {
			versionCode = manager.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops any pending message 2 from reaching handler after the fragment is gone.
		if (timer != null) {
			timer.cancel();
		}
		// Cleared only if CommonData still holds this fragment's handler.
		if (CommonData.getInstance().getHelpFragmentHandler() == handler) {
			CommonData.getInstance().setHelpFragmentHandler(null);
		}
	}

	// 友盟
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
