/*
 * Shows that the call overlay works after a restart, using only the encrypted cache. The main
 * screen first loads contacts and writes both cache files; the EmployeeManager singleton is then
 * cleared by reflection, and the boot broadcast must start IncomingService, which reloads the six
 * employees from the cache. Call states set through the TelephonyManager shadow drive the overlay,
 * which is found among the window manager's views by its TYPE_PHONE window type. PhoneBook stands
 * in for the phone's own contacts, so a number saved there gets no overlay.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.broadcast.IncomingService;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DESUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** After boot the service loads the encrypted cache; a ringing employee's number shows a draggable name. */
@RunWith(RobolectricTestRunner.class)
public class IncomingServiceTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();

	/** The phone's own contacts: 黄磊's number is saved there. */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { "黄磊", "13800000005", 1 });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Decrypts with the app's key; true once the file exists and decrypts without error.
	 */
	private static boolean cached(DESUtil des, String file) {
		try {
			des.decryptFile(file, "changeme");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The call overlay among the window manager's views (the main screen's window is there too). */
	private static View overlay(ShadowWindowManagerImpl windows) {
		for (View view : windows.getViews())
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE)
				return view;
		return null;
	}

	@Test
	public void ringingEmployeeShowsDraggableNameUntilIdle() throws Exception {
		// Registers PhoneBook under the contacts authority so the service's lookups reach it.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		// logged in: the main screen loads the contacts and writes both encrypted caches
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		SharedPreferences prefs = app.getSharedPreferences("contacts", 0);
		prefs.edit().putString("authcode", "ZN8K2M4T7A").putBoolean("is_first_launche", false).putInt("versioncode", 1)
				.commit();
		// The main screen is built only so it loads the contacts and writes the caches; its
		// instance is not needed again.
		Robolectric.buildActivity(MainActivity.class).setup();
		DESUtil des = new DESUtil(app);
		Server.waitFor("caches written", () -> cached(des, "contacts_ZN8K2M4T7A.dat")
				&& cached(des, "perferences_ZN8K2M4T7A.dat"));
		// the phone restarts: nothing in memory
		Field instance = EmployeeManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The boot receiver must have asked for IncomingService; the service is then created by
		// hand from that same intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IncomingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(IncomingService.class, started).create();
		Server.waitFor("service loaded the cache", () -> EmployeeManager.getInstance().getEmployees(0) != null);
		assertEquals(6, EmployeeManager.getInstance().getEmployees(0).size());

		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
		// Setting the call state tells the registered phone listener about the call, so the
		// overlay is checked right after without idling.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000004");
		TextView overlay = (TextView) overlay(windows);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(overlay.getText().toString(), overlay.getText().toString().contains("陈静"));

		// dragged by 30 right and 10 up; the position is stored when the finger lifts
		long t = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 130, 190, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 130, 190, 0));
		// The stored offset is the finger's move, not its position: 130 − 100 = 30 and 190 − 200 =
		// −10.
		assertEquals(30, prefs.getInt("incomingX", -1));
		assertEquals(-10, prefs.getInt("incomingY", -1));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Idle detaches the overlay window instead of just hiding it.
		assertNull("idle removes the overlay", overlay(windows));

		// the next call shows it where it was left
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000004");
		// The new overlay starts at the stored offsets.
		WindowManager.LayoutParams kept = (WindowManager.LayoutParams) overlay(windows).getLayoutParams();
		assertEquals(30, kept.x);
		assertEquals(-10, kept.y);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		// an employee who is also in the phone's contacts: no name shown
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000005");
		// The window is still added for this number but hidden, so overlay(windows) is not null
		// here.
		assertEquals(View.GONE, overlay(windows).getVisibility());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		// a second call waits while the first is answered: its name replaces the first, and idle removes it
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000004");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		// Ringing again while off hook replaces the first name; one idle then has to remove every
		// overlay left.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertNull("idle removes every overlay", overlay(windows));
	}
}
