/*
 * Runs the form for joining a company. It checks that company code, name and phone are not empty,
 * then sends an apply request with the device identifiers and a newly made alias. On success it
 * saves the company details and opens AuditActivity. A Handler stored in CommonData lets other
 * screens close this one with FINISHAPPLY, and onDestroy removes it. A link in the intro text
 * opens RegistActivity for a result, and a RESULT_OK reply closes this screen too. The back button
 * appears only when an authcode is already saved.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnApplyListener;
import net.zalnoro.contacts.app.ZhiliaoApp;
import net.zalnoro.contacts.bean.ApplyResult;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.util.DeviceUtil;

public class ApplyActivity extends Activity implements OnApplyListener {

	/**
	 * Trimmed company code from the form, kept in a field so the asynchronous onApply can save it
	 * after the request returns.
	 */
	private String editAuthcode;
	/**
	 * Authcode saved before this screen opened; empty when the device has no account yet.
	 */
	private String authCode;
	private String mAlias = "";
	
	/**
	 * Built on the thread that creates the activity, so other screens can post FINISHAPPLY to it
	 * and the finish runs on that thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == R.id.FINISHAPPLY){
				ApplyActivity.this.finish();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_apply);
		
		// 保存Handler
		CommonData.getInstance().setApplyHandler(mHandler);
		
		Button button = (Button) findViewById(R.id.button_back);
		Button btnHelp = (Button) findViewById(R.id.help);
		// 获取数据
		SharedPreferences sharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE);
		authCode = sharedPreferences.getString("authcode", "");
		
		if (!authCode.equals("")){
			// 从账号管理界面申请
			button.setVisibility(View.VISIBLE);
		}else{
			button.setVisibility(View.GONE);
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplyActivity.this.finish();
			}
		});
		
		linkText();
		
		// 生成别名
		mAlias = UUID.randomUUID().toString();
		// A UUID string is 36 characters with four hyphens, so removing them leaves 32 hex
		// characters.
		mAlias = mAlias.replaceAll("-", "");
		
		final Api api = new Api();
		api.setOnApplyListener(this);
		
		// 申请
		findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText  editcode = (EditText) findViewById(R.id.edit_company_code);
				EditText  editname = (EditText) findViewById(R.id.edit_name);
				EditText  editmobile = (EditText) findViewById(R.id.edit_phone_num);

				editAuthcode = editcode.getText().toString().trim();
				String name = editname.getText().toString().trim();
				String mobile = editmobile.getText().toString().trim();
				
				// Fields are checked in form order, and only the first empty one is reported. No
				// request is sent until all three are filled.
				if (editAuthcode.equals("")){
					Toast.makeText(ApplyActivity.this, "企业验证码不能为空", Toast.LENGTH_SHORT).show();
				}else if (name.equals("")){
					Toast.makeText(ApplyActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
				}else if (mobile.equals("")){
					Toast.makeText(ApplyActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					DeviceInfo dev = DeviceUtil.getDeviceInfo(ApplyActivity.this);
					// The reply arrives in onApply, or in onError when the request fails.
					api.apply(dev.imei, dev.imsi, dev.imsi2, dev.mac, dev.model, editAuthcode, name, mobile, "", mAlias);
					
				} 
			}
		});
		
		findViewById(R.id.button_apply_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(ApplyActivity.this, "企业认证码用于标识企业身份，请联系企业管理员获取", Toast.LENGTH_LONG).show();
			}
		});
		
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApplyActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK closes this screen. The only request started here is RegistActivity's,
		// from MyURLSpan.
		switch (resultCode) {
		case Activity.RESULT_OK:
			finish();
			break;
		}
		
	}

	/**
	 * The alias is saved only when there was no authcode and no stored alias, so a user who
	 * already has accounts keeps the existing alias. Failure code 14 gets its own message, and
	 * every other failure gets a general one.
	 */
	@Override
	public void onApply(boolean success, ApplyResult result, int errcd,
						String errstr, String asset) {
		if (success && result != null) {
			// 保存信息
			SharedPreferences sharedPreferences = getSharedPreferences("contacts", Context.MODE_PRIVATE);
			String strAlias = sharedPreferences.getString("alias", "");
			
			if (authCode.equals("") && strAlias.equals("")){
				((ZhiliaoApp)getApplication()).setAlias(mAlias);
				sharedPreferences.edit().putString("alias", mAlias).commit();
			}
			
			Intent intent = new Intent(ApplyActivity.this, AuditActivity.class)
					.putExtra("fromApply", true);
			// Both companyCode and waitauthcode receive the same entered code.
			sharedPreferences.edit().putString("company", result.name).commit();
			sharedPreferences.edit().putString("companyCode", editAuthcode).commit();
			sharedPreferences.edit().putString("waitauthcode", editAuthcode).commit();
			startActivity(intent);
			finish();
		}else
			if(errcd == 14){
				Toast.makeText(ApplyActivity.this, "企业认证码无效，请联系企业管理员", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(ApplyActivity.this, "申请认证失败，请检查输入是否有误", Toast.LENGTH_LONG).show();
			}
	}
	
	/**
	 * Unlike AccountActivity, error codes other than the three listed show no message.
	 */
	@Override
	public void onError(ErrorCode errcd) {
		if (errcd == ErrorCode.NetworkError) {
			Toast.makeText(ApplyActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
		} else if (errcd == ErrorCode.ServerError) {
			Toast.makeText(ApplyActivity.this, R.string.error_server, Toast.LENGTH_SHORT).show();
		} else if (errcd == ErrorCode.DataError) {
			Toast.makeText(ApplyActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
		}
	}
	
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler is cleared only if it is still this instance's, so one registered by a newer
		// instance stays in place.
		if (CommonData.getInstance().getApplyHandler() == mHandler) {
			CommonData.getInstance().setApplyHandler(null);
		}
	}
	
	/**
	 * Parses the HTML intro and copies its text into a builder without spans. Each link is then
	 * rebuilt as a MyURLSpan over the same range. LinkMovementMethod is what lets a tap on those
	 * spans reach their onClick.
	 */
	private void linkText(){

		TextView tv = (TextView) findViewById(R.id.text_link);
		// 获取点击事件的文本信息
		Spannable htmlText = (Spannable) Html.fromHtml("加入企业后可获取企业通讯录名单，若您还没有企业账号，可先<a href=\"http://register.example/\">注册企业账号</a>。更多管理功能请访问 portal.example");
		// 获得文本的大小信息
		int end = htmlText.length();
		// 获取文本中的链接对象
		URLSpan[] urls = htmlText.getSpans(0, end, URLSpan.class);
		SpannableStringBuilder styles = new SpannableStringBuilder(htmlText);
		styles.clearSpans(); // should clear old spans
		for (URLSpan url : urls) {
			MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
			// Positions are read from htmlText because styles no longer has any spans after clearing.
			styles.setSpan(myURLSpan, htmlText.getSpanStart(url), htmlText.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// I allowed the textView to listen to the html link for a click
		// event:
		tv.setText(styles);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	
	}

	
	/**
	 * Keeps the parsed URL for drawing, but a click ignores it and opens RegistActivity with
	 * request code 0 instead. updateDrawState only calls super, so the usual link styling stays.
	 */
	private class MyURLSpan extends URLSpan {

		public MyURLSpan(String url) {
			super(url);

		}

		@Override
		public void onClick(View widget) {
			
			Intent intent = new Intent(ApplyActivity.this, RegistActivity.class);
			ApplyActivity.this.startActivityForResult(intent, 0);
		}

		
		// 对文本进行修饰
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
		}
	}

	
}
