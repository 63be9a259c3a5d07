package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.view.SlidingMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The about screen, reached from the side menu's last row. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE);

	/** 张伟 has joined; the main screen opens, the menu button, then 关于. Returns the center. */
	private View about() {
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		prefs.edit().putInt("empid", 1).putBoolean("is_first_launche", false).putInt("versioncode", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.center_frame).findViewById(R.id.left).performClick();
		ShadowLooper.idleMainLooper();
		ListView menu = (ListView) main.findViewById(R.id.left_frame).findViewById(android.R.id.list);
		int last = menu.getAdapter().getCount() - 1;
		assertEquals("关于", ((TextView) menu.getAdapter().getView(last, null, menu).findViewById(R.id.item)).getText());
		menu.performItemClick(null, last, menu.getItemIdAtPosition(last));
		ShadowLooper.idleMainLooper();
		assertFalse("the menu closes", ((SlidingMenu) main.findViewById(R.id.slidingMenu)).isLeftVisible());
		return main.findViewById(R.id.center_frame);
	}

	@Test
	public void showsVersionAndStoredAuthCode() {
		prefs.edit().putString("authcode", "ZN8K2M4T7A").commit();
		View about = about();
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about)).getText().toString());
		TextView code = (TextView) about.findViewById(R.id.text_about_authcode);
		assertEquals("ZN8K2M4T7A", code.getText().toString());
		assertEquals(View.VISIBLE, code.getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.text_about_show).getVisibility());
	}

	@Test
	public void noStoredAuthCodeHidesItsLine() {
		View about = about();
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about)).getText().toString());
		assertEquals(View.GONE, about.findViewById(R.id.text_about_authcode).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.text_about_show).getVisibility());
	}
}
