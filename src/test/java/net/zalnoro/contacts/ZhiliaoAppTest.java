/*
 * Calls ZhiliaoApp's alias and tag setters and reads what reached the contacts server. The push
 * SDK stub checks each value and answers on the main thread. The app turns a result of 0 into an
 * alias or tags report, and any other result into a log request. The server records every request
 * before deciding whether to keep it, so these counts do not depend on the device holding a
 * membership.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jpush.android.api.JPushInterface;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.app.ZhiliaoApp;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alias and tags registered with the push SDK are reported to the server; an error code is logged, 6002 retried. */
@RunWith(RobolectricTestRunner.class)
public class ZhiliaoAppTest {
	@Rule
	public Server server = new Server();

	private final ZhiliaoApp app = (ZhiliaoApp) RuntimeEnvironment.getApplication();

	@Test
	public void aliasAndValidTagsReachTheServerAndErrorsAreLogged() {
		app.setAlias("zhangwei_01");
		Server.waitFor("alias reported", () -> server.server.received("/api/contacts/alias").size() == 1);
		assertEquals("zhangwei_01", server.server.received("/api/contacts/alias").get(0).get("alias"));

		Set<String> tags = new LinkedHashSet<String>();
		tags.add("ZN8K2M4T7A");
		tags.add("研发部");
		tags.add(new String(new char[41]).replace('\0', 'x')); // over 40 characters: filtered out
		app.setTags(tags);
		Server.waitFor("tags reported", () -> server.server.received("/api/contacts/tags").size() == 1);
		// Only the two valid tags are sent, joined by a comma in insertion order; the stub's
		// 40-character limit rejects the third.
		assertEquals("ZN8K2M4T7A,研发部", server.server.received("/api/contacts/tags").get(0).get("tags"));

		app.setAlias("zhang-wei"); // '-' is not allowed: 6003
		Server.waitFor("error logged", () -> server.server.received("/api/contacts/log").size() == 1);
		Map<String, String> log = server.server.received("/api/contacts/log").get(0);
		assertEquals("3", log.get("level"));
		assertTrue(log.get("content"), log.get("content").startsWith("alias 字符串不合法"));
		assertEquals("the bad alias is not reported", 1, server.server.received("/api/contacts/alias").size());

		Set<String> many = new LinkedHashSet<String>();
		// i runs from 0 to 100, which gives 101 tags, one over the stub's limit of 100.
		for (int i = 0; i <= 100; i++)
			many.add("tag" + i);
		app.setTags(many); // 101 tags: 6007
		Server.waitFor("second error logged", () -> server.server.received("/api/contacts/log").size() == 2);
		assertTrue(server.server.received("/api/contacts/log").get(1).get("content").startsWith("tags 数量超出限制"));
		assertEquals(1, server.server.received("/api/contacts/tags").size());
	}

	@Test
	public void aTimeOutIsLoggedAndTheAliasSetAgain() {
		// The stub clears the flag as it answers. The app's retry therefore gets the real check
		// result, 0, and the alias is reported once.
		JPushInterface.timeOutNext();
		app.setAlias("zhangwei_01");
		Server.waitFor("the log and the retried alias", () -> server.server.received("/api/contacts/log").size() == 1
				&& server.server.received("/api/contacts/alias").size() == 1);
		Map<String, String> log = server.server.received("/api/contacts/log").get(0);
		assertEquals("2", log.get("level"));
		assertEquals("设置别名超时，正在重试", log.get("content"));
		assertEquals("zhangwei_01", server.server.received("/api/contacts/alias").get(0).get("alias"));
	}

	@Test
	public void theReportedAliasIsWhatTheNextLoginReturns() {
		DeviceInfo dev = DeviceUtil.getDeviceInfo(app);
		// The membership starts with alias1. The report then overwrites the alias on every
		// membership the device holds, and login returns that stored alias.
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "alias1");
		app.setAlias("zhangwei_02");
		Server.waitFor("alias reported", () -> server.server.received("/api/contacts/alias").size() == 1);

		final LoginResult[] login = { null };
		Api api = new Api();
		api.setOnLoginListener(new OnLoginListener() {
			public void onLogin(boolean ok, LoginResult r, int status, String desc, String raw) { login[0] = r; }
			// A failed login keeps login[0] null, so the wait's condition stays false.
			public void onError(ErrorCode error) {
			}
		});
		api.login(dev.imei, dev.imsi, dev.imsi2, dev.mac, "ZN8K2M4T7A");
		Server.waitFor("the login", () -> login[0] != null);
		assertEquals("zhangwei_02", login[0].alias);
	}
}
