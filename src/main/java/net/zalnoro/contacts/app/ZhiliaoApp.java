/*
 * Starts JPush when the application is created, registers this device's push alias and tags with
 * it, and reports the outcome to the app server through Api. setAlias and setTags store what they
 * request, and then the matching TagAliasCallback runs. A zero result sends the alias, or the tags
 * joined with commas, to the server with the device identifiers and notifies the optional
 * listener. Any other result goes to logAliasTagsError, which logs it to the server and, on a
 * timeout, asks again with the stored value.
 */
package net.zalnoro.contacts.app;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.HashSet;
import java.util.Set;

import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.listeners.OnAliasListener;
import net.zalnoro.contacts.listeners.OnTagsListener;
import net.zalnoro.contacts.util.DeviceUtil;

public class ZhiliaoApp extends Application {

	/**
	 * The last values requested from JPush; the timeout branch sends these again, so they are
	 * stored before the JPush call.
	 */
	private String mAlias = null;
	private Set<String> mTags = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// JPush
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
    }
	
	private OnAliasListener mOnAliasListener;
	private OnTagsListener mOnTagsListener;
	
	public void setOnAliasListener(OnAliasListener l) {
		mOnAliasListener = l;
	}
	
	public void setOnTagsListener(OnTagsListener l) {
		mOnTagsListener = l;
	}
	
	/**
	 * The single Api instance used for every alias, tag and log report made by this application.
	 */
	private Api mApi = new Api();
	
	private TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int result, String alias, Set<String> tags) {
			DeviceInfo dev = DeviceUtil.getDeviceInfo(ZhiliaoApp.this);
			// Zero means JPush accepted the alias; the server report is sent before the listener
			// is told.
			if (result == 0) {
				submitAlias(dev, alias);
				if (mOnAliasListener != null)
					mOnAliasListener.onRegistered(alias);
			} else {
				logAliasTagsError(dev, true, result);
			}
		}
		
	};
	public void setAlias(String alias) {
		mAlias = alias;
		JPushInterface.setAlias(this, alias, mAliasCallback);
	}
	/**
	 * Uses the caller's callback instead of mAliasCallback or mTagCallback, so clearing never
	 * triggers a server report or a retry.
	 */
	public void cancelAliasAndTags(TagAliasCallback callback) {
		Set<String> empty = new HashSet<String>();
		JPushInterface.setAliasAndTags(this, "", empty, callback);
	}
	private void submitAlias(DeviceInfo dev, String alias) {
		mApi.alias(dev.imei, dev.imsi, dev.imsi2, dev.mac, alias);
	}
	
	private TagAliasCallback mTagCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int result, String alias, Set<String> tags) {
			DeviceInfo dev = DeviceUtil.getDeviceInfo(ZhiliaoApp.this);
			if (result == 0) {
				submitTags(dev, tags);
				if (mOnTagsListener != null)
					mOnTagsListener.onRegistered(tags);
			} else {
				logAliasTagsError(dev, false, result);
			}
			
		}
		
	};
	public void setTags(Set<String> tags) {
		// The filtered set, not the raw one, is stored and sent, so a retry after a timeout
		// repeats exactly what JPush was given.
		mTags = JPushInterface.filterValidTags(tags);
		JPushInterface.setTags(this, mTags, mTagCallback);
	}
	private void submitTags(DeviceInfo dev, Set<String> tagSet) {
		if (tagSet != null) {
			// Joins the tags with commas: {a, b} builds "a,b," and the trailing comma is cut to
			// give "a,b", in the set's iteration order. An empty set stays "" and is still sent; a
			// null set sends nothing.
			String tags = "";
			for (String tag : tagSet) {
				tags += tag +",";
			}
			if (!tags.equals("")) {
				tags = tags.substring(0, tags.length()-1);
			}
			mApi.tags(dev.imei, dev.imsi, dev.imsi2, dev.mac, tags, "");
		}
	}
	/**
	 * 将 JPush 的错误码上报到服务器；6002 (超时) 时重新设置
	 * 
	 * @param dev
	 * @param isAlias
	 * @param result
	 */
	private void logAliasTagsError(DeviceInfo dev, boolean isAlias, int result) {
		// Every branch only logs to the server except 6002, which also retries; codes outside 6001
		// to 6008 are neither logged nor retried.
		if (result == 6001) {
			// 无效的设置，tag/alias 不应参数都为 null 
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "无效的设置，tag/alias 不应参数都为 null");
		} else if (result == 6002) {
			// 设置超时 建议重试
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_WARN, "设置"+(isAlias ? "别名"  : "标签") + "超时，正在重试");
			// The retry goes back through setAlias or setTags, so its result reaches the same
			// callback, and each further timeout retries again.
			if (isAlias) {
				setAlias(mAlias);
			} else {
				setTags(mTags);
			}
		} else if (result == 6003) {
			// alias 字符串不合法 
			// 有效的标签组成：字母（区分大小写）、数字、下划线、汉字。 
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "alias 字符串不合法，有效的标签组成：字母（区分大小写）、数字、下划线、汉字。");
		} else if (result == 6004) {
			// alias 超长
			// 最多 40 个字节
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "alias 超长。最多 40 个字节");
		} else if (result == 6005) {
			// 某一个 tag 字符串不合法
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "某一个 tag 字符串不合法");
		} else if (result == 6006) {
			// 某一个 tag 超长
			// 一个 tag 最多 40 个字符
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "某一个 tag 超长。一个 tag 最多 40 个字符");
		} else if (result == 6007) {
			// tags 数量超出限制
			// 最多 100 个
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "tags 数量超出限制。最多 100 个");
		} else if (result == 6008) {
			// tag/alias 超出总长度限制
			mApi.log(dev.imei, dev.imsi, dev.imsi2, dev.mac, Api.LOG_ERROR, "tag/alias 超出总长度限制。总长度最多 1K 字节");
		} 
	}
	
}
