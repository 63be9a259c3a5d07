/*
 * Hosts the main screen: a sliding menu whose left pane holds the category list and whose center
 * pane swaps between contact, help, setting, about and message fragments. On creation it reads
 * stored flags and the auth code, may request contacts and preferences from the Api, and registers
 * its Handler in CommonData so other screens can drive navigation and reloads by message id. The
 * two Api callbacks each mark their half loaded, dismiss the wait dialog once both are in, store
 * results in EmployeeManager and write the raw response to a file on a background thread. Server
 * result codes redirect to the apply or audit screen and close this one.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnContactsListener;
import net.zalnoro.contacts.api.listeners.OnErrorListener;
import net.zalnoro.contacts.api.listeners.OnPerferencesListener;
import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.dialog.WaitDialog;
import net.zalnoro.contacts.fragment.AboutFragment;
import net.zalnoro.contacts.fragment.CategoryFragment;
import net.zalnoro.contacts.fragment.ContactFragment;
import net.zalnoro.contacts.fragment.HelpFragment;
import net.zalnoro.contacts.fragment.MessageFragment;
import net.zalnoro.contacts.fragment.SettingFragment;
import net.zalnoro.contacts.listeners.PositionChangeListener;
import net.zalnoro.contacts.util.DESUtil;
import net.zalnoro.contacts.util.DeviceUtil;
import net.zalnoro.contacts.view.SlidingMenu;

public class MainActivity extends FragmentActivity implements
		OnContactsListener, OnPerferencesListener, OnErrorListener,
		UmengUpdateListener {
	/**
	 * Set by the first back press and cleared by a delayed runnable after 3000 ms; a second press
	 * inside that window finishes the activity.
	 */
	private boolean mExiting = false;
	private SlidingMenu mSlidingMenu;
	/**
	 * Id of the fragment last placed in the center pane by the handler, or -1; only the
	 * HELP_FRAGMENT value changes behavior, in back handling and in the slide listener.
	 */
	private int fragment_tag = -1;
	private DeviceInfo mDev = null;
	private Api mApi = null;
	private FeedbackAgent mFeedbackAgent = null;
	private WaitDialog mWaitDialog = null;
	/**
	 * Both flags are reset before each pair of requests and each is set by its own callback, so
	 * the wait dialog closes only after contacts and preferences have both answered, in either
	 * order.
	 */
	private boolean mContactsLoaded = false;
	private boolean mPerferencesLoaded = false;
	private SharedPreferences sharedPreferences;
	private String authCode;
	/**
	 * True while the first-launch help screen is shown; onContacts then skips the category and
	 * contact reload messages.
	 */
	private boolean showHelpFragment;
	/**
	 * Set just before a sync or full relogin so that a successful onContacts also asks the contact
	 * list to reload; cleared after every contacts callback and on error.
	 */
	private boolean mContactsHas = false;
	/**
	 * Main-thread dispatcher for navigation and reload commands; other components reach it through
	 * CommonData and send message ids defined in R.id.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.id.SHOW_ALL_PERSON) {
				// Leaving help resets the tag so back presses and slide events stop applying help
				// behavior.
				if (fragment_tag == R.id.HELP_FRAGMENT) {
					fragment_tag = -1;
				}
				CommonData
						.getInstance()
						.getCategoryHandler()
						.sendEmptyMessage(
								R.id.MESSAGE_RELOAD_CATEGORIES);// 重新显示部门
				CommonData.getInstance().getCategoryHandler()
						.sendEmptyMessage(R.id.CLEAR_LEFT_STYLE);
				Fragment fragment = new ContactFragment();
				switchFragment(fragment);
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SELECT_DEPARTMENT) {
				Bundle bundle = new Bundle();
				// arg1 of 1 means no department: the bundle stays empty and the categories are
				// redrawn; otherwise obj must be a Department and is passed as the fragment's
				// "dept" argument.
				if (msg.arg1 == 1) {
					CommonData
							.getInstance()
							.getCategoryHandler()
							.sendEmptyMessage(
									R.id.MESSAGE_RELOAD_CATEGORIES);// 重新显示部门
				} else {
					bundle.putSerializable("dept", (Department) msg.obj);// 设置部门参数
				}
				Fragment fragment = new ContactFragment();
				fragment_tag = R.id.GROUP_FRAGMENT;
				fragment.setArguments(bundle);
				switchFragment(fragment);
				mSlidingMenu.hideLeftView();
				hideSoftKeyboard();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SELECT_SETTING) {
				switchFragment(new SettingFragment());
				fragment_tag = R.id.SETTING_FRAGMENT;
				mSlidingMenu.hideLeftView();
				hideSoftKeyboard();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_REFRESH_LEFT) {
				switchLeft(new CategoryFragment());
				hideSoftKeyboard();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SELECT_HELP) {
				switchFragment(new HelpFragment());
				fragment_tag = R.id.HELP_FRAGMENT;
				mSlidingMenu.hideLeftView();
				hideSoftKeyboard();
				// Touch sliding is off while help is shown; the position listener and
				// MESSAGE_SHOW_CATEGORY_HELP turn it back on as the left pane opens.
				mSlidingMenu.setTouchEnabled(false);
			} else if (msg.what == R.id.MESSAGE_SELECT_ABOUT) {
				switchFragment(new AboutFragment());
				fragment_tag = R.id.ABOUT_FRAGMENT;
				mSlidingMenu.hideLeftView();
				hideSoftKeyboard();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SELECT_FEEDBACK) {
				mFeedbackAgent.startFeedbackActivity();
				hideSoftKeyboard();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SELECT_MESSAGE) {
				switchFragment(new MessageFragment());
				fragment_tag = R.id.MESSAGE_FRAGMENT;
				mSlidingMenu.hideLeftView();
				hideSoftKeyboard();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SHOW_CATEGORY) {
				if (!mSlidingMenu.isLeftVisible()) {
					mSlidingMenu.showLeftView();
					hideSoftKeyboard();
				} else {
					mSlidingMenu.hideLeftView();
				}
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SHOW_CATEGORY_HELP) {
				// Toggles the left pane during help and tells the help fragment which way it went:
				// code 4 after opening, code 5 after closing, the same codes sent from
				// onBackPressed and the slide listener.
				if (!mSlidingMenu.isLeftVisible()) {
					mSlidingMenu.showLeftView();
					mSlidingMenu.setTouchEnabled(true);
					CommonData.getInstance().getHelpFragmentHandler()
							.sendEmptyMessage(4);
				} else {
					mSlidingMenu.hideLeftView();
					mSlidingMenu.setTouchEnabled(false);
					CommonData.getInstance().getHelpFragmentHandler()
							.sendEmptyMessage(5);
				}

			} else if (msg.what == R.id.MESSAGE_HIDE_CATEGORY) {
				mSlidingMenu.hideLeftView();
				mSlidingMenu.setTouchEnabled(true);
			} else if (msg.what == R.id.MESSAGE_SYNC_CONTACTS) {
				mContactsHas = true;
				authCode = sharedPreferences.getString("authcode", "");
				showHelpFragment = false;
				mContactsLoaded = mPerferencesLoaded = false;
				mWaitDialog.buildText("正在同步...").show();
				mApi.contacts(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
						authCode);
				mApi.perferences(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
						authCode);
			} else if (msg.what == R.id.MESSAGE_SEARCH) {
				mSlidingMenu.hideLeftView();
			} else if (msg.what == R.id.RESTORE_CONTACTS) {
				if (CommonData.getInstance().getContactHandler() != null)
					CommonData.getInstance().getContactHandler()
							.sendEmptyMessage(R.id.MESSAGE_RELOAD_CONTACTS);
			} else if (msg.what == R.id.RESTORE_CATEGORIES) {
				CommonData
						.getInstance()
						.getCategoryHandler()
						.sendEmptyMessage(R.id.MESSAGE_RELOAD_CATEGORIES);
			} else if (msg.what == R.id.RELOGIN_CONTACTS) {
				// Same request pair as a sync but without setting mContactsHas, so the contact
				// list is not told to reload; categories are asked to reload right after the
				// requests are issued.
				authCode = sharedPreferences.getString("authcode", "");
				mContactsLoaded = mPerferencesLoaded = false;
				mWaitDialog.buildText("正在加载联系人...").show();
				mApi.contacts(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
						authCode);
				mApi.perferences(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
						authCode);
				CommonData
						.getInstance()
						.getCategoryHandler()
						.sendEmptyMessage(R.id.MESSAGE_RELOAD_CATEGORIES);
			} else if (msg.what == R.id.RELOGIN_ALL) {
				// Clears the help state and forces a contact reload, then also closes the left
				// pane and puts a fresh ContactFragment in the center pane.
				showHelpFragment = false;
				mContactsHas = true;
				authCode = sharedPreferences.getString("authcode", "");
				mContactsLoaded = mPerferencesLoaded = false;
				mWaitDialog.buildText("正在加载联系人...").show();
				mApi.contacts(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
						authCode);
				mApi.perferences(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
						authCode);
				CommonData
						.getInstance()
						.getCategoryHandler()
						.sendEmptyMessage(R.id.MESSAGE_RELOAD_CATEGORIES);
				mSlidingMenu.hideLeftView();
				switchFragment(new ContactFragment());
				hideSoftKeyboard();
			} else if (msg.what == R.id.FINISHMAIN) {
				finish();
			} else {
				// Ids not listed above fall through to the base Handler.
				super.handleMessage(msg);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		mWaitDialog = new WaitDialog(this);
		mFeedbackAgent = new FeedbackAgent(this);
		mFeedbackAgent.sync();
		mDev = DeviceUtil.getDeviceInfo(this);
		mApi = new Api();
		mApi.setOnContactsListener(this);
		mApi.setOnPerferencesListener(this);
		// All persisted state lives in the private "contacts" preferences file, which
		// PresentationActivity also reads by the same name.
		sharedPreferences = getSharedPreferences("contacts", MODE_PRIVATE);
		boolean isFirstLaunche = sharedPreferences.getBoolean(
				"is_first_launche", true);
		boolean autoSyncContacts = sharedPreferences.getBoolean(
				"auto_sync_contact_enabled", true);
		int versionCode = sharedPreferences.getInt("versioncode", 0);
		authCode = sharedPreferences.getString("authcode", "");
		// Requests fire when auto sync is on (default true) or when the stored version code
		// differs from the installed one; a fresh install stores 0, so against an installed code
		// of 5 it always loads.
		if (autoSyncContacts || versionCode != getProVersionCode()) {// 是否自动更新联系人
			mApi.contacts(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, authCode);
			mApi.perferences(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
					authCode);
		}
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		mSlidingMenu.setLeftView(getLayoutInflater().inflate(
				R.layout.left_frame, null));
		mSlidingMenu.setCenterView(getLayoutInflater().inflate(
				R.layout.center_frame, null));
		// Registering the handler here is what lets other activities and fragments post navigation
		// messages to this screen.
		CommonData.getInstance().setMainHandler(mHandler);
		CommonData.getInstance().setCanSlide(true);
		Fragment categoryFragment = null;
		Fragment contentFragment = null;
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// Contacts open directly only when this is not a first launch and the stored version
		// matches the installed one; otherwise help is shown with sliding disabled. Neither flag
		// is written back in this class.
		if (!isFirstLaunche && versionCode == getProVersionCode()) {
			showHelpFragment = false;
			categoryFragment = new CategoryFragment();
			contentFragment = new ContactFragment();
			fragmentTransaction.replace(R.id.left_frame, categoryFragment);
			fragmentTransaction.replace(R.id.center_frame, contentFragment);
			fragmentTransaction.commit();
		} else {
			showHelpFragment = true;
			categoryFragment = new CategoryFragment();
			contentFragment = new HelpFragment();
			fragmentTransaction.replace(R.id.left_frame, categoryFragment);
			fragmentTransaction.replace(R.id.center_frame, contentFragment);
			fragmentTransaction.commit();
			mSlidingMenu.setTouchEnabled(false);
		}
		// While help is showing, each slide position change enables touch only if the movement
		// completed, and sends code 5 to the help fragment when its handler exists.
		mSlidingMenu.getSlidingView().setPositionListener(
				new PositionChangeListener() {

					@Override
					public void onChange(boolean isCompleted) {
						if (fragment_tag == R.id.HELP_FRAGMENT) {
							mSlidingMenu.setTouchEnabled(isCompleted);
							if (CommonData.getInstance().getHelpFragmentHandler() != null)
								CommonData.getInstance().getHelpFragmentHandler()
										.sendEmptyMessage(5);
						}
					}
				});
		boolean checkVersion = sharedPreferences.getBoolean(
				"auto_check_version_enabled", true);
		if (checkVersion) {
			// Auto-popup is off so that onUpdateReturned decides whether the update dialog
			// appears.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(this);
			UmengUpdateAgent.update(this);
		}
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// Only status 0 shows the dialog; every other status is ignored.
		if (updateStatus == 0) {
			UmengUpdateAgent.showUpdateDialog(this, updateInfo);
		}
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	};

	@Override
	public void onBackPressed() {
		// Order of checks: during help with the menu closed it opens the menu; otherwise a second
		// press within 3 seconds exits; otherwise it arms the exit window and shows a toast.
		if (!mSlidingMenu.isLeftVisible()
				&& fragment_tag == R.id.HELP_FRAGMENT) {
			mSlidingMenu.showLeftView();
			if (CommonData.getInstance().getHelpFragmentHandler() != null)
				CommonData.getInstance().getHelpFragmentHandler()
						.sendEmptyMessage(4);
		} else if (mExiting) {
			finish();
		} else {
			mExiting = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mExiting = false;
				}
			}, 3000);
			Toast.makeText(this, R.string.back_again_is_exit,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onContacts(boolean success, Customer customer, int errorCode,
			String errorReason, final String raw) {
		// Marks this half done; the dialog is dismissed here only if onPerferences has already
		// run.
		mContactsLoaded = true;
		if (mContactsLoaded && mPerferencesLoaded) {
			mWaitDialog.dismiss();
		}
		if (success) {
			EmployeeManager.getInstance().setCustomer(customer);
			// While help is displayed the UI is not refreshed; the data is still kept in
			// EmployeeManager.
			if (!showHelpFragment) {
				mHandler.obtainMessage(R.id.RESTORE_CATEGORIES, customer)
						.sendToTarget();
				if (mContactsHas) {
					mHandler.obtainMessage(R.id.RESTORE_CONTACTS, customer)
							.sendToTarget();
				}
			}
			// The raw response is written off the main thread to a file named from the auth code,
			// e.g. contacts_ABC.dat for code ABC.
			new Thread(new Runnable() {

				@Override
				public void run() {
					DESUtil desUtil = new DESUtil(MainActivity.this);
					try {
						desUtil.encryptFile(raw, "contacts_" + authCode
								+ ".dat", "changeme");
					} catch (Exception e) {
					}
				}
			}).start();
		} else {
			handleError(errorCode);
		}
		// Reset on success and failure alike so a later automatic load does not reload the contact
		// list.
		mContactsHas = false;
	}

	@Override
	public void onPerferences(boolean success, List<Perference> perfs,
			int errorCode, String errorReason, final String raw) {
		// Mirrors onContacts: whichever callback arrives second dismisses the wait dialog.
		mPerferencesLoaded = true;
		if (mContactsLoaded && mPerferencesLoaded) {
			mWaitDialog.dismiss();
		}
		if (success) {
			EmployeeManager.getInstance().setPerferences(perfs);
			new Thread(new Runnable() {

				@Override
				public void run() {
					DESUtil desUtil = new DESUtil(MainActivity.this);
					try {
						// Stored beside the contacts file under the name perferences_ plus the
						// auth code plus .dat.
						desUtil.encryptFile(raw, "perferences_" + authCode
								+ ".dat", "changeme");
					} catch (Exception e) {
					}
				}
			}).start();
		} else {
			handleError(errorCode);
		}

	}

	@Override
	public void onError(ErrorCode code) {
		// Transport failures close the dialog at once and cancel any pending contact reload before
		// a toast names the error kind.
		mContactsHas = false;
		mWaitDialog.dismiss();
		if (code == ErrorCode.NetworkError) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG)
					.show();
		} else if (code == ErrorCode.ServerError) {
			Toast.makeText(this, R.string.error_server, Toast.LENGTH_LONG)
					.show();
		} else if (code == ErrorCode.DataError) {
			Toast.makeText(this, R.string.error_data, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns early when no view has focus, since there is then no window token to pass.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		View focused = this.getCurrentFocus();
		if (focused == null) {
			return;
		}
		imm.hideSoftInputFromWindow(focused.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP brings an existing instance of the target forward and removes
	 * activities above it; this activity then finishes.
	 */
	private <T extends Activity> void goActivity(Class<T> cls) {
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Maps server result codes to a toast and a redirect: 2, 4 and 6 go to ApplyActivity, 3 to
	 * AuditActivity, any other code does nothing. Skipped once finishing, so when both callbacks
	 * fail only the first redirects.
	 */
	private void handleError(int result) {
		if (isFinishing()) {
			return;
		}
		switch (result) {
		case 2:
			Toast.makeText(this, R.string.apply_noapply, Toast.LENGTH_LONG)
					.show();
			goActivity(ApplyActivity.class);
			break;
		case 3:
			Toast.makeText(this, R.string.apply_audit, Toast.LENGTH_LONG)
					.show();
			goActivity(AuditActivity.class);
			break;
		case 4:
			Toast.makeText(this, R.string.apply_reject, Toast.LENGTH_LONG)
					.show();
			goActivity(ApplyActivity.class);
			break;
		case 6:
			Toast.makeText(this, R.string.apply_stopped, Toast.LENGTH_LONG)
					.show();
			goActivity(ApplyActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * commitAllowingStateLoss lets handler messages swap fragments even after state is saved, at
	 * the cost of that change being lost on restore.
	 */
	private void switchFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.center_frame, fragment).commitAllowingStateLoss();
	}

	private void switchLeft(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_frame, fragment).commitAllowingStateLoss();
	}

	/**
	 * Umeng analytics session tracking, paired with the call in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Start and stop are reported to JPush in matching pairs.
	 */
	@Override
	public void onStart() {
		super.onStart();
		JPushInterface.activityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		JPushInterface.activityStopped(this);
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails; 0 is also the default
	 * stored value read in onCreate.
	 */
	private int getProVersionCode() {
		int version = 0;
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			version = pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
