/*
 * Builds a settings screen in which each switch image mirrors a boolean stored in the "contacts"
 * shared preferences file. onCreateView reads every flag with its default, paints it through a
 * matching update...UI helper, and wires click handlers that invert the field, repaint and commit
 * the new value. Navigation rows either post message ids to the main handler held by CommonData or
 * start other activities. A manual version check makes this fragment the Umeng update listener, so
 * onUpdateReturned chooses between an update dialog and a toast. The logout callbacks dismiss the
 * wait dialog and report the outcome, and the lifecycle overrides report to Umeng analytics and
 * JPush.
 */
package net.zalnoro.contacts.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.MyInfoActivity;
import net.zalnoro.contacts.activity.SwitchActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnLogoutListener;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.dialog.WaitDialog;

/**
 * Implements OnLogoutListener so the Api created in onCreateView reports logout results here, and
 * UmengUpdateListener so a manual version check returns its result to this fragment.
 */
public class SettingFragment extends Fragment implements OnLogoutListener,UmengUpdateListener{

	private WaitDialog mWaitDialog = null;
	private View mContentView = null;
	
	private SharedPreferences mSharedPreferences = null;
	private Api mApi = null;
	
	private ImageView image_enable_notice;
	private ImageView image_check_version;
	private ImageView image_sync_contact;
	private ImageView image_enable_incoming;
	private ImageView image_enable_voice;
	private ImageView image_enable_dept;
	private ImageView image_enable_job;
	private ImageView image_enable_signature;
	
	/**
	 * Current switch states. Each one must match both its persisted value and its drawn image,
	 * which is why every handler assigns the helper's return value before committing it.
	 */
	private boolean mEnableNotice,mAutoCheckVersion,mAutoSyncContact,mEnableIncoming,mEnableVoice;
	private boolean mEnableDept,mEnableJob,mEnableSignature;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// The switch lookups and the helpers below call findViewById on this view, so it must be
		// inflated before anything else in this method runs.
		mContentView = inflater.inflate(R.layout.layout_setting, null);
		mWaitDialog = new WaitDialog(getActivity());
		// Every preference key read or written in this fragment, including "empid", lives in this
		// one file.
		mSharedPreferences = getActivity().getSharedPreferences("contacts", Activity.MODE_PRIVATE);
		mApi = new Api();
		mApi.setOnLogoutListener(this);
		image_sync_contact = (ImageView)mContentView.findViewById(R.id.image_sync_contact); 
		image_check_version = (ImageView)mContentView.findViewById(R.id.image_check_version);
		image_enable_notice = (ImageView)mContentView.findViewById(R.id.image_enable_notify);
		image_enable_voice = (ImageView) mContentView.findViewById(R.id.image_enable_sound);
		image_enable_dept = (ImageView)mContentView.findViewById(R.id.image_enable_dept);
		image_enable_job = (ImageView) mContentView.findViewById(R.id.image_enable_job);
		image_enable_signature = (ImageView)mContentView.findViewById(R.id.image_enable_signature);
		image_enable_incoming = (ImageView)mContentView.findViewById(R.id.image_enable_incoming);
		
		// On a first run, when no key exists yet, these defaults apply: five switches start on,
		// and dept, job and signature start off.
		mAutoSyncContact = mSharedPreferences.getBoolean("auto_sync_contact_enabled", true);
		mAutoCheckVersion = mSharedPreferences.getBoolean("auto_check_version_enabled", true);
		mEnableNotice = mSharedPreferences.getBoolean("enable_notify", true);
		mEnableVoice = mSharedPreferences.getBoolean("enable_voice", true);
		mEnableDept = mSharedPreferences.getBoolean("enable_dept", false);
		mEnableJob = mSharedPreferences.getBoolean("enable_job", false);
		mEnableSignature = mSharedPreferences.getBoolean("enable_signature", false);
		mEnableIncoming = mSharedPreferences.getBoolean("enable_incoming", true);
		
