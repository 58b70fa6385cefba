// Replacement for xUtils 2's BitmapUtils: loads images over HTTP on the shared pool into a shared memory cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 << 20) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The latest uri asked for each view (main thread only), so a reused row shows only its last image. */
	private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

	private int loadingImage;

	/**
	 * The context is ignored, so images are cached in memory only, whereas xUtils also keeps a
	 * disk cache under it.
	 */
	public BitmapUtils(Context context) {
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	/** Loads already running still finish. */
	public void clearMemoryCache() {
		CACHE.evictAll();
	}

	public <T extends View> void display(final T container, final String uri, final DefaultBitmapLoadCallBack<T> callBack) {
		Bitmap cached = CACHE.get(uri);
		if (cached != null) {
			PENDING.remove(container);
			callBack.onLoadCompleted(container, uri, cached);
			return;
		}
		PENDING.put(container, uri);
		if (loadingImage != 0 && container instanceof ImageView) {
			((ImageView) container).setImageResource(loadingImage);
		}
		HttpUtils.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap != null) {
					CACHE.put(uri, bitmap);
				}
				HttpUtils.runOnMain(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(PENDING.get(container))) {
							return;
						}
						PENDING.remove(container);
						if (bitmap != null) {
							callBack.onLoadCompleted(container, uri, bitmap);
						} else {
							callBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String uri) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				return conn.getResponseCode() / 100 == 2 ? BitmapFactory.decodeStream(conn.getInputStream()) : null;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
