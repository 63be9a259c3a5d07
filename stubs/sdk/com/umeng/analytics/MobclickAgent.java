// Stand-in for the analytics SDK (an outside service, not rebuilt): page sessions are not recorded.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Empty here; the real agent records session statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
