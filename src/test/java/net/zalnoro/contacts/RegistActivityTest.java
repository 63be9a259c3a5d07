/*
 * Covers company registration on RegistActivity. The first test walks the client-side checks,
 * which toast the first empty field and send nothing. It also checks the password field's filter
 * and show/hide toggle, then waits for the toast of each refusal the server returns. The second
 * test registers successfully and follows the new auth code through PresentationActivity and
 * IntroduceActivity to a login with it, checking what the app stores in the "contacts" preferences
 * along the way. submit fills the fields in FIELDS order, so its arguments must come in that
 * order.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.zalnoro.contacts.activity.IntroduceActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.activity.PresentationActivity;
import net.zalnoro.contacts.activity.RegistActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Register a company. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app writes its account values to.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE);

	/**
	 * Field ids in the order submit takes its values; extra values are ignored, and fewer than six
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] FIELDS = { R.id.edit_regist_email, R.id.edit_regist_password, R.id.edit_regist_companyname,
			R.id.edit_regist_contact, R.id.edit_regist_phone, R.id.edit_regist_persentercode };

	/** Fills the form (email, password, company, contact, phone, presenter code) and submits it. */
	private static void submit(Activity a, String... values) {
		for (int i = 0; i < FIELDS.length; i++)
			((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
		a.findViewById(R.id.button_regist_submit).performClick();
		// Idles once, so a toast posted by the click is shown before the caller reads it.
		ShadowLooper.idleMainLooper();
	}

	private static void toasts(String text) {
		// Server refusals arrive later, so the test waits for the toast text instead of reading it
		// at once.
		Server.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void checksTheFormAndToastsEachServerRefusal() {
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();

		// Only the first empty field is toasted, and each call below fills one more, walking the
		// checks in order.
		submit(a, "", "abc123", "测试公司", "赵六", "13912345678", "");
		assertEquals("验证邮箱不能为空", ShadowToast.getTextOfLatestToast());
		// The password filter drops the lone space, leaving the field empty.
		submit(a, "new@corp.example", " ", "测试公司", "赵六", "13912345678", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		submit(a, "new@corp.example", "abc123", "", "", "", "");
		assertEquals("公司名称不能为空", ShadowToast.getTextOfLatestToast());
		submit(a, "new@corp.example", "abc123", "测试公司", "", "", "");
		assertEquals("联系人不能为空", ShadowToast.getTextOfLatestToast());
		submit(a, "new@corp.example", "abc123", "测试公司", "赵六", "", "");
		assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue("nothing sent while a field is empty", server.server.received("/api/contacts/registercompany").isEmpty());

		EditText password = a.findViewById(R.id.edit_regist_password);
		// Spaces, punctuation, the underscore and the accented letter are all dropped, leaving
		// abc1.
		password.setText("ab c!1_é");
		assertEquals("letters and digits only", "abc1", password.getText().toString());
		TextView hide = a.findViewById(R.id.button_hide_password);
		// Each tap toggles between plain text and password input; the button label then names the
		// opposite action.
		hide.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		assertEquals("隐藏", hide.getText().toString());
		hide.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		assertEquals("显示", hide.getText().toString());

		submit(a, "not-an-email", "abc123", "测试公司", "赵六", "13912345678", "");
		// From here every form passes the client checks and reaches the server. The server refuses
		// each one with a status, noted after each call, and the test waits for that status's
		// toast.
		toasts("邮箱格式错误"); // 17
		submit(a, "admin@zhinuo.example", "abc123", "测试公司", "赵六", "13912345678", "");
		toasts("邮箱已被使用"); // 18
		submit(a, "new@corp.example", "abc", "测试公司", "赵六", "13912345678", "");
		toasts("密码格式错误"); // 19
		submit(a, "new@corp.example", "abc123", "测试公司", "赵六", "139-1234", "");
		toasts("联系电话格式错误"); // 22
		submit(a, "new@corp.example", "abc123", "测试公司", "赵六", "13912345678", "NOSUCHCODE");
		toasts("认证码不存在"); // 23
		// Five requests for five refusals: every form that passed the client checks was sent.
		assertEquals(5, server.server.received("/api/contacts/registercompany").size());
		// 20 and 21: the stand-in refuses only an empty company name or contact, which the form
		// stops first, so these two answers are delivered as Api delivers them.
		a.onRegist(false, null, 20, "公司名称格式错误", null);
		assertEquals("公司名称格式错误", ShadowToast.getTextOfLatestToast());
		a.onRegist(false, null, 21, "联系人格式错误", null);
		assertEquals("联系人格式错误", ShadowToast.getTextOfLatestToast());
		// A refusal leaves the registration screen open.
		assertTrue(!a.isFinishing());
	}

	@Test
	public void registersShowsTheNewCodeAndLogsInWithIt() {
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// The presenter code is an existing company's auth code, so this registration is accepted.
		submit(a, "new@corp.example", "abc123", "测试公司", "赵六", "13912345678", "ZN8K2M4T7A");
		// On success the screen starts PresentationActivity, sets RESULT_OK and finishes.
		Server.waitFor("PresentationActivity to open", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals(PresentationActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		Map<String, String> sent = server.server.received("/api/contacts/registercompany").get(0);
		assertEquals("测试公司", sent.get("name"));
		assertEquals("赵六", sent.get("contactname"));
		assertEquals("ZN8K2M4T7A", sent.get("presentercode"));
		// The server issues a new 10-character code that differs from the presenter code.
		String code = shown.getStringExtra("companyCode");
		assertTrue("a new 10-character auth code: " + code, code != null && code.length() == 10 && !code.equals("ZN8K2M4T7A"));
		// The app stores the alias it sent, the company name and the new code.
		assertEquals(sent.get("alias"), prefs.getString("alias", null));
		assertEquals("测试公司", prefs.getString("company", null));
		assertEquals(code, prefs.getString("companyCode", null));

		PresentationActivity p = Robolectric.buildActivity(PresentationActivity.class, shown).setup().get();
		assertEquals(code, ((TextView) p.findViewById(R.id.text_presentation_authcode)).getText().toString());
		assertEquals("测试公司", ((TextView) p.findViewById(R.id.text_presentation_companyname)).getText().toString());
		// The go button leads to IntroduceActivity, whose own button then logs in and opens
		// MainActivity.
		p.findViewById(R.id.button_presentation_go).performClick();
		Intent intro = shadowOf(p).getNextStartedActivity();
		assertEquals(IntroduceActivity.class.getName(), intro.getComponent().getClassName());

		IntroduceActivity i = Robolectric.buildActivity(IntroduceActivity.class, intro).setup().get();
		i.findViewById(R.id.button_introduce_go).performClick();
		Server.waitFor("MainActivity to open", () -> shadowOf(i).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(i).getNextStartedActivity().getComponent().getClassName());
		// The login uses the new code, which the app stores as its authcode along with the empid
		// it gets back.
		assertEquals("logged in with the new code", code, server.server.received("/api/contacts/login").get(0).get("authcode"));
		assertEquals(code, prefs.getString("authcode", null));
		assertEquals("the contact is the company's first employee", 16, prefs.getInt("empid", -1));
		assertEquals(sent.get("alias"), prefs.getString("alias", null));
	}
}
