// Replacement for xUtils 2's PreferencesCookieStore: cookies kept by name in SharedPreferences.
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

public class PreferencesCookieStore {
	private final SharedPreferences prefs;

	public PreferencesCookieStore(Context context) {
		prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
	}

	/** Stores the cookies of Set-Cookie header values; a cookie with Max-Age=0 is removed. */
	public void addCookies(List<String> setCookieHeaders) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String header : setCookieHeaders) {
			for (HttpCookie c : HttpCookie.parse(header)) {
				if (c.hasExpired()) {
					editor.remove(c.getName());
				} else {
					// Keeps only name and value and drops expiry, domain and path, whereas xUtils
					// saves the whole cookie.
					editor.putString(c.getName(), c.getValue());
				}
			}
		}
		editor.commit();
	}

	/** The Cookie request header, "" when no cookie is stored. */
	public String getCookieHeader() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
