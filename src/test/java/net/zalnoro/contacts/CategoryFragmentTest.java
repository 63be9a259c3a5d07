package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.util.DeviceUtil;
import net.zalnoro.contacts.view.SlidingMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The side menu and its departments. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	private final DeviceInfo dev = DeviceUtil.getDeviceInfo(app);
	private MainActivity main;
	private ListView menu;

	/**
	 * 张伟 has joined (accepted at once); what the audit screen leaves behind: contacts in memory,
	 * the stored auth code. Then the main screen (loading contacts again when autoSync is set), menu
	 * opened.
	 */
	private void start(boolean autoSync) {
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		Server.loadContacts("ZN8K2M4T7A");
		app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putString("authcode", "ZN8K2M4T7A")
				.putInt("empid", 1).putBoolean("is_first_launche", false).putInt("versioncode", 1)
				.putBoolean("auto_sync_contact_enabled", autoSync).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Server.waitFor("the main screen's loads", () -> !autoSync || app.getFileStreamPath("contacts_ZN8K2M4T7A.dat").exists()
				&& app.getFileStreamPath("perferences_ZN8K2M4T7A.dat").exists());
		main.findViewById(R.id.center_frame).findViewById(R.id.left).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue("the menu button opens the menu", ((SlidingMenu) main.findViewById(R.id.slidingMenu)).isLeftVisible());
		menu = (ListView) main.findViewById(R.id.left_frame).findViewById(android.R.id.list);
	}

	private View row(int i) {
		return menu.getAdapter().getView(i, null, menu);
	}

	/** What each menu row shows: its visible texts. */
	private String rows() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			b.append(i == 0 ? "" : "|").append(Server.texts(row(i)).trim());
		return b.toString();
	}

	@Test
	public void menuListsDepartmentsAndOpensOne() {
		start(true);
		assertEquals("通讯录|全部同事 6|研发部 3|市场部 2|更多|消息中心|设置|意见反馈|帮助|关于", rows());

		menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2)); // 研发部
		ShadowLooper.idleMainLooper();
		View center = main.findViewById(R.id.center_frame);
		assertEquals("研发部", ((TextView) center.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) center.findViewById(android.R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(Server.texts(list.getAdapter().getView(i, null, list)));
		assertEquals("L 李娜 W 王强 Z 张伟", names.toString().trim());
		assertFalse("the menu closes", ((SlidingMenu) main.findViewById(R.id.slidingMenu)).isLeftVisible());
	}

	@Test
	public void twoAccountsGetTheirSection() {
		// the device also registers a company of its own (the way to a second active account)
		new Api().regist(dev.imei, dev.imsi, dev.imsi2, dev.mac, dev.model, "boss@xinchuang.example", "abc123",
				"新创科技", "alias1", "Tom", "13000000000", "");
		Server.waitFor("the registration", () -> server.server.received("/api/contacts/registercompany").size() == 1);
		start(false);
		// with no contacts reload, only the fragment's own accounts reply (after the menu is built) rebuilds it
		String expected = "通讯录|全部同事 6|研发部 3|市场部 2|企业账号|新创科技|知诺科技|更多|消息中心|设置|意见反馈|帮助|关于";
		Server.waitFor("the accounts section", () -> rows().equals(expected));
		assertEquals(Color.WHITE, ((TextView) row(5).findViewById(R.id.item)).getCurrentTextColor());
		assertEquals("the current company in blue", Color.parseColor("#2d95d6"),
				((TextView) row(6).findViewById(R.id.item)).getCurrentTextColor());
	}
}
