/*
 * Drives the member-centre screens end to end under Robolectric, against an in-process
 * BackendServer whose Store the tests seed and then inspect. Helpers build server rows
 * (deliveries, notices), single-colour pictures and NV21 camera frames, always under the Store's
 * monitor because server answers arrive on other threads. Each test opens the member centre
 * through ReserveJobsTest.memberCentre, steps into screens with next(...), and checks toasts,
 * dialogs and server rows; tests of the failure branches follow the main flows. Before each test
 * the shared tab record in ReserveJobsTest is emptied, and after it pending answers are settled so
 * they cannot reach the next test's screens.
 */
package com.quatatra;

import static com.quatatra.ReserveJobsTest.idle;
import static com.quatatra.ReserveJobsTest.list;
import static com.quatatra.ReserveJobsTest.settle;
import static com.quatatra.ReserveJobsTest.tab;
import static com.quatatra.ReserveJobsTest.waitGone;
import static com.quatatra.ReserveJobsTest.memberCentre;
import static com.quatatra.ReserveJobsTest.newMember;
import static com.quatatra.ReserveJobsTest.shows;
import static com.quatatra.ReserveJobsTest.toast;
import static com.quatatra.ReserveJobsTest.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quatatra.activities.HomeActivity_;
import com.quatatra.activities.LoginActivity_;
import com.quatatra.activities.MyPersonInfoActivity;
import com.quatatra.activities.MyPersonInfoUpdateActivity_;
import com.quatatra.adapters.SelectPicPopupWindow;
import com.quatatra.context.AdvtekConst;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;
import server.Store;

/** Member centre, profile, evaluations, notices, settings, barcode scan. */
public class MemberJobsTest extends AppTest {

	/**
	 * ReserveJobsTest.TABS is static and shared by every test class that uses its helpers, so it
	 * is emptied here before each test and no entry from an earlier test is seen.
	 */
	@Before
	public void forgetTabs() {
		ReserveJobsTest.TABS.clear();
	}

	/** Answers still in flight land in this test, not in the next one (whose screens they do not belong to). */
	@After
	public void letAnswersLand() throws Exception {
		ReserveJobsTest.settle();
	}

