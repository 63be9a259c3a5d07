/*
 * Checks the my-info screen. After Server.login, the settings row opens MyInfoActivity with the
 * employee's name and department. The signature screen refuses an empty entry and saves a trimmed
 * one through the server. A PNG picked as an avatar is uploaded and then served back byte for
 * byte. Activities the app starts are caught from Robolectric's started-activity queue and built
 * by hand from the captured intent. Results are fed back with receiveResult, since nothing
 * delivers them on its own.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.activity.MyInfoActivity;
import net.zalnoro.contacts.activity.SignatureActivity;
import net.zalnoro.contacts.bean.Category;
import net.zalnoro.contacts.bean.ItemType;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.fragment.CategoryFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** My info — shows the logged-in employee, edits the signature, uploads an avatar. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
	@Rule
	public Server server = new Server();

	/** A 1x1 PNG, as a picker would hand over. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	/**
	 * Reads a TextView's text as a String; a view of another type fails with a ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheEmployeeEditsTheSignatureAndUploadsAnAvatar() throws Exception {
		Server.login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the contacts are in EmployeeManager before the menu is used.
		Server.waitFor("contacts loaded", () -> EmployeeManager.getInstance().getEmployees(0) != null);
		ListView menu = ((CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_frame)).getListView();
		// Every SETTING row is clicked; every menu row must be a Category here, or the cast fails.
		for (int i = 0; i < menu.getCount(); i++)
			if (((Category) menu.getItemAtPosition(i)).getType() == ItemType.SETTING)
				menu.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.center_frame);
		// The settings fragment's my-info row starts MyInfoActivity, whose intent is then built
		// into an activity by hand.
		settings.getView().findViewById(R.id.layout_myinfo).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MyInfoActivity.class.getName(), open.getComponent().getClassName());
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, open).setup().get();
		assertEquals("张伟", text(info, R.id.text_name));
		// Department and job are shown on one line, joined with " | ".
		assertEquals("研发部 | 技术总监", text(info, R.id.text_department));

		// the signature: an empty one is refused, a new one is saved and shown
		info.findViewById(R.id.layout_signature).performClick();
		ShadowActivity.IntentForResult forSignature = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(SignatureActivity.class.getName(), forSignature.intent.getComponent().getClassName());
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, forSignature.intent).setup().get();
		// Submitting with the field empty only toasts; nothing reaches the signature endpoint.
		signature.findViewById(R.id.button_submit).performClick();
		assertEquals("请输入签名的内容", ShadowToast.getTextOfLatestToast());
		assertTrue(server.server.received("/api/perferences/signature").isEmpty());
		((EditText) signature.findViewById(R.id.edit_signature)).setText(" 新的一天 ");
		signature.findViewById(R.id.button_submit).performClick();
		// The save is asynchronous, and the signature screen finishes only once the server has
		// answered.
		Server.waitFor("signature saved", signature::isFinishing);
		assertEquals("保存签名成功", ShadowToast.getTextOfLatestToast());
		assertEquals("新的一天", server.server.received("/api/perferences/signature").get(0).get("signature"));
		assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
		// The result must be delivered by hand before MyInfoActivity shows the new signature.
		shadowOf(info).receiveResult(forSignature.intent, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
		assertEquals("新的一天", text(info, R.id.text_sign));

		// the avatar: the picker's PNG is uploaded and the server serves it at the employee's new url
		info.findViewById(R.id.image_edit).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked image is written into the app's cache and handed back as a file Uri, the way
		// a picker's result would carry it.
		File png = new File(info.getCacheDir(), "picked.png");
		Files.write(png.toPath(), PNG);
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		String success = info.getString(R.string.set_avatar_success);
		// The success string is read from the app's resources, so the wait matches whatever text
		// that resource holds.
		Server.waitFor("avatar uploaded", () -> success.equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> uploads = server.server.received("/api/contacts/avatar");
		assertEquals(1, uploads.size());
		// The upload is sent under the logged-in auth code.
		assertEquals("ZN8K2M4T7A", uploads.get(0).get("authcode"));
		// After the upload, the app holds the employee's new avatar path. Fetching it from the
		// server must return exactly the picked bytes.
		String url = EmployeeManager.getInstance().getEmployee().avaterUrl;
		try (InputStream served = new URL("http://contacts-server.example" + url).openStream()) {
			assertArrayEquals(PNG, served.readAllBytes());
		}
	}
}
