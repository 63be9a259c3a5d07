/*
 * Shows a help text with three ranges highlighted in orange, a back button that closes the screen,
 * and a button that opens the service's web site in a browser.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import net.zalnoro.contacts.R;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_helpactivity);
		
		Button btnBack = (Button) findViewById(R.id.button_back);
		Button btnGo = (Button) findViewById(R.id.button_intnet_go);
		TextView textIntroduce = (TextView) findViewById(R.id.text_help_introduce);
		
		String str = getString(R.string.help_tip1);
		SpannableStringBuilder builder = new SpannableStringBuilder(str);
		
		// Three separate span objects are needed because one span instance can be attached to only
		// one range.
		ForegroundColorSpan firstSpan = new ForegroundColorSpan(Color.rgb(0xff, 0x9c, 0x00));
		ForegroundColorSpan secondSpan = new ForegroundColorSpan(Color.rgb(0xff, 0x9c, 0x00));
		ForegroundColorSpan thirdSpan = new ForegroundColorSpan(Color.rgb(0xff, 0x9c, 0x00));
		
		// Ranges are half-open: characters 8 to 11, 13 to 15 and 17 to 18; help_tip1 must be at
		// least 19 characters long or setSpan throws IndexOutOfBoundsException.
		builder.setSpan(firstSpan, 8, 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(secondSpan, 13, 16, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(thirdSpan, 17, 19, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		textIntroduce.setText(builder);
		
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnGo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://contacts-server.example");
				// ACTION_VIEW on the http URI lets the system pick a browser.
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		
	}
}
