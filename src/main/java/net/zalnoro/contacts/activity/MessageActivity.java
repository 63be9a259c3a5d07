/*
 * Shows one pushed message: showMessage reads the PushMessageShow in the intent extra
 * "pushmessage" and puts its company, save date and content into three text views, and the back
 * button finishes the screen. onCreate and onNewIntent both go through showMessage, so a later
 * message replaces the text on the same screen. The lifecycle overrides call MobclickAgent and
 * JPushInterface in matching pairs.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.PushMessageShow;

/**
 * 显示一条消息，消息在extra "pushmessage"中
 */
public class MessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_message);

		findViewById(R.id.button_msg_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showMessage(getIntent());
	}

	/**
	 * The notification starts this screen with SINGLE_TOP, so a message that arrives while it is
	 * on top comes here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest message instead of the one that first
		// started the screen.
		setIntent(intent);
		showMessage(intent);
	}

	private void showMessage(Intent intent) {
		PushMessageShow msg = (PushMessageShow) intent.getSerializableExtra("pushmessage");
		// Without the extra nothing changes, so after onNewIntent the previous message stays
		// shown.
		if (msg != null) {
			((TextView) findViewById(R.id.text_msg_company)).setText(msg.company);
			((TextView) findViewById(R.id.text_msg_time)).setText(msg.saveDate);
			((TextView) findViewById(R.id.text_msg_content)).setText(msg.content);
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
