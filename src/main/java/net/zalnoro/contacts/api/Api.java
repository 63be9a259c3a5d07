/*
 * Wraps the contacts server's HTTP endpoints. Each public request method packs the device
 * identifiers (imei, imsi, imsi2, mac) and any call-specific fields into a string map, then passes
 * it with an event number and URL to the inherited beginRequest or beginUpload. The base class
 * later reports back through onData or onError with that same event number, and the switches at
 * the bottom route each result to a per-call parser and its registered listener. Every parser
 * reads a JSON envelope of IsSuccess, ReturnValue, ErrorCode and ErrorReason, and maps ReturnValue
 * with Jackson on success. Any parse failure is reported as DataError.
 */
package net.zalnoro.contacts.api;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zalnoro.contacts.api.listeners.OnAccountListener;
import net.zalnoro.contacts.api.listeners.OnApplyListener;
import net.zalnoro.contacts.api.listeners.OnAvatarListener;
import net.zalnoro.contacts.api.listeners.OnContactsListener;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.api.listeners.OnLogoutListener;
import net.zalnoro.contacts.api.listeners.OnPerferenceListener;
import net.zalnoro.contacts.api.listeners.OnPerferencesListener;
import net.zalnoro.contacts.api.listeners.OnRegistListener;
import net.zalnoro.contacts.api.listeners.OnSignatureListener;
import net.zalnoro.contacts.bean.ApplyResult;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.bean.RegistResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Api extends HttpHelper {

	private static final String TAG = "contacts/api";

	/**
	 * Severity values meant for the level argument of log, where they are sent as decimal text;
	 * for example, LOG_WARN goes out as "2".
	 */
	public static final int LOG_DEBUG = 0;

	public static final int LOG_INFO = 1;

	public static final int LOG_WARN = 2;

	public static final int LOG_ERROR = 3;

	public static final int LOG_FATAL = 4;

	/**
	 * Event numbers tag each request so that the shared onData and onError callbacks know which
	 * parser and listener to use. They run consecutively from 1 up to EVENT_ACCOUNT at 13, and
	 * must stay distinct for the switches to route correctly.
	 */
	private static final int EVENT_LOGIN = 1;

	private static final int EVENT_LOGOUT = EVENT_LOGIN + 1;

	private static final int EVENT_CONTACTS = EVENT_LOGOUT + 1;

	private static final int EVENT_APPLY = EVENT_CONTACTS + 1;

	private static final int EVENT_AVATAR = EVENT_APPLY + 1;

	private static final int EVENT_ALIAS = EVENT_AVATAR + 1;

	private static final int EVENT_TAGS = EVENT_ALIAS + 1;

	private static final int EVENT_LOG = EVENT_TAGS + 1;

	private static final int EVENT_SIGNATURE = EVENT_LOG + 1;

	private static final int EVENT_PERFERENCE = EVENT_SIGNATURE + 1;

	private static final int EVENT_PERFERENCES = EVENT_PERFERENCE + 1;

	private static final int EVENT_REGIST = EVENT_PERFERENCES + 1;

	private static final int EVENT_ACCOUNT = EVENT_REGIST + 1;

	private static final boolean DEBUG = true;

	/**
	 * Every endpoint URL below is this base plus a path, so changing it moves all calls together.
	 */
	private static final String HOST_SITE = "http://contacts.example:10080";

	private static final String URL_LOGIN = HOST_SITE + "/api/contacts/login";

	private static final String URL_LOGOUT = HOST_SITE + "/api/contacts/logout";

	private static final String URL_CONTACTS = HOST_SITE + "/api/contacts";

	private static final String URL_ACCOUNT = HOST_SITE + "/api/contacts/accounts";

	private static final String URL_APPLY = HOST_SITE + "/api/contacts/apply";

	private static final String URL_AVATAR = HOST_SITE + "/api/contacts/avatar";

	private static final String URL_ALIAS = HOST_SITE + "/api/contacts/alias";

	private static final String URL_TAGS = HOST_SITE + "/api/contacts/tags";

	private static final String URL_LOG = HOST_SITE + "/api/contacts/log";

	private static final String URL_SIGNATURE = HOST_SITE + "/api/perferences/signature";

	private static final String URL_PERFERENCE = HOST_SITE + "/api/perferences/save";

	private static final String URL_PERFERENCES = HOST_SITE + "/api/perferences/list";

	private static final String URL_REGIST = HOST_SITE + "/api/contacts/registercompany";

	/**
	 * Each request kind holds at most one listener, and setting a new one replaces the old. While
	 * a field is null, the matching response only produces a debug log line, and transport errors
	 * for it are dropped.
	 */
	private OnLoginListener mOnLoginListener;

	private OnLogoutListener mOnLogoutListener;

	private OnContactsListener mOnContactsListener;

	private OnApplyListener mOnApplyListener;

	private OnAvatarListener mOnAvatarListener;

	private OnSignatureListener mOnSignatureListener;

	private OnPerferenceListener mOnPerferenceListener;

	private OnPerferencesListener mOnPerferencesListener;

	private OnRegistListener mOnRegistListener;

	private OnAccountListener mOnAccountListener;

	public Api() {

	}

	public void setOnLoginListener(OnLoginListener listener) {
		mOnLoginListener = listener;
	}

	/**
	 * Returns nothing; the result reaches the caller only through onData with EVENT_LOGIN, then
	 * onLogin and the login listener.
	 */
	public void login(String imei, String imsi, String imsi2, String mac, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("authcode", authcode);
		beginRequest(EVENT_LOGIN, URL_LOGIN, params);
	}

	/**
	 * A missing IsSuccess reads as false, so the failure branch runs with the optInt and optString
	 * defaults. On success, ReturnValue is itself a JSON string that is mapped to LoginResult.
	 * Malformed envelope JSON, or a ReturnValue that Jackson cannot map, ends in
	 * onError(DataError) instead of onLogin.
	 */
	protected void onLogin(String content) {
		if (mOnLoginListener == null) {
			Log.d(TAG, "the login listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					// optString gives an empty string when ReturnValue is absent, and Jackson
					// fails on empty input, so that case also ends in DataError.
					String result = obj.optString("ReturnValue");
					// A fresh ObjectMapper is built per response, so no mapper state carries
					// between calls.
					ObjectMapper mapper = new ObjectMapper();
					try {
						LoginResult loginResult = mapper.readValue(result, LoginResult.class);
						// On success the error code is 0 and the reason is null. The last argument
						// is the ReturnValue text, not the whole envelope.
						mOnLoginListener.onLogin(isSuccess, loginResult, 0, null, result);
					}
					catch (IOException ex) {
						mOnLoginListener.onError(ErrorCode.DataError);
					}
				}
				else {
					// A failure envelope without ErrorCode yields 0 here, the same value the
					// success path passes.
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnLoginListener.onLogin(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnLoginListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnAccountListener(OnAccountListener listener) {
		mOnAccountListener = listener;
	}

	/**
	 * Asks for the companies linked to this device; unlike most calls, it sends no authcode.
	 */
	public void account(String imei, String imsi, String imsi2, String mac) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		beginRequest(EVENT_ACCOUNT, URL_ACCOUNT, params);
	}

	/**
	 * Same envelope handling as onLogin, except that ReturnValue must be a JSON array.
	 */
	protected void onAccount(String content) {
		if (mOnAccountListener == null) {
			Log.d(TAG, "the account listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					ObjectMapper mapper = new ObjectMapper();
					try {
						// Jackson needs an explicit collection type because List<Company>.class
						// cannot be written. A JSON array of objects becomes a List of Company,
						// and an empty array becomes an empty list.
						CollectionType collectType = TypeFactory.defaultInstance().constructCollectionType(
								List.class, Company.class);
						List<Company> accounts = mapper.readValue(result, collectType);
						mOnAccountListener.onAccount(isSuccess, accounts, 0, null, result);
					}
					catch (IOException ex) {
						mOnAccountListener.onError(ErrorCode.DataError);
					}
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnAccountListener.onAccount(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnAccountListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnLogoutListener(OnLogoutListener listener) {
		mOnLogoutListener = listener;
	}

	public void logout(String imei, String imsi, String imsi2, String mac, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("authcode", authcode);
		beginRequest(EVENT_LOGOUT, URL_LOGOUT, params);
	}

	/**
	 * Logout reports a boolean instead of a mapped bean.
	 */
	protected void onLogout(String content) {
		if (mOnLogoutListener == null) {
			Log.d(TAG, "the loginout listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					// Unlike the other parsers, this uses getString, so a success envelope with no
					// ReturnValue throws JSONException and reports DataError.
					String result = obj.getString("ReturnValue");
					// parseBoolean gives true only for "true" in any letter case: "TRUE" is true,
					// but "1" is false. Here the last argument is the whole envelope, not
					// ReturnValue.
					mOnLogoutListener.onLogout(isSuccess, Boolean.parseBoolean(result), 0, null, content);
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnLogoutListener.onLogout(isSuccess, false, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnLogoutListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnContactsListener(OnContactsListener listener) {
		mOnContactsListener = listener;
	}

	public void contacts(String imei, String imsi, String imsi2, String mac, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("authcode", authcode);
		beginRequest(EVENT_CONTACTS, URL_CONTACTS, params);
	}

	/**
	 * Same envelope handling as onLogin, with ReturnValue mapped to a Customer and then
	 * post-processed before the listener sees it.
	 */
	protected void onContacts(String content) {
		if (mOnContactsListener == null) {
			Log.d(TAG, "the contacts listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					ObjectMapper mapper = new ObjectMapper();
					try {
						Customer customer = mapper.readValue(result, Customer.class);
						// link each employee back to its department
						if (customer != null && customer.departments != null) {
							// Null department lists and null employee lists are skipped rather
							// than failing. An employee object listed under two departments keeps
							// the later one as its dept.
							for (Department dep : customer.departments) {
								if (dep.employees != null) {
									for (Employee em : dep.employees) {
										em.dept = dep;
									}
								}
							}
						}
						// The listener receives the customer only after every back-reference is
						// set.
						mOnContactsListener.onContacts(isSuccess, customer, 0, null, result);
					}
					catch (IOException ex) {
						mOnContactsListener.onError(ErrorCode.DataError);
					}
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnContactsListener.onContacts(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnContactsListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnApplyListener(OnApplyListener listener) {
		mOnApplyListener = listener;
	}

	/**
	 * Sends the device values plus model, name, mobile, remark and alias; onApply maps the reply
	 * to ApplyResult.
	 */
	public void apply(String imei, String imsi, String imsi2, String mac, String model, String authcode, String name,
			String mobile, String remark, String alias) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("model", model);
		params.put("authcode", authcode);
		params.put("name", name);
		params.put("mobile", mobile);
		params.put("remark", remark);
		params.put("alias", alias);
		beginRequest(EVENT_APPLY, URL_APPLY, params);
	}

	/**
	 * Same envelope handling as onLogin, with ApplyResult as the mapped type.
	 */
	protected void onApply(String content) {
		if (mOnApplyListener == null) {
			Log.d(TAG, "the apply listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					ObjectMapper mapper = new ObjectMapper();
					try {
						ApplyResult applyResult = mapper.readValue(result, ApplyResult.class);
						mOnApplyListener.onApply(isSuccess, applyResult, 0, null, result);
					}
					catch (IOException ex) {
						mOnApplyListener.onError(ErrorCode.DataError);
					}
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnApplyListener.onApply(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnApplyListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnRegistListener(OnRegistListener listener) {
		mOnRegistListener = listener;
	}

	/**
	 * Several values go out under keys that differ from their Java names: companyname as name,
	 * username as contactname, mobile as contacttel, and presentcode as presentercode.
	 */
	public void regist(String imei, String imsi,String imsi2, String mac, String model, String email, String password, String companyname,
			String alias, String username, String mobile, String presentcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("model", model);
		params.put("email", email);
		params.put("password", password);
		params.put("name", companyname);
		params.put("alias", alias);
		params.put("contactname", username);
		params.put("contacttel", mobile);
		params.put("presentercode",presentcode);
		beginRequest(EVENT_REGIST, URL_REGIST, params);
	}

	/**
	 * Same envelope handling as onLogin, with RegistResult as the mapped type.
	 */
	protected void onRegist(String content) {
		if (mOnRegistListener == null) {
			Log.d(TAG, "the regist listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					ObjectMapper mapper = new ObjectMapper();
					try {
						RegistResult registResult = mapper.readValue(result, RegistResult.class);
						mOnRegistListener.onRegist(isSuccess, registResult, 0, null, result);
					}
					catch (IOException ex) {
						mOnRegistListener.onError(ErrorCode.DataError);
					}
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnRegistListener.onRegist(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnRegistListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnAvatarListener(OnAvatarListener listener) {
		mOnAvatarListener = listener;
	}

	/**
	 * Uploads a single image stream; the device values travel both as form parameters and inside
	 * the URL path.
	 */
	public void avatar(String imei, String imsi, String imsi2, String mac, String authcode, InputStream file) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("authcode", authcode);

		final Map<String, InputStream> files = new HashMap<String, InputStream>();
		// The file name is a random UUID with its hyphens removed, giving 32 hex digits followed
		// by .jpg, so repeated uploads do not share a name.
		files.put(String.format("%1$s.jpg", UUID.randomUUID().toString().replace("-","")), file);

		// the upload path carries the device identifiers and auth code joined by '_'
		final String imsiText = (imsi == null) ?  "" : imsi;
		final String imsi2Text = (imsi2 == null) ?  "" : imsi2;
		final String macText = (mac == null) ?  "" : mac;
		// Colons are stripped from mac before encoding. For example, imei 123, imsi null, imsi2
		// null, mac 0a:1b and authcode x give the path avatar/123___0a1b_x. The one-argument
		// URLEncoder.encode uses the platform default charset and turns spaces into +.
		final String url =
				URL_AVATAR + "/" + URLEncoder.encode((imei == null) ?  "" : imei) + "_" + URLEncoder.encode(imsiText) + "_" + URLEncoder.encode(imsi2Text) + "_" + URLEncoder.encode(macText.replace(":","")) +
				"_" + URLEncoder.encode(authcode);
		// beginUpload is used instead of beginRequest so the files map is sent; the reply still
		// arrives through onData as EVENT_AVATAR.
		beginUpload(EVENT_AVATAR, url, params, files);
	}

	protected void onAvatar(String content) {
		if (mOnAvatarListener == null) {
			Log.d(TAG, "the avatar listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					ObjectMapper mapper = new ObjectMapper();
					try {
						// The upload reply's ReturnValue is mapped to an Employee and handed to
						// the listener as is.
						Employee avatars = mapper.readValue(result, Employee.class);
						mOnAvatarListener.onAvatar(isSuccess, avatars, 0, null, result);
					}
					catch (IOException ex) {
						mOnAvatarListener.onError(ErrorCode.DataError);
					}
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnAvatarListener.onAvatar(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnAvatarListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnSignatureListener(OnSignatureListener listener) {
		mOnSignatureListener = listener;
	}

	/**
	 * Posts alias, status and signature to the signature endpoint; the reply is reduced to a
	 * boolean.
	 */
	public void signature(String imei, String imsi, String imsi2, String mac, String alias, String status, String signature, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("alias", alias);
		params.put("status", status);
		params.put("signature", signature);
		params.put("authcode", authcode);
		beginRequest(EVENT_SIGNATURE, URL_SIGNATURE, params);
	}

	protected void onSignature(String content) {
		if (mOnSignatureListener == null) {
			Log.d(TAG, "the signature listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					// parseBoolean returns false for anything other than "true" in any case,
					// including the empty string that optString gives for a missing ReturnValue. A
					// success envelope can therefore still report false.
					mOnSignatureListener.onSignature(isSuccess, Boolean.parseBoolean(result), 0, null, result);
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnSignatureListener.onSignature(isSuccess, false, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnSignatureListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnPerferenceListener(OnPerferenceListener listener) {
		mOnPerferenceListener = listener;
	}

	/**
	 * The numeric settings are converted with String.valueOf; for example, autosync 1 becomes "1"
	 * and latitude 31.5 becomes "31.5".
	 */
	public void perference(String imei, String imsi, String imsi2, String mac, String alias, String status, String signature, int
			autosync, int autoupdate, int sharelocation, double latitude, double longitude, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("alias", alias);
		params.put("status", status);
		params.put("signature", signature);
		params.put("autosync", String.valueOf(autosync));
		params.put("autoupdate", String.valueOf(autoupdate));
		// This key is camel-case shareLocation, unlike every other key in the map.
		params.put("shareLocation", String.valueOf(sharelocation));
		params.put("latitude", String.valueOf(latitude));
		params.put("longitude", String.valueOf(longitude));
		params.put("authcode", authcode);
		beginRequest(EVENT_PERFERENCE, URL_PERFERENCE, params);
	}

	protected void onPerference(String content) {
		if (mOnPerferenceListener == null) {
			Log.d(TAG, "the perference listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					// Same boolean reduction as onSignature: only a ReturnValue of "true" in any
					// case gives true.
					mOnPerferenceListener.onPerference(isSuccess, Boolean.parseBoolean(result), 0, null, result);
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnPerferenceListener.onPerference(isSuccess, false, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnPerferenceListener.onError(ErrorCode.DataError);
			}
		}
	}

	public void setOnPerferencesListener(OnPerferencesListener listener) {
		mOnPerferencesListener = listener;
	}

	public void perferences(String imei, String imsi, String imsi2, String mac, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("authcode", authcode);
		beginRequest(EVENT_PERFERENCES, URL_PERFERENCES, params);
	}

	/**
	 * Same envelope handling as onLogin, except that ReturnValue must be a JSON array of
	 * Perference objects.
	 */
	protected void onPerferences(String content) {
		if (mOnPerferencesListener == null) {
			Log.d(TAG, "the perferences listener not used.");
		}
		else {
			try {
				JSONObject obj = new JSONObject(content);
				boolean isSuccess = obj.optBoolean("IsSuccess");
				if (isSuccess) {
					String result = obj.optString("ReturnValue");
					ObjectMapper mapper = new ObjectMapper();
					try {
						CollectionType collectType = TypeFactory.defaultInstance().constructCollectionType(
								List.class, Perference.class);
						List<Perference> perfs = mapper.readValue(result, collectType);
						mOnPerferencesListener.onPerferences(isSuccess, perfs, 0, null, result);
					}
					catch (IOException ex) {
						mOnPerferencesListener.onError(ErrorCode.DataError);
					}
				}
				else {
					int errorCode = obj.optInt("ErrorCode");
					String errorReason = obj.optString("ErrorReason");
					mOnPerferencesListener.onPerferences(isSuccess, null, errorCode, errorReason, null);
				}
			}
			catch (JSONException ex) {
				mOnPerferencesListener.onError(ErrorCode.DataError);
			}
		}
	}

	/**
	 * EVENT_ALIAS has no case in onData or onError, so neither the reply nor a failure reaches any
	 * caller.
	 */
	public void alias(String imei, String imsi, String imsi2, String mac, String alias) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("alias", alias);
		beginRequest(EVENT_ALIAS, URL_ALIAS, params);
	}

	/**
	 * Sends tags as one string field. Like alias, its reply and errors are not routed anywhere.
	 */
	public void tags(String imei, String imsi, String imsi2, String mac, String tags, String authcode) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("tags", tags);
		params.put("authcode", authcode);
		beginRequest(EVENT_TAGS, URL_TAGS, params);
	}

	/**
	 * level is expected to be one of the LOG_ constants and is sent as its number; source is
	 * always "Android". Replies to EVENT_LOG are not routed.
	 */
	public void log(String imei, String imsi, String imsi2, String mac, int level, String content) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("imsi2", imsi2);
		params.put("mac", mac);
		params.put("level", String.valueOf(level));
		params.put("source", "Android");
		params.put("content", content);
		beginRequest(EVENT_LOG, URL_LOG, params);
	}

	/**
	 * Receives the response body together with the event number that was given to beginRequest or
	 * beginUpload. Each case hands the body to its parser. Events without a case (alias, tags and
	 * log) fall to default and are dropped.
	 */
	@Override
	protected void onData(int event, String content) {
		switch (event) {
			case EVENT_LOGIN: {
				onLogin(content);
				break;
			}
			case EVENT_LOGOUT: {
				onLogout(content);
				break;
			}
			case EVENT_CONTACTS: {
				onContacts(content);
				break;
			}
			case EVENT_APPLY: {
				onApply(content);
				break;
			}
			case EVENT_AVATAR: {
				onAvatar(content);
				break;
			}
			case EVENT_SIGNATURE: {
				onSignature(content);
				break;
			}
			case EVENT_PERFERENCE: {
				onPerference(content);
				break;
			}
			case EVENT_PERFERENCES: {
				onPerferences(content);
				break;
			}
			case EVENT_REGIST: {
				onRegist(content);
				break;
			}
			case EVENT_ACCOUNT:{
				onAccount(content);
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	protected void onError(int event, ErrorCode code) {
		switch (event) {
			case EVENT_LOGIN: {
				if (mOnLoginListener != null) {
					mOnLoginListener.onError(code);
				}
				break;
			}
			case EVENT_LOGOUT: {
				if (mOnLogoutListener != null) {
					mOnLogoutListener.onError(code);
				}
				break;
			}
			case EVENT_CONTACTS: {
				if (mOnContactsListener != null) {
					mOnContactsListener.onError(code);
				}
				break;
			}
			case EVENT_APPLY: {
				if (mOnApplyListener != null) {
					mOnApplyListener.onError(code);
				}
				break;
			}
			case EVENT_AVATAR: {
				if (mOnAvatarListener != null) {
					mOnAvatarListener.onError(code);
				}
				break;
			}
			case EVENT_SIGNATURE: {
				if (mOnSignatureListener != null) {
					mOnSignatureListener.onError(code);
				}
				break;
			}
			case EVENT_PERFERENCE: {
				if (mOnPerferenceListener != null) {
					mOnPerferenceListener.onError(code);
				}
				break;
			}
			case EVENT_PERFERENCES: {
				if (mOnPerferencesListener != null) {
					mOnPerferencesListener.onError(code);
				}
				break;
			}
			case EVENT_REGIST: {
				if (mOnRegistListener != null) {
					mOnRegistListener.onError(code);
				}
				break;
			}
			case EVENT_ACCOUNT:{
				if (mOnAccountListener != null) {
					mOnAccountListener.onError(code);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

}
