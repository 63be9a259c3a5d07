/*
 * Shows the company name from the shared "contacts" preferences and the code passed in the
 * "companyCode" extra, with dashes shown when either is absent. Its button closes the main, switch
 * and apply screens by posting finish messages to whichever handlers CommonData holds, then opens
 * IntroduceActivity with the same code and finishes itself.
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
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.data.CommonData;

public class PresentationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_presentation);
		final String authCode = getIntent().getStringExtra("companyCode");
		SharedPreferences sp = getSharedPreferences("contacts",
				Context.MODE_PRIVATE);
		String company = sp.getString("company", "------");
		TextView companyView = (TextView) findViewById(R.id.text_presentation_companyname);
		TextView authCodeView = (TextView) findViewById(R.id.text_presentation_authcode);
		Button go = (Button) findViewById(R.id.button_presentation_go);
		// A missing extra shows dashes rather than an empty view.
		if (authCode != null) {
			authCodeView.setText(authCode);
		} else {
			authCodeView.setText("----------");
		}
		companyView.setText(company);
		go.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each handler is null-checked because its screen may never have registered one;
				// FINISHMAIN reaches MainActivity's handler, which calls finish.
				if (CommonData.getInstance().getMainHandler() != null)
					CommonData.getInstance().getMainHandler()
							.sendEmptyMessage(R.id.FINISHMAIN);
				if (CommonData.getInstance().getSwitchHandler() != null)
					CommonData.getInstance().getSwitchHandler()
							.sendEmptyMessage(R.id.FINISHSWITCH);
				if (CommonData.getInstance().getApplyHandler() != null)
					CommonData.getInstance().getApplyHandler()
							.sendEmptyMessage(R.id.FINISHAPPLY);
				Intent intent = new Intent(PresentationActivity.this,
						IntroduceActivity.class);
				// The code is passed on unchanged, null included.
				intent.putExtra("companyCode", authCode);
				startActivity(intent);
				finish();
			}
		});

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
