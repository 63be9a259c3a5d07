/*
 * Tests the settings screen reached from the side menu. The first test logs in, saves a signature
 * through the Api and starts MainActivity. It then toggles each of the eight switches and checks
 * three things: each click flips its stored preference, turning notifications off hides the sound
 * row even after the screen is rebuilt, and the employee's contact row then shows job and
 * signature. The second test publishes update responses to UmengUpdateAgent and checks the dialog
 * at start, the toast when nothing is published, and a new dialog from the check-version row. Its
 * finally block clears the published response.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.Category;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.ItemType;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.fragment.CategoryFragment;
import net.zalnoro.contacts.fragment.ContactFragment;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings, and the check for a new version. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	@Rule
	public Server server = new Server();

	/**
	 * The app's "contacts" preferences, fetched again on each call.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("contacts", Context.MODE_PRIVATE);
	}

	/** Taps the side menu's row of that type; returns what the centre then shows. */
	private static Fragment openMenu(MainActivity main, ItemType type) {
		// Every row whose type matches is clicked; the cast assumes every menu row is a Category.
		ListView menu = ((CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_frame)).getListView();
		for (int i = 0; i < menu.getCount(); i++)
			if (((Category) menu.getItemAtPosition(i)).getType() == type)
				menu.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		// Idling first lets the fragment transaction commit, so the centre frame holds the new
		// fragment.
		return main.getSupportFragmentManager().findFragmentById(R.id.center_frame);
	}

	/** 张伟's row as the contact list currently draws it. */
	private static View zhangWeiRow(MainActivity main) {
		// The centre must be a ContactFragment here. The row is drawn through the adapter with no
		// recycled view, so it shows the list's current state.
		ListView list = ((ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.center_frame)).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if ("张伟".equals(((Employee) list.getItemAtPosition(i)).name))
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError("张伟 not in the contact list");
	}

	@Test
	public void switchesAreStoredAndChangeTheContactList() {
		Server.login();
		DeviceInfo dev = DeviceUtil.getDeviceInfo(RuntimeEnvironment.getApplication());
		// The signature is saved before the main screen starts, so the contacts it loads carry
		// this employee's preference.
		new Api().signature(dev.imei, dev.imsi, dev.imsi2, dev.mac, "", "", "今天也加油", "");
		Server.waitFor("signature saved", () -> !server.server.received("/api/perferences/signature").isEmpty());
		MainActivity main = Server.startMain();
		// The contacts can arrive before their preferences, so the wait is for an employee whose
		// perference is set.
		Server.waitFor("张伟's signature loaded",
				() -> EmployeeManager.getInstance().getEmployees(0).stream().anyMatch(e -> e.perference != null));
		View settings = openMenu(main, ItemType.SETTING).getView();
		// The home button returns the centre to the contact list.
		settings.findViewById(R.id.home).performClick();
		ShadowLooper.idleMainLooper();
		View row = zhangWeiRow(main);
		// With the default switches, the job and signature lines are hidden.
		assertEquals(View.GONE, row.findViewById(R.id.text_job).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.text_signature).getVisibility());

		settings = openMenu(main, ItemType.SETTING).getView();
		String[] keys = { "enable_dept", "enable_job", "enable_signature", "auto_sync_contact_enabled",
				"auto_check_version_enabled", "enable_incoming", "enable_voice", "enable_notify" };
		int[] ids = { R.id.image_enable_dept, R.id.image_enable_job, R.id.image_enable_signature, R.id.image_sync_contact,
				R.id.image_check_version, R.id.image_enable_incoming, R.id.image_enable_sound, R.id.image_enable_notify };
		// The default of each key, in the same order as keys and ids; one click on each switch
		// must store the opposite.
		boolean[] defaults = { false, false, false, true, true, true, true, true };
		for (int i = 0; i < keys.length; i++) {
			settings.findViewById(ids[i]).performClick();
			// With the default as the fallback, this holds only if the click stored the flipped
			// value.
			assertEquals(keys[i] + " stored", !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
		}
		// notify off hides the sound row, also when the screen is built again from the stored value
		assertEquals(View.GONE, settings.findViewById(R.id.layout_enable_sound).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.layout_enable_sound_line).getVisibility());
		settings = openMenu(main, ItemType.SETTING).getView();
		assertEquals(View.GONE, settings.findViewById(R.id.layout_enable_sound).getVisibility());
		// Turning notifications back on shows the sound row and its divider line again.
		settings.findViewById(R.id.image_enable_notify).performClick();
		assertTrue(prefs().getBoolean("enable_notify", false));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_enable_sound).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_enable_sound_line).getVisibility());

		// back to the list: department, job and signature now show
		settings.findViewById(R.id.home).performClick();
		ShadowLooper.idleMainLooper();
		// The row is drawn again after returning, so it reflects the switches just turned on.
		row = zhangWeiRow(main);
		assertEquals(View.VISIBLE, row.findViewById(R.id.text_job).getVisibility());
		// Department and job share the job line, joined with " | ".
		assertEquals("研发部 | 技术总监", ((TextView) row.findViewById(R.id.text_job)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.text_signature).getVisibility());
		assertEquals("今天也加油", ((TextView) row.findViewById(R.id.text_signature)).getText().toString());
	}

	@Test
	public void checksForANewVersionAtStartAndFromTheSettingsRow() {
		Server.login();
		try {
			// A published response makes the check at startup show an update dialog.
			UmengUpdateAgent.publish(new UpdateResponse(2, "2.0"));
			MainActivity main = Server.startMain();
			AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull("no update dialog when MainActivity starts", atStart);
			assertEquals("新版本 2.0", shadowOf(atStart).getMessage().toString());
			atStart.dismiss();

			// With nothing published, the check from settings toasts instead of showing a dialog.
			UmengUpdateAgent.publish(null);
			View check = openMenu(main, ItemType.SETTING).getView().findViewById(R.id.layout_check_version);
			check.performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("未检测到新版本", ShadowToast.getTextOfLatestToast());
			// The latest dialog is still the one dismissed at start, so no new dialog was created.
			assertSame("no dialog without a newer version", atStart, ShadowAlertDialog.getLatestAlertDialog());

			UmengUpdateAgent.publish(new UpdateResponse(2, "2.0"));
			check.performClick();
			ShadowLooper.idleMainLooper();
			AlertDialog fromSettings = ShadowAlertDialog.getLatestAlertDialog();
			// Publishing again makes the settings row show a fresh dialog rather than reuse the
			// old one.
			assertNotSame(atStart, fromSettings);
			assertTrue(fromSettings.isShowing());
			assertEquals("新版本 2.0", shadowOf(fromSettings).getMessage().toString());
		} finally {
			// The published response is static and outlives the test, so it is cleared even when
			// an assertion fails.
			UmengUpdateAgent.publish(null);
		}
	}
}
