package net.zalnoro.contacts;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.data.EmployeeManager;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import contactsserver.ContactsServer;

/**
 * The tests' one shared helper: starts the contacts server stand-in before each test, stops it
 * after, and waits in a bounded loop for a reply to reach the main looper.
 */
public class Server extends ExternalResource {
	public ContactsServer server;

	@Override
	protected void before() throws Throwable {
		// the app's singletons outlive a test in Robolectric's class loader: each test starts clean
		for (Class<?> c : new Class<?>[] { CommonData.class, EmployeeManager.class, AccountManager.class }) {
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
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
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				ShadowLooper.idleMainLooper();
				if (condition.call())
					return;
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for: " + what);
	}
}
