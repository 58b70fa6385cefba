// Stand-in for the app's backend (its data and rules): in-memory state seeded from seed.json, one method per endpoint.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class Store {
	static final int PAGE = 10;

	// Every entity is a flat map of strings; ids are digit strings.
	public final List<Map<String, String>> users, industries, regions, institutions, tutors, shops, activities,
			deliveries, yuetans, evaluations, applications, coupons, notices;
	public final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	public final JsonArray provinces;
	public final Map<String, String> version;
	/** Pictures by request path, e.g. "/upload/head/1_1700000000000.png". */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Last SMS code sent to each mobile, and when. */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<String, Long> smsTimes = new HashMap<String, Long>();
	final String picUser, picPic, picHead, userPicUrl, picUrl;
	final Random random = new Random();

	Store(JsonObject seed, Properties props) {
		picUser = props.getProperty("pic_user_web");
		picPic = props.getProperty("pic_web");
		picHead = props.getProperty("pic_head_web");
		userPicUrl = "https://" + props.getProperty("file_host") + picUser;
		picUrl = "https://" + props.getProperty("host") + picPic;
		users = rows(seed, "users");
		industries = rows(seed, "industries");
		regions = rows(seed, "regions");
		institutions = rows(seed, "institutions");
		tutors = rows(seed, "tutors");
		shops = rows(seed, "shops");
		activities = rows(seed, "activities");
		deliveries = rows(seed, "deliveries");
		yuetans = rows(seed, "yuetans");
		evaluations = rows(seed, "evaluations");
		applications = rows(seed, "applications");
		coupons = rows(seed, "coupons");
		notices = rows(seed, "notices");
		provinces = seed.getAsJsonArray("provinces");
		version = new Gson().fromJson(seed.get("version"), new TypeToken<Map<String, String>>() {}.getType());
		// Dates in the seed are day offsets from today, so the data stays current.
		for (Map<String, String> u : users)
			image(picHead, s(u, "headerimage"));
		for (Map<String, String> t : tutors)
			image(picUser, s(t, "logo"));
		for (Map<String, String> sh : shops)
			image(picPic, s(sh, "shopimg"));
		for (Map<String, String> a : activities) {
			a.put("acttime", stamp(toInt(a.remove("actDay"), 0)).substring(0, 11) + "14:00:00");
			a.put("endtime", stamp(toInt(a.remove("endDay"), 0)).substring(0, 11) + "23:59:59");
			image(picPic, s(a, "minimg"));
		}
		for (Map<String, String> r : deliveries)
			seedReservation(r, "stat", "1", "2");
		for (Map<String, String> r : yuetans)
			seedReservation(r, "status", "-2", "1");
		for (Map<String, String> e : evaluations)
			e.put("evaluationtime", stamp(-1).substring(0, 16));
		for (Map<String, String> a : applications) {
			a.put("givetime", stamp(-3));
			if ("1".equals(a.get("status")))
				issueTicket(a);
		}
		for (Map<String, String> c : coupons)
			c.put("activetime", stamp(toInt(c.remove("activeDay"), 0)));
		for (Map<String, String> n : notices)
			n.put("createtime", stamp(-1));
	}

	static List<Map<String, String>> rows(JsonObject seed, String name) {
		List<Map<String, String>> l = new Gson().fromJson(seed.get(name), new TypeToken<List<Map<String, String>>>() {}.getType());
		return l == null ? new ArrayList<Map<String, String>>() : l;
	}

	private void seedReservation(Map<String, String> r, String key, String paying, String done) {
		String day = r.remove("day");
		r.put("date", day == null ? "" : date(toInt(day, 0)));
		r.put("createtime", stamp(Math.min(toInt(day, 0), 0) - 1));
		if (day != null && (r.get(key).equals(paying) || r.get(key).equals(done)))
			setOrder(r);
		if (r.get(key).equals(done))
			r.put("yuema", code(6));
	}

	// ---- helpers ----

	static String s(Map<String, ?> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : v.toString();
	}

	static int toInt(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** A row from key/value pairs. */
	static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, String> copy(Map<String, String> into, Map<String, String> from, String... keys) {
		for (String k : keys)
			into.put(k, s(from, k));
		return into;
	}

	static Map<String, String> find(List<Map<String, String>> l, String key, String val) {
		for (Map<String, String> m : l)
			if (val != null && !val.isEmpty() && val.equals(m.get(key)))
				return m;
		return null;
	}

	static String nextId(List<Map<String, String>> l, String key, int base) {
		int max = base;
		for (Map<String, String> m : l)
			max = Math.max(max, toInt(m.get(key), 0));
		return String.valueOf(max + 1);
	}

	static Map<String, Object> msg(String error, String info) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("error", error);
		m.put("infomation", info);
		return m;
	}

	// Time goes through Date/Calendar, not System.currentTimeMillis: Robolectric rewrites that call in classes it loads.
	static long now() {
		return new Date().getTime();
	}

	static String date(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Now shifted by whole days, as "yyyy-MM-dd HH:mm:ss". */
	static String stamp(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now() + days * 86400000L));
	}

	/** Lenient "y-M-d" to "yyyy-MM-dd"; "" when it is not a date. */
	static String normDate(String v) {
		String[] p = v.trim().split("-");
		return p.length != 3 ? "" : String.format("%04d-%02d-%02d", toInt(p[0], 0), toInt(p[1], 0), toInt(p[2], 0));
	}

	/** Start of slot n (1-18) in minutes after midnight: blocks of six 30-minute slots from 09:00, 13:00 and 18:00. */
	static int slotStart(int n) {
		return new int[] { 540, 780, 1080 }[(n - 1) / 6] + ((n - 1) % 6) * 30;
	}

	static String hm(int minutes) {
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	static boolean started(String date, int n) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() + slotStart(n) * 60000L <= now();
		} catch (Exception e) {
			return true;
		}
	}

	/** "1-6,13,14" to [1..6, 13, 14]. */
	static List<Integer> slots(String spec) {
		List<Integer> l = new ArrayList<Integer>();
		for (String part : (spec == null ? "" : spec).split(","))
			if (!part.trim().isEmpty()) {
				String[] r = part.trim().split("-");
				for (int i = toInt(r[0], 0); i <= toInt(r[r.length - 1], 0); i++)
					l.add(i);
			}
		return l;
	}

	static String decode64(String v) {
		try {
			return new String(Base64.getMimeDecoder().decode(v.replace(' ', '+')), StandardCharsets.UTF_8).trim();
		} catch (RuntimeException e) {
			return v == null ? "" : v.trim();
		}
	}

	String code(int digits) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < digits; i++)
			b.append(random.nextInt(10));
		return b.toString();
	}

	void image(String prefix, String name) {
		if (!name.isEmpty() && !images.containsKey(prefix + name))
			images.put(prefix + name, BackendServer.placeholder(name));
	}

	/** The list envelope for one page; "3" when the page is empty. */
	Map<String, Object> list(List<?> rows, Map<String, String> p) {
		int from = Math.min((Math.max(1, toInt(p.get("page"), 1)) - 1) * PAGE, rows.size());
		List<?> datas = rows.subList(from, Math.min(from + PAGE, rows.size()));
		Map<String, Object> m = datas.isEmpty() ? msg("3", "没有更多的信息了") : msg("0", "");
		m.put("total", rows.size());
		m.put("datas", datas);
		return m;
	}

	static <T> List<T> newestFirst(List<T> l) {
		List<T> r = new ArrayList<T>(l);
		Collections.reverse(r);
		return r;
	}

	boolean mine(Map<String, String> u, Map<String, String> r) {
		return r != null && u.get("buId").equals(r.get("userid"));
	}

	Map<String, String> auth(Map<String, String> p) {
		Map<String, String> u = find(users, "buId", p.get("userid"));
		return u != null && !s(u, "value").isEmpty() && s(u, "value").equals(p.get("token")) ? u : null;
	}

	void notice(String userid, String type, String yuyuestat, String title, String content) {
		notices.add(row("id", nextId(notices, "id", 600), "userid", userid, "noticetype", type, "title", title,
				"content", content, "stat", "0", "yuyuestat", yuyuestat, "createtime", stamp(0)));
	}

	// ---- tutors and slots ----

	Map<String, String> tutor(String listingId) {
		return find(tutors, "id", listingId);
	}

	boolean offered(Map<String, String> t, String date, int n) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (Exception e) {
			return false;
		}
		int iso = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		return s(t, "weekdays").contains(String.valueOf(iso)) && slots(s(t, "slots")).contains(n);
	}

	/** {type, estpid} of a slot, or null when it is not listed (neither held nor offered, or already started). */
	String[] slotState(Map<String, String> t, String date, int n) {
		if (started(date, n))
			return null;
		for (Map<String, String> d : deliveries)
			if (holds(d, t, date, n) && !"3".equals(d.get("stat")))
				return new String[] { "2".equals(d.get("stat")) ? "2" : "1", d.get("deliveryid") };
		for (Map<String, String> y : yuetans)
			if (holds(y, t, date, n) && ("1".equals(y.get("status")) || "-2".equals(y.get("status"))))
				return new String[] { "1".equals(y.get("status")) ? "2" : "1", y.get("yuetanid") };
		return offered(t, date, n) ? new String[] { "0", "" } : null;
	}

	static boolean holds(Map<String, String> r, Map<String, String> t, String date, int n) {
		return s(t, "id").equals(r.get("tutor")) && date.equals(r.get("date")) && slots(r.get("slots")).contains(n);
	}

	boolean freeOn(Map<String, String> t, String date) {
		for (int n = 1; n <= 18; n++)
			if ("0".equals(type(t, date, n)))
				return true;
		return false;
	}

	String type(Map<String, String> t, String date, int n) {
		String[] st = slotState(t, date, n);
		return st == null ? null : st[0];
	}

	/** "d:ids" to {date, "ids"}; null unless d is 0..14 and the ids are consecutive and free for this tutor. */
	String[] parseSplit(Map<String, String> t, String ts) {
		int c = ts == null || t == null ? -1 : ts.indexOf(':');
		List<Integer> ids = slots(c < 0 ? "" : ts.substring(c + 1));
		int d = c < 1 ? -1 : toInt(ts.substring(0, c), -1);
		if (d < 0 || d > 14 || ids.isEmpty())
			return null;
		String date = date(d);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			int n = ids.get(i);
			if (n < 1 || n > 18 || (i > 0 && n != ids.get(i - 1) + 1) || !"0".equals(type(t, date, n)))
				return null;
			b.append(i == 0 ? "" : ",").append(n);
		}
		return new String[] { date, b.toString() };
	}

	String timesplit(Map<String, String> r) {
		List<Integer> ids = slots(r.get("slots"));
		return s(r, "date").isEmpty() || ids.isEmpty() ? "" : r.get("date") + " " + hm(slotStart(ids.get(0))) + "~" + end(r);
	}

	String end(Map<String, String> r) {
		List<Integer> ids = slots(r.get("slots"));
		return ids.isEmpty() ? "" : hm(slotStart(ids.get(ids.size() - 1)) + 30);
	}

	boolean startPassed(Map<String, String> r) {
		List<Integer> ids = slots(r.get("slots"));
		return ids.isEmpty() || started(s(r, "date"), ids.get(0));
	}

	void setOrder(Map<String, String> r) {
		BigDecimal price = new BigDecimal(s(tutor(r.get("tutor")), "price").isEmpty() ? "0" : tutor(r.get("tutor")).get("price"));
		r.put("price", price.multiply(new BigDecimal(slots(r.get("slots")).size())).setScale(2).toPlainString());
		String id = r.containsKey("deliveryid") ? r.get("deliveryid") : r.get("yuetanid");
		r.put("oedernum", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id);
	}

	int hits(Map<String, String> t) {
		int n = 0;
		for (Map<String, String> d : deliveries)
			n += s(t, "id").equals(d.get("tutor")) && !"3".equals(d.get("stat")) ? 1 : 0;
		for (Map<String, String> y : yuetans)
			n += s(t, "id").equals(y.get("tutor")) && !"2".equals(y.get("status")) ? 1 : 0;
		return n;
	}

	String score(Map<String, String> t) {
		double sum = 0;
		int n = 0;
		for (Map<String, String> e : evaluations)
			if (s(t, "id").equals(e.get("tutor"))) {
				sum += (toInt(e.get("responsenum"), 0) + toInt(e.get("servicenum"), 0) + toInt(e.get("majornum"), 0)) / 3.0;
				n++;
			}
		return n == 0 ? "0" : new BigDecimal(sum / n).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	Map<String, String> tutorRow(Map<String, String> t) {
		return row("id", s(t, "id"), "dsid", s(t, "dsid"), "cuserid", s(t, "cuserid"), "dsname", s(t, "dsname"),
				"jgname", s(find(institutions, "id", t.get("institution")), "name"),
				"regionname", s(find(regions, "id", t.get("regionid")), "name"),
				"industryname", s(find(industries, "industrycode", t.get("industrycode")), "industryname"),
				"logo", s(t, "logo"), "hits", String.valueOf(hits(t)), "price", s(t, "price"));
	}

	/** A delivery or invitation row; the tutor's phone only once it succeeded. */
	Map<String, String> reservationRow(Map<String, String> r, boolean succeeded) {
		Map<String, String> t = tutor(r.get("tutor"));
		Map<String, String> m = tutorRow(t);
		m.put(r.containsKey("deliveryid") ? "deliveryid" : "yuetanid", s(r, r.containsKey("deliveryid") ? "deliveryid" : "yuetanid"));
		m.put("timesplit", timesplit(r));
		copy(m, r, "createtime", "price", "oedernum", "yuema");
		m.put("mobile", succeeded ? s(t, "mobile") : "");
		return m;
	}

	/** Reservations whose time came before they were confirmed or paid fail. */
	void sweep() {
		for (Map<String, String> d : deliveries)
			if (("0".equals(d.get("stat")) || "1".equals(d.get("stat"))) && startPassed(d)) {
				d.put("stat", "3");
				notice(d.get("userid"), "2", "4", "预约已失效", timesplit(d) + " 的预约未能按时确认或支付，已失效");
			}
		for (Map<String, String> y : yuetans)
			if ("-2".equals(y.get("status")) && startPassed(y)) {
				y.put("status", "2");
				notice(y.get("userid"), "1", "4", "约谈已失效", timesplit(y) + " 的约谈未能按时支付，已失效");
			}
	}

	// ---- operations without an app endpoint (tests, demos, the payment notify) ----

	/** The tutor confirms (stat 0 to 1, with price and order number) or declines (to 3) a delivery. */
	public synchronized boolean confirmDelivery(String deliveryid, boolean accept) {
		Map<String, String> d = find(deliveries, "deliveryid", deliveryid);
		if (d == null || !"0".equals(d.get("stat")))
			return false;
		d.put("stat", accept ? "1" : "3");
		if (accept)
			setOrder(d);
		notice(d.get("userid"), "2", accept ? "2" : "4", accept ? "导师已确认预约" : "导师已拒绝预约",
				s(tutor(d.get("tutor")), "dsname") + (accept ? " 已确认您的预约，请尽快支付" : " 无法接受您的预约"));
		return true;
	}

	/** A tutor invites a member; returns the new yuetanid, or null for an unknown tutor or user. */
	public synchronized String invite(String tutorListingId, String userid) {
		if (tutor(tutorListingId) == null || find(users, "buId", userid) == null)
			return null;
		String id = nextId(yuetans, "yuetanid", 400);
		yuetans.add(row("yuetanid", id, "userid", userid, "tutor", tutorListingId, "status", "-1", "date", "",
				"slots", "", "createtime", stamp(0)));
		notice(userid, "1", "1", "新的约谈邀请", tutor(tutorListingId).get("dsname") + " 邀请您约谈");
		return id;
	}

	/** Marks the order paid: delivery stat 1 to 2, invitation status -2 to 1. */
	public synchronized boolean pay(String oedernum) {
		Map<String, String> d = find(deliveries, "oedernum", oedernum), y = find(yuetans, "oedernum", oedernum);
		boolean deli = d != null && "1".equals(d.get("stat"));
		Map<String, String> r = deli ? d : y != null && "-2".equals(y.get("status")) ? y : null;
		if (r == null)
			return false;
		r.put(deli ? "stat" : "status", deli ? "2" : "1");
		r.put("yuema", code(6));
		notice(r.get("userid"), deli ? "2" : "1", "3", deli ? "预约成功" : "约谈成功", "支付成功，约谈码 " + r.get("yuema"));
		return true;
	}

	/** Approves (status 1, with a ticket) or rejects (status 2) a pending activity application. */
	public synchronized boolean decideApplication(String userid, String activityid, boolean approve) {
		for (Map<String, String> a : applications)
			if (a.get("userid").equals(userid) && a.get("activityid").equals(activityid) && "0".equals(a.get("status"))) {
				a.put("status", approve ? "1" : "2");
				if (approve)
					issueTicket(a);
				notice(userid, "5", "", approve ? "活动报名成功" : "活动报名未通过", s(find(activities, "activityid", activityid), "title"));
				return true;
			}
		return false;
	}

	void issueTicket(Map<String, String> a) {
		a.put("codenumber", code(8));
		a.put("codeimg", "code" + a.get("codenumber") + ".png");
		images.put(picPic + a.get("codeimg"), BackendServer.qr(a.get("codenumber")));
	}

	// ---- endpoints ----

	/** Answers the JSON endpoint op ("user/user_login", ...); null for an unknown op of a signed-in user. */
	synchronized Object api(String op, Map<String, String> p, Map<String, byte[]> files) {
		sweep();
		switch (op) {
		case "user/user_login": return login(p);
		case "user/user_addUser": return register(p);
		case "user/user_getMobileTag": return sms(p, true);
		case "user/user_getMobileTagByPass": return sms(p, false);
		case "user/user_forgetpass": return forgetPass(p);
		case "invest/vers_doversion": return version;
		case "invest/indu_getbyone": return industries;
		case "invest/reg_getbyone": return regions;
		case "invest/inst_get": return tutorList(p);
		case "user/shop_getAllArea": return provinces;
		case "user/shop_listShop": return shopList(p);
		case "invest/acty_getallact": return activityList(p);
		case "file/uploadifyAction": return upload(p, files.get("fileInput"));
		case "invest/push_changepush": return push(p);
		case "invest/feed_addfeedback": return feedback(p);
		}
		Map<String, String> u = auth(p);
		if (u == null)
			return msg("4", "账号已在其他设备登录，请重新登录");
		switch (op) {
		case "user/user_updateUser": return updateUser(u, p);
		case "user/user_updatePass": return updatePass(u, p);
		case "invest/proj_isyue":
			return "2".equals(u.get("buUserType")) ? msg("1", "导师账号不能预约")
					: "1".equals(u.get("incomplete")) ? msg("5", "请先完善个人信息") : msg("0", "");
		case "user/time_getTimes": return schedule(p);
		case "invest/deli_adddelivery": return addDelivery(u, p);
		case "invest/deli_getall":
		case "invest/deli_getall2": return reservations(u, p, deliveries, "stat", "2");
		case "invest/deli_islost": return payable(u, find(deliveries, "deliveryid", p.get("deliveryid")), "stat", "1", "3");
		case "invest/yt_getall":
		case "invest/yt_getall2": return reservations(u, p, yuetans, "status", "1");
		case "invest/yt_islost": return payable(u, find(yuetans, "yuetanid", p.get("yuetanid")), "status", "-2", "2");
		case "invest/yt_yuetantrue": return answerInvite(u, p, true);
		case "invest/yt_yuetanfalse": return answerInvite(u, p, false);
		case "invest/eval_getuneval": return pendingEvals(u, p, "1");
		case "invest/eval_getuneval2": return pendingEvals(u, p, "2");
		case "invest/eval_addeval": return addEval(u, p);
		case "invest/eval_getbyuser": return doneEvals(u, p);
		case "invest/acty_isadd": return canApply(u, p.get("activityid"));
		case "invest/acty_addactypoj": return apply(u, p);
		case "invest/acty_getallzero": return applicationList(u, p, "0");
		case "invest/acty_getallone": return applicationList(u, p, "1");
		case "invest/acty_getalltwo": return applicationList(u, p, "2");
		case "user/coff_gettrue": return couponList(u, p, true);
		case "user/coff_getfalse": return couponList(u, p, false);
		case "invest/noti_getall": return noticeList(u, p);
		case "invest/noti_updatenotice": return readNotice(u, p);
		}
		return null;
	}

	Object login(Map<String, String> p) {
		Map<String, String> u = find(users, "buAccount", decode64(p.get("account")));
		if (u == null)
			return msg("7", "账号不存在");
		if (!s(u, "pwd").equalsIgnoreCase(s(p, "password")))
			return msg("2", "密码错误");
		u.put("value", Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(now()));
		u.put("channelId", s(p, "channelid"));
		return copy(row(), u, "buId", "buAccount", "buName", "buMobile", "buUserType", "buStatus", "headerimage", "ispush", "value");
	}

	Object register(Map<String, String> p) {
		String account = decode64(p.get("ebuser.buAccount")), mobile = s(p, "ebuser.buMobile").trim();
		if (account.isEmpty() || s(p, "ebuser.buPassword").isEmpty())
			return msg("1", "注册信息不完整");
		if (find(users, "buAccount", account) != null)
			return msg("2", "账号已存在");
		if (find(users, "buMobile", mobile) != null)
			return msg("1", "手机号码已存在");
		if (!smsOk(mobile, p))
			return msg("5", "验证码错误或已超时");
		users.add(row("buId", nextId(users, "buId", 0), "buAccount", account, "buName", decode64(p.get("ebuser.buName")),
				"buMobile", mobile, "pwd", p.get("ebuser.buPassword"), "buStatus", "1", "headerimage", "", "ispush", "1",
				"buUserType", s(p, "ebuser.buUserType").isEmpty() ? "1" : p.get("ebuser.buUserType")));
		return login(row("account", p.get("ebuser.buAccount"), "password", p.get("ebuser.buPassword"), "channelid", s(p, "channelId")));
	}

	/** Registration wants an unused mobile, the password reset a registered one. */
	Object sms(Map<String, String> p, boolean forRegistration) {
		String mobile = s(p, "mobile").trim();
		boolean known = find(users, "buMobile", mobile) != null;
		if (mobile.isEmpty())
			return msg("1", "请输入手机号");
		if (forRegistration == known)
			return forRegistration ? msg("2", "手机号码已存在") : msg("4", "手机号码尚未注册");
		String code = code(6);
		smsCodes.put(mobile, code);
		smsTimes.put(mobile, now());
		// The code is only printed to this process's console and is never sent to the phone,
		// unlike a real SMS verification service, which delivers it to the mobile number. A client
		// or test must therefore take the code from this output or from smsCodes before calling
		// smsOk through register, forgetPass or updateUser.
		System.out.println("[server] SMS code for " + mobile + ": " + code);
		return row("infomation", "验证码已发送");
	}

	/** The code the user typed ("checknum") is the last one sent to the mobile, within the app's 4 minutes. */
	boolean smsOk(String mobile, Map<String, String> p) {
		Long sent = smsTimes.get(mobile);
		return sent != null && now() - sent <= 4 * 60 * 1000 && s(p, "checknum").equals(smsCodes.get(mobile));
	}

	Object forgetPass(Map<String, String> p) {
		Map<String, String> u = find(users, "buMobile", s(p, "condition").trim());
		if (u == null || s(p, "pass").isEmpty())
			return msg("1", u == null ? "手机号码尚未注册" : "请输入新密码");
		if (!smsOk(u.get("buMobile"), p))
			return msg("5", "验证码错误或已超时");
		u.put("pwd", p.get("pass"));
		return row("infomation", "修改成功");
	}

	Object updateUser(Map<String, String> u, Map<String, String> p) {
		String type = s(p, "type");
		String value = "2".equals(type) ? decode64(p.get("condition")) : s(p, "condition").trim();
		if (value.isEmpty() || !("1".equals(type) || "2".equals(type)))
			return msg("3", "信息不完整");
		if ("1".equals(type) && !smsOk(value, p))
			return msg("5", "验证码错误或已超时");
		u.put("2".equals(type) ? "buName" : "buMobile", value);
		return msg("0", "修改成功");
	}

	Object updatePass(Map<String, String> u, Map<String, String> p) {
		if (s(p, "oldpass").isEmpty() || s(p, "pass").isEmpty())
			return msg("3", "请添加完整信息");
		if (!s(u, "pwd").equalsIgnoreCase(p.get("oldpass")))
			return msg("2", "初始密码错误");
		u.put("pwd", p.get("pass"));
		return msg("0", "修改成功");
	}

	Object upload(Map<String, String> p, byte[] file) {
		Map<String, String> u = find(users, "buId", p.get("userid"));
		if (u == null || file == null || file.length == 0)
			return u == null ? msg("4", "用户不存在") : msg("1", "未收到图片");
		String name = u.get("buId") + "_" + now() + ".png";
		images.put(picHead + name, file);
		u.put("headerimage", name);
		return msg("0", name);
	}

	Object push(Map<String, String> p) {
		Map<String, String> u = find(users, "buId", p.get("userid"));
		String state = s(p, "state");
		if (u == null || !("0".equals(state) || "1".equals(state)))
			return msg("1", "设置失败");
		u.put("ispush", state);
		return "1".equals(state) ? msg("0", "消息推送已开启") : msg("2", "消息推送已关闭");
	}

	Object feedback(Map<String, String> p) {
		String content = decode64(p.get("content"));
		if (find(users, "buId", p.get("userid")) == null || content.isEmpty())
			return content.isEmpty() ? msg("1", "请输入反馈内容") : msg("4", "用户不存在");
		feedbacks.add(row("userid", p.get("userid"), "content", content, "email", s(p, "email"), "time", stamp(0)));
		System.out.println("[server] feedback from user " + p.get("userid") + ": " + content);
		return msg("0", "感谢您的反馈");
	}

	Object tutorList(Map<String, String> p) {
		String ind = s(p, "industrycode"), reg = s(p, "regionid"), time = s(p, "time");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : tutors)
			if ((ind.isEmpty() || "-1".equals(ind) || ind.equals(t.get("industrycode")))
					&& (reg.isEmpty() || "-1".equals(reg) || reg.equals(t.get("regionid")))
					&& (time.isEmpty() || "-1".equals(time) || freeOn(t, normDate(time))))
				rows.add(tutorRow(t));
		Map<String, Object> m = list(rows, p);
		m.put("error", "0");
		return m;
	}

	/** The tutor's listed slots per day, today to today+14, as the bare array the schedule screen parses. */
	Object schedule(Map<String, String> p) {
		Map<String, String> t = find(tutors, "cuserid", p.get("masterid"));
		if (t == null)
			return msg("2", "导师不存在");
		List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
		for (int d = 0; d <= 14; d++) {
			String date = date(d);
			List<Map<String, String>> detail = new ArrayList<Map<String, String>>();
			for (int n = 1; n <= 18; n++) {
				String[] st = slotState(t, date, n);
				if (st != null)
					detail.add(row("estpid", st[1], "id", t.get("dsid") + "-" + date + "-" + n,
							"time", hm(slotStart(n)) + "-" + hm(slotStart(n) + 30), "time_fragment", String.valueOf(n), "type", st[0]));
			}
			if (detail.isEmpty())
				continue;
			Map<String, Object> day = new LinkedHashMap<String, Object>(
					row("id", t.get("dsid") + "-" + date, "masterid", t.get("cuserid"), "viable_time", date));
			day.put("timedetil", detail);
			days.add(day);
		}
		return days;
	}

	Object addDelivery(Map<String, String> u, Map<String, String> p) {
		String[] split = parseSplit(tutor(p.get("id")), p.get("timesplit"));
		if (split == null)
			return msg("1", "所选时间不可预约");
		deliveries.add(row("deliveryid", nextId(deliveries, "deliveryid", 300), "userid", u.get("buId"), "tutor", p.get("id"),
				"date", split[0], "slots", split[1], "stat", "0", "createtime", stamp(0), "price", "", "oedernum", "", "yuema", ""));
		return msg("0", "预约已提交，请等待导师确认");
	}

	Object reservations(Map<String, String> u, Map<String, String> p, List<Map<String, String>> all, String key, String done) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : newestFirst(all))
			if (mine(u, r) && s(p, key).equals(r.get(key)))
				rows.add(reservationRow(r, done.equals(r.get(key))));
		return list(rows, p);
	}

	/** "0" when the user may pay now, "5" when it is too late. */
	Object payable(Map<String, String> u, Map<String, String> r, String key, String paying, String failed) {
		if (!mine(u, r))
			return msg("1", "预约不存在");
		if (failed.equals(r.get(key)) || (paying.equals(r.get(key)) && startPassed(r)))
			return msg("5", "预约已失效，不能支付");
		return paying.equals(r.get(key)) ? msg("0", "") : msg("1", "当前状态不能支付");
	}

	/** Accepting picks the time (status -1 to -2, awaiting payment); rejecting ends it (to 2). */
	Object answerInvite(Map<String, String> u, Map<String, String> p, boolean accept) {
		Map<String, String> y = find(yuetans, "yuetanid", p.get("yuetanid"));
		if (!mine(u, y) || !"-1".equals(y.get("status")))
			return msg("1", "约谈不存在");
		String[] split = accept ? parseSplit(tutor(y.get("tutor")), p.get("timesplit")) : null;
		if (accept && split == null)
			return msg("1", "所选时间不可预约");
		y.put("status", accept ? "-2" : "2");
		if (!accept)
			return msg("0", "已拒绝约谈");
		y.put("date", split[0]);
		y.put("slots", split[1]);
		setOrder(y);
		return msg("0", "已接受约谈，请尽快支付");
	}

	/** Succeeded reservations of the user not evaluated yet: deliveries (thetype 1) or invitations (2). */
	List<Map<String, String>> pending(Map<String, String> u, String thetype) {
		boolean deli = "1".equals(thetype);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		outer: for (Map<String, String> r : newestFirst(deli ? deliveries : yuetans)) {
			String id = r.get(deli ? "deliveryid" : "yuetanid");
			if (!mine(u, r) || !(deli ? "2" : "1").equals(r.get(deli ? "stat" : "status")))
				continue;
			for (Map<String, String> e : evaluations)
				if (id.equals(e.get("yaoyueid")) && thetype.equals(e.get("thetype")))
					continue outer;
			Map<String, String> m = reservationRow(r, true);
			m.putAll(row("yaoyueid", id, "thetype", thetype, "timedot", timesplit(r), "createname", s(r, "createtime"),
					"finishtime", r.get("date") + " " + end(r)));
			rows.add(m);
		}
		return rows;
	}

	/** Both pending lists report the combined total, and "3" only when both are empty. */
	Object pendingEvals(Map<String, String> u, Map<String, String> p, String thetype) {
		int all = pending(u, "1").size() + pending(u, "2").size();
		Map<String, Object> m = list(pending(u, thetype), p);
		m.put("total", all);
		if (all > 0)
			m.putAll(msg("0", ""));
		return m;
	}

	Object addEval(Map<String, String> u, Map<String, String> p) {
		for (Map<String, String> r : pending(u, s(p, "thetype")))
			if (r.get("yaoyueid").equals(p.get("yaoyueid"))) {
				Map<String, String> e = row("yaoyueid", r.get("yaoyueid"), "thetype", p.get("thetype"), "userid", u.get("buId"),
						"tutor", r.get("id"), "content", decode64(p.get("content")), "evaluationtime", stamp(0).substring(0, 16));
				for (String k : new String[] { "responsenum", "servicenum", "majornum" })
					e.put(k, String.valueOf(Math.max(1, Math.min(5, toInt(p.get(k), 5)))));
				evaluations.add(e);
				return msg("0", "评价成功");
			}
		return msg("1", "该预约不能评价");
	}

	Object doneEvals(Map<String, String> u, Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> e : newestFirst(evaluations))
			if (mine(u, e))
				rows.add(copy(copy(row(), tutor(e.get("tutor")), "id", "dsid", "logo", "dsname"), e,
						"yaoyueid", "content", "evaluationtime", "responsenum", "servicenum", "majornum"));
		return list(rows, p);
	}

	/** All shops, or those of the "province,city" in area; each with the superset of both screens' keys. */
	Object shopList(Map<String, String> p) {
		String[] area = s(p, "area").split(",");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, String> sh : shops) {
			if (!area[0].trim().isEmpty() && (!area[0].trim().equals(sh.get("provinceId"))
					|| (area.length > 1 && !area[1].trim().equals(sh.get("cityId")))))
				continue;
			Map<String, Object> m = new LinkedHashMap<String, Object>(copy(row("oid", sh.get("oid"), "coffeeid", sh.get("oid")),
					sh, "shopname", "shopnumber", "telephone", "shopimg", "latitude", "longitude"));
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> t : tutors)
				if (sh.get("oid").equals(t.get("shopid")))
					list.add(row("bcId", t.get("dsid"), "bcname", t.get("dsname"), "buid", t.get("cuserid"),
							"headerimage", s(find(users, "buId", t.get("cuserid")), "headerimage"), "id", t.get("id"),
							"name", s(find(institutions, "id", t.get("institution")), "name"), "pnumber", String.valueOf(hits(t)),
							"score", score(t), "shopid", sh.get("oid"), "investorid", t.get("dsid"), "state", freeOn(t, date(0)) ? "0" : "1"));
			m.put("list", list);
			rows.add(m);
		}
		return rows;
	}

	static Map<String, String> activityRow(Map<String, String> a) {
		return copy(row(), a, "activityid", "minimg", "title", "acttime", "endtime", "region");
	}

	Object activityList(Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> a : newestFirst(activities))
			rows.add(activityRow(a));
		return list(rows, p);
	}

	Map<String, Object> canApply(Map<String, String> u, String activityid) {
		Map<String, String> a = find(activities, "activityid", activityid);
		if (a == null)
			return msg("1", "活动不存在");
		for (Map<String, String> ap : applications)
			if (mine(u, ap) && ap.get("activityid").equals(activityid))
				return msg("5", "您已报名该活动");
		return a.get("endtime").compareTo(stamp(0)) < 0 ? msg("1", "活动报名已截止") : msg("0", "");
	}

	Object apply(Map<String, String> u, Map<String, String> p) {
		Map<String, Object> check = canApply(u, p.get("activityid"));
		String name = decode64(p.get("name"));
		if (!"0".equals(check.get("error")) || name.isEmpty() || s(p, "telephone").trim().isEmpty())
			return "0".equals(check.get("error")) ? msg("1", "请填写姓名和电话") : check;
		applications.add(row("activityid", p.get("activityid"), "userid", u.get("buId"), "name", name,
				"companyname", decode64(p.get("companyname")), "telephone", p.get("telephone").trim(), "eamil", s(p, "eamil"),
				"joinway", s(p, "joinway"), "status", "0", "givetime", stamp(0)));
		return msg("0", "报名成功，请等待审核");
	}

	Object applicationList(Map<String, String> u, Map<String, String> p, String status) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> a : newestFirst(applications))
			if (mine(u, a) && status.equals(a.get("status")))
				rows.add(copy(activityRow(find(activities, "activityid", a.get("activityid"))), a, "givetime", "codeimg", "codenumber"));
		return list(rows, p);
	}

	/** Unused coupons (type 0, still valid) or the others; a lapsed unused one is reported as expired (2). */
	Object couponList(Map<String, String> u, Map<String, String> p, boolean unused) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : newestFirst(coupons)) {
			String type = "0".equals(c.get("type")) && c.get("activetime").compareTo(stamp(0)) < 0 ? "2" : s(c, "type");
			if (mine(u, c) && unused == "0".equals(type))
				rows.add(row("id", c.get("id"), "type", type, "activetime", c.get("activetime")));
		}
		return list(rows, p);
	}

	Object noticeList(Map<String, String> u, Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> n : newestFirst(notices))
			if (mine(u, n))
				rows.add(copy(row(), n, "id", "noticetype", "title", "content", "stat", "yuyuestat", "createtime"));
		return list(rows, p);
	}

	Object readNotice(Map<String, String> u, Map<String, String> p) {
		Map<String, String> n = find(notices, "id", p.get("id"));
		if (!mine(u, n))
			return msg("1", "通知不存在");
		n.put("stat", "1");
		return msg("0", "");
	}

	// ---- pages ----

	synchronized String tutorPage(Map<String, String> p) {
		Map<String, String> t = tutor(p.get("institutionid"));
		t = t != null ? t : find(tutors, "dsid", p.get("dsid"));
		if (auth(p) == null || t == null)
			return BackendServer.page("导师", auth(p) == null ? "<p>登录已失效，请重新登录后查看。</p>" : "<p>未找到该导师。</p>");
		Map<String, String> r = tutorRow(t);
		StringBuilder b = new StringBuilder("<img src=\"" + userPicUrl + esc(t.get("logo")) + "\" width=\"80\" height=\"80\"><h2>"
				+ esc(t.get("dsname")) + "</h2>");
		String[] facts = { "机构", r.get("jgname"), "地区", r.get("regionname"), "行业", r.get("industryname"),
				"价格", t.get("price") + " 元/30分钟", "评分", score(t), "预约人数", r.get("hits") };
		for (int i = 0; i < facts.length; i += 2)
			b.append("<p><b>").append(facts[i]).append("：</b>").append(esc(facts[i + 1])).append("</p>");
		b.append("<h3>导师简介</h3><p>").append(esc(t.get("intro"))).append("</p><h3>同机构的其他导师</h3><ul>");
		for (Map<String, String> o : tutors)
			if (o != t && s(o, "institution").equals(t.get("institution")))
				b.append("<li>").append(esc(o.get("dsname"))).append("（").append(esc(tutorRow(o).get("industryname"))).append("）</li>");
		return BackendServer.page(t.get("dsname"), b.append("</ul>").toString());
	}

	synchronized String activityPage(Map<String, String> p) {
		Map<String, String> a = find(activities, "activityid", p.get("activityid"));
		if (auth(p) == null || a == null)
			return BackendServer.page("活动", auth(p) == null ? "<p>登录已失效，请重新登录后查看。</p>" : "<p>未找到该活动。</p>");
		return BackendServer.page(a.get("title"), "<h2>" + esc(a.get("title")) + "</h2><img src=\"" + picUrl + esc(a.get("minimg"))
				+ "\" width=\"100%\"><p><b>活动时间：</b>" + a.get("acttime").substring(0, 16) + "</p><p><b>活动地点：</b>"
				+ esc(a.get("region")) + "</p><p><b>报名截止：</b>" + a.get("endtime").substring(0, 10) + "</p><p>"
				+ esc(a.get("detail")) + "</p>");
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