	/**
	 * Used both for the server's image store and for files the fake gallery and crop app write.
	 * PNG is lossless, so the quality argument of 100 has no effect and colours come back
	 * unchanged when decoded.
	 */
	static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A picture of one colour. */
	static Bitmap picture(int w, int h, int color) {
		// ARGB_8888 with eraseColor gives every pixel exactly the given colour, so after a PNG
		// round trip getPixel still returns Color.RED, BLUE or GREEN for the asserts.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Waits until the image view shows a w x h bitmap, and returns it. */
	static Bitmap waitImage(final ImageView v, final int w, final int h) throws Exception {
		// Both the drawable type and the exact size are checked, because the view may first show
		// another drawable or an earlier bitmap; only a matching w x h (90 x 70, or 500 x 500
		// after a crop) ends the wait.
		waitFor(() -> v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == w
						&& ((BitmapDrawable) v.getDrawable()).getBitmap().getHeight() == h);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * Sets the text directly, without focus or key events; the cast fails if the id is not an
	 * EditText.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The row maps the tests hold are the ones the server thread updates (the asserts on buName
	 * and buMobile rely on this), so reads take the Store's lock to see the server's latest write.
	 */
	static String server(Map<String, String> row, String key) {
		synchronized (BackendServer.state()) {
			return row.get(key);
		}
	}

	/** A delivery (a reservation the member sent) in the given state, with a time. */
	static Map<String, String> delivery(Map<String, String> member, String tutor, String stat, int dayOffset, String slots) {
		// Everything below runs under the Store's lock, so the id scan and the insert cannot
		// interleave with the server adding or reading deliveries.
		Store st = BackendServer.state();
		synchronized (st) {
			// Ids never fall below 301: with no deliveries max stays 300 and the new row gets 301;
			// if 305 is the largest id, the new one is 306.
			int max = 300;
			for (Map<String, String> d : st.deliveries)
				max = Math.max(max, Integer.parseInt(d.get("deliveryid")));
			Map<String, String> d = new HashMap<String, String>();
			// The row is created the day before its date at 10:00. The price and yuema are fixed,
			// and oedernum uses max, not max + 1.
			String[][] kv = { { "deliveryid", String.valueOf(max + 1) }, { "userid", member.get("buId") }, { "tutor", tutor },
					{ "date", ReserveJobsTest.day(dayOffset) }, { "slots", slots }, { "stat", stat },
					{ "createtime", ReserveJobsTest.day(dayOffset - 1) + " 10:00:00" }, { "price", "320.00" },
					{ "oedernum", "D1112" + max }, { "yuema", "135790" } };
			for (String[] e : kv)
				d.put(e[0], e[1]);
			// The same map is returned, so a test can read back or change the row the server
			// serves.
			st.deliveries.add(d);
			return d;
		}
	}

	/** Adds a notice of the member. */
	static void notice(Map<String, String> member, String type, String yuyuestat, String title) {
		// Notices are added under the Store's lock, like deliveries.
		Store st = BackendServer.state();
		synchronized (st) {
			Map<String, String> n = new HashMap<String, String>();
			// The id joins buId, a literal 7 and the current number of notices, so each new notice
			// gets a different id; for example, buId 12 with three notices already stored gives
			// 1273. Every notice starts with stat 0, which the notice test later waits to see turn
			// into 1, and all share today's 09:00 createtime.
			String[][] kv = { { "id", member.get("buId") + "7" + st.notices.size() }, { "userid", member.get("buId") },
					{ "noticetype", type }, { "title", title }, { "content", title + "的内容" }, { "stat", "0" },
					{ "yuyuestat", yuyuestat }, { "createtime", ReserveJobsTest.day(0) + " 09:00:00" } };
			for (String[] e : kv)
				n.put(e[0], e[1]);
			st.notices.add(n);
		}
	}

	/**
	 * Reads the boolean field named on from the switch view by reflection; it fails if that view
	 * has no such field.
	 */
	static boolean switchedOn(Activity push) {
		return ReflectionHelpers.<Boolean>getField(push.findViewById(R.id.switchremind), "on");
	}

	/** An NV21 preview frame: the luminance plane (black where the matrix is set), then neutral chroma. */
	static byte[] nv21(BitMatrix m) {
		// The frame has w * h luminance bytes followed by w * h / 2 interleaved chroma bytes; for
		// 320 x 240 that is 76800 + 38400 = 115200 bytes.
		int w = m.getWidth(), h = m.getHeight();
		byte[] f = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				f[y * w + x] = (byte) (m.get(x, y) ? 16 : 235);
		// 128 is zero colour difference, so the chroma plane adds no tint.
		java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
		return f;
	}

	// ---- main flows ----

	/** The member centre shows the name, mobile and the avatar from the server; each entry opens its screen. */
	@Test
	public void memberCentreShowsTheMemberAndOpensEachEntry() throws Exception {
		Map<String, String> me = newMember("林一");
		synchronized (BackendServer.state()) {
			// The picture is stored under the path the centre is expected to download from, and
			// headerimage names that file, so the avatar shown must come from the server.
			BackendServer.state().images.put("/upload/head/j1112_" + me.get("buId") + ".png", png(picture(90, 70, Color.RED)));
			me.put("headerimage", "j1112_" + me.get("buId") + ".png");
		}
		Activity centre = memberCentre(me);
		String s = shows(centre);
		assertTrue(s, s.contains("[会员中心] [林一] [" + me.get("buMobile") + "]"));
		// Pixel (45, 35) is the middle of the 90 x 70 picture.
		assertEquals(Color.RED, waitImage((ImageView) centre.findViewById(R.id.headimg), 90, 70).getPixel(45, 35));

		Map<Integer, String> entries = new LinkedHashMap<Integer, String>(); // screen opened, and its title
		entries.put(R.id.btn_person, "MyPersonInfoActivity_ 个人资料");
		entries.put(R.id.btn_mycoupon, "MyCouponActivity_ 咖啡券");
		entries.put(R.id.reservation_num, "MyEvaluateActivity_ 我的评价");
		entries.put(R.id.mynotify, "MyNotifyActivity_ 通知");
		entries.put(R.id.receive_project_btn, "MySendReserveActivity_ 待确认");
		entries.put(R.id.invite_project_btn, "MyReceiveReserveActivity_ 待确认");
		entries.put(R.id.mysuggest, "MySuggestActivity_ 活动申请");
		entries.put(R.id.btn_mystep, "MyStepActivity_ 设置");
		entries.put(R.id.btn_description, "AppDescriptionActivity 使用说明");
		entries.put(R.id.barcode, "CaptureActivity 扫一扫");
		// Each click starts one screen, which next(centre) takes. The centre itself stays put, so
		// every entry is clicked from the same screen.
		for (Map.Entry<Integer, String> e : entries.entrySet()) {
			centre.findViewById(e.getKey()).performClick();
			Activity opened = next(centre);
			// Class name and title are joined into one string, so a failure shows both at once.
			assertEquals(e.getValue(), opened.getClass().getSimpleName() + " " + text(opened, R.id.titleName).getText());
		}
	}

	/** The profile shows the account; a picked avatar is cropped, saved, uploaded and shown; name and password reach the server. */
	@Test
	public void profileChangesAvatarNameAndPassword() throws Exception {
		// The avatar flow needs mounted external storage; avatarNeedsACardAndAPicture covers the
		// removed case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, String> me = newMember("林二");
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_person).performClick();
		// The request intent is peeked before next(...) takes it, so it can be replayed later in
		// receiveResult to hand the profile's result back to the centre.
		Intent toInfo = shadowOf(centre).peekNextStartedActivity();
		Activity info = next(centre);
		assertTrue(shows(info).contains("[" + me.get("buAccount") + "]") && shows(info).contains("[林二]")
				&& shows(info).contains("[" + me.get("buMobile") + "]"));

		// the avatar: picked from the gallery, cropped by the crop app, then saved and uploaded
		info.findViewById(R.id.layout_header).performClick();
		Intent toPopup = shadowOf(info).peekNextStartedActivity();
		Activity popup = next(info);
		assertTrue(popup instanceof SelectPicPopupWindow);
		popup.findViewById(R.id.btn_pick_photo).performClick();
		// getNextStartedActivity takes the pick intent off the queue, so the crop intent is the
		// next one the profile starts.
		Intent pick = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File gallery = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(gallery)) {
			out.write(png(picture(800, 600, Color.BLUE)));
		}
		// The popup receives the picked file's Uri and, as the assert shows, finishes; its result
		// is then forwarded to the profile by hand, as the system would.
		shadowOf(popup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		assertTrue(popup.isFinishing());
		shadowOf(info).receiveResult(toPopup, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is requested on the very file the gallery returned.
		assertEquals(Uri.fromFile(gallery), crop.getData());
		Bitmap picked = BitmapFactory.decodeFile(crop.getData().getPath());
		File output = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(output)) { // the crop app writes the 500 x 500 square
			// Acting as the crop app: a 600 x 600 square is cut from the 800 x 600 picture
			// starting at x = 100 (centred, since (800 - 600) / 2 = 100), then scaled to 500 x 500
			// and written to the EXTRA_OUTPUT file.
			out.write(png(Bitmap.createScaledBitmap(Bitmap.createBitmap(picked, 100, 0, 600, 600), 500, 500, true)));
		}
		// The result intent carries no data, so the square can only come from the output file.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		toast("上传完成");
		// A local copy is saved under PICTURE_HEAD_PATH, named by buId.
		assertTrue(new File(AdvtekConst.PICTURE_HEAD_PATH + me.get("buId") + ".png").exists());
		String uploaded = server(me, "headerimage");
		byte[] onServer;
		synchronized (BackendServer.state()) {
			onServer = BackendServer.state().images.get("/upload/head/" + uploaded);
		}
		// A width of 500, not 800, shows that the cropped square was uploaded, not the picked
		// original.
		assertEquals(500, BitmapFactory.decodeByteArray(onServer, 0, onServer.length).getWidth());

		info.findViewById(R.id.btnLeft).performClick();
		// Returning the profile's result to the centre makes the centre show the new avatar: blue
		// at (250, 250), the middle of the 500 x 500 square.
		shadowOf(centre).receiveResult(toInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals(Color.BLUE, waitImage((ImageView) centre.findViewById(R.id.headimg), 500, 500).getPixel(250, 250));

		// the name
		info.findViewById(R.id.layout_name).performClick();
		Intent toName = shadowOf(info).peekNextStartedActivity();
		Activity name = next(info);
		assertEquals("修改姓名", text(name, R.id.titleName).getText().toString());
		type(name, R.id.name, "林三");
		name.findViewById(R.id.btncommit).performClick();
		toast("修改成功");
		assertTrue(name.isFinishing());
		// The new name is on the server before the profile gets the name editor's result.
		assertEquals("林三", server(me, "buName"));
		shadowOf(info).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		assertTrue(shows(info).contains("[林三]"));

		// the password: the old one is checked, the new one is the one that logs in
		info.findViewById(R.id.layout_pwd).performClick();
		Activity pwd = next(info);
		assertTrue(pwd instanceof MyPersonInfoUpdateActivity_);
		// 123456 is the member's starting password, as the change succeeding here shows.
		type(pwd, R.id.pwdold, "123456");
		type(pwd, R.id.pwd, "654321");
		type(pwd, R.id.pwd2, "654321");
		pwd.findViewById(R.id.btncommit).performClick();
		toast("修改成功");
		assertTrue(pwd.isFinishing());
		// Logging in again with the new password reaching the home screen proves the server stored
		// it.
		assertTrue(login(me.get("buAccount"), "654321") instanceof HomeActivity_);
	}

	/** A finished meeting waits for its evaluation; three ratings and a text are sent; it moves to the done list. */
	@Test
	public void evaluatingAMeetingMovesItToTheDoneList() throws Exception {
		Map<String, String> me = newMember("林四");
		// A delivery in state 2, two days ago, in slots 13,14; the list below shows that slot pair
		// as 18:00~19:00.
		delivery(me, "34", "2", -2, "13,14");
		ReserveJobsTest.invitation(me, "39", "1", -3, 7, 8);
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.reservation_num).performClick();
		TabActivity evaluations = (TabActivity) next(centre);
		Activity waiting = tab(evaluations);
		waitShows(waiting, "赵磊", "冯雪", ReserveJobsTest.day(-2) + " 18:00~19:00");

		// The evaluation screen opens from the position view inside the row, not from a tap on the
		// row itself.
		ReserveJobsTest.row(list(waiting), "赵磊").findViewById(R.id.position).performClick();
		Intent toInfo = shadowOf(waiting).peekNextStartedActivity();
		Activity info = next(waiting);
		// The list is paused while the evaluation screen covers it and resumed after the result,
		// so it goes through the same lifecycle as on a device before the test checks that the row
		// is gone.
		ReserveJobsTest.controller(waiting).pause();
		((RatingBar) info.findViewById(R.id.speed)).setRating(5);
		((RatingBar) info.findViewById(R.id.titude)).setRating(4);
		((RatingBar) info.findViewById(R.id.professional)).setRating(3);
		type(info, R.id.remind, "分析透彻，很有帮助");
		info.findViewById(R.id.btnRight).performClick();
		toast("评价成功");
		assertTrue(info.isFinishing());
		shadowOf(waiting).receiveResult(toInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		ReserveJobsTest.controller(waiting).resume();
		waitGone(waiting, "赵磊");
		settle();
		assertEquals(1, ReserveJobsTest.count(list(waiting)));
		assertTrue(shows(waiting).contains("冯雪"));

		// One second on the main looper lets a delayed step run, after which the done tab is
		// current.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("已评价", evaluations.getTabHost().getCurrentTabTag());
		Activity done = tab(evaluations);
		waitShows(done, "赵磊", "分析透彻，很有帮助");
		// The row is found by part of its text, since the evaluation text is what makes it unique.
		View row = ReserveJobsTest.row(list(done), "分析透彻");
		// The three ratings come back in the order they were set: speed as reserve1, titude as
		// reserve2, professional as reserve3.
		assertEquals(5f, ((RatingBar) row.findViewById(R.id.reserve1)).getRating(), 0);
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.reserve2)).getRating(), 0);
		assertEquals(3f, ((RatingBar) row.findViewById(R.id.reserve3)).getRating(), 0);
	}

	/** The notices show with the icon of their type; tapping one marks it read and opens the screen its type names. */
	@Test
	public void noticesShowTheirTypeAndOpenTheirScreen() throws Exception {
		Map<String, String> me = newMember("林五");
		String[] titles = { "收到约谈", "预约已确认", "请评价", "获得咖啡券", "报名成功", "反馈回复" };
		String[] yuyuestat = { "3", "2", "", "6", "", "" };
		// Notice types run from 1 to 6; an empty yuyuestat is sent as the string "" but arrives as
		// no extra at all, as the assert on the opened intent expects.
		for (int i = 0; i < 6; i++)
			notice(me, String.valueOf(i + 1), yuyuestat[i], titles[i]);
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.mynotify).performClick();
		Activity notices = next(centre);
		final ListView list = (ListView) notices.findViewById(R.id.listView);
		waitFor(() -> ReserveJobsTest.count(list) == 6);
		int[] icons = { R.drawable.ep_bespeak_icon, R.drawable.bespeak_icon, R.drawable.evaluate_icon, R.drawable.coupon_icon,
				R.drawable.apply_icon, R.drawable.feedback_icon };
		String[] opens = { "MyReceiveReserveActivity_", "MySendReserveActivity_", "MyEvaluateActivity_", "MyCouponActivity_",
				"MySuggestActivity_", "MyStepFeedbackActivity_" };
		for (int i = 0; i < 6; i++) {
			final int at = 5 - i; // newest first
			// A ListView only builds views for visible positions, so each row is scrolled into
			// view before it is looked up.
			list.setSelection(at);
			waitFor(() -> list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
			View row = ReserveJobsTest.row(list, titles[i]);
			// The shadow keeps the resource id a drawable was inflated from, which identifies the
			// icon without comparing pixels.
			assertEquals(titles[i], icons[i], shadowOf(((ImageView) row.findViewById(R.id.notice_icon)).getDrawable()).getCreatedFromResId());
			ReserveJobsTest.tapRow(list, titles[i]);
			Intent opened = shadowOf(notices).getNextStartedActivity();
			assertEquals(titles[i], "com.quatatra.activities." + opens[i], opened.getComponent().getClassName());
			assertEquals(yuyuestat[i].isEmpty() ? null : yuyuestat[i], opened.getStringExtra("yuyuestat"));
		}
		// Tapping a notice marks it read on the server; this waits until no notice of this member
		// still has a stat other than 1.
		waitFor(() -> {
			synchronized (BackendServer.state()) {
				for (Map<String, String> n : BackendServer.state().notices)
					if (me.get("buId").equals(n.get("userid")) && !"1".equals(n.get("stat")))
						return false;
			}
			return true;
		});

		// Position 5 holds the oldest notice, the first added, so the list is scrolled back to the
		// end to tap it again.
		list.setSelection(5);
		waitFor(() -> list.getLastVisiblePosition() == 5);
		ReserveJobsTest.tapRow(list, "收到约谈");
		TabActivity received = (TabActivity) next(notices);
		// A type-1 notice with yuyuestat 3 opens the received-reservations tabs on the 预约成功 tab;
		// the coupon notice with yuyuestat 6 opens coupons on the 已使用 tab.
		assertEquals("预约成功", received.getTabHost().getCurrentTabTag());
		ReserveJobsTest.tapRow(list, "获得咖啡券");
		TabActivity coupons = (TabActivity) next(notices);
		assertEquals("已使用", coupons.getTabHost().getCurrentTabTag());
	}

	/** The cache size shows and clearing empties it; about shows the version and offers a newer one; feedback is sent; the push switch follows the server; logout returns to login. */
	@Test
	public void settingsClearAboutFeedbackPushAndLogout() throws Exception {
		Map<String, String> me = newMember("林六");
		// 10240 bytes is exactly 10.0 KB, the only file in the download folder.
		File downloads = new File(AdvtekConst.TSTI_DOWN_PATH);
		downloads.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(downloads, "EasyRong_V0.9.apk"))) {
			out.write(new byte[10240]);
		}
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_mystep).performClick();
		Activity settings = next(centre);
		String size = text(settings, R.id.chsize).getText().toString();
		assertTrue(size, size.matches("10\\.0\\d?KB")); // the download folder (plus the cache folder's own entry)
		settings.findViewById(R.id.layout_clear).performClick();
		// The toast names the same size the screen showed before clearing.
		toast("清除了" + size);
		assertEquals("0KB", text(settings, R.id.chsize).getText().toString());
		assertEquals(0, downloads.list().length);

		settings.findViewById(R.id.layout_about).performClick();
		Activity about = next(settings);
		assertEquals("1.0", text(about, R.id.versionnum).getText().toString());
		settle();
		// With the server at the app's own version 1.0, no dialog offering a newer one may be
		// showing.
		AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(none != null && none.isShowing() && ("" + shadowOf(none).getMessage()).contains("新版本"));
		Map<String, String> version = BackendServer.state().version;
		synchronized (BackendServer.state()) {
			// Raising the server's vnum to 1.1 makes About offer an update; the finally block puts
			// back 1.0 even if the dialog check fails, so the shared Store is not left changed.
			version.put("vnum", "1.1");
		}
		try {
			settings.findViewById(R.id.layout_about).performClick();
			next(settings);
			waitDialog("有新版本V1.1 是否更新?");
		} finally {
			synchronized (BackendServer.state()) {
				version.put("vnum", "1.0");
			}
		}

		settings.findViewById(R.id.layout_feedback).performClick();
		Activity feedback = next(settings);
		type(feedback, R.id.remind, "希望增加更多导师");
		type(feedback, R.id.contact_mail, "lin@example.com");
		feedback.findViewById(R.id.btnRight).performClick();
		toast("感谢您的反馈");
		assertTrue(feedback.isFinishing());
		// The newest feedback row is the last one in the list.
		synchronized (BackendServer.state()) {
			Map<String, String> last = BackendServer.state().feedbacks.get(BackendServer.state().feedbacks.size() - 1);
			assertEquals("希望增加更多导师", last.get("content"));
			assertEquals("lin@example.com", last.get("email"));
		}

		settings.findViewById(R.id.layout_remind).performClick();
		Activity push = next(settings);
		// The push switch starts on; turning it off closes the screen and sets ispush to 0 on the
		// server, and reopening reads that state back as off.
		assertTrue(switchedOn(push));
		push.findViewById(R.id.switchremind).performClick();
		toast("消息推送已关闭");
		assertTrue(push.isFinishing());
		assertEquals("0", server(me, "ispush"));
		settings.findViewById(R.id.layout_remind).performClick();
		assertFalse(switchedOn(next(settings)));

		settings.findViewById(R.id.btnlogout).performClick();
		// Confirming logout opens the login screen, finishes settings and removes the saved USER,
		// while the cached channelId stays.
		waitDialog("你确定退出登录吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(LoginActivity_.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertEquals(null, ACache.get(settings).getAsObject("USER"));
		assertTrue(ACache.get(settings).getAsString("channelId").length() > 0);
	}

	/** A QR code in the camera's preview frames is decoded and its text shown. */
	@Test
	public void scanDecodesAQrCodeFromThePreview() throws Exception {
		Activity centre = memberCentre(newMember("林七"));
		centre.findViewById(R.id.barcode).performClick();
		final Activity scan = next(centre);
		// The scan screen's camera is read by reflection so the test can set its preview size and
		// feed frames.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Parameters params = camera.getParameters();
		// 320 x 240 matches the frames built by nv21 below, so their length fits the preview size.
		params.setPreviewSize(320, 240);
		camera.setParameters(params);
		String hint = text(scan, R.id.result_text).getText().toString();

		// An empty matrix gives an all-light frame with nothing to decode.
		shadowOf(camera).invokePreviewCallback(nv21(new BitMatrix(320, 240))); // nothing to read in this frame
		// Waits until the screen's decoding flag clears, so the check on the hint runs after this
		// frame was handled.
		waitFor(() -> !ReflectionHelpers.<Boolean>getField(scan, "decoding"));
		assertEquals(hint, text(scan, R.id.result_text).getText().toString());
		BitMatrix qr = new QRCodeWriter().encode("YR-TICKET-20461", BarcodeFormat.QR_CODE, 200, 200);
		BitMatrix frame = new BitMatrix(320, 240);
		// The 200 x 200 code is centred in the frame: (320 - 200) / 2 = 60 across and (240 - 200)
		// / 2 = 20 down.
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				if (qr.get(x, y))
					frame.set(x + 60, y + 20);
		shadowOf(camera).invokePreviewCallback(nv21(frame));
		waitFor(() -> text(scan, R.id.result_text).getText().toString().equals("YR-TICKET-20461"));
	}

	// ---- branches the main flows rest on ----

	/** Profile edits the screen or the server refuses: names, passwords; nothing changes on the server. */
	@Test
	public void profileEditsRefusedLeaveTheAccount() throws Exception {
		Map<String, String> me = newMember("林八");
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_person).performClick();
		Activity info = next(centre);

		info.findViewById(R.id.layout_name).performClick();
		Activity name = next(info);
		// An empty name, then a name in Latin letters only, are refused with different toasts.
		name.findViewById(R.id.btncommit).performClick();
		toast("请输入要修改的姓名");
		type(name, R.id.name, "Lin8");
		name.findViewById(R.id.btncommit).performClick();
		toast("请输入2~24位字母+中文的姓名");
		type(name, R.id.name, "林八");
		name.findViewById(R.id.btncommit).performClick();
		// Committing the unchanged name sends nothing and finishes with RESULT_CANCELED.
		assertTrue(name.isFinishing()); // unchanged: closed without a request
		assertEquals(Activity.RESULT_CANCELED, shadowOf(name).getResultCode());

		info.findViewById(R.id.layout_pwd).performClick();
		Activity pwd = next(info);
		// Each row holds old password, new, confirmation and the expected toast: wrong old one,
		// mismatched confirmation, five characters, new equal to old.
		String[][] refused = { { "111111", "654321", "654321", "原密码验证失败,请重新输入" },
				{ "123456", "654321", "654322", "请确认两次输入的新密码一致" }, { "123456", "65432", "65432", "密码长度应不小于六位" },
				{ "123456", "123456", "123456", "新密码和旧密码不能一样" } };
		for (String[] r : refused) {
			type(pwd, R.id.pwdold, r[0]);
			type(pwd, R.id.pwd, r[1]);
			type(pwd, R.id.pwd2, r[2]);
			pwd.findViewById(R.id.btncommit).performClick();
			toast(r[3]);
		}
		synchronized (BackendServer.state()) {
			// Changing the stored pwd on the server makes the starting password typed next fail on
			// the server's side, not the screen's.
			me.put("pwd", "c33367701511b4f6020ec61ded352059"); // changed on another device to 654321
		}
		type(pwd, R.id.pwdold, "123456");
		type(pwd, R.id.pwd, "111111");
		type(pwd, R.id.pwd2, "111111");
		pwd.findViewById(R.id.btncommit).performClick();
		toast("初始密码错误");
		// The refused change keeps the screen open, and neither the name nor the stored password
		// changed.
		assertFalse(pwd.isFinishing());
		assertEquals("林八", server(me, "buName"));
		assertEquals("c33367701511b4f6020ec61ded352059", server(me, "pwd"));
	}

	/** The avatar needs a memory card; a picker left without a picture starts no crop and uploads nothing. */
	@Test
	public void avatarNeedsACardAndAPicture() throws Exception {
		Map<String, String> me = newMember("林九");
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_person).performClick();
		Activity info = next(centre);
		// With the card removed, tapping the avatar only shows a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		info.findViewById(R.id.layout_header).performClick();
		toast("内存卡不存在");
		assertEquals(null, shadowOf(info).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		info.findViewById(R.id.layout_header).performClick();
		Intent toPopup = shadowOf(info).peekNextStartedActivity();
		Activity popup = next(info);
		popup.findViewById(R.id.btn_pick_photo).performClick();
		// A cancelled pick returns no data; the popup still finishes and forwards its result.
		shadowOf(popup).receiveResult(shadowOf(popup).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(popup.isFinishing());
		shadowOf(info).receiveResult(toPopup, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		assertEquals(null, shadowOf(info).getNextStartedActivity());
		// headerimage stays empty, as newMember left it, so nothing was uploaded.
		assertEquals("", server(me, "headerimage"));
	}

	/** Evaluating: no rating or no text is refused by the screen; a meeting evaluated meanwhile elsewhere by the server. */
	@Test
	public void evaluationsRefusedStayOpen() throws Exception {
		Map<String, String> me = newMember("林十");
		Map<String, String> inv = ReserveJobsTest.invitation(me, "39", "1", -3, 7, 8);
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.reservation_num).performClick();
		Activity waiting = tab((TabActivity) next(centre));
		waitShows(waiting, "冯雪");
		ReserveJobsTest.row(list(waiting), "冯雪").findViewById(R.id.position).performClick();
		Activity info = next(waiting);

		((RatingBar) info.findViewById(R.id.speed)).setRating(5);
		((RatingBar) info.findViewById(R.id.titude)).setRating(5);
		type(info, R.id.remind, "很好");
		info.findViewById(R.id.btnRight).performClick();
		toast("请为该导师的响应速度，服务态度，专业程度打分");
		((RatingBar) info.findViewById(R.id.professional)).setRating(5);
		type(info, R.id.remind, "");
		info.findViewById(R.id.btnRight).performClick();
		toast("请为输入评价");

		synchronized (BackendServer.state()) { // evaluated meanwhile on another device
			Map<String, String> e = new HashMap<String, String>();
			// The evaluation is keyed by the invitation's yuetanid with thetype 2, which marks it
			// as already evaluated, so the server refuses the one sent next.
			e.put("yaoyueid", inv.get("yuetanid"));
			e.put("thetype", "2");
			e.put("userid", me.get("buId"));
			e.put("tutor", "39");
			BackendServer.state().evaluations.add(e);
		}
		type(info, R.id.remind, "很好");
		info.findViewById(R.id.btnRight).performClick();
		toast("评论失败,请稍后重试");
		assertFalse(info.isFinishing());
	}

	/** Feedback: the text, a mail and a well-formed mail are required before anything is sent. */
	@Test
	public void feedbackIsValidatedBeforeSending() throws Exception {
		Activity centre = memberCentre(newMember("林甲"));
		centre.findViewById(R.id.btn_mystep).performClick();
		Activity settings = next(centre);
		settings.findViewById(R.id.layout_feedback).performClick();
		Activity feedback = next(settings);
		// The number of stored feedbacks is taken before any attempt, so the final assert shows
		// none was sent.
		int sent = BackendServer.state().feedbacks.size();
		feedback.findViewById(R.id.btnRight).performClick();
		toast("请为输入意见");
		type(feedback, R.id.remind, "建议");
		feedback.findViewById(R.id.btnRight).performClick();
		toast("请为输入您的联系邮箱，方便咨询");
		type(feedback, R.id.contact_mail, "lin-at-example");
		feedback.findViewById(R.id.btnRight).performClick();
		toast("请填写正确的邮箱格式");
		assertFalse(feedback.isFinishing());
		assertEquals(sent, BackendServer.state().feedbacks.size());
	}

	/** A session replaced by a login elsewhere: notices and profile edits show the error and ask to log in again. */
	@Test
	public void sessionEndedElsewhereAsksToLogInAgain() throws Exception {
		Map<String, String> me = newMember("林乙");
		notice(me, "3", "", "请评价");
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_person).performClick();
		Activity info = next(centre);
		info.findViewById(R.id.layout_name).performClick();
		Activity name = next(info);
		synchronized (BackendServer.state()) {
			// Changing the member's value field on the server ends this session, so the next
			// request is rejected.
			me.put("value", "elsewhere");
		}
		type(name, R.id.name, "林丙");
		name.findViewById(R.id.btncommit).performClick();
		toast("操作失败，请重新登录");
		waitDialog("是否重新登录？");
		assertEquals("林乙", server(me, "buName"));

		// Loading notices in the ended session fails the same way; confirming the dialog opens the
		// login screen.
		centre.findViewById(R.id.mynotify).performClick();
		Activity notices = next(centre);
		toast("操作失败，请重新登录");
		waitDialog("是否重新登录？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(LoginActivity_.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
	}

	/** A guest (no login) in the member centre is asked to log in; cancelling returns to the first home tab. */
	@Test
	public void guestInTheMemberCentreIsAskedToLogIn() throws Exception {
		LoginActivity_ login = loginScreen();
		// Skipping login reaches the home tabs as a guest.
		login.findViewById(R.id.skip_login).performClick();
		waitStarted(login);
		TabActivity home = (TabActivity) next(login);
		((RadioGroup) home.findViewById(R.id.main_tab_group)).check(R.id.main_tab_3);
		Activity centre = tab(home);
		waitDialog("是否重新登录？").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling returns to the first tab and leaves no member data on the centre.
		assertEquals("导师", home.getTabHost().getCurrentTabTag());
		assertFalse(shows(centre).contains("137"));
	}

	/** Changing the mobile: the SMS code typed goes to the server, which refuses a wrong one. */
	@Test
	public void mobileChangeIsCheckedByTheServer() throws Exception {
		Map<String, String> me = newMember("林丁");
		// The new number keeps the old one's last eight digits behind 139; for example 13712345678
		// becomes 13912345678.
		String old = me.get("buMobile"), mobile = "139" + old.substring(3);
		// The centre itself is not used; the call leaves the member logged in for the editor
		// started directly next.
		memberCentre(me);
		// TYPE 1 with this title starts the editor in its mobile-number mode.
		Activity phone = start(MyPersonInfoUpdateActivity_.class, new Intent().putExtra("TITLE", "修改手机号").putExtra("TYPE", "1"));
		type(phone, R.id.phonenum, mobile);
		phone.findViewById(R.id.btnchecknum).performClick();
		LoginJobsTest.waitCodeSent(phone);
		// A wrong code is refused by the server and the number stays the old one.
		type(phone, R.id.checknum, "000000");
		phone.findViewById(R.id.btncommit).performClick();
		toast("修改失败，请退出重试");
		assertEquals(old, server(me, "buMobile"));
		// The code the server actually sent for the new number is read from its smsCodes.
		type(phone, R.id.checknum, BackendServer.state().smsCodes.get(mobile));
		phone.findViewById(R.id.btncommit).performClick();
		toast("修改成功");
		assertEquals(mobile, server(me, "buMobile"));
	}

	/** The member centre resumes through its base: the framework's resume step runs (lifecycle callbacks see it). */
	@Test
	public void memberCentreResumesThroughItsBase() throws Exception {
		final List<Object> resumed = new ArrayList<Object>();
		// A dynamic proxy implements the lifecycle callbacks; it records the activity passed to
		// onActivityResumed and returns null, which suits every callback since all return void.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (o, m, a) -> {
					if (m.getName().equals("onActivityResumed"))
						resumed.add(a[0]);
					return null;
				}));
		assertTrue(resumed.contains(memberCentre(newMember("林戊"))));
	}

	/** The name editor and the profile return after the saved user is gone (the app's cache was cleared): both ask to log in. */
	@Test
	public void profileReturningWithoutASavedUserAsksToLogIn() throws Exception {
		Activity centre = memberCentre(newMember("林己"));
		centre.findViewById(R.id.btn_person).performClick();
		Intent toInfo = shadowOf(centre).peekNextStartedActivity();
		Activity info = next(centre);
		info.findViewById(R.id.layout_name).performClick();
		// The name editor's start is taken off the queue so its result can be delivered by hand.
		Intent toName = shadowOf(info).getNextStartedActivity();
		// Removing the saved USER from the cache stands for a cleared app cache.
		ACache.get(centre).remove("USER");
		// The name editor's result reaching the profile asks the member to log in; the profile's
		// result reaching the centre asks to log in again.
		shadowOf(info).receiveResult(toName, Activity.RESULT_OK, new Intent());
		waitDialog("是否登录？");
		shadowOf(centre).receiveResult(toInfo, Activity.RESULT_OK, new Intent());
		waitDialog("是否重新登录？");
	}

	/** A crop app that writes the square to the given file and returns no intent: the square is uploaded. */
	@Test
	public void cropWithoutAResultIntentIsUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, String> me = newMember("林庚");
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_person).performClick();
		MyPersonInfoActivity info = (MyPersonInfoActivity) next(centre);
		// crop is called directly with a content Uri, skipping the picker.
		info.crop(Uri.parse("content://media/external/images/media/1")); // the picture the picker returned
		Intent crop = shadowOf(info).getNextStartedActivity();
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(png(picture(500, 500, Color.GREEN)));
		}
		// A null result intent: the square must be read from the EXTRA_OUTPUT file written above.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
		toast("上传完成");
		assertFalse(server(me, "headerimage").isEmpty());
	}

	/** Settings count the cache folder's files with the downloads and clear them, keeping the saved login. */
	@Test
	public void settingsCountAndClearTheCacheFolderButKeepTheLogin() throws Exception {
		Activity centre = memberCentre(newMember("林辛"));
		File downloads = new File(AdvtekConst.TSTI_DOWN_PATH), cached = new File(centre.getCacheDir(), "pictures/1.png");
		downloads.mkdirs();
		// The download folder is emptied first, so the 2048 cached bytes alone give 2.0KB.
		ADIWebUtils.dellist(downloads);
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2048]);
		}
		centre.findViewById(R.id.btn_mystep).performClick();
		Activity settings = next(centre);
		assertEquals("2.0KB", text(settings, R.id.chsize).getText().toString());
		settings.findViewById(R.id.layout_clear).performClick();
		// Clearing removes the cached pictures folder but keeps the saved USER.
		assertFalse(cached.getParentFile().exists());
		assertTrue(ACache.get(settings).getAsObject("USER") != null);
	}

	/** Evaluations: on the pending tab a load-more whose first request fails and a refresh whose second one fails both
	 * end, and the next pull loads the page that was missed; the same on the done tab. */
	@Test
	public void evaluationsPullFailingEndsAndRetries() throws Exception {
		Map<String, String> me = newMember("林丁");
		// Eleven deliveries on successive earlier days, plus one invitation, give twelve pending
		// rows, one more than the first page holds.
		for (int i = 0; i < 11; i++)
			delivery(me, "34", "2", -2 - i, "13,14");
		ReserveJobsTest.invitation(me, "39", "1", -3, 7, 8);
		synchronized (BackendServer.state()) {
			// Eleven done evaluations of thetype 1 with yaoyueids 00 to 010, again one more than
			// the first page.
			for (int i = 0; i < 11; i++) {
				Map<String, String> e = new HashMap<String, String>();
				String[][] kv = { { "yaoyueid", "0" + i }, { "thetype", "1" }, { "userid", me.get("buId") }, { "tutor", "34" },
						{ "content", "评价" + i }, { "evaluationtime", "2024-03-05 10:00" }, { "responsenum", "5" },
						{ "servicenum", "5" }, { "majornum", "5" } };
				for (String[] f : kv)
					e.put(f[0], f[1]);
				BackendServer.state().evaluations.add(e);
			}
		}
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.reservation_num).performClick();
		TabActivity evaluations = (TabActivity) next(centre);
		Activity waiting = tab(evaluations);
		final ListView list = list(waiting);
		waitFor(() -> ReserveJobsTest.count(list) == 11); // ten deliveries and the invitation
		// A load-more whose first request fails must end; the next pull-up then loads the missed
		// twelfth row. After that, a refresh whose second request fails must also end.
		ReserveJobsTest.failedPull(waiting, list, "invest/eval_getuneval.erong", true);
		ReserveJobsTest.pullUpAtEnd(waiting, list);
		waitFor(() -> ReserveJobsTest.count(list) == 12);
		ReserveJobsTest.failedPull(waiting, list, "invest/eval_getuneval2.erong", false);

		// The done tab is opened by its tab button and checked the same way: ten rows first, then
		// eleven.
		Activity done = tab(evaluations, R.id.tab02);
		final ListView doneList = list(done);
		waitFor(() -> ReserveJobsTest.count(doneList) == 10);
		ReserveJobsTest.failedPull(done, doneList, "invest/eval_getbyuser.erong", true);
		ReserveJobsTest.pullUpAtEnd(done, doneList);
		waitFor(() -> ReserveJobsTest.count(doneList) == 11);
		ReserveJobsTest.failedPull(done, doneList, "invest/eval_getbyuser.erong", false);
	}

	/** Notices: a failed load-more ends and the next pull loads the page it missed; a failed refresh ends. */
	@Test
	public void noticesPullFailingEndsAndRetries() throws Exception {
		Map<String, String> me = newMember("林戊");
		// Eleven notices: the first page shows ten, and the eleventh comes with the next load-more
		// after the failed one.
		for (int i = 0; i < 11; i++)
			notice(me, "3", "", "请评价" + i);
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.mynotify).performClick();
		Activity notices = next(centre);
		final ListView list = (ListView) notices.findViewById(R.id.listView);
		waitFor(() -> ReserveJobsTest.count(list) == 10);
		ReserveJobsTest.failedPull(notices, list, "invest/noti_getall.erong", true);
		ReserveJobsTest.pullUpAtEnd(notices, list);
		waitFor(() -> ReserveJobsTest.count(list) == 11);
		ReserveJobsTest.failedPull(notices, list, "invest/noti_getall.erong", false);
	}
}
