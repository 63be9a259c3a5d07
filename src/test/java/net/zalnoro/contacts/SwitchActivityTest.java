/*
 * Exercises SwitchActivity's account list, the side menu's account rows and logging out, all
 * against the contacts server. register sends a registration through Api with this device's own
 * identifiers. The server therefore adds an accepted membership for the device, and the account
 * list grows by one. The server lists a device's accounts in the order it joined them, so
 * registered companies come after the login's company. Row counts include the footer that adds a
 * company.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.activity.SwitchActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.fragment.CategoryFragment;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device's accounts — list (cached, offline), switch, add, log out in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class SwitchActivityTest {
	@Rule
	public Server server = new Server();

	private static final String ZN = "ZN8K2M4T7A";

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("contacts", Context.MODE_PRIVATE);
	}

	/** Registers a new company from this device: one more active account. */
	private void register(String email, String company) {
		// Counting first lets a second register wait for its own request rather than an earlier
		// one.
		int before = server.server.received("/api/contacts/registercompany").size();
		DeviceInfo dev = DeviceUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
		// The device fields come from DeviceUtil, so the server builds the same device key as for
		// the app's own requests. The password meets the server's rule of six or more letters and
		// digits.
		new Api().regist(dev.imei, dev.imsi, dev.imsi2, dev.mac, dev.model, email, "abc123", company, "", "Li Lei",
				"13600000000", "");
		Server.waitFor("company registered", () -> server.server.received("/api/contacts/registercompany").size() > before);
	}

	/** Opens the switch screen and waits for its rows (accounts plus the footer). */
	private static ListView openSwitch(SwitchActivity[] holder, int rows) {
		// The activity is handed back through holder because the method returns the list. The
		// wait's condition also covers an adapter that is not set yet.
		holder[0] = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		ListView list = holder[0].findViewById(R.id.list_switch);
		Server.waitFor(rows + " rows listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static String text(ListView list, int position, int id) {
		// Builds a fresh row from the adapter instead of reading laid-out children, so it works
		// whatever the list has drawn.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listsSwitchesAddsAndShowsTheCacheOffline() {
		Server.login();
		register("boss@xinxing.example", "新星科技");
		MainActivity main = Server.startMain();
		Server.waitFor("accounts known to the menu", () -> AccountManager.getInstance().getAccounts() != null
				&& AccountManager.getInstance().getAccounts().size() == 2);
		SwitchActivity[] sw = new SwitchActivity[1];
		// Two accounts plus the footer.
		ListView list = openSwitch(sw, 3);
		assertEquals("北京知诺科技有限公司", text(list, 0, R.id.text_switchitem_name));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_login).getVisibility());
		assertEquals("新星科技", text(list, 1, R.id.text_switchitem_name));
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.image_login).getVisibility());
		// The server picks a registered company's code at random, so it is read from its row to
		// check the switch later.
		String other = text(list, 1, R.id.text_switchitem_authcode);

		// the footer adds a company
		list.performItemClick(null, 2, 2);
		assertEquals(ApplyActivity.class.getName(), shadowOf(sw[0]).getNextStartedActivity().getComponent().getClassName());

		// a tap switches to that company and the main screen loads its contacts
		list.performItemClick(null, 1, 1);
		Server.waitFor("switched", sw[0]::isFinishing);
		assertEquals("切换成功", ShadowToast.getTextOfLatestToast());
		assertEquals(other, prefs().getString("authcode", ""));
		// A registered company has only one employee, its contact person. A count of 1 therefore
		// shows that its contacts replaced the first company's.
		Server.waitFor("新星科技's contacts shown", () -> EmployeeManager.getInstance().getEmployees(0).size() == 1);

		// the side menu now lists both accounts; its 知诺科技 row switches back
		ListView menu = ((CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_frame)).getListView();
		int row = -1;
		// Only Company rows carry an auth code; the instanceof test skips the menu's other rows.
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemAtPosition(i) instanceof Company && ZN.equals(((Company) menu.getItemAtPosition(i)).authcode))
				row = i;
		assertTrue("no 知诺科技 account row in the side menu", row >= 0);
		assertEquals("知诺科技", ((TextView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.item)).getText().toString());
		menu.performItemClick(null, row, row);
		Server.waitFor("switched back from the menu", () -> ZN.equals(prefs().getString("authcode", "")));
		Server.waitFor("知诺科技's contacts shown", () -> EmployeeManager.getInstance().getEmployees(0).size() == 6);

		// offline the list comes from the cache
		server.server.stop();
		// The list still has three rows, taken from what the earlier screens cached, and the
		// failed refresh shows the network error toast.
		list = openSwitch(sw, 3);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		// Compared as a set, because the test does not check the cached order.
		Set<String> names = new HashSet<>(Arrays.asList(text(list, 0, R.id.text_switchitem_name), text(list, 1, R.id.text_switchitem_name)));
		assertEquals(new HashSet<>(Arrays.asList("北京知诺科技有限公司", "新星科技")), names);
	}

	@Test
	public void theFreshListReachesTheSideMenusAccounts() {
		Server.login();
		Server.startMain();
		Server.waitFor("one account known to the menu", () -> AccountManager.getInstance().getAccounts() != null
				&& AccountManager.getInstance().getAccounts().size() == 1);
		register("boss@xinxing.example", "新星科技");
		openSwitch(new SwitchActivity[1], 3);
		// Only the switch screen's fetch brings the second account into AccountManager; the
		// earlier wait left it at one.
		assertEquals(2, AccountManager.getInstance().getAccounts().size());
	}

	@Test
	public void editModeLogsOutLoggingIntoANeighbourOrApplyingWhenNoneIsLeft() {
		Server.login();
		register("boss@xinxing.example", "新星科技");
		register("boss@yuanhang.example", "远航物流");
		MainActivity main = Server.startMain();
		SwitchActivity[] sw = new SwitchActivity[1];
		// Three accounts and the footer. Row 0 is the current company, and row 1 is where its
		// logout falls back to.
		ListView list = openSwitch(sw, 4);
		String neighbour = text(list, 1, R.id.text_switchitem_authcode);
		String third = text(list, 2, R.id.text_switchitem_authcode);
		Button edit = sw[0].findViewById(R.id.button_right);
		// Logout buttons stay hidden until edit mode is on.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.button_logout).getVisibility());
		edit.performClick();
		assertEquals("完成", edit.getText().toString());

		// another company: it leaves the list, the current one stays
		list.getAdapter().getView(2, null, list).findViewById(R.id.button_logout).performClick();
		Server.waitFor("远航物流 removed", () -> list.getAdapter().getCount() == 3);
		assertEquals(third, server.server.received("/api/contacts/logout").get(0).get("authcode"));
		assertEquals(ZN, prefs().getString("authcode", ""));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.button_logout).getVisibility());

		// the current company: the neighbour is logged into
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_logout).performClick();
		Server.waitFor("switched to the neighbour", sw[0]::isFinishing);
		assertEquals(ZN, server.server.received("/api/contacts/logout").get(1).get("authcode"));
		assertEquals(neighbour, prefs().getString("authcode", ""));

		// the last one: no account is left, ApplyActivity opens and the main screen closes
		ListView last = openSwitch(sw, 2);
		sw[0].findViewById(R.id.button_right).performClick();
		last.getAdapter().getView(0, null, last).findViewById(R.id.button_logout).performClick();
		Server.waitFor("last account logged out", sw[0]::isFinishing);
		// The default "x" tells a stored empty code apart from a missing key.
		assertEquals("", prefs().getString("authcode", "x"));
		assertEquals(ApplyActivity.class.getName(), shadowOf(sw[0]).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void twoLogoutsBeforeTheirRepliesEachLeaveTheList() {
		Server.login();
		register("boss@xinxing.example", "新星科技");
		register("boss@yuanhang.example", "远航物流");
		Server.startMain();
		SwitchActivity[] sw = new SwitchActivity[1];
		ListView list = openSwitch(sw, 4);
		sw[0].findViewById(R.id.button_right).performClick();
		// The two buttons are clicked back to back, with no wait between them. The final count of
		// 2 and the code in row 0 show that each logout removed its own company and kept the
		// current one.
		list.getAdapter().getView(1, null, list).findViewById(R.id.button_logout).performClick();
		list.getAdapter().getView(2, null, list).findViewById(R.id.button_logout).performClick();
		Server.waitFor("both companies removed", () -> list.getAdapter().getCount() == 2);
		assertEquals(ZN, text(list, 0, R.id.text_switchitem_authcode));
	}
}
