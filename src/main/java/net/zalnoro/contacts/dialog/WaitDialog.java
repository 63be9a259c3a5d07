/*
 * A please-wait dialog styled with DialogTheme; the constructor sets the content view first, so
 * buildText can find its text view.
 */
package net.zalnoro.contacts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import net.zalnoro.contacts.R;

/**
 * 请稍候对话框
 */
public class WaitDialog extends Dialog {

	public WaitDialog(Context context) {
		super(context, R.style.DialogTheme);
		setContentView(R.layout.layout_wait);
	}

	/**
	 * 设置提示文字，返回对话框本身以便接着show()
	 */
	public WaitDialog buildText(String text) {
		((TextView) findViewById(R.id.text)).setText(text);
		return this;
	}
}
