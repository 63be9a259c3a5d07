package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import net.zalnoro.contacts.activity.AccountActivity;
import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.activity.SwitchActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One account — switch to it, or log it out after confirming. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	@Rule
	public Server server = new Server();

	private static final String ZN = "ZN8K2M4T7A";

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("contacts", Context.MODE_PRIVATE);
	}

	private static AccountActivity open(Company account, String next, int number) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
				.putExtra("account", account).putExtra("nextaccount", next).putExtra("accountnumber", number);
		return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
	}

	@Test
	public void switchesToTheAccount() {
		Server.login();
		DeviceInfo dev = DeviceUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
		new Api().regist(dev.imei, dev.imsi, dev.imsi2, dev.mac, dev.model, "boss@xinxing.example", "abc123", "新星科技", "",
				"Li Lei", "13600000000", "");
		Server.waitFor("company registered", () -> !server.server.received("/api/contacts/registercompany").isEmpty());
		Server.startMain();
		Server.waitFor("two accounts", () -> AccountManager.getInstance().getAccounts() != null
				&& AccountManager.getInstance().getAccounts().size() == 2);
		Company other = AccountManager.getInstance().getAccounts().get(1);

		AccountActivity account = open(other, "", 2);
		assertEquals(View.VISIBLE, account.findViewById(R.id.linear_now).getVisibility());
		account.findViewById(R.id.linear_now).performClick();
		Server.waitFor("switched", account::isFinishing);
		assertEquals("切换成功", ShadowToast.getTextOfLatestToast());
		assertEquals(other.authcode, prefs().getString("authcode", ""));
		Server.waitFor("the main screen loads 新星科技's contacts", () -> EmployeeManager.getInstance().getEmployees(0).size() == 1);
		assertEquals("Li Lei", EmployeeManager.getInstance().getEmployees(0).get(0).name);
	}

	@Test
	public void logsOutTheOnlyAccountAfterConfirming() {
		Server.login();
		MainActivity main = Server.startMain();
		SwitchActivity switcher = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		AccountActivity account = open(new Company("北京知诺科技有限公司", ZN, "知诺科技"), "", 1);
		assertEquals(View.GONE, account.findViewById(R.id.linear_now).getVisibility());

		account.findViewById(R.id.linear_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no confirmation dialog", confirm != null && confirm.isShowing());
		assertTrue(server.server.received("/api/contacts/logout").isEmpty());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Server.waitFor("logged out", account::isFinishing);
		assertEquals("注销帐号成功", ShadowToast.getTextOfLatestToast());
		assertEquals(ZN, server.server.received("/api/contacts/logout").get(0).get("authcode"));
		assertEquals("", prefs().getString("authcode", "x"));
		assertEquals("", prefs().getString("alias", "x"));
		assertEquals(ApplyActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(switcher.isFinishing());
	}
}
