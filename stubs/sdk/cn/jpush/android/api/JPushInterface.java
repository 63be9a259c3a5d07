// Stand-in for the push SDK's entry point (the push service is not rebuilt here): it checks the
// alias and tags by the rules that ZhiliaoApp's comments state and answers on the main thread; only
// a test's own call to timeOutNext makes the next answer the service's time-out, 6002.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.api.UNREGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.api.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.api.NOTIFICATION_ID";

	/** Letters, digits, underscore and Chinese characters. */
	private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_\\u4e00-\\u9fa5]+");

	private static boolean sTimeOutNext = false;

	/** For a test: the next setAlias, setTags or setAliasAndTags times out (6002). */
	public static void timeOutNext() {
		// The real SDK has no timeOutNext; there, 6002 comes from its service timing out.
		sTimeOutNext = true;
	}

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty in this stub; the real SDK's init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void activityStarted(Activity activity) {
	}

	public static void activityStopped(Activity activity) {
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		// Checked and answered locally here; the real SDK sends the alias to its push service.
		answer(callback, alias == null ? 6001 : aliasCode(alias), alias, null);
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		answer(callback, tags == null ? 6001 : tagsCode(tags), null, tags);
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		int code = alias == null && tags == null ? 6001 : 0;
		if (code == 0 && alias != null)
			code = aliasCode(alias);
		if (code == 0 && tags != null)
			code = tagsCode(tags);
		answer(callback, code, alias, tags);
	}

	public static Set<String> filterValidTags(Set<String> tags) {
		Set<String> valid = new LinkedHashSet<String>();
		if (tags != null)
			for (String tag : tags)
				if (tagCode(tag) == 0)
					valid.add(tag);
		return valid;
	}

	private static int aliasCode(String alias) {
		if (alias.isEmpty())
			return 0;
		if (!VALID.matcher(alias).matches())
			return 6003;
		return alias.getBytes(StandardCharsets.UTF_8).length > 40 ? 6004 : 0;
	}

	private static int tagsCode(Set<String> tags) {
		if (tags.size() > 100)
			return 6007;
		for (String tag : tags) {
			int code = tagCode(tag);
			if (code != 0)
				return code;
		}
		return 0;
	}

	private static int tagCode(String tag) {
		if (tag == null || !VALID.matcher(tag).matches())
			return 6005;
		return tag.length() > 40 ? 6006 : 0;
	}

	private static void answer(final TagAliasCallback callback, int checked, final String alias, final Set<String> tags) {
		final int code = sTimeOutNext ? 6002 : checked;
		sTimeOutNext = false;
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(code, alias, tags);
			}
		});
	}
}
