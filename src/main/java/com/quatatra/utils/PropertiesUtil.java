package com.quatatra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Settings from the classpath resource /realm.properties. */
public class PropertiesUtil {

	private static final Properties PROPS = new Properties();

	static {
		InputStream in = PropertiesUtil.class.getResourceAsStream("/realm.properties");
		if (in != null) {
			try {
				PROPS.load(in);
				in.close();
			} catch (IOException e) {
				Log.e("PropertiesUtil", e.toString());
			}
		}
	}

	/** The value, or "" for a missing key. */
	public static String getProperty(String key) {
		return PROPS.getProperty(key, "");
	}
}
