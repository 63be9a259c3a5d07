/*
 * Runs each HTTP POST on its own background thread and hands the outcome back through an Android
 * Handler to the subclass's onData or onError hooks. beginRequest sends URL-encoded form fields,
 * and beginUpload sends a multipart body of text fields and streams. Both read a 200 response body
 * as UTF-8 text and post it as MESSAGE_DATA; every other outcome is posted as MESSAGE_ERROR with
 * an ErrorCode. The caller's event number travels in arg1, so a subclass issuing several requests
 * can tell which one a callback answers.
 */
package net.zalnoro.contacts.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class HttpHelper {
	private static final String TAG = "contacts/httphelper";
	private static final boolean DEBUG = true;

	// Message.what: response body or error code
	protected static final int MESSAGE_DATA = 0;
	protected static final int MESSAGE_ERROR = 1;

	/**
	 * Does nothing by default; a subclass overrides it to receive a 200 response body, tagged with
	 * the event number given to beginRequest or beginUpload.
	 */
	protected void onData(int event, String data) {

	}

	/**
	 * Does nothing by default; it receives ServerError for a non-200 status or a 200 with no
	 * entity, and NetworkError when the exchange throws IOException.
	 */
	protected void onError(int event, ErrorCode error) {

	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs the HttpHelper, and the callbacks run there rather than on the worker
	 * thread; constructing on a thread with no Looper throws here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_DATA) {
				// A null obj becomes null data; otherwise obj's toString is passed, which for the
				// bodies posted below is the String itself.
				onData(msg.arg1, msg.obj != null ? msg.obj.toString() : null);
			} else if (msg.what == MESSAGE_ERROR) {
				onError(msg.arg1, (ErrorCode) msg.obj);
			} else {
				super.handleMessage(msg);
			}
		}

	};

	protected synchronized void beginRequest(final int event,
			final String url, final Map<String, String> params) {
		new Thread(new Runnable() {

			@Override
			public synchronized void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);

				try {
					List<NameValuePair> postParams = new ArrayList<NameValuePair>();
					// Null params and null values are skipped, so the form may be empty; for
					// example {a=1, b=null} sends only a=1.
					if (params != null) {
						for (String key : params.keySet()) {
							String value = params.get(key);
							if (value != null) {
								postParams
										.add(new BasicNameValuePair(key, value));
							}
						}
					}
					post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
					HttpResponse response = client.execute(post);

					int statusCode = response.getStatusLine().getStatusCode();

					// Only status 200 counts as success; a 200 without an entity is still
					// ServerError, because there is no body to deliver.
					if (HttpStatus.SC_OK == statusCode) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String res = EntityUtils.toString(entity, "utf-8");

							mHandler.obtainMessage(MESSAGE_DATA, event, 0, res)
									.sendToTarget();

						} else {
							mHandler.obtainMessage(MESSAGE_ERROR, event, 0,
									ErrorCode.ServerError).sendToTarget();
						}
					} else {
						// On any other status the body is read only so it can be logged when DEBUG
						// is set; the caller gets ServerError either way.
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String res = EntityUtils
									.toString(entity, "utf-8");
							if (DEBUG)
								Log.d(TAG, res);
						}
						mHandler.obtainMessage(MESSAGE_ERROR, event, 0,
								ErrorCode.ServerError).sendToTarget();
					}

				} catch (IOException e) {
					mHandler.obtainMessage(MESSAGE_ERROR, event, 0,
							ErrorCode.NetworkError).sendToTarget();
				} finally {
					// Runs on every path, including errors, and shuts down this call's private
					// client.
					client.getConnectionManager().shutdown();
				}

			}

		}).start();
	}

	protected synchronized void beginUpload(final int event, final String url,
			final Map<String, String> params,
			final Map<String, InputStream> files) {
		new Thread(new Runnable() {

			@Override
			public synchronized void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);

				try {
					MultipartEntity postEntity = new MultipartEntity();
					if (params != null) for (String key : params.keySet()) {
						String value = params.get(key);
						if (value != null)
							postEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
					}
					
					// Each non-null stream becomes a part whose key serves as both the field name
					// and the file name.
					if (files != null) for (String key : files.keySet()) {
						InputStream value = files.get(key);
						if (value != null)
							postEntity.addPart(key, new InputStreamBody(value, key));
					}
					
					post.setEntity(postEntity);
					HttpResponse response = client.execute(post);

					int statusCode = response.getStatusLine().getStatusCode();

					// Status handling matches beginRequest: 200 with a body gives MESSAGE_DATA,
					// otherwise ServerError, and IOException gives NetworkError.
					if (HttpStatus.SC_OK == statusCode) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String res = EntityUtils.toString(entity, "utf-8");

							mHandler.obtainMessage(MESSAGE_DATA, event, 0, res)
									.sendToTarget();

						} else {
							mHandler.obtainMessage(MESSAGE_ERROR, event, 0,
									ErrorCode.ServerError).sendToTarget();
						}
					} else {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String res = EntityUtils
									.toString(entity, "utf-8");
							if (DEBUG)
								Log.d(TAG, res);
						}
						mHandler.obtainMessage(MESSAGE_ERROR, event, 0,
								ErrorCode.ServerError).sendToTarget();
					}

				} catch (IOException e) {
					mHandler.obtainMessage(MESSAGE_ERROR, event, 0,
							ErrorCode.NetworkError).sendToTarget();
				} finally {
					client.getConnectionManager().shutdown();
				}

			}

		}).start();
	}

	/**
	 * Sends a POST with an empty form body, since null params leave the parameter list empty.
	 */
	protected synchronized void beginRequest(int event, String url) {
		beginRequest(event, url, null);
	}
}
