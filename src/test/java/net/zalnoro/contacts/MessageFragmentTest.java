/*
 * Drives the message centre end to end. Fifteen push broadcasts are stored first. An accepted
 * apply and saved preferences then let MainActivity start with an auth code, and the side menu's
 * message row opens the centre. The test checks the first page, a pull up that appends the rest, a
 * pull down that reloads the first page, and a row tap that opens MessageActivity with that
 * message's fields. The fragment swap, the reloads and the pulls all finish in posted work, so
 * each step idles the main looper before asserting.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.util.concurrent.TimeUnit;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.activity.MessageActivity;
import net.zalnoro.contacts.bean.Category;
import net.zalnoro.contacts.bean.ItemType;
import net.zalnoro.contacts.bean.PushMessageShow;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.fragment.CategoryFragment;
import net.zalnoro.contacts.fragment.MessageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The message centre lists stored messages ten a page, newest first; pulls reload/append; a row opens it. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	@Rule
	public Server server = new Server();

	/**
	 * Robolectric's application, used both to send the pushes and to reach the app's "contacts"
	 * preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A finger pressing at fromY and sliding to toY, then lifting. */
	private static void drag(View view, float fromY, float toY) {
		// All four events share one down time, so the view reads them as one gesture; event times
		// advance 20 ms apart.
		long t = SystemClock.uptimeMillis();
		// A small first step is taken before the jump to toY: for fromY 200 and toY 40 the step is
		// -30, so y runs 200, 170, 40, 40.
		float step = toY > fromY ? 30 : -30;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, fromY + step, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void messageCentrePagesPullsAndOpensAMessage() {
		// Each broadcast is idled at once, so messages 1 to 15 are stored in order and the highest
		// number is the newest.
		for (int i = 1; i <= 15; i++) {
			Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
			push.putExtra(JPushInterface.EXTRA_EXTRA,
					"{\"Type\":1,\"Title\":\"通知\",\"Content\":\"消息" + i + "\",\"Company\":\"知诺科技\"}");
			app.sendBroadcast(push);
			ShadowLooper.idleMainLooper();
		}
		// Makes this device an accepted member, so the contacts load at startup gets an answer.
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		// Stores what Server.login stores after an accepted apply, except empid, so MainActivity
		// starts with this auth code.
		app.getSharedPreferences("contacts", 0).edit().putString("authcode", "ZN8K2M4T7A")
				.putBoolean("is_first_launche", false).putInt("versioncode", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Blocks until the contacts have reached EmployeeManager, so the menu and centre are built
		// on loaded data.
		Server.waitFor("contacts", () -> EmployeeManager.getInstance().getEmployees(0) != null);

		// the side menu's message row
		ListView menu = ((CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_frame))
				.getListView();
		// Every row is scanned because the message row has no fixed position; rows that are not a
		// Category are skipped.
		for (int i = 0; i < menu.getCount(); i++) {
			Object row = menu.getItemAtPosition(i);
			if (row instanceof Category && ((Category) row).getType() == ItemType.MESSAGE)
				menu.performItemClick(null, i, i);
		}
		ShadowLooper.idleMainLooper();
		View centre = ((MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.center_frame)).getView();
		ListView list = (ListView) centre.findViewById(R.id.list_push);
		View pull = centre.findViewById(R.id.main_pull_refresh_view_listView);
		// One page of ten, newest first: rows 0 to 9 hold messages 15 down to 6.
		assertEquals(10, list.getCount());
		assertEquals("消息15", ((PushMessageShow) list.getItemAtPosition(0)).content);
		assertEquals("消息6", ((PushMessageShow) list.getItemAtPosition(9)).content);
		// The first 11 characters of saveDate are what the first row's date header must show in
		// full.
		String date = ((PushMessageShow) list.getItemAtPosition(0)).saveDate.substring(0, 11); // 2026年12月16日
		assertEquals("the first row's date header, whole", date,
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_message_date)).getText().toString());

		// pull up at the bottom appends the next page
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		drag(pull, 200, 40);
		// Idling for a simulated second lets delayed work scheduled by the pull run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The second page holds the remaining five, so the oldest, message 1, lands at row 14.
		assertEquals(15, list.getCount());
		assertEquals("消息1", ((PushMessageShow) list.getItemAtPosition(14)).content);

		// pull down at the top reloads the first page
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		drag(pull, 40, 200);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Pulling down replaces the list with the first page again rather than adding to it.
		assertEquals(10, list.getCount());

		// a row opens the message
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
		assertEquals("知诺科技", ((TextView) message.findViewById(R.id.text_msg_company)).getText().toString());
		assertEquals("消息14", ((TextView) message.findViewById(R.id.text_msg_content)).getText().toString());
		// The detail screen shows saveDate unchanged, not just its date part.
		assertEquals(((PushMessageShow) list.getItemAtPosition(1)).saveDate,
				((TextView) message.findViewById(R.id.text_msg_time)).getText().toString());
	}
}
