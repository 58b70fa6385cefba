package com.quatatra.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADIWebUtils {

	/** "" for null, otherwise toString() (untrimmed). */
	public static String nvl(Object o) {
		return o == null ? "" : o.toString();
	}

	/** def for null or "". */
	public static String nvl(Object o, String def) {
		String s = nvl(o);
		return s.equals("") ? def : s;
	}

	public static boolean isNvl(Object o) {
		return nvl(o).equals("");
	}

	public static void showToast(Context c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	/** Parses through double ("1.0" -> 1); 0 when null or not a number. */
	public static int toInt(Object o) {
		return toInt(o, 0);
	}

	public static int toInt(Object o, int def) {
		try {
			return (int) Double.parseDouble(nvl(o).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static float toFloat(Object o) {
		return (float) toDouble(o);
	}

	public static double toDouble(Object o) {
		try {
			return Double.parseDouble(nvl(o).trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/** Drops the fraction of a decimal number ("3.0" -> "3"); other text comes back trimmed. */
	public static String toIntString(Object o) {
		String s = nvl(o).trim();
		if (s.indexOf('.') < 0)
			return s;
		try {
			return new BigDecimal(s).setScale(0, RoundingMode.DOWN).toPlainString();
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/** Two-digit 1-based month of a 0-based Calendar.MONTH. */
	public static String getMonth(int calendarMonth) {
		return getDay(calendarMonth + 1);
	}

	/** Two-digit day of month. */
	public static String getDay(int day) {
		return (day < 10 ? "0" : "") + day;
	}

	public static boolean isConnect(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static String getVerName(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Map from a row's view key to the data key shown there. */
	public static HashMap<String, String> generateTutorAdapterMap(String reserveTxt, String tutorName,
			String tutorCompany, String tutorCity, String tutorIndustry, String position, String imagehead) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("reserveTxt", reserveTxt);
		m.put("tutorName", tutorName);
		m.put("tutorCompany", tutorCompany);
		m.put("tutorCity", tutorCity);
		m.put("tutorIndustry", tutorIndustry);
		m.put("position", position);
		m.put("imagehead", imagehead);
		return m;
	}

	public static HashMap<String, String> generateMaxTutorAdapterMap(String imagehead, String reserveTxt,
			String tutorName, String tutorCompany, String tutorCity, String tutorIndustry, String position,
			String reserve1, String reserve2, String reserve3) {
		HashMap<String, String> m = generateTutorAdapterMap(reserveTxt, tutorName, tutorCompany, tutorCity,
				tutorIndustry, position, imagehead);
		m.put("reserve1", reserve1);
		m.put("reserve2", reserve2);
		m.put("reserve3", reserve3);
		return m;
	}

	public static List<Map<String, Object>> date2List(List<Map<String, Object>> fromList, String[] date,
			SimpleDateFormat[] format) {
		return BeanParser.date2List(fromList, date, format);
	}

	private static final String[] DATE_IN = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/**
	 * Formats a server time with out. Accepts epoch millis (also "1.4314176E12"), epoch seconds
	 * and yyyy-MM-dd[ HH:mm[:ss]]; anything else comes back unchanged.
	 */
	public static String getStrTime(String raw, SimpleDateFormat out) {
		String s = raw.trim();
		try {
			long t = new BigDecimal(s).longValue();
			return out.format(new Date(t < 100000000000L ? t * 1000 : t));
		} catch (NumberFormatException e) {
			// not a number
		}
		for (String p : DATE_IN) {
			try {
				return out.format(new SimpleDateFormat(p).parse(s));
			} catch (ParseException e) {
				// next pattern
			}
		}
		return raw;
	}

	/** PopupWindow.setTouchModal is hidden; failures are ignored. */
	public static void setPopupWindowTouchModal(PopupWindow pw, boolean modal) {
		try {
			PopupWindow.class.getMethod("setTouchModal", boolean.class).invoke(pw, modal);
		} catch (Exception e) {
			Log.e("ADIWebUtils", "setTouchModal: " + e);
		}
	}

	private static boolean matches(String s, String regex) {
		return s != null && s.matches(regex);
	}

	/** 4-20 Chinese characters, letters or digits. */
	public static boolean regexCode1(String s) {
		return matches(s, "[\\u4e00-\\u9fa5A-Za-z0-9]{4,20}");
	}

	/** True when all digits. */
	public static boolean regexCode2(String s) {
		return matches(s, "\\d+");
	}

	/** 2-24 Chinese characters or letters. */
	public static boolean regexName(String s) {
		return matches(s, "[\\u4e00-\\u9fa5A-Za-z]{2,24}");
	}

	public static boolean regexPwd(String s) {
		return s != null && s.length() >= 6 && s.length() <= 20;
	}

	public static boolean regexPhone(String s) {
		return matches(s, "1\\d{10}");
	}

	public static boolean regexMail(String s) {
		return matches(s, "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static void showDialog(Context c, String msg) {
		new AlertDialog.Builder(c).setMessage(msg).setPositiveButton("确定", null).show();
	}

	public static void AlertOkDialog(Context c, String msg, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(c).setMessage(msg).setCancelable(false).setPositiveButton("确定", ok).show();
	}

	/** A classpath text resource, "" when missing. */
	public static String ReadTxtFile(String path) {
		InputStream in = ADIWebUtils.class.getResourceAsStream(path);
		if (in == null)
			return "";
		try (InputStream i = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = i.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean ExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Scales bm down so that its larger side is at most limit pixels. */
	public static Bitmap comprePicBitmap(Bitmap bm, int limit) {
		int max = bm == null ? 0 : Math.max(bm.getWidth(), bm.getHeight());
		if (max <= limit)
			return bm;
		return Bitmap.createScaledBitmap(bm, bm.getWidth() * limit / max, bm.getHeight() * limit / max, true);
	}

	public static void saveThePicture(Bitmap bm, String path) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Size of the files under f in hundredths of a KB (the caller divides by 100.0 and shows KB). */
	public static double getlist(File f) {
		if (f.isFile())
			return f.length() * 100 / 1024.0;
		double size = 0;
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				size += getlist(c);
		return size;
	}

	/** Deletes everything under dir, keeping dir. */
	public static void dellist(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File c : files) {
				dellist(c);
				c.delete();
			}
	}
}
