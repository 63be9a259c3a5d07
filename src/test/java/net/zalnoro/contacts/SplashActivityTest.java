/*
 * Launches SplashActivity against the contacts server and checks which screen it opens after its
 * delay for each login answer. The server decides the answer from the memberships that
 * server.apply creates. A mobile and name that both match are accepted, a known mobile under
 * another name is rejected, and an unknown mobile stays in audit. A device with no membership is
 * refused outright. Each launch builds a fresh splash, so the preferences and the server's request
 * log carry over from one case to the next within a test.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.AuditActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.activity.SplashActivity;
import net.zalnoro.contacts.broadcast.IncomingService;
import net.zalnoro.contacts.data.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start and log in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preference file the app reads, so writing authcode here decides which
	 * membership the next login names.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE);

	/** Launches the splash, lets the 2 s delay pass and returns the screen it opens. */
	private Intent launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Server.waitFor("the splash to open the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue("the splash finishes", splash.isFinishing());
		// getNextStartedActivity also removes the intent, so each launch reads only the screen it
		// opened itself.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void logsInWithTheFirstAcceptedAccountAndOpensMain() {
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "aliasfromserver");

		ActivityController<SplashActivity> launch = Robolectric.buildActivity(SplashActivity.class).create();
		long created = SystemClock.uptimeMillis(); // showing the screen lets the logo animation's time pass
		SplashActivity splash = launch.start().postCreate(null).resume().visible().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("IncomingService is started on launch", IncomingService.class.getName(),
				service == null ? null : service.getComponent().getClassName());
		// Idles only what is left of 1950 ms since create. If start and resume used 300 ms of
		// looper time, it idles 1650 ms, so no login request may exist yet. The next 50 ms reach
		// exactly 2 s.
		ShadowLooper.idleMainLooper(created + 1950 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertTrue("no login before 2 s", server.server.received("/api/contacts/login").isEmpty());
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		Server.waitFor("MainActivity to open", () -> shadowOf(splash).peekNextStartedActivity() != null);

		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// With no stored code, the server picks the device's first accepted membership. That
		// membership's code comes back as the login's only tag, and the app stores it along with
		// the alias given at apply.
		assertEquals("logged in with the (empty) stored auth code", "",
				server.server.received("/api/contacts/login").get(0).getOrDefault("authcode", ""));
		assertEquals(1, prefs.getInt("empid", -1));
		assertEquals("aliasfromserver", prefs.getString("alias", null));
		assertEquals("auth code taken from the first tag", "ZN8K2M4T7A", prefs.getString("authcode", null));
		assertEquals("accounts fetched", 1, server.server.received("/api/contacts/accounts").size());
		assertEquals(1, AccountManager.getInstance().getAccounts().size());
		assertEquals("ZN8K2M4T7A", AccountManager.getInstance().getAccounts().get(0).authcode);
	}

	@Test
	public void routesEachLoginRefusalAndANetworkError() {
		// 2: the device never applied
		assertEquals(ApplyActivity.class.getName(), launch().getComponent().getClassName());

		// 3: an application in audit (unknown mobile)
		server.apply("ZN8K2M4T7A", "新人", "13899999999", "a1");
		prefs.edit().putString("authcode", "ZN8K2M4T7A").commit();
		assertEquals(AuditActivity.class.getName(), launch().getComponent().getClassName());
		// Index 1 is this case's login; index 0 is the refused login of the case above.
		assertEquals("ZN8K2M4T7A", server.server.received("/api/contacts/login").get(1).get("authcode"));

		// 4: rejected (the mobile matches, the name does not)
		server.apply("ZN8K2M4T7A", "别人", "13800000001", "a1");
		// Applying again with the same code replaces the audit membership. It is now rejected
		// because the mobile is known under another name.
		assertEquals(ApplyActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(app.getString(R.string.apply_reject), ShadowToast.getTextOfLatestToast());

		// 6: the company is stopped
		server.apply("HC3P9R5W1B", "周杰", "13700000011", "a1");
		prefs.edit().putString("authcode", "HC3P9R5W1B").commit();
		// The server only reaches code 6 for an accepted membership, because it checks audit and
		// rejection first.
		assertEquals(ApplyActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(app.getString(R.string.apply_stopped), ShadowToast.getTextOfLatestToast());

		// no server: the network error goes on to MainActivity
		server.server.stop();
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}
}
