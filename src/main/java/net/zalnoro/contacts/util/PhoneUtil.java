package net.zalnoro.contacts.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 拨打电话
 */
public class PhoneUtil {
	/**
	 * 拨打电话
	 * 
	 * @param context 上下文
	 * @param phone 电话号码
	 */
	public static void callNumber(Context context, String phone) {
		// ACTION_CALL dials at once with no confirmation screen; a failure to start it is only
		// logged.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		try {
			context.startActivity(callIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发短信
	 * 
	 * @param context 上下文
	 * @param phone 电话号码
	 */
	public static void smsNumber(Context context, String phone){
		try {
			// smsto opens a message screen with the number filled in; failures are only logged.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
			context.startActivity(smsIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
