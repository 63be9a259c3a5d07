package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.AuditActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DESUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Wait for the audit. */
@RunWith(RobolectricTestRunner.class)
public class AuditActivityTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE);

	/**
	 * The device's apply; the server deciding it at once stands in for the company's administrator.
	 * Stores what ApplyActivity stores.
	 */
	private void apply(String name, String mobile) {
		server.apply("ZN8K2M4T7A", name, mobile, "alias1");
		prefs.edit().putString("company", "北京知诺科技有限公司").putString("companyCode", "ZN8K2M4T7A")
				.putString("waitauthcode", "ZN8K2M4T7A").commit();
	}

	/** Opened from the apply (with its extra), or by the splash or main screen (without). */
	private AuditActivity open(boolean fromApply) {
		Intent intent = new Intent(app, AuditActivity.class);
		return Robolectric.buildActivity(AuditActivity.class,
				fromApply ? intent.putExtra("fromApply", true) : intent).setup().get();
	}

	private static int shown(AuditActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** The push as the host delivers it. */
	private void push(int type) {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA,
				"{\"Type\":" + type + ",\"Title\":\"审核\",\"Content\":\"审核结果\",\"Company\":\"知诺科技\"}"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void checkFindsTheApplicationAcceptedCachesContactsAndGoesToMain() throws Exception {
		apply("新人", "13899999999");
		AuditActivity a = open(true);
		assertEquals("北京知诺科技有限公司", ((TextView) a.findViewById(R.id.text_company)).getText().toString());
		assertEquals(View.VISIBLE, shown(a, R.id.layout_audit));
		assertEquals(View.GONE, shown(a, R.id.layout_accept));
		assertTrue("opened from the apply, it waits for the check button", server.server.received("/api/contacts/login").isEmpty());

		apply("张伟", "13800000001"); // the administrator accepts
		a.findViewById(R.id.button_check).performClick();
		assertEquals(app.getString(R.string.check_audit), ShadowToast.getTextOfLatestToast());
		Server.waitFor("the accepted panel", () -> shown(a, R.id.layout_accept) == View.VISIBLE);
		assertEquals(View.GONE, shown(a, R.id.layout_audit));
		List<Map<String, String>> logins = server.server.received("/api/contacts/login");
		assertEquals("logged in with waitauthcode", "ZN8K2M4T7A", logins.get(logins.size() - 1).get("authcode"));
		assertEquals("ZN8K2M4T7A", prefs.getString("authcode", null));
		assertEquals(1, prefs.getInt("empid", -1));
		assertEquals("contacts loaded", 6, EmployeeManager.getInstance().getEmployees(0).size());

		DESUtil des = new DESUtil(app);
		Server.waitFor("the encrypted contacts cache", () -> {
			try {
				return des.decryptFile("contacts_ZN8K2M4T7A.dat", "changeme").contains("13800000006");
			} catch (Exception e) {
				return false;
			}
		});

		a.findViewById(R.id.button_go).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pushesRecheckOrRejectAndRejectedGoesBackToApply() throws Exception {
		apply("新人", "13899999999");
		AuditActivity a = open(false);
		Server.waitFor("the in-audit answer", () -> app.getString(R.string.apply_audit).equals(ShadowToast.getTextOfLatestToast()));
		Thread.sleep(300);
		assertEquals("opened by the splash, it logs in once", 1, server.server.received("/api/contacts/login").size());

		// type 3: the screen asks the server again; the administrator has rejected meanwhile
		apply("别人", "13800000001");
		push(3);
		Server.waitFor("the reject panel after the re-check", () -> shown(a, R.id.layout_reject) == View.VISIBLE);
		assertEquals(2, server.server.received("/api/contacts/login").size());
		assertEquals(app.getString(R.string.apply_reject), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, shown(a, R.id.layout_audit));

		a.findViewById(R.id.button_apply).performClick();
		assertEquals(ApplyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// type 2: the rejection itself arrives by push, with no request
		apply("新人", "13899999999");
		AuditActivity b = open(false);
		Server.waitFor("the second in-audit answer", () -> app.getString(R.string.apply_audit).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, shown(b, R.id.layout_audit));
		push(2);
		assertEquals(View.VISIBLE, shown(b, R.id.layout_reject));
		assertEquals(View.GONE, shown(b, R.id.layout_audit));
		assertEquals(3, server.server.received("/api/contacts/login").size());
	}
}
