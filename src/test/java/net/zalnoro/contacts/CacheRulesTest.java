package net.zalnoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.zalnoro.contacts.util.DESUtil;
import net.zalnoro.contacts.util.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the caches rest on: the encrypted cache files and the ordered account set. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void encryptedCacheReadsBackOnlyWithTheKey() throws Exception {
		DESUtil des = new DESUtil(app);
		String json = "{\"Name\":\"知诺科技\",\"Count\":6}";
		des.encryptFile(json, "contacts_ZN8K2M4T7A.dat", "changeme");
		assertEquals(json, des.decryptFile("contacts_ZN8K2M4T7A.dat", "changeme"));
		try {
			des.decryptFile("contacts_ZN8K2M4T7A.dat", "wrongkey");
			fail("a wrong key must not read the cache");
		} catch (Exception expected) {
		}
	}

	@Test
	public void accountSetKeepsItsOrder() {
		SharedPreferences prefs = app.getSharedPreferences("contacts", 0);
		Set<String> accounts = new LinkedHashSet<String>(
				Arrays.asList("知诺科技,ZN8K2M4T7A", "新公司,AB23CD45EF", "海川贸易,HC3P9R5W1B"));
		SharedPreferencesHandler.putStringSet(prefs.edit(), "accounts", accounts).commit();
		assertEquals(new ArrayList<String>(accounts),
				new ArrayList<String>(SharedPreferencesHandler.getStringSet(prefs, "accounts", null)));
		assertEquals(null, SharedPreferencesHandler.getStringSet(prefs, "none", null));
	}
}
