/*
 * Shows one stored account, a Company passed in the launching Intent, and lets the user switch to
 * it or log it out. Each click starts an asynchronous Api call, and the result comes back to this
 * activity through onLogin, onLogout or onError. The activity registers itself for these in
 * onCreate, before any click can fire. Logout first clears the push alias and tags through the
 * application object, and the server logout runs only when that step returns code 0. The
 * "contacts" SharedPreferences hold the active authcode, alias and employee id, and CommonData
 * handlers tell the switch and main screens what happened.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.Set;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.api.listeners.OnLogoutListener;
import net.zalnoro.contacts.app.ZhiliaoApp;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.dialog.WaitDialog;
import net.zalnoro.contacts.util.DeviceUtil;

public class AccountActivity extends Activity implements OnLogoutListener, OnLoginListener {

	private Company mAccount;
	private SharedPreferences mSharedPreferences;
	/**
	 * Number of accounts, as given by the caller. It is -1 when the extra is absent, drops by one
	 * after each successful logout, and reaching 0 means no account is left.
	 */
	private int accountNumber;
	/**
	 * Authcode of the active account, read once in onCreate and compared with mAccount.authcode to
	 * tell whether the shown account is the active one.
	 */
	private String authCode;
	/**
	 * Authcode to log into after the active account is logged out. In onLogin, an empty value
	 * means the shown account itself becomes the saved one.
	 */
	private String mNextAccount;
	private DeviceInfo dev;
	private Api mApi;
	private WaitDialog mWaitDialog = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_account);
		
		Intent intent = getIntent();
		
		mWaitDialog = new WaitDialog(this);
		dev = DeviceUtil.getDeviceInfo(this);
		
		mApi = new Api();
		
		mSharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE);
		authCode = mSharedPreferences.getString("authcode", "");
		
		
		mApi.setOnLogoutListener(this);
		mApi.setOnLoginListener(this);
		
		if (intent != null){
			mAccount = (Company)intent.getSerializableExtra("account");
			mNextAccount = intent.getStringExtra("nextaccount");
			accountNumber = intent.getIntExtra("accountnumber", -1);
		}
		
		// The switch row is hidden when this is the only account or it is already active. For
		// example, accountNumber 1 hides it whatever the authcodes are.
		if (accountNumber == 1 || authCode.equals(mAccount.authcode)){
			findViewById(R.id.linear_now).setVisibility(View.GONE);
			findViewById(R.id.image_line).setVisibility(View.GONE);
		}else{
			findViewById(R.id.linear_now).setVisibility(View.VISIBLE);
			findViewById(R.id.image_line).setVisibility(View.VISIBLE);
		}
		

		findViewById(R.id.linear_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The outcome arrives in onLogin, which saves the new authcode and employee id.
				mApi.login(dev.imei, dev.imsi, dev.imsi2, dev.mac, mAccount.authcode);
			}
		});
		
		findViewById(R.id.linear_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(AccountActivity.this, "注销账号", 100).show();
				// 注销账号
				
				new AlertDialog.Builder(AccountActivity.this)
				.setTitle("提示")
				.setMessage("注销后若再次使用需要重新申请认证，是否继续？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// 关闭别名
						mWaitDialog.buildText("正在注销帐号...").show();
						
						// The server logout is sent only from this callback, after the alias and
						// tags are cleared. Any nonzero code stops there, logs a warning, hides
						// the wait dialog and shows a failure toast.
						ZhiliaoApp app = (ZhiliaoApp)getApplication();
						app.cancelAliasAndTags(new TagAliasCallback() {
							@Override
							public void gotResult(int responseCode, String alias, Set<String> tags) {
								
								if ( responseCode == 0 ){
									if(mAccount!=null){
										mApi.logout(dev.imei, dev.imsi, dev.imsi2, dev.mac, mAccount.authcode);
									}
								}else{
									mWaitDialog.dismiss();
									mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_WARN, "取消别名超时");
									Toast.makeText(AccountActivity.this, "注销账号失败，请稍候再试", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				})			
				.setNegativeButton("取消", null)
				.create().show();
				
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 关闭界面
				CommonData.getInstance().getSwitchHandler().sendEmptyMessage(R.id.NORESUME);
				AccountActivity.this.finish();
			}
		});
		
		
	}


	/**
	 * success must be true for the request to have completed and result true for the server to
	 * have accepted it. Example: with accountNumber 2, logging out the active account A with next
	 * account B leaves 1, so login(B) is sent and this screen finishes.
	 */
	@Override
	public void onLogout(boolean success, boolean result, int errcd,
			String errstr, String asset) {
		mWaitDialog.dismiss();
		if (success && result ){
			if (accountNumber == 1){
				
			}
			accountNumber--;
			Toast.makeText(AccountActivity.this, "注销帐号成功", Toast.LENGTH_SHORT).show();
			if (accountNumber == 0){
				// Clearing the authcode hides the back button in ApplyActivity, which shows it
				// only when a saved authcode is non-empty.
				mSharedPreferences.edit().putString("authcode", "").commit();
				mSharedPreferences.edit().putString("alias", "").commit();
				((ZhiliaoApp)getApplication()).setAlias("");
				Intent intent = new Intent(AccountActivity.this, ApplyActivity.class);
				startActivity(intent);
				
				// 通知界面切换
				CommonData.getInstance().getSwitchHandler().sendEmptyMessage(R.id.FINISHSWITCH);
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.FINISHMAIN);
				
				AccountActivity.this.finish();
			}else{
				
				if (authCode.equals(mAccount.authcode)){
					if (!mNextAccount.equals("")){
						mApi.login(dev.imei, dev.imsi, dev.imsi2, dev.mac, mNextAccount);
					}
				}
				AccountActivity.this.finish();
			}
		}else{
			Toast.makeText(AccountActivity.this, "注销帐号失败，请稍候再试", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Shared by login and logout requests. Three known codes map to string resources, and any
	 * other code falls back to the logout-failure text.
	 */
	@Override
	public void onError(ErrorCode errcd) {
		mWaitDialog.dismiss();
		if (errcd == ErrorCode.NetworkError) {
			Toast.makeText(AccountActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if (errcd == ErrorCode.ServerError) {
			Toast.makeText(AccountActivity.this, R.string.error_server, Toast.LENGTH_LONG).show();
		} else if (errcd == ErrorCode.DataError) {
			Toast.makeText(AccountActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(AccountActivity.this, "注销帐号失败，请稍候再试", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * On success it saves the employee id, sets the push alias and picks the authcode to save:
	 * mNextAccount when it is non-empty, otherwise the shown account's. The main screen then gets
	 * RELOGIN_CONTACTS to reload its data.
	 */
	@Override
	public void onLogin(boolean success, LoginResult result, int errcd,
			String errstr, String asset) {
		if (success && result != null) {
			mSharedPreferences.edit().putInt("empid", result.id).commit();
			CommonData.getInstance().setLoginEmployeeId(result.id);
			// 设置别名
			((ZhiliaoApp)getApplication()).setAlias(result.alias);
			Toast.makeText(AccountActivity.this, "切换成功", 100).show();
			
			if (mNextAccount.equals("")){
				mSharedPreferences.edit().putString("authcode", mAccount.authcode).commit();
			}else{
				mSharedPreferences.edit().putString("authcode", mNextAccount).commit();
			}
			CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.RELOGIN_CONTACTS);
			
			AccountActivity.this.finish();
		} else {
			Toast.makeText(AccountActivity.this, "切换失败请重试", 100).show();
		}
	}
	
	/**
	 * The analytics calls pair onResume with onPause, and the JPush calls pair onStart with
	 * onStop.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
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

}
