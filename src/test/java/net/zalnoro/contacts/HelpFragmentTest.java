/*
 * Covers the first-launch guide in the main screen and the stand-alone help screen. The guide test
 * stores an auth code but no first-launch flag, so MainActivity puts HelpFragment in the center
 * frame; moving the pager swaps which indicator dot uses the focused drawable, and the enjoy
 * button replaces the guide with the contact list and writes the flags. The second test reads the
 * coloured spans of the help text and the intent of the website button.
 */
package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zalnoro.contacts.activity.HelpActivity;
import net.zalnoro.contacts.activity.MainActivity;
import net.zalnoro.contacts.fragment.ContactFragment;
import net.zalnoro.contacts.fragment.HelpFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The first launch shows the guide; dots follow the page; enjoy opens all persons and stores the flag. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
	@Rule
	public Server server = new Server();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Identifies a dot by the drawable resource its background was inflated from, so focus can be
	 * checked without reading pixels.
	 */
	private static int dot(ViewGroup dots, int i) {
		return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstLaunchGuideDotsFollowAndEnjoyOpensAllPersons() {
		server.apply("ZN8K2M4T7A", "张伟", "13800000001", "");
		SharedPreferences prefs = app.getSharedPreferences("contacts", 0);
		// Leaving is_first_launche out is what makes MainActivity show the guide.
		prefs.edit().putString("authcode", "ZN8K2M4T7A").commit(); // is_first_launche not stored
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the pending fragment transaction before the center frame is inspected.
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof HelpFragment);

		ViewGroup dots = (ViewGroup) main.findViewById(R.id.viewGroup);
		ViewPager pages = (ViewPager) main.findViewById(R.id.guidePages);
		assertEquals(3, dots.getChildCount());
		// Before any swipe only the first of the three dots is focused.
		assertEquals(R.drawable.ic_page_indicator_focused, dot(dots, 0));
		pages.setCurrentItem(2);
		// The page change is handled on the main looper, so the dots are updated only after it
		// idles.
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ic_page_indicator, dot(dots, 0));
		assertEquals(R.drawable.ic_page_indicator, dot(dots, 1));
		assertEquals(R.drawable.ic_page_indicator_focused, dot(dots, 2));

		main.findViewById(R.id.img_enjoy).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof ContactFragment);
		assertFalse(prefs.getBoolean("is_first_launche", true));
		// Enjoy stores both the flag and the version code, which the other tests commit by hand to
		// skip the guide.
		assertEquals(1, prefs.getInt("versioncode", 0));
	}

	@Test
	public void helpActivityColoursItsIntroAndOpensTheWebsite() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Spanned intro = (Spanned) ((TextView) help.findViewById(R.id.text_help_introduce)).getText();
		ForegroundColorSpan[] spans = intro.getSpans(0, intro.length(), ForegroundColorSpan.class);
		// A TreeSet of strings sorts the ranges lexically, so "8-12" comes after "13-16" and
		// "17-19"; the expected string follows that order, not span order.
		java.util.Set<String> ranges = new java.util.TreeSet<String>();
		for (ForegroundColorSpan span : spans) {
			// Every span uses the same orange.
			assertEquals(Color.rgb(0xff, 0x9c, 0x00), span.getForegroundColor());
			ranges.add(intro.getSpanStart(span) + "-" + intro.getSpanEnd(span));
		}
		assertEquals("[13-16, 17-19, 8-12]", ranges.toString());

		help.findViewById(R.id.button_intnet_go).performClick();
		Intent web = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://contacts-server.example", web.getData().toString());
	}
}
