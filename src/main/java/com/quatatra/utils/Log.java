package com.quatatra.utils;

import com.quatatra.BuildConfig;

/** Debug-only wrapper for android.util.Log; a null message is logged as "null". */
public class Log {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.e(tag, String.valueOf(msg));
	}
}
