package com.quatatra.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Disk cache under the app's cache dir, one file per key: strings as UTF-8 text,
 * other values as serialized objects. Values survive restarts.
 */
public class ACache {

	private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static synchronized ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		ACache c = INSTANCES.get(dir.getAbsolutePath());
		if (c == null) {
			c = new ACache(dir);
			INSTANCES.put(dir.getAbsolutePath(), c);
		}
		return c;
	}

	public synchronized void put(String key, String value) {
		try {
			write(key, (value == null ? "" : value).getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("ACache", "put " + key + ": " + e);
		}
	}

	public synchronized void put(String key, Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			write(key, bytes.toByteArray());
		} catch (Exception e) {
			Log.e("ACache", "put " + key + ": " + e);
		}
	}

	/** The text stored for key, or null. */
	public synchronized String getAsString(String key) {
		File f = new File(dir, key);
		if (!f.isFile())
			return null;
		try (InputStream in = new FileInputStream(f)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** The object stored for key; null when absent or stored as a string. */
	public synchronized Object getAsObject(String key) {
		File f = new File(dir, key);
		if (!f.isFile())
			return null;
		try (InputStream fin = new FileInputStream(f); ObjectInputStream in = new ObjectInputStream(fin)) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized void remove(String key) {
		new File(dir, key).delete();
	}

	public synchronized void clear() {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private void write(String key, byte[] data) throws Exception {
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
			out.write(data);
		}
	}
}
