/*
 * Opens a chooser of mail apps, titled with choose_mail_app, for an ACTION_SENDTO intent whose
 * mailto: URI is built from the given address.
 */
package net.zalnoro.contacts.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.zalnoro.contacts.R;

/**
 * 发送邮件
 */
public class MailUtil {
	/**
	 * 选择邮件应用给email发邮件
	 * 
	 * @param context 上下文
	 * @param email 邮件地址
	 */
	public static void sendTo(Context context, String email) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_mail_app)));
	}
}
