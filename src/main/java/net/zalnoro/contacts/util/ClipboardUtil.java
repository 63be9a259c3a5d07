/*
 * Puts a string on the system clipboard through the clipboard service of the given Context.
 */
package net.zalnoro.contacts.util;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardUtil {
	/**
	 * 复制文本信息到剪切板
	 * 
	 * @param context  上下文
	 * @param textStr 复制出去的文本
	 */
	public static void copyToClipboard(Context context, String textStr){
		ClipboardManager m = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		m.setText(textStr);
	}
}
