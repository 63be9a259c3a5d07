/*
 * Shows the review status of a pending application and finishes sign-in once it is accepted,
 * switching among three panels (audit, accept, reject). On creation it registers its Handler with
 * CommonData so other components can post CHECK_AUDIT_STATUS messages, and, unless launched with
 * "fromApply", logs in with the pending code stored under "waitauthcode". A successful login
 * promotes that code to "authcode", stores the employee id and requests contacts. Successful
 * contacts data goes to EmployeeManager, is written encrypted to disk on a worker thread, and
 * shows the accept panel. Failures go through handleError to toasts, panel changes or
 * ApplyActivity.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnContactsListener;
import net.zalnoro.contacts.api.listeners.OnErrorListener;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DESUtil;
import net.zalnoro.contacts.util.DeviceUtil;

public class AuditActivity extends Activity implements OnLoginListener, OnContactsListener, OnErrorListener {
	
	/**
	 * Filled once in onCreate; every login and contacts request sends its imei, imsi, imsi2 and
	 * mac.
	 */
	private DeviceInfo mDev;
	private Api mApi;
	private SharedPreferences mSharedPreferences;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so posted
	 * messages run on that thread and may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == R.id.CHECK_AUDIT_STATUS) {
				// 2: application rejected, 3: re-check the audit status
				int type = (Integer) msg.obj;
				if(type == 2) {
					showReject();
				} else if(type == 3) {
					// Read again on each message so a code saved after onCreate is still used.
					String waitAuthcode = mSharedPreferences.getString("waitauthcode", "");
					mApi.login(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, waitAuthcode);
				}
			} else {
				super.handleMessage(msg);
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_audit);
		
		mDev = DeviceUtil.getDeviceInfo(this);
		mApi = new Api();

		// From here CommonData keeps a reference to this handler; nothing in this class clears it.
		CommonData.getInstance().setAuditHandler(mHandler);
		mSharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE);
		
		String companyName = mSharedPreferences.getString("company", "------");
		final String waitAuthCode = mSharedPreferences.getString("waitauthcode", "");
		
		Button btnBack = (Button) findViewById(R.id.button_back);
		String authCode = mSharedPreferences.getString("authcode", "");
		// The back button shows only once an authcode is stored, which onLogin writes after a
		// successful login; before that the user must leave through the other buttons.
		if(authCode.equals("")) {
			btnBack.setVisibility(View.GONE);
		} else {
			btnBack.setVisibility(View.VISIBLE);
		}
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((TextView) findViewById(R.id.text_company)).setText(companyName);
		// The audit panel is the default until a response picks another.
		showAudit();
		
		mApi.setOnLoginListener(this);
		mApi.setOnContactsListener(this);

		Intent intent = getIntent();
		// Launched with the "fromApply" extra, the screen makes no request until button_check or a
		// type-3 handler message; any other launch checks at once.
		if (intent == null
				|| !intent.hasExtra("fromApply"))
			mApi.login(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, waitAuthCode);

		findViewById(R.id.button_check).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(AuditActivity.this, R.string.check_audit, Toast.LENGTH_SHORT).show();
				// Uses the code captured in onCreate, whereas the handler and onNewIntent read the
				// preference again.
				mApi.login(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, waitAuthCode);
			}

		});
		
		findViewById(R.id.button_go).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each screen that registered a handler is asked to finish before MainActivity
				// starts, so no stale copies remain.
				if (CommonData.getInstance().getMainHandler() != null)
					CommonData.getInstance().getMainHandler()
							.sendEmptyMessage(R.id.FINISHMAIN);
				if (CommonData.getInstance().getSwitchHandler() != null)
					CommonData.getInstance().getSwitchHandler()
							.sendEmptyMessage(R.id.FINISHSWITCH);
				if (CommonData.getInstance().getApplyHandler() != null)
					CommonData.getInstance().getApplyHandler()
							.sendEmptyMessage(R.id.FINISHAPPLY);
				goActivity(MainActivity.class);
			}

		});
		
		findViewById(R.id.button_apply).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goActivity(ApplyActivity.class);
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Runs when the activity is relaunched while already on top; it always checks again and
		// ignores "fromApply".
		super.onNewIntent(intent);
		final String waitAuthCode = mSharedPreferences.getString("waitauthcode", "");
		mApi.login(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, waitAuthCode);
	}

	@Override
	public void onLogin(boolean success, LoginResult result, int error,
			String errorDescript, String errorInfo) {
		if (success) {
			String waitAuthCode = mSharedPreferences.getString("waitauthcode", "");
			// Each edit and commit is its own synchronous write; the pending code becomes the
			// active authcode before contacts are requested with it.
			mSharedPreferences.edit().putInt("empid", result.id).commit();
			mSharedPreferences.edit().putString("authcode", waitAuthCode).commit();
			CommonData.getInstance().setLoginEmployeeId(result.id);
			// Reads back the value just committed, so it equals waitAuthCode.
			String authCode = mSharedPreferences.getString("authcode", "");
			mApi.contacts(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, authCode);
		} else {
			handleError(error);
		}
	}

	@Override
	public void onContacts(boolean success, Customer customer, int error,
			String errorDescript, final String raw) {
		if(success) {
			// Captured on this thread for the cache file name: code "ab12" gives
			// "contacts_ab12.dat".
			final String authCode = mSharedPreferences.getString("authcode", "");
			EmployeeManager.getInstance().setCustomer(customer);
			// cache the raw contacts data encrypted on disk
			new Thread(new Runnable() {
				@Override
				public void run() {
					DESUtil desUtil = new DESUtil(AuditActivity.this);
					try {
						desUtil.encryptFile(raw, "contacts_"
								+ authCode + ".dat",
								"changeme");
					} catch(Exception e) {

		            }
				}
			}).start();
			showAccept();
		} else {
			handleError(error);
		}
	}

	@Override
	public void onError(ErrorCode errorCode) {
		// Any other ErrorCode produces no message.
		if(errorCode == ErrorCode.NetworkError) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if(errorCode == ErrorCode.ServerError) {
			Toast.makeText(this, R.string.error_server, Toast.LENGTH_LONG).show();
		} else if(errorCode == ErrorCode.DataError) {
			Toast.makeText(this, R.string.error_data, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target in the task and removes
	 * activities above it, and this screen then finishes.
	 */
	private <T extends Activity> void goActivity(Class<T> clazz) {
		Intent intent = new Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void handleError(int error) {
		// Codes 1 and 5 change nothing; 2 and 6 leave for ApplyActivity; 3 and 4 switch panels.
		// Example: error 4 shows apply_reject and the reject panel.
		switch (error) {
		case 1:
			break;
		case 2:
			Toast.makeText(this, R.string.apply_noapply,
					Toast.LENGTH_LONG).show();
			goActivity(ApplyActivity.class);
			break;
		case 3:
			Toast.makeText(this, R.string.apply_audit, Toast.LENGTH_LONG)
					.show();
			showAudit();
			break;
		case 4:
			Toast.makeText(this, R.string.apply_reject, Toast.LENGTH_LONG)
					.show();
			showReject();
			break;
		case 5:
			break;
		case 6:
			Toast.makeText(this, R.string.apply_stopped, Toast.LENGTH_LONG)
					.show();
			goActivity(ApplyActivity.class);
			break;
		}
	}
	
	private void showAudit() {
		// Each show method leaves exactly one of the three panels visible.
		findViewById(R.id.layout_audit).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_accept).setVisibility(View.GONE);
		findViewById(R.id.layout_reject).setVisibility(View.GONE);
	}
	
	private void showAccept() {
		findViewById(R.id.layout_audit).setVisibility(View.GONE);
		findViewById(R.id.layout_accept).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_reject).setVisibility(View.GONE);
	}
	
	private void showReject() {
		findViewById(R.id.layout_audit).setVisibility(View.GONE);
		findViewById(R.id.layout_accept).setVisibility(View.GONE);
		findViewById(R.id.layout_reject).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause called in pairs.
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
		// JPush is told of start and stop in matching pairs.
		JPushInterface.activityStarted(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		JPushInterface.activityStopped(this);
	}

}
