/*
 * Downloads avatar bitmaps on one worker thread, keeps the 20 most recently used in memory, and
 * calls each request's OnImageListener on the main thread. addTask tags the view, the worker takes
 * the bitmap from the cache or the network, and deliver posts it to the main thread, dropping it
 * if the view now has a newer tag. lock and unlock, shared through mLock, hold back both new work
 * and deliveries, for example while a list scrolls.
 */
package net.zalnoro.contacts.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalnoro.contacts.listeners.OnImageListener;

/**
 * 后台线程下载头像，在主线程通过OnImageListener返回；lock()期间不完成任何加载
 */
public class ImageLoader {

	private static final int CACHE_SIZE = 20;

	private static ImageLoader mInstance = null;

	/**
	 * One worker runs tasks in order, so a download's cache write lands before the next task reads
	 * the cache.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	private Handler mHandler;

	private final Object mLock = new Object();

	private boolean mLocked = false;

	// 最近用过的几张头像，按url缓存
	private Map<String, Bitmap> mCache = new LinkedHashMap<String, Bitmap>(CACHE_SIZE, 0.75f, true) {
		// In access order every get or put moves a url to the newest end, so putting a 21st url
		// evicts the least recently used one.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	private ImageLoader(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public synchronized static ImageLoader getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ImageLoader(context.getApplicationContext());
		return mInstance;
	}

	/**
	 * The view is tagged with this request; the bitmap is handed back only while the view still
	 * carries it, so a row reused for another employee keeps its own avatar.
	 */
	public void addTask(int position, String url, final ImageView imageView, OnImageListener listener) {
		final ImageTag tag = new ImageTag(position, url, listener);
		imageView.setTag(tag);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Waiting before the cache read means no download starts while locked.
				waitUnlocked();
				Bitmap bitmap = getCached(tag.url);
				if (bitmap == null) {
					bitmap = download(tag.url);
					// A failed download ends the task: nothing is cached, the listener is not
					// called and the view keeps its image.
					if (bitmap == null)
						return;
					putCached(tag.url, bitmap);
				}
				deliver(tag, imageView, bitmap);
			}
		});
	}

	/**
	 * Waits out a lock on the worker thread, then hands the bitmap over on the main thread; a lock
	 * taken before the main thread runs it sends it back to wait again.
	 */
	private void deliver(final ImageTag tag, final ImageView imageView, final Bitmap bitmap) {
		waitUnlocked();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isLocked()) {
					mExecutor.execute(new Runnable() {
						@Override
						public void run() {
							deliver(tag, imageView, bitmap);
						}
					});
				} else if (imageView.getTag() == tag) {
					// A later addTask on the same view sets a new tag object, so this older result
					// is dropped.
					tag.listener.onImage(tag.position, tag.url, bitmap);
				}
			}
		});
	}

	public void lock() {
		synchronized (mLock) {
			mLocked = true;
		}
	}

	public void unlock() {
		synchronized (mLock) {
			mLocked = false;
			mLock.notifyAll();
		}
	}

	private boolean isLocked() {
		synchronized (mLock) {
			return mLocked;
		}
	}

	private void waitUnlocked() {
		synchronized (mLock) {
			while (mLocked) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait and the caller carries on as if unlocked.
					return;
				}
			}
		}
	}

	private synchronized Bitmap getCached(String url) {
		return mCache.get(url);
	}

	private synchronized void putCached(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Anything but 200, a timeout after 10 seconds, any exception or an undecodable body
			// gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
