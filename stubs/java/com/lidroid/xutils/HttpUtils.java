// Replacement for xUtils 2's HttpUtils: real HTTP on a shared background pool; callbacks run on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
	/** Shared by every client and by BitmapUtils; grows as needed. */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-http");
			t.setDaemon(true);
			return t;
		}
	});

	private final int timeout;
	private PreferencesCookieStore cookieStore;

	public HttpUtils(int timeoutMillis) {
		timeout = timeoutMillis;
	}

	/** null means requests carry and keep no cookies. */
	public HttpUtils configCookieStore(PreferencesCookieStore store) {
		cookieStore = store;
		return this;
	}

	/** The shared pool is unbounded, so any asked size is already available. */
	public HttpUtils configRequestThreadPoolSize(int size) {
		return this;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		return start(method, url, params, null, callBack);
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		// autoResume and autoRename are ignored: the whole file is always fetched into target,
		// whereas xUtils can resume a partial file or rename it from the response.
		return start(HttpRequest.HttpMethod.GET, url, null, new File(target), callBack);
	}

	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
		return download(url, target, false, false, callBack);
	}

	static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private <T> HttpHandler<T> start(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final File target, final RequestCallBack<T> cb) {
		final PreferencesCookieStore store = cookieStore;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				cb.onStart();
			}
		});
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("unchecked")
					final ResponseInfo<T> info = new ResponseInfo<T>((T) execute(method, url, params, target, store, cb));
					runOnMain(new Runnable() {
						@Override
						public void run() {
							cb.onSuccess(info);
						}
					});
				} catch (Exception e) {
					final HttpException error = e instanceof HttpException ? (HttpException) e
							: new HttpException(e.toString(), e);
					runOnMain(new Runnable() {
						@Override
						public void run() {
							cb.onFailure(error, error.getMessage());
						}
					});
				}
			}
		});
		// The handle is empty: unlike xUtils's, it cannot cancel the request.
		return new HttpHandler<T>();
	}

	/** Runs the request on the calling thread: the body as a String, or the target file once saved. */
	private Object execute(HttpRequest.HttpMethod method, String url, RequestParams params, File target,
			PreferencesCookieStore store, RequestCallBack<?> cb) throws IOException, HttpException {
		HttpURLConnection conn = (HttpURLConnection) new URL(params == null ? url : params.appendQuery(url))
				.openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			if (store != null && store.getCookieHeader().length() > 0) {
				// Every stored cookie is sent to every host and path, whereas xUtils's store
				// matches each cookie's domain and path.
				conn.setRequestProperty("Cookie", store.getCookieHeader());
			}
			if (method == HttpRequest.HttpMethod.POST) {
				// Upload progress is never reported, whereas xUtils calls onLoading with
				// isUploading true while it sends the body.
				params.writeBody(conn);
			}
			int code = conn.getResponseCode();
			if (store != null) {
				for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
					if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
						store.addCookies(h.getValue());
					}
				}
			}
			if (code < 200 || code >= 300) {
				throw new HttpException(code + " " + conn.getResponseMessage(), null);
			}
			InputStream in = conn.getInputStream();
			try {
				if (target == null) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					copy(in, body, 0, null);
					return body.toString("UTF-8");
				}
				if (target.getParentFile() != null) {
					target.getParentFile().mkdirs();
				}
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out, conn.getContentLength(), cb);
				} finally {
					out.close();
				}
				return target;
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Copies in to out; with a callback, reports progress about every 5% (and once at the end). */
	private static void copy(InputStream in, OutputStream out, long total, final RequestCallBack<?> cb)
			throws IOException {
		byte[] buf = new byte[8192];
		long current = 0, reported = 0;
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			current += n;
			if (cb != null && total > 0 && (current == total || current - reported >= total / 20)) {
				reported = current;
				loading(cb, total, current);
			}
		}
		if (cb != null && total <= 0 && current > 0) {
			loading(cb, current, current);
		}
	}

	private static void loading(final RequestCallBack<?> cb, final long total, final long current) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				cb.onLoading(total, current, false);
			}
		});
	}
}
