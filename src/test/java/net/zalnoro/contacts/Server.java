/*
 * A JUnit rule shared by the tests. Before each test it clears the app's singletons and starts a
 * ContactsServer, and after each test it stops it. Tests query that server with received(path) for
 * the forms it was sent. Its helpers take the steps tests repeat: waiting on the main looper until
 * a condition holds, applying through the Api or the apply screen, starting MainActivity once
 * contacts are loaded, and flattening a view's visible text.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnContactsListener;
import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contactsserver.ContactsServer;

/**
 * The tests' one shared helper: starts the contacts server stand-in before each test, stops it
 * after, waits in a bounded loop for a reply to reach the main looper, and does the steps that
 * several tests take before the screen they test.
 */
public class Server extends ExternalResource {
	/**
	 * Set in before() and replaced for every test; apply relies on it being started.
	 */
	public ContactsServer server;

	@Override
	protected void before() throws Throwable {
		// the app's singletons outlive a test in Robolectric's class loader: each test starts clean
		for (Class<?> c : new Class<?>[] { CommonData.class, EmployeeManager.class, AccountManager.class }) {
			// Each class must keep its singleton in a static field named mInstance; if the field
			// is missing, before() throws and the test fails.
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// Nulling the static field keeps one test's state from being seen by the next.
			instance.set(null, null);
		}
		server = ContactsServer.start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Idles the main looper until the condition holds; fails naming what did not happen. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		try {
			// Polls for up to 10 seconds, idling the main looper and checking the condition every
			// 20 ms. Server replies take effect only once their posted work runs on the main
			// looper.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				ShadowLooper.idleMainLooper();
				if (condition.call())
					return;
			}
		} catch (Exception e) {
			// An exception from the condition or from the sleep is rethrown as an AssertionError
			// labelled with what.
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for: " + what);
	}

	/**
	 * This device's apply through the app's Api, as ApplyActivity sends it; returns once the server
	 * has decided it (at once: name and mobile match an employee → accepted, the mobile only →
	 * rejected, an unknown mobile → in audit).
	 */
	public void apply(String code, String name, String mobile, String alias) {
		DeviceInfo dev = DeviceUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
		// The count before the call tells the new request from earlier ones, so apply can be
		// called more than once in a test.
		int before = server.received("/api/contacts/apply").size();
		new Api().apply(dev.imei, dev.imsi, dev.imsi2, dev.mac, dev.model, code, name, mobile, "", alias);
		// Returns as soon as the server has recorded the request, since the server decides it on
		// receipt.
		waitFor("the apply", () -> server.received("/api/contacts/apply").size() > before);
	}

	/** 张伟 applies to 知诺科技 (accepted) on the apply screen and the app stores what the audit screen would. */
	public static void login() {
		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		((EditText) apply.findViewById(R.id.edit_company_code)).setText("ZN8K2M4T7A");
		((EditText) apply.findViewById(R.id.edit_name)).setText("张伟");
		((EditText) apply.findViewById(R.id.edit_phone_num)).setText("13800000001");
		apply.findViewById(R.id.button_submit).performClick();
		waitFor("apply accepted", apply::isFinishing);
		// Once the apply screen finishes, the values are written by hand: the auth code, empid 1,
		// first launch done and a version code.
		RuntimeEnvironment.getApplication().getSharedPreferences("contacts", Context.MODE_PRIVATE).edit()
				.putString("authcode", "ZN8K2M4T7A").putInt("empid", 1)
				.putBoolean("is_first_launche", false).putInt("versioncode", 1).commit();
	}

	/** Opens the main screen; returns once its contacts are loaded. */
	public static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A non-null getEmployees(0) is the sign the tests use that the contacts have loaded.
		waitFor("contacts loaded", () -> EmployeeManager.getInstance().getEmployees(0) != null);
		return main;
	}

	/** What the audit screen's accepted path leaves behind: the company's contacts in memory. */
	public static void loadContacts(String code) {
		DeviceInfo dev = DeviceUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
		Api api = new Api();
		api.setOnContactsListener(new OnContactsListener() {
			public void onContacts(boolean ok, Customer customer, int status, String desc, String raw) {
				// The customer is stored as the audit screen stores it. Errors are ignored, so a
				// failed load shows up as the wait timing out.
				EmployeeManager.getInstance().setCustomer(customer);
			}
			public void onError(ErrorCode error) {
			}
		});
		api.contacts(dev.imei, dev.imsi, dev.imsi2, dev.mac, code);
		waitFor("the audit screen's contacts", () -> EmployeeManager.getInstance().getEmployees(0) != null);
	}

	/** What a view shows: its visible texts, each followed by a space. */
	public static String texts(View v) {
		// A hidden view contributes nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// TextView subclasses such as buttons and edit fields count as text; other groups are
		// walked depth first in child order.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
