/*
 * Shows an animated splash, starts IncomingService, and after a two-second delay logs in with
 * device identifiers and the stored auth code. A successful login saves the employee id and alias,
 * and fills in the auth code from the first returned tag when none was stored. It then requests
 * the user's accounts, and onAccount opens MainActivity whether or not that request succeeded.
 * Login failures route to the apply or audit screens by error code, and a transport error goes
 * straight to MainActivity.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnAccountListener;
import net.zalnoro.contacts.api.listeners.OnErrorListener;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.broadcast.IncomingService;
import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.util.DeviceUtil;

public class SplashActivity extends Activity implements OnLoginListener,OnAccountListener, OnErrorListener{
	
	/**
	 * Shared by the delayed login and the follow-up account request, so both report back to this
	 * activity.
	 */
	private Api api;
	/**
	 * Read when the delayed task runs, not in onCreate; onLogin checks it to decide whether to
	 * save a code.
	 */
	private String authCode;
	private DeviceInfo dev;
	private SharedPreferences mSharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
		Intent intent = new Intent(SplashActivity.this, IncomingService.class);
		startService(intent);
		mSharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE);  
		//设置动画效果
		Animation animScale = AnimationUtils.loadAnimation(this,R.anim.scale);
		Animation animShow = AnimationUtils.loadAnimation(this,R.anim.show);
		findViewById(R.id.img_logo).startAnimation(animScale);
		findViewById(R.id.layout_text).startAnimation(animShow);
		//获取设备信息
		dev = DeviceUtil.getDeviceInfo(this);	
		//初始化api类
		api = new Api();
		api.setOnLoginListener(this);
		api.setOnAccountListener(this);
		//延迟两秒登陆
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);				
			    // An empty default means no code was stored yet; login is still attempted with it.
			    authCode = mSharedPreferences.getString("authcode", "");
				api.login(dev.imei,dev.imsi,dev.imsi2,dev.mac,authCode);
			}			
		}, 2000);
	}
	
	@Override
	public void onLogin(boolean isOk, LoginResult result, int error,
			String msg, String data) {
		//登陆成功
		if (isOk && result != null) {
			//记录登陆用户的id		
			mSharedPreferences.edit().putInt("empid", result.id).commit();
			mSharedPreferences.edit().putString("alias", result.alias).commit();
			
			CommonData.getInstance().setLoginEmployeeId(result.id);
			//避免 authCode 为空
			if (authCode.equals("")) {
				// Stores the first ten characters of the first tag; for example, a tag
				// "abcdefghijkl" stores "abcdefghij". This needs at least one tag at least ten
				// characters long.
				String firstTag = result.tags.get(0);
				String subStr = firstTag.substring(0, 10);
				mSharedPreferences.edit().putString("authcode", subStr).commit();
			}
			//获取目前用户所属的账户
			api.account(dev.imei, dev.imsi, dev.imsi2,dev.mac);
		}
		else {
			handleError(error);
		}
	}

	@Override
	public void onAccount(boolean isOk, List<Company> result, int error,
			String msg, String data) {
		// The account list is stored only on success, but navigation happens either way.
		if (isOk) {
			//记录所属账户
			AccountManager.getInstance().setAccounts(result);
		}
		//进入main Activity
		goActivity(MainActivity.class);
	}
	
	@Override
	public void onError(ErrorCode errorCode) {
		goActivity(MainActivity.class);
	}

	/**
	 * 跳转到对应的activity
	 * @param cls
	 */
	private <T extends Activity> void goActivity(Class<T> cls) {
		Intent intent = new Intent(this, cls);
		// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and removes the
		// activities above it; finishing afterwards takes the splash off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
		finish();
	}
	
	private void handleError(int error) {
		// login error codes
		switch (error) {
		case 2:
			goActivity(ApplyActivity.class);
			break;			
		case 3:
			goActivity(AuditActivity.class);
			break;
		case 4:
			Toast.makeText(this, R.string.apply_reject, Toast.LENGTH_LONG).show();
			goActivity(ApplyActivity.class);
			break;
		case 6:
			Toast.makeText(this, R.string.apply_stopped, Toast.LENGTH_LONG).show();
			goActivity(ApplyActivity.class);
			break;
		default:
			break;
		}
	}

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