		// Each helper draws the switch and returns its argument, so assignment and redraw happen
		// in one step. The image fields must already be assigned above. With enable_notify false,
		// the sound row starts hidden.
		mAutoSyncContact = updateSyncContactUI(mAutoSyncContact);
		mAutoCheckVersion = updateCheckVersionUI(mAutoCheckVersion);
		mEnableNotice = updateEnableNoticeUI(mEnableNotice);
		mEnableVoice = updateEnableVoiceUI(mEnableVoice);
		mEnableJob = updateEnableJobUI(mEnableJob);
		mEnableDept = updateEnableDeptUI(mEnableDept);
		mEnableSignature = updateEnableSignatureUI(mEnableSignature);
		mEnableIncoming = updateEnableIncomingUI(mEnableIncoming);
		
		mContentView.findViewById(R.id.left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// R.id values serve as message codes for the main handler, which decides what each
				// one shows.
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SHOW_CATEGORY);
			}
		});
		
		mContentView.findViewById(R.id.home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.SHOW_ALL_PERSON);
			}
		});
		
		mContentView.findViewById(R.id.layout_myinfo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero means no logged-in employee. The stored "empid" is the fallback, and a
				// non-zero result is copied back into CommonData so later reads there see it.
				int loginEmpId = CommonData.getInstance().getLoginEmployeeId();
				if(loginEmpId == 0){
					loginEmpId = mSharedPreferences.getInt("empid", 0);
				}
				if(loginEmpId == 0){
					Toast.makeText(getActivity(), "尚未登录，无法查看个人信息", Toast.LENGTH_SHORT).show();
				}else{
					CommonData.getInstance().setLoginEmployeeId(loginEmpId);
					Intent intent = new Intent(getActivity(), MyInfoActivity.class);
					startActivity(intent);
				}
				
			}
		});

		mContentView.findViewById(R.id.image_enable_dept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle pattern shared by every switch. For example, with mEnableDept false the
				// helper draws ic_switch_on and returns true, and true is committed under
				// "enable_dept". commit() writes synchronously, and its boolean result is ignored.
				mEnableDept = updateEnableDeptUI(!mEnableDept);
				mSharedPreferences.edit().putBoolean("enable_dept", mEnableDept).commit();
			}
		});

		mContentView.findViewById(R.id.image_enable_job).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableJob = updateEnableJobUI(!mEnableJob);
				mSharedPreferences.edit().putBoolean("enable_job", mEnableJob).commit();
			}
		});

		mContentView.findViewById(R.id.image_enable_signature).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableSignature = updateEnableSignatureUI(!mEnableSignature);
				mSharedPreferences.edit().putBoolean("enable_signature", mEnableSignature).commit();
			}
		});
		
		mContentView.findViewById(R.id.image_sync_contact).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAutoSyncContact = updateSyncContactUI(!mAutoSyncContact);
				mSharedPreferences.edit().putBoolean("auto_sync_contact_enabled", mAutoSyncContact).commit();
			}
		});
		
		mContentView.findViewById(R.id.image_check_version).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAutoCheckVersion = updateCheckVersionUI(!mAutoCheckVersion);
				mSharedPreferences.edit().putBoolean("auto_check_version_enabled", mAutoCheckVersion).commit();
			}
		});
		
		mContentView.findViewById(R.id.layout_check_version).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning auto popup off routes the result to onUpdateReturned instead of a
				// built-in dialog. The listener is set before update() so the callback reaches
				// this fragment. MESSAGE_SEARCH is also posted to the main handler.
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(SettingFragment.this);
				UmengUpdateAgent.update(getActivity());
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SEARCH);
			}
		});		
		
		mContentView.findViewById(R.id.image_enable_incoming).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableIncoming = updateEnableIncomingUI(!mEnableIncoming);
				mSharedPreferences.edit().putBoolean("enable_incoming", mEnableIncoming).commit();
			}
		});
		
		mContentView.findViewById(R.id.image_enable_notify).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableNotice = updateEnableNoticeUI(!mEnableNotice);
				mSharedPreferences.edit().putBoolean("enable_notify", mEnableNotice).commit();
			}
		});
		
		mContentView.findViewById(R.id.image_enable_sound).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableVoice = updateEnableVoiceUI(!mEnableVoice);
				mSharedPreferences.edit().putBoolean("enable_voice", mEnableVoice).commit();
			}
		});

		mContentView.findViewById(R.id.layout_logout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts SwitchActivity without finishing the host, unlike onLogout, so back
				// navigation can return here.
				Intent intent = new Intent(getActivity(),SwitchActivity.class);
				startActivity(intent);
			}
		});

		return mContentView;
    }
    
	@Override
	public void onLogout(boolean requestSuccess, boolean invokeSuccess,
			int errno, String errorReason, String raw) {
		// Dismissed first on the success and failure paths alike, so the dialog does not stay up
		// once a result arrives.
		mWaitDialog.dismiss();
		if(requestSuccess && invokeSuccess){
			Toast.makeText(getActivity(), "注销帐号成功",Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(getActivity(),ApplyActivity.class);
			startActivity(intent);
			// Finishing the host after ApplyActivity starts keeps back navigation from returning
			// to the settings of the logged-out account.
			getActivity().finish();
		}else{
			Toast.makeText(getActivity(), "注销帐号失败，请稍候再试",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(ErrorCode code) {
		// An error code yields the same failure toast as an unsuccessful response, so the user
		// cannot tell the two apart.
		mWaitDialog.dismiss();
		Toast.makeText(getActivity(), "注销帐号失败，请稍候再试",Toast.LENGTH_SHORT).show();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Adds nothing beyond the superclass handling.
    	super.onConfigurationChanged(newConfig);
    };
    
	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// status 0: a new version is available
		if(updateStatus == 0){
			// Any status other than 0, failures included, falls through to the "no new version"
			// toast.
			UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);			
		}else{
			Toast.makeText(getActivity(), "未检测到新版本", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns its argument unchanged, so callers can store the flag and redraw in one expression.
	 */
	private boolean updateSyncContactUI(boolean autoSync){
		image_sync_contact.setBackgroundResource(autoSync? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return autoSync;
	}

	private boolean updateCheckVersionUI(boolean autoCheckVersion){
		image_check_version.setBackgroundResource(autoCheckVersion? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return autoCheckVersion;
	}
	
	private boolean updateEnableNoticeUI(boolean enableNotice){
		image_enable_notice.setBackgroundResource(enableNotice? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		// GONE removes the sound row and its divider from the layout when notifications are off.
		// The stored enable_voice value is left untouched, so it reappears unchanged when they are
		// turned back on.
		mContentView.findViewById(R.id.layout_enable_sound).setVisibility(enableNotice?View.VISIBLE:View.GONE);
		mContentView.findViewById(R.id.layout_enable_sound_line).setVisibility(enableNotice?View.VISIBLE:View.GONE);
		return enableNotice;
	}
	
	private boolean updateEnableVoiceUI(boolean enableVoice){
		image_enable_voice.setBackgroundResource(enableVoice? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return enableVoice;
	}
	
	private boolean updateEnableIncomingUI(boolean enableIncoming){
		image_enable_incoming.setBackgroundResource(enableIncoming? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return enableIncoming;
	}
	
	private boolean updateEnableSignatureUI(boolean enableSignature){
		image_enable_signature.setBackgroundResource(enableSignature? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return enableSignature;
	}
	
	private boolean updateEnableJobUI(boolean enableJob){
		image_enable_job.setBackgroundResource(enableJob? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return enableJob;
	}
	
	private boolean updateEnableDeptUI(boolean enableDept){
		image_enable_dept.setBackgroundResource(enableDept? R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		return enableDept;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics expects onResume and onPause to come in pairs for the host activity,
		// matching the visible period of this fragment.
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
		// Paired with activityStopped in onStop, so JPush sees the host activity start and stop
		// along with this fragment.
		JPushInterface.activityStarted(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		JPushInterface.activityStopped(getActivity());
	}
}
