/*
 * Exercises Api.perference and Api.perferences directly against the server. A save before this
 * device is a member is refused with status 2. The same save after an apply succeeds and is sent
 * as a form. Listing then returns the one stored preference with every field intact. Both
 * listeners only record what they receive, and each step waits until its list has grown, because
 * answers are delivered on the main looper.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnPerferenceListener;
import net.zalnoro.contacts.api.listeners.OnPerferencesListener;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Api.perference posts the preference fields; the server keeps them and Api.perferences lists them. */
@RunWith(RobolectricTestRunner.class)
public class PerferenceTest {
	@Rule
	public Server server = new Server();

	/**
	 * One entry per perference answer: success, result and status, or just the ErrorCode when the
	 * call fails.
	 */
	private final List<Object[]> saved = new ArrayList<Object[]>();
	/**
	 * Each list that perferences delivers, in arrival order.
	 */
	private final List<List<Perference>> listed = new ArrayList<List<Perference>>();

	@Test
	public void savedPreferencesAreListed() {
		DeviceInfo dev = DeviceUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
		Api api = new Api();
		api.setOnPerferenceListener(new OnPerferenceListener() {
			public void onPerference(boolean success, boolean result, int status, String desc, String append) {
				saved.add(new Object[] { success, result, status });
			}
			public void onError(ErrorCode error) {
				saved.add(new Object[] { error });
			}
		});
		api.setOnPerferencesListener(new OnPerferencesListener() {
			public void onPerferences(boolean success, List<Perference> list, int status, String desc, String append) {
				listed.add(list);
			}
			public void onError(ErrorCode error) {
				// Any listing error fails the test as soon as the looper runs this callback.
				throw new AssertionError("perferences: " + error);
			}
		});

		// not a member yet: refused with 2
		api.perference(dev.imei, dev.imsi, dev.imsi2, dev.mac, "zw", "在线", "加油", 1, 0, 1, 39.9, 116.4, "ZN8K2M4T7A");
		// No apply has been made yet, so the save is refused with success false and status 2.
		Server.waitFor("first answer", () -> saved.size() == 1);
		assertEquals(false, saved.get(0)[0]);
		assertEquals(2, saved.get(0)[2]);

		// Name and mobile match an employee, so the apply is accepted and the device becomes a
		// member with alias zw.
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "zw");
		api.perference(dev.imei, dev.imsi, dev.imsi2, dev.mac, "zw", "在线", "加油", 1, 0, 1, 39.9, 116.4, "ZN8K2M4T7A");
		Server.waitFor("second answer", () -> saved.size() == 2);
		assertEquals(true, saved.get(1)[0]);
		assertEquals(true, saved.get(1)[1]);
		// Index 1 is the second save, because the server also recorded the refused first one.
		Map<String, String> form = server.server.received("/api/perferences/save").get(1);
		// The int arguments 1, 0, 1 are sent as digits and come back as autoSync true, autoUpdate
		// false and shareLocation true.
		assertEquals("1", form.get("shareLocation"));
		assertEquals("39.9", form.get("latitude"));

		api.perferences(dev.imei, dev.imsi, dev.imsi2, dev.mac, "ZN8K2M4T7A");
		Server.waitFor("list", () -> listed.size() == 1);
		// One preference only: the refused save stored nothing.
		assertEquals(1, listed.get(0).size());
		Perference p = listed.get(0).get(0);
		assertEquals("zw", p.alias);
		assertEquals("在线", p.status);
		assertEquals("加油", p.signature);
		assertTrue(p.autoSync);
		assertFalse(p.autoUpdate);
		assertTrue(p.shareLocation);
		// The doubles are compared within 1e-9, since they cross the form as text.
		assertEquals(39.9, p.latitude, 1e-9);
		assertEquals(116.4, p.longitude, 1e-9);
	}
}
