/*
 * Sends JPush custom-message broadcasts and checks what the receiver stores and notifies. push()
 * builds the JSON extra the receiver reads, broadcasts it and idles the main looper so the
 * notification is posted before it is looked up; notification() finds one by its ticker, which
 * carries the message content. The prefs switches are flipped between pushes, so each check sees
 * the settings left by the steps before it. Every message is stored in the database, even one
 * whose notification is suppressed.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import java.util.List;

import net.zalnoro.contacts.activity.AuditActivity;
import net.zalnoro.contacts.activity.MessageActivity;
import net.zalnoro.contacts.bean.PushMessageShow;
import net.zalnoro.contacts.dbopration.SQLiteDAOImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A custom push message is stored and notified (sound per enable_voice, none with enable_notify off). */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The settings screen's store; enable_voice and enable_notify are read from here when a
	 * message arrives.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", 0);

	private void push(int type, String content) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"Type\":" + type + ",\"Title\":\"通知\",\"Content\":\"" + content
				+ "\",\"Company\":\"知诺科技\"}");
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private Notification notification(String ticker) {
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			if (ticker.equals(String.valueOf(n.tickerText)))
				return n;
		return null;
	}

	@Test
	public void messageIsStoredAndNotifiedWithSoundOnlyWhenEnabled() {
		push(1, "明天开会");
		Notification n = notification("明天开会");
		// Neither switch has been stored yet, so this is the default behaviour.
		assertTrue("sound by default", (n.defaults & Notification.DEFAULT_SOUND) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		// The tap opens the message screen with the stored message as a serializable extra.
		assertEquals("明天开会", ((PushMessageShow) open.getSerializableExtra("pushmessage")).content);

		prefs.edit().putBoolean("enable_voice", false).commit();
		push(1, "后天放假");
		assertEquals(0, notification("后天放假").defaults & Notification.DEFAULT_SOUND);

		prefs.edit().putBoolean("enable_notify", false).commit();
		push(1, "周末加班");
		// With enable_notify off nothing is posted, yet the message is still stored, as the count
		// of four below shows.
		assertNull("no notification with enable_notify off", notification("周末加班"));

		// an audit message's notification opens the audit screen (its handler is checked in AuditActivityTest)
		prefs.edit().putBoolean("enable_notify", true).commit();
		// Type 2 marks an audit message, so its notification opens the audit screen instead.
		push(2, "申请被拒绝");
		assertEquals(AuditActivity.class.getName(),
				shadowOf(notification("申请被拒绝").contentIntent).getSavedIntent().getComponent().getClassName());

		List<PushMessageShow> stored = new SQLiteDAOImpl(app).findMessages(1, 10);
		assertEquals(4, stored.size());
		// Newest first: index 0 is the audit message and index 1 is the third push, stored even
		// though it was never notified.
		assertEquals("周末加班", stored.get(1).content);
		assertEquals("知诺科技", stored.get(1).company);
	}
}
