/*
 * Lets a logged-in employee edit their signature. The Employee passed in the "employee" extra
 * seeds the text field, and the submit button sends the trimmed text through Api.signature with
 * device identifiers. onSignature or onError then closes the wait dialog and reports the outcome.
 * Without an employee the screen shows a toast and finishes at once. A successful save updates the
 * employee through EmployeeManager and returns the new text to the caller under the "signature"
 * extra.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnSignatureListener;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.dialog.WaitDialog;
import net.zalnoro.contacts.util.DeviceUtil;

public class SignatureActivity extends Activity implements OnSignatureListener {

	private Employee mEmployee = null;

	/**
	 * Holds the last submitted text so onSignature can store and return the same value that was
	 * sent.
	 */
	private String mSignature = null;
	
	/**
	 * Created only when an employee is present; the callbacks that dismiss it can only follow a
	 * submit, which is set up in that same branch.
	 */
	private WaitDialog mWaitDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_signature);

		if (getIntent().hasExtra("employee")) {
			mEmployee = (Employee)getIntent().getSerializableExtra("employee");
		}
		
		// finish only schedules closing, so the else branch is what keeps the rest of the setup
		// from running with a null employee.
		if (mEmployee == null) {
			Toast.makeText(this, "尚未登录，无法修改签名信息", Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			Perference	perf = mEmployee.perference;
			// The field is prefilled only when a preference object exists and its signature is
			// non-empty.
			if (perf != null && !perf.signature.equals("")) {
				EditText edit_signature = (EditText)findViewById(R.id.edit_signature);
				edit_signature.setText(perf.signature);
			}

			mWaitDialog = new WaitDialog(this);

			final Api api = new Api();
			api.setOnSignatureListener(this);

			findViewById(R.id.left).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			findViewById(R.id.button_submit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText edit_signature = (EditText)findViewById(R.id.edit_signature);
					mSignature = edit_signature.getText().toString().trim();
					// Input that is empty or only whitespace is rejected after trimming.
					if (mSignature.equals("")) {
						Toast.makeText(SignatureActivity.this, "请输入签名的内容", Toast.LENGTH_SHORT).show();
					}
					else {
						mWaitDialog.buildText("正在保存签名设置").show();
						DeviceInfo device = DeviceUtil.getDeviceInfo(SignatureActivity.this);
						// Only the signature carries a value; the other text parameters are passed
						// as empty strings.
						api.signature(device.imei, device.imsi, device.imsi2, device.mac, "", "",  mSignature, "");
					}
				}
			});
		}
	}

	@Override
	public void onSignature(boolean isOk, boolean result, int error, String msg, String data) {
		mWaitDialog.dismiss();
		
		// Both the transport flag and the server's result must be true; otherwise a failure toast
		// is shown and the screen stays open for another try.
		if (isOk && result) {
			EmployeeManager.getInstance().updateSignature(mEmployee, mSignature);
			Toast.makeText(this, "保存签名成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent().putExtra("signature", mSignature);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else {
			Toast.makeText(this, "保存签名失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(ErrorCode errorCode) {
		// Any transport error shows the same failure message as a rejected save.
		mWaitDialog.dismiss();
		Toast.makeText(this, "保存签名失败", Toast.LENGTH_SHORT).show();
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
