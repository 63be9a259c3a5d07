/*
 * Drives the real main screen through Robolectric against the test Server rule, then reads the
 * contact list the way a user sees it. start() stands in for the login and audit screens: it
 * registers the employee, loads contacts into memory and writes the prefs the app reads at launch,
 * then waits for six rows. rows() and finger() are the read and touch helpers every list check
 * relies on, so start() must run before either. The sync tests delete the encrypted cache files
 * after the first load, so a file that reappears proves the sync wrote it.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Duration;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DESUtil;
import net.zalnoro.contacts.util.DeviceUtil;
import net.zalnoro.contacts.view.LetterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Browse and search contacts, and the sync button. A short screen, so the list scrolls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h300dp")
public class ContactFragmentTest {
	/**
	 * Each test gets a fresh server rule; its recorded requests, read through
	 * server.server.received, are what the sync assertions count.
	 */
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same "contacts" store the app reads, so values committed here are what the launched
	 * screens see.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE);
	/**
	 * Supplies the device identifier fields that the direct Api calls below take.
	 */
	private final DeviceInfo dev = DeviceUtil.getDeviceInfo(app);
	/**
	 * Set only by start(); the helpers and assertions that read these three fields need start() to
	 * have run first.
	 */
	private MainActivity main;
	private View center;
	private ListView list;

	/**
	 * 张伟 joins (accepted at once) and the audit screen's accepted path runs: contacts in memory, the
	 * prefs the apply/audit screens and the seen guide store; then the main screen.
	 */
	private void start() {
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		Server.loadContacts("ZN8K2M4T7A");
		// Storing is_first_launche as false skips the guide (HelpFragmentTest shows it when the
		// flag is absent), so the center frame opens on the contact list; commit() rather than
		// apply() makes sure the values are written before the activity is built.
		prefs.edit().putString("authcode", "ZN8K2M4T7A").putInt("empid", 1).putBoolean("is_first_launche", false)
				.putInt("versioncode", 1).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		center = main.findViewById(R.id.center_frame);
		list = (ListView) center.findViewById(android.R.id.list);
		// Six is the full fixture roster; waiting for the count, not just an adapter, keeps a list
		// that is still loading from passing.
		Server.waitFor("the contact list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
	}

	/** What each row of the list shows: its visible texts. */
	private String rows() {
		StringBuilder b = new StringBuilder();
		// getView(i, null, list) builds a fresh row each time, so the text is the row's current
		// data and not a recycled view; "|" goes only between rows, so an empty list gives "".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i == 0 ? "" : "|").append(Server.texts(list.getAdapter().getView(i, null, list)).trim());
		return b.toString();
	}

	/** A finger on the letter index at the row of that letter ("#", A..Z), sent to the window. */
	private void finger(LetterView index, int action, String letter) {
		// Index into the 27 rows "#", A..Z; for example "S" gives 19 and "H" gives 8.
		int row = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
		int[] at = new int[2];
		index.getLocationInWindow(at);
		// Touches the horizontal middle and the vertical centre of that row: for "S" the y is the
		// top plus height × 19.5 / 27.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				at[0] + index.getWidth() / 2f, at[1] + index.getHeight() * (row + 0.5f) / 27, 0);
		main.dispatchTouchEvent(e);
		// Lets the main-looper work queued by the touch run before the caller checks the list or
		// the overlay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void listsByPinyinJumpsByLetterAndSearches() {
		start();
		assertEquals("全部同事", ((TextView) center.findViewById(R.id.title)).getText().toString());
		// Rows come back in pinyin order, each headed by its section letter.
		assertEquals("C 陈静|H 黄磊|L 李娜|S 孙丽|W 王强|Z 张伟", rows());

		LetterView index = (LetterView) center.findViewById(R.id.myLV);
		TextView overlay = (TextView) center.findViewById(R.id.overlay);
		// With a zero height every touch would land on the same row, and the jumps below would
		// prove nothing.
		assertTrue("the letter index needs a size", index.getHeight() > 0);
		finger(index, MotionEvent.ACTION_DOWN, "S");
		// The S section starts at position 3, the fourth row.
		assertEquals("S jumps to 孙丽", 3, list.getFirstVisiblePosition());
		assertEquals("S", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		finger(index, MotionEvent.ACTION_MOVE, "T");
		assertEquals("T", overlay.getText().toString());
		// A letter with no section moves the overlay but leaves the list where it was.
		assertEquals("no one under T: the list stays", 3, list.getFirstVisiblePosition());
		finger(index, MotionEvent.ACTION_MOVE, "H");
		assertEquals("H jumps to 黄磊", 1, list.getFirstVisiblePosition());
		finger(index, MotionEvent.ACTION_UP, "H");
		// Moves the clock one second so the delayed hide of the overlay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("the overlay goes a second later", View.GONE, overlay.getVisibility());

		EditText search = (EditText) center.findViewById(R.id.search);
		View clear = center.findViewById(R.id.clear);
		// Each setText filters at once, so rows() is read without idling; while a search is
		// active, rows show name and numbers instead of the letter header.
		search.setText("李"); // name
		assertEquals("李娜 13800000002 13900000002", rows());
		assertEquals(View.GONE, index.getVisibility());
		assertEquals(View.VISIBLE, clear.getVisibility());
		search.setText("li"); // pinyin
		// "li" matches two pinyin spellings, one at the start of a name and one at the end, so the
		// pinyin match is not a prefix match.
		assertEquals("李娜 13800000002 13900000002|孙丽 13800000006 13900000006", rows());
		search.setText("zn005"); // code, any case
		assertEquals("黄磊 13800000005 13900000005", rows());
		search.setText("13800000003"); // mobile; 王强 has no emergency number
		assertEquals("王强 13800000003", rows());
		search.setText("13900000004"); // emergency number
		assertEquals("陈静 13800000004 13900000004", rows());
		search.setText("nobody");
		// No match leaves an empty adapter, which rows() turns into "".
		assertEquals("", rows());

		clear.performClick();
		assertEquals("", search.getText().toString());
		// INVISIBLE rather than GONE, so the clear button still takes its space in the layout.
		assertEquals(View.INVISIBLE, clear.getVisibility());
		assertEquals(View.VISIBLE, index.getVisibility());
		assertEquals("C 陈静|H 黄磊|L 李娜|S 孙丽|W 王强|Z 张伟", rows());
	}

	private String cache(String name) {
		try {
			// Decrypts with the same key the app uses; any failure, including a file that is
			// missing or not yet fully written, gives null, so the waits below read null as "not
			// written yet".
			return new DESUtil(app).decryptFile(name, "changeme");
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void syncReloadsShowsAndCaches() {
		// Committed before start() so the list already reads it when it is first built, and a
		// signature shows after the name.
		prefs.edit().putBoolean("enable_signature", true).commit(); // the settings switch: signatures in the list
		start();
		File contacts = app.getFileStreamPath("contacts_ZN8K2M4T7A.dat");
		File perferences = app.getFileStreamPath("perferences_ZN8K2M4T7A.dat");
		Server.waitFor("the first load's cache", () -> cache(contacts.getName()) != null && cache(perferences.getName()) != null);
		// Both files are deleted so that only the sync can recreate them; the wait after the click
		// relies on this.
		assertTrue(contacts.delete() && perferences.delete());
		// Before the sync the sixth row has no signature, so the signature in the last row check
		// can only come from the reload.
		assertEquals("Z 张伟", rows().split("\\|")[5]);

		// meanwhile 张伟's signature is saved on the server, as his signature screen does
		new Api().signature(dev.imei, dev.imsi, dev.imsi2, dev.mac, "", "", "出差中", "ZN8K2M4T7A");
		// Waiting for the server to record the call means the sync's preferences load will already
		// see the new signature.
		Server.waitFor("the signature", () -> server.server.received("/api/perferences/signature").size() == 1);

		// Counts taken now, so the checks below show that one click makes exactly one request of
		// each kind.
		int loads = server.server.received("/api/contacts").size(), perfLoads = server.server.received("/api/perferences/list").size();
		center.findViewById(R.id.sync).performClick();
		Server.waitFor("the sync's cache files", () -> cache(contacts.getName()) != null && cache(perferences.getName()) != null);
		assertEquals(loads + 1, server.server.received("/api/contacts").size());
		assertEquals(perfLoads + 1, server.server.received("/api/perferences/list").size());
		assertEquals("C 陈静|H 黄磊|L 李娜|S 孙丽|W 王强|Z 张伟 出差中", rows());
		// The contacts cache holds the server's JSON, including the department group name and the
		// employees under it.
		assertTrue(cache(contacts.getName()).contains("\"Name\":\"研发部\"") && cache(contacts.getName()).contains("孙丽"));
		assertTrue(cache(perferences.getName()).contains("出差中"));
	}

	@Test
	public void aSyncAnsweredAfterTheListWasLeftKeepsTheNewScreen() {
		start();
		File contacts = app.getFileStreamPath("contacts_ZN8K2M4T7A.dat");
		Server.waitFor("the first load's cache", () -> cache(contacts.getName()) != null);
		assertTrue(contacts.delete());
		ListView menu = (ListView) main.findViewById(R.id.left_frame).findViewById(android.R.id.list);
		// Settings is the fourth item from the end of the side menu.
		int setting = menu.getAdapter().getCount() - 4;
		center.findViewById(R.id.sync).performClick();
		// The menu click goes in before the sync's answer arrives; the answer then reaches a list
		// that is no longer shown.
		menu.performItemClick(null, setting, menu.getItemIdAtPosition(setting)); // 设置, before the answer
		Server.waitFor("the sync's cache", () -> cache(contacts.getName()) != null);
		// The settings layout is still in the center frame after the answer, so the answer did not
		// bring back the list.
		assertTrue("the settings screen stays", center.findViewById(R.id.layout_check_version) != null);
	}

	@Test
	public void searchingBeforeAnyContactsLoadedShowsNothing() {
		// No auth code is stored, so nothing is loaded and the list never gets an adapter.
		server.server.stop(); // offline, as the splash's network error opens the main screen
		prefs.edit().putBoolean("is_first_launche", false).putInt("versioncode", 1).commit();
		center = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.center_frame);
		((EditText) center.findViewById(R.id.search)).setText("李");
		// The search must not create an adapter or fail when there are no contacts to filter.
		assertEquals(null, ((ListView) center.findViewById(android.R.id.list)).getAdapter());
	}

	@Test
	public void anEmployeeWithoutPinyinLeavesTheOthersSorted() throws Exception {
		// Only ID and Pinyin are given; Customer is read from JSON just as it would be from the
		// server, with everyone in the Ungrouped group.
		Customer customer = new ObjectMapper().readValue("{\"Ungrouped\":[{\"ID\":1,\"Pinyin\":\"zhangwei\"},"
				+ "{\"ID\":2,\"Pinyin\":\"\"},{\"ID\":3,\"Pinyin\":\"chenjing\"}]}", Customer.class);
		EmployeeManager.getInstance().setCustomer(customer);
		StringBuilder ids = new StringBuilder();
		for (Employee e : EmployeeManager.getInstance().getEmployees(0))
			ids.append(e.id);
		// An empty pinyin sorts before every letter, so ID 2 comes first, then "chenjing" (3) and
		// "zhangwei" (1).
		assertEquals("231", ids.toString());
	}
}
