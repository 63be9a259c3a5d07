/*
 * Collects registration details, checks that the required fields are filled, and sends them
 * through Api.regist with device identifiers and a per-install alias. The reply comes back to
 * onRegist and onError because the activity registers itself as the listener. The alias comes from
 * the "contacts" preferences, or is made fresh from a random UUID. It is saved there and handed to
 * the application only after a successful registration, which also stores the company name and
 * code and opens PresentationActivity. Failures map numeric error codes to toasts, and a text
 * watcher keeps the password field to ASCII letters and digits.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnRegistListener;
import net.zalnoro.contacts.app.ZhiliaoApp;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.RegistResult;
import net.zalnoro.contacts.util.DeviceUtil;

public class RegistActivity extends Activity implements OnRegistListener {

	private SharedPreferences mSharedPreferences;
	/**
	 * Starts empty; onCreate fills it from preferences or with a 32-character hex string made by
	 * stripping the four hyphens of a random UUID. An unsaved alias therefore differs on each
	 * launch until a registration succeeds.
	 */
	private String mAlias = "";
	/**
	 * True while the password field masks its text; the hide button flips it together with the
	 * field's input type and the button label.
	 */
	private boolean isHide = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_regist);
		
		mSharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE); 
		// The stored alias is kept; when none is stored, a fresh one is generated below.
		mAlias = mSharedPreferences.getString("alias", "");
		if (mAlias.equals("")) {
			mAlias = UUID.randomUUID().toString().replaceAll("-", "");
		}

		// One Api instance serves this screen; the submit listener reuses it, and its replies
		// arrive through onRegist and onError.
		final Api api = new Api();
		api.setOnRegistListener(this);
		
		final TextView buttonHide = (TextView) findViewById(R.id.button_hide_password);
		
		final EditText editPassword = (EditText)findViewById(R.id.edit_regist_password);
		final EditText editEmail = (EditText)findViewById(R.id.edit_regist_email);
		final EditText editCompanyName = (EditText)findViewById(R.id.edit_regist_companyname);
		final EditText editContact = (EditText)findViewById(R.id.edit_regist_contact);
		final EditText editPhone = (EditText)findViewById(R.id.edit_regist_phone);
		final EditText editPersenterCode = (EditText)findViewById(R.id.edit_regist_persentercode);
		
		// Filtering happens as the user types, so the value read on submit already holds only
		// letters and digits.
		editPassword.addTextChangedListener(new PasswordWatcher(editPassword));
		
		buttonHide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHide) {
					// The plain text class without the password variation shows the characters;
					// adding the variation back masks them again.
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					isHide = false;
					buttonHide.setText("隐藏");
				}
				else {
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					isHide = true;
					buttonHide.setText("显示");					
				}
			}
		});
		
		findViewById(R.id.button_regist_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field is trimmed, so input made only of spaces counts as empty.
				String email = editEmail.getText().toString().trim();
				String password = editPassword.getText().toString().trim();
				String companyName = editCompanyName.getText().toString().trim();
				String contact = editContact.getText().toString().trim();
				String phone = editPhone.getText().toString().trim();
				String persenterCode = editPersenterCode.getText().toString().trim();
				
				// Checks run in field order and report only the first empty required field; the
				// presenter code is optional and may be sent empty.
				if (email.equals("")) {
					Toast.makeText(RegistActivity.this, "验证邮箱不能为空", Toast.LENGTH_LONG).show();
				}
				else if (password.equals("")) {
					Toast.makeText(RegistActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
				}
				else if (companyName.equals("")) {
					Toast.makeText(RegistActivity.this, "公司名称不能为空", Toast.LENGTH_LONG).show();
				}
				else if (contact.equals("")) {
					Toast.makeText(RegistActivity.this, "联系人不能为空", Toast.LENGTH_LONG).show();
				}
				else if (phone.equals("")) {
					Toast.makeText(RegistActivity.this, "电话号码不能为空", Toast.LENGTH_LONG).show();
				}
				else {
					// Device identifiers are read at submit time and sent along with the form
					// values and the alias.
					DeviceInfo dev = DeviceUtil.getDeviceInfo(RegistActivity.this);
					api.regist(dev.imei, dev.imsi, dev.imsi2, dev.mac, dev.model, email, password, companyName, mAlias, contact, phone, persenterCode);
				}
			}
		});

		findViewById(R.id.button_regist_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	public void onRegist(boolean isOk, RegistResult result, int error,
			String msg, String data) {
		// Success needs both the ok flag and a non-null result; a true flag with a null result
		// falls to the error branch.
		if (isOk && result != null) {
			((ZhiliaoApp)getApplication()).setAlias(mAlias);
			mSharedPreferences.edit().putString("alias", mAlias).commit();
			
			Intent intent = new Intent(this, PresentationActivity.class);
			intent.putExtra("companyCode", result.authCode);
			// This is the same preference file as mSharedPreferences, opened again by name.
			SharedPreferences commonPreferences = this.getSharedPreferences("contacts", MODE_PRIVATE);
			commonPreferences.edit().putString("company", result.companyName).commit();
			commonPreferences.edit().putString("companyCode", result.authCode).commit();
			
			startActivity(intent);
			
			// RESULT_OK tells the calling activity that registration finished before this screen
			// closes.
			setResult(Activity.RESULT_OK);
			finish();
		}
		else {
			// error codes returned by the regist request
			if (error == 17) {
				Toast.makeText(this, "邮箱格式错误", Toast.LENGTH_LONG).show();
			}
			else if (error == 18) {
				Toast.makeText(this, "邮箱已被使用", Toast.LENGTH_LONG).show();
			}
			else if (error == 19) {
				Toast.makeText(this, "密码格式错误", Toast.LENGTH_LONG).show();
			}
			else if (error == 20) {
				Toast.makeText(this, "公司名称格式错误", Toast.LENGTH_LONG).show();
			}
			else if (error == 21) {
				Toast.makeText(this, "联系人格式错误", Toast.LENGTH_LONG).show();
			}
			else if (error == 22) {
				Toast.makeText(this, "联系电话格式错误", Toast.LENGTH_LONG).show();
			}
			else if (error == 23) {
				Toast.makeText(this, "认证码不存在", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, "内部错误", Toast.LENGTH_LONG).show();
			}
		}		
	}

	@Override
	public void onError(ErrorCode errorCode) {
		// Only these three ErrorCode values show a message; any other value is ignored.
		if (errorCode == ErrorCode.NetworkError) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if (errorCode == ErrorCode.ServerError) {
			Toast.makeText(this, R.string.error_server, Toast.LENGTH_LONG).show();
		} else if (errorCode == ErrorCode.DataError) {
			Toast.makeText(this, R.string.error_data, Toast.LENGTH_LONG).show();
		}
	}

	/** 
	 * 正則表达式
	 * @param str 需处理的字符串 
	 * @return String 
	 * @throws PatternSyntaxException 
	 */
	public static String stringFilter(String str) throws PatternSyntaxException {
	
		// Removes every character outside ASCII letters and digits; for example "ab c-1!" becomes
		// "abc1".
		String regEx = "[^a-zA-Z0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
	
	/**
	 * Strips disallowed characters from the password field whenever its text changes.
	 */
	class PasswordWatcher implements TextWatcher {
		private EditText editText;

		public PasswordWatcher(EditText e) {
			editText = e;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the field rather than s and writes back only when filtering changed something.
			// The setText call fires this watcher again, but the second pass finds nothing to
			// remove, so the loop stops. The cursor is then moved to the end so typing continues
			// after the kept text.
			String str = editText.getText().toString();
			String txt = stringFilter(str);
			if (!str.equals(txt)) {
				editText.setText(txt);	
				Editable editable = editText.getText();
				editText.setSelection(editable.length());				
			}
		}
	}
	
	@Override
	public void onResume() {		
		super.onResume();		
		// Analytics session tracking pairs this call with the one in onPause.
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
		// The push library is told when the activity becomes visible, and onStop tells it when it
		// stops being visible.
		JPushInterface.activityStarted(this);			
	}
	@Override
	public void onStop() {		
		super.onStop();		
		JPushInterface.activityStopped(this);			
	}
}
