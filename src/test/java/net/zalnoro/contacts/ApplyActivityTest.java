package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.zalnoro.contacts.activity.ApplyActivity;
import net.zalnoro.contacts.activity.AuditActivity;
import net.zalnoro.contacts.activity.HelpActivity;
import net.zalnoro.contacts.activity.RegistActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Apply to join a company. */
@RunWith(RobolectricTestRunner.class)
public class ApplyActivityTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE);

	private static void fill(ApplyActivity a, String code, String name, String mobile) {
		((EditText) a.findViewById(R.id.edit_company_code)).setText(code);
		((EditText) a.findViewById(R.id.edit_name)).setText(name);
		((EditText) a.findViewById(R.id.edit_phone_num)).setText(mobile);
		a.findViewById(R.id.button_submit).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void checksTheFieldsThenAppliesAndOpensTheAudit() {
		ApplyActivity a = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		assertEquals("no account yet: no back button", View.GONE, a.findViewById(R.id.button_back).getVisibility());

		fill(a, " ", "张伟", "13800000001");
		assertEquals("企业验证码不能为空", ShadowToast.getTextOfLatestToast());
		fill(a, "ZN8K2M4T7A", "", "");
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		fill(a, "ZN8K2M4T7A", "张伟", " ");
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue("nothing sent while a field is empty", server.server.received("/api/contacts/apply").isEmpty());

		fill(a, "BADCODE000", "张伟", "13800000001");
		Server.waitFor("the invalid-code toast", () -> "企业认证码无效，请联系企业管理员".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		fill(a, " ZN8K2M4T7A ", "张伟", "13800000001");
		Server.waitFor("AuditActivity to open", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AuditActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromApply", false));
		assertTrue(a.isFinishing());

		List<Map<String, String>> sent = server.server.received("/api/contacts/apply");
		Map<String, String> last = sent.get(sent.size() - 1);
		assertEquals("ZN8K2M4T7A", last.get("authcode"));
		assertEquals("张伟", last.get("name"));
		assertEquals("13800000001", last.get("mobile"));
		assertEquals("北京知诺科技有限公司", prefs.getString("company", null));
		assertEquals("ZN8K2M4T7A", prefs.getString("companyCode", null));
		assertEquals("ZN8K2M4T7A", prefs.getString("waitauthcode", null));
		assertEquals("the new alias is stored when none was", last.get("alias"), prefs.getString("alias", null));
		assertTrue(last.get("alias").matches("[0-9a-f]{32}"));
	}

	@Test
	public void keepsAnExistingAliasAndOpensHelpAndRegistration() {
		prefs.edit().putString("authcode", "ZN8K2M4T7A").putString("alias", "oldalias").commit();
		ApplyActivity a = Robolectric.buildActivity(ApplyActivity.class).setup().get();
		assertEquals("an account exists: back button shown", View.VISIBLE, a.findViewById(R.id.button_back).getVisibility());

		a.findViewById(R.id.help).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		TextView link = a.findViewById(R.id.text_link);
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
		assertEquals("one link in the text", 1, spans.length);
		spans[0].onClick(link);
		assertEquals(RegistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		fill(a, "ZN8K2M4T7A", "新人", "13899999999");
		Server.waitFor("AuditActivity to open", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(AuditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("an existing alias is kept", "oldalias", prefs.getString("alias", null));
		assertEquals("ZN8K2M4T7A", prefs.getString("waitauthcode", null));
	}
}
