/*
 * Signs the device in with a company code passed as the "companyCode" extra when the user presses
 * the go button. On success it stores the employee id, alias and code in the "contacts"
 * preferences, records the id in CommonData, then opens MainActivity and closes itself; on any
 * failure it shows a toast and closes. onError turns transport errors into toasts without closing
 * the screen.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.util.DeviceUtil;

public class IntroduceActivity extends Activity implements OnLoginListener {
	
	private String authCode;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_introduce);
		
		mSharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE);
		
		// Null if the extra is missing, and passed to login unchanged.
		authCode = getIntent().getStringExtra("companyCode");
		Button btnGo = (Button) findViewById(R.id.button_introduce_go);
			
		final Api api = new Api();
		api.setOnLoginListener(this);
		btnGo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Device identifiers are read again on each press, not cached.
				DeviceInfo dev = DeviceUtil.getDeviceInfo(IntroduceActivity.this);
				api.login(dev.imei, dev.imsi, dev.imsi2, dev.mac, authCode);
			}
		});
		
	}

	@Override
	public void onLogin(boolean success, LoginResult result, int error,
			String errorDescript, String errorInfo) {
		// A success without a result is treated as failure.
		if(success && result != null) {
			mSharedPreferences.edit().putInt("empid", result.id).commit();
			mSharedPreferences.edit().putString("alias", result.alias).commit();
			CommonData.getInstance().setLoginEmployeeId(result.id);
			// The code is stored only after a successful login, so "authcode" holds only a code
			// the server accepted; each commit is a separate synchronous write.
			mSharedPreferences.edit().putString("authcode", authCode).commit();
			Intent intent = new Intent(IntroduceActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// The screen closes on failure too, returning the user to the previous screen.
			Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onError(ErrorCode errorCode) {
		// Other ErrorCode values show nothing, and the screen stays open for another attempt.
		if(errorCode == ErrorCode.NetworkError) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if(errorCode == ErrorCode.ServerError) {
			Toast.makeText(this, R.string.error_server, Toast.LENGTH_LONG).show();
		} else if(errorCode == ErrorCode.DataError) {
			Toast.makeText(this, R.string.error_data, Toast.LENGTH_LONG).show();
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
