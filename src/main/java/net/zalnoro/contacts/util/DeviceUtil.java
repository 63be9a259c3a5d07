/*
 * Gathers device identifiers into a DeviceInfo: IMEI, subscriber ID, line number, Wi-Fi MAC and
 * model, each read in its own try block so that one failed read leaves only that field unset.
 */
package net.zalnoro.contacts.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import net.zalnoro.contacts.bean.DeviceInfo;

public class DeviceUtil {
	/**
	 * 取得设备信息
	 * 
	 * @param context 上下文
	 * @return 无法获取返回null
	 */
	public static DeviceInfo getDeviceInfo(Context context) {
		DeviceInfo info = null;
		try {
			TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			info = new DeviceInfo();
			try {
				info.imei = phoneMgr.getDeviceId();
			} catch (Exception e) {
			}
			try {
				info.imsi = phoneMgr.getSubscriberId();
			} catch (Exception e) {
			}
			try {
				info.imsi2 = phoneMgr.getLine1Number();
				// A number such as +15551234 is stored as 15551234, while null or empty values are
				// kept as returned.
				if (info.imsi2 != null && !info.imsi2.equals("") && info.imsi2.startsWith("+")) {
					info.imsi2 = info.imsi2.substring(1);
				}
			} catch (Exception e) {
			}
			try {
				info.mac = getMAC(context);
			} catch (Exception e) {
			}
			try {
				info.model = Build.MODEL;
			} catch (Exception e) {
			}
		} catch (Exception e) {
			// This is reached only when an outer step throws, such as a null Context, because
			// every inner failure is swallowed.
			e.printStackTrace();
			return null;
		}
		return info;
	}

	/**
	 * 获取设备MAC
	 * 
	 * @param context 上下文
	 * @return 返回设备MAC
	 */
	public static String getMAC(Context context) {
		// If the lookup fails, the empty initial value is returned, while a null from
		// getMacAddress comes back as null.
		String mac = "";
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			mac = wi.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}
}
