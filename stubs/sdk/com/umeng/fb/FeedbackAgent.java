// Stand-in for the feedback SDK (an outside service, not rebuilt): it logs that the feedback
// screen was asked for.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	public static final String TAG = "feedback";

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
		// Only logs here; the real agent opens its feedback screen.
		Log.i(TAG, "feedback screen requested");
	}
}
