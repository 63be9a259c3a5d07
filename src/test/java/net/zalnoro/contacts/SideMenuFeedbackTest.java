/*
 * Applies through ApplyActivity's real form, then writes the preferences by hand so MainActivity
 * starts as a logged-in, returning device with that auth code and employee 1. After that it clicks
 * the side menu's feedback entry. The check depends on the FeedbackAgent stub writing one line
 * under the tag "feedback" for each request.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.bean.Category;
import net.zalnoro.contacts.bean.ItemType;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.fragment.CategoryFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The side menu's feedback row opens the feedback SDK's screen. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuFeedbackTest {
	@Rule
	public Server server = new Server();

	@Test
	public void feedbackRowRequestsTheFeedbackScreen() {
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		((EditText) apply.findViewById(R.id.edit_company_code)).setText("ZN8K2M4T7A");
		((EditText) apply.findViewById(R.id.edit_name)).setText("张伟");
		((EditText) apply.findViewById(R.id.edit_phone_num)).setText("13800000001");
		apply.findViewById(R.id.button_submit).performClick();
		// ApplyActivity finishing itself is the sign that the server answered the form.
		Server.waitFor("apply accepted", apply::isFinishing);
		RuntimeEnvironment.getApplication().getSharedPreferences("contacts", Context.MODE_PRIVATE).edit()
				.putString("authcode", "ZN8K2M4T7A").putInt("empid", 1)
				.putBoolean("is_first_launche", false).putInt("versioncode", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Server.waitFor("contacts loaded", () -> EmployeeManager.getInstance().getEmployees(0) != null);
		// Nothing is logged at start-up, so the single line checked at the end can only come from
		// the click.
		assertTrue(ShadowLog.getLogsForTag("feedback").isEmpty());

		ListView menu = ((CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_frame)).getListView();
		// Every FEEDBACK row is clicked, so a missing row leaves no log and a doubled row leaves
		// two, and either fails the size check.
		for (int i = 0; i < menu.getCount(); i++)
			if (((Category) menu.getItemAtPosition(i)).getType() == ItemType.FEEDBACK)
				menu.performItemClick(null, i, i);
		// Runs what the click posted to the main thread before the log is read.
		ShadowLooper.idleMainLooper();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("feedback");
		assertEquals(1, logs.size());
		assertEquals("feedback screen requested", logs.get(0).msg);
	}
}
