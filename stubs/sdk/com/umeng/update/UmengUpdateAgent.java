// Stand-in for the update SDK (an outside service, not rebuilt): no newer version exists until a
// test publishes one; update compares it with the app's versionCode and answers 0 (newer) or 1.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UpdateResponse sPublished = null;
	private static boolean sAutoPopup = true;
	private static UmengUpdateListener sListener = null;

	/** Only a test's own call makes a version available. */
	public static void publish(UpdateResponse response) {
		sPublished = response;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(final Context context) {
		int current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			current = 0;
		}
		// Only a version given to publish counts here; the real agent asks Umeng's update service.
		final UpdateResponse newer = sPublished != null && sPublished.versionCode > current ? sPublished : null;
		final UmengUpdateListener listener = sListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (newer != null && sAutoPopup)
					showUpdateDialog(context, newer);
				if (listener != null)
					listener.onUpdateReturned(newer != null ? 0 : 1, newer);
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("发现新版本")
				.setMessage("新版本 " + response.version).setPositiveButton(android.R.string.ok, null).show();
	}
}
