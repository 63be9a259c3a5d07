/*
 * Opens an employee's card from the contact list and checks what the card shows and every intent
 * it starts. The first employee uploads a red 90×60 PNG through the app's own Api, so the avatar
 * the card fetches back can be recognised by its colour. open() clicks a list row, captures the
 * started intent and builds the card from it, exactly as the system would. click() pairs a button
 * press with the intent that press started, and the QQ checks switch activity resolution on and
 * then off again.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.zalnoro.contacts.activity.EmployeeActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.util.DeviceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** One employee's card, opened from the contact list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmployeeActivityTest {
	/**
	 * A fresh server per test; its request log is read to wait for the avatar upload.
	 */
	@Rule
	public Server server = new Server();

	/**
	 * A colour that the loading placeholder is unlikely to have, so a red pixel shows that the
	 * uploaded photo is the one displayed.
	 */
	private static final int RED = Color.rgb(200, 30, 40);
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Supplies the device identifier fields that the direct avatar upload needs.
	 */
	private final DeviceInfo dev = DeviceUtil.getDeviceInfo(app);

	/** The card the contact list opens for the employee in that row (sorted: 4 王强, 5 张伟). */
	private EmployeeActivity open(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.center_frame).findViewById(android.R.id.list);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		// The card is not started on its own under Robolectric; the intent is taken from the
		// shadow and built by hand below, so the card gets the same extras the list put in.
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(EmployeeActivity.class.getName(), card.getComponent().getClassName());
		return Robolectric.buildActivity(EmployeeActivity.class, card).setup().get();
	}

	private static String text(EmployeeActivity card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	private Intent click(EmployeeActivity card, int id) {
		card.findViewById(id).performClick();
		// Returns null if the press started no activity, so a later getAction() or getDataString()
		// would throw rather than pass.
		return shadowOf(card).getNextStartedActivity();
	}

	@Test
	public void cardShowsSetFieldsActsAndDrawsTheAvatarRound() {
		// 张伟 joins (accepted at once) and uploads a 90x60 photo through the app's Api
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		Bitmap photo = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
		// Every pixel is red, so any point inside the cropped square is red too.
		photo.eraseColor(RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		new Api().avatar(dev.imei, dev.imsi, dev.imsi2, dev.mac, "ZN8K2M4T7A", new ByteArrayInputStream(png.toByteArray()));
		// The upload must reach the server before the card asks for the avatar.
		Server.waitFor("the upload", () -> server.server.received("/api/contacts/avatar").size() == 1);
		// what the audit screen leaves: contacts in memory and the stored auth code
		Server.loadContacts("ZN8K2M4T7A");
		// The same prefs start() writes in ContactFragmentTest; without the first-launch flag the
		// guide would open instead of the list.
		app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putString("authcode", "ZN8K2M4T7A")
				.putInt("empid", 1).putBoolean("is_first_launche", false).putInt("versioncode", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Row 5 in pinyin order is the uploaded employee.
		EmployeeActivity card = open(main, 5);
		assertEquals("张伟", text(card, R.id.text_name));
		assertEquals("研发部 | 技术总监", text(card, R.id.text_department));
		assertEquals("13800000001", text(card, R.id.text_phonenum_show));
		assertEquals("13900000001", text(card, R.id.text_exphonenum_show));
		assertEquals("10001001", text(card, R.id.text_qqnum_show));
		assertEquals("zhangwei@zhinuo.example", text(card, R.id.text_email_show));
		assertEquals("1985-03-12", text(card, R.id.text_birthday_show));
		for (int row : new int[] { R.id.relative_phonenum, R.id.relative_exphonenum, R.id.relative_qqnum,
				R.id.relative_email, R.id.relative_birthday })
			assertEquals(View.VISIBLE, card.findViewById(row).getVisibility());

		ImageView head = (ImageView) card.findViewById(R.id.image_head);
		// Waits until the drawable is a bitmap whose point (30, 30) is red; before that the view
		// may still show the placeholder.
		Server.waitFor("the uploaded avatar, fetched from the server", () -> {
			Drawable d = head.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(30, 30) == RED;
		});
		Bitmap round = ((BitmapDrawable) head.getDrawable()).getBitmap();
		// A 90×60 photo is cut to its middle 60×60 square, the shorter side.
		assertEquals("the middle square", 60, round.getWidth());
		assertEquals(60, round.getHeight());
		// Pixel (1, 1) lies outside the circle drawn in the square, so a round avatar leaves it
		// fully transparent.
		assertEquals("drawn round: the corner is clear", 0, Color.alpha(round.getPixel(1, 1)));

		Intent call = click(card, R.id.image_phone);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		Intent sms = click(card, R.id.image_message);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("tel:13900000001", click(card, R.id.image_exphone).getDataString());
		assertEquals("smsto:13900000001", click(card, R.id.image_exmessage).getDataString());

		card.findViewById(R.id.relative_phonenum).performLongClick();
		assertEquals("13800000001", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// The long press also shows the copy toast, so the copy can be seen.
		assertEquals(app.getString(R.string.copy), ShadowToast.getTextOfLatestToast());

		Intent chooser = click(card, R.id.image_eamil);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.choose_mail_app), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The mail intent travels inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:zhangwei@zhinuo.example", mail.getDataString());

		Intent save = click(card, R.id.save);
		assertEquals(Intent.ACTION_INSERT, save.getAction());
		assertEquals("content://com.android.contacts/contacts", save.getDataString());
		assertEquals("张伟", save.getStringExtra(Insert.NAME));
		assertEquals("13800000001", save.getStringExtra(Insert.PHONE));
		assertEquals("13900000001", save.getStringExtra(Insert.SECONDARY_PHONE));
		assertEquals("zhangwei@zhinuo.example", save.getStringExtra(Insert.EMAIL));
		// The save intent maps the QQ number to IM_HANDLE and the emergency number to
		// SECONDARY_PHONE.
		assertEquals("10001001", save.getStringExtra(Insert.IM_HANDLE));

		// QQ: a phone without it says so; with it installed the QQ app opens
		shadowOf(app).checkActivities(true);
		card.findViewById(R.id.image_qq).performClick();
		assertEquals(app.getString(R.string.no_qq), ShadowToast.getTextOfLatestToast());
		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
		// After the activity is registered the same press resolves and starts it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(qq);
		assertEquals(qq, click(card, R.id.image_qq).getComponent());
		// Turned off again so the other card's presses below are not affected by resolution.
		shadowOf(app).checkActivities(false);

		// 王强 has no QQ and no emergency number: those rows stay hidden
		EmployeeActivity other = open(main, 4);
		assertEquals("王强", text(other, R.id.text_name));
		assertEquals(View.VISIBLE, other.findViewById(R.id.relative_phonenum).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.relative_qqnum).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.relative_exphonenum).getVisibility());
		Intent save2 = click(other, R.id.save);
		// Fields the employee lacks are left out of the save intent entirely, not sent as empty
		// strings.
		assertTrue(!save2.hasExtra(Insert.IM_HANDLE) && !save2.hasExtra(Insert.SECONDARY_PHONE));
	}
}
