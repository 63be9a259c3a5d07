/*
 * Saves a string set under one key as a JSON array string, which getStringSet parses back into a
 * LinkedHashSet.
 */
package net.zalnoro.contacts.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 按顺序保存字符串集合：集合存为一个JSON数组字符串
 */
public class SharedPreferencesHandler {

	public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String key, Set<String> values) {
		JSONArray array = new JSONArray();
		for (String value : values) {
			array.put(value);
		}
		// This only writes into the editor; the caller still has to commit or apply it.
		return editor.putString(key, array.toString());
	}

	/**
	 * Returns the values in the order they were put, or defValue when nothing is stored.
	 */
	public static Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defValue) {
		String json = prefs.getString(key, null);
		if (json == null)
			return defValue;
		try {
			JSONArray array = new JSONArray(json);
			Set<String> values = new LinkedHashSet<String>();
			for (int i = 0; i < array.length(); i++) {
				values.add(array.getString(i));
			}
			return values;
		} catch (JSONException e) {
			// A stored value that is not a JSON array of strings is treated as missing.
			return defValue;
		}
	}
}
