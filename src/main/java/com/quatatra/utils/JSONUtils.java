package com.quatatra.utils;

import org.json.JSONObject;

/** Reads one value of a JSON object body; def when the body is not an object or the value is missing or null. */
public class JSONUtils {

	public static String getString(String json, String key, String def) {
		try {
			JSONObject o = new JSONObject(json);
			return o.isNull(key) ? def : o.getString(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static double getDouble(String json, String key, double def) {
		try {
			JSONObject o = new JSONObject(json);
			return o.isNull(key) ? def : o.getDouble(key);
		} catch (Exception e) {
			return def;
		}
	}
}
