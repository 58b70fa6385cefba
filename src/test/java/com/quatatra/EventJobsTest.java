/*
 * Robolectric tests that drive the event screens against the in-process BackendServer: the paged
 * event list, event detail and sign-up, the three tabs of a member's applications, the ticket with
 * its QR code and saving it, and the failure cases. Each test starts real screens and then waits
 * on adapter counts, toasts and dialogs, using inherited helpers. Rows are compared through
 * screen, which renders a view's texts as bracketed words. The Store is shared by every test and
 * read by the server on other threads, so tests change it only under its lock and undo their
 * additions in finally.
 */
package com.quatatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quatatra.activities.HomeActivity_;
import com.quatatra.activities.MemberActivity_;
import com.quatatra.activities.MySuggestActivity_;
import com.quatatra.activities.MySuggestConfirmActivity_;
import com.quatatra.activities.MySuggestFailActivity_;
import com.quatatra.activities.MySuggestSuccessActivity_;
import com.quatatra.activities.RongSuggestActivity_;
import com.quatatra.activities.RongSuggestApplyActivity_;
import com.quatatra.activities.RongSuggestApplySuccessActivity_;
import com.quatatra.activities.RongSuggestInfoActivity_;
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.context.AdvtekConst;
import com.quatatra.yirongguan.QuickResponseCode_;
import com.quatatra.yirongguan.SavePicPopupWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.Store;

/**
 * The assertions depend on the server's seed data: five events visible at first, events 501, 502
 * and 505 present, and user 1 (demo) holding exactly one application in each of the three states.
 */
public class EventJobsTest extends AppTest {

	/** A tab of a TabActivity, started as its TabHost starts it. */
	static <T extends Activity> T tab(Context host, Class<T> cls) {
		// Passes an explicit Intent so the activity gets a launch intent like the one its TabHost
		// would give it; the host context only supplies the intent's package.
		return start(cls, new Intent(host, cls));
	}

	static View.OnClickListener clickListener(Activity a, int id) {
		// Reads the listener through the shadow. A null result means the screen left the button
		// unclickable, which the signed-up and closed-event cases assert.
		return shadowOf((View) a.findViewById(id)).getOnClickListener();
	}

	static ListView listOf(Activity a) {
		// All four list screens used here share this list id, so one lookup serves the event list
		// and each application tab.
		return (ListView) a.findViewById(R.id.suggestistView);
	}

	static String row(ListView list, int i) {
		// Builds a fresh row view for position i from the adapter instead of reading a visible
		// child, so rows that are off screen can still be checked.
		return screen(list.getAdapter().getView(i, null, list));
	}

	static void waitRows(final ListView list, final int n) throws Exception {
		// The test is equality, so a list that grows past n never satisfies the wait.
		waitFor(() -> list.getAdapter().getCount() == n);
	}

	/**
	 * Scrolls to the end and drags the list up past the footer, as a finger would; first lets the answers in flight
	 * arrive (a list screen asks for page 1 twice when it first shows).
	 */
	static void pullUp(ListView list) throws Exception {
		// The pause, and the idle that follows it, run the callbacks of the answers already in
		// flight on the main looper, so the drag starts from the final first-page count.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Idling after setSelection lets layout run, so the list really shows its last row when
		// the drag begins.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The list's parent must be the pull layout, or this cast throws.
		PullToRefreshLayout layout = (PullToRefreshLayout) list.getParent();
		long t = SystemClock.uptimeMillis();
		// Ten moves 50 px apart and 10 ms apart take the finger from y=600 to y=100, a 500 px
		// upward drag; the UP event ends at that same point.
		float x = 100, y = 600;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 500, 0));
	}

	static Activity openRow(Activity from, ListView list, int i) throws Exception {
		// Calls the list's item listener with a built row; next then returns the activity that the
		// listener started.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return next(from);
	}

	static void waitPicture(final ImageView pic) throws Exception {
		// The wait ends only when the drawable is a bitmap exactly 64 pixels wide. A drawable of
		// any other kind or width keeps it waiting.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 64);
	}

	static String format(String stamp, String pattern) throws Exception {
		// Parses with the server's fixed stamp pattern and formats with the pattern the row uses,
		// so the expected text follows the seed data. Both steps use the default locale and time
		// zone, so these cancel out.
		return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stamp));
	}

	static Map<String, String> activity(String id) {
		// Scans without the store's lock. It throws AssertionError, so a missing seed event fails
		// the test instead of leading to a null.
		for (Map<String, String> a : BackendServer.state().activities)
			if (a.get("activityid").equals(id))
				return a;
		throw new AssertionError("no activity " + id);
	}

	/** demo's approved application (天使投资人沙龙), with its ticket. */
	static Map<String, String> approvedApplication() {
		// The first match wins, so copies of this application that are added later under another
		// userid do not hide it.
		for (Map<String, String> a : BackendServer.state().applications)
			if (a.get("activityid").equals("502") && a.get("userid").equals("1"))
				return a;
		throw new AssertionError("no approved application");
	}

	@Test
	public void eventsTabShowsServerEventsPaged() throws Exception {
		// Seven copies of event 501 with new ids 591 to 597 and new titles bring the list past one
		// page.
		Store store = BackendServer.state();
		List<Map<String, String>> added = new ArrayList<Map<String, String>>();
		for (int i = 1; i <= 7; i++) {
			Map<String, String> a = new HashMap<String, String>(activity("501"));
			a.put("activityid", "59" + i);
			a.put("title", "路演专场" + i);
			added.add(a);
		}
		synchronized (store) {
			store.activities.addAll(added);
		}
		try {
			Activity events = tab(RuntimeEnvironment.getApplication(), RongSuggestActivity_.class);
			assertEquals("一融推荐", text(events, R.id.titleName).getText().toString());
			ListView list = listOf(events);
			// 5 seeded + 7 added = 12 events, of which the first page shows 10.
			waitRows(list, 10);
			Map<String, String> a = activity("501");
			// Row 0 is the seventh copy, and the copies fill rows 0 to 6 ahead of the seeded
			// events, which start at row 7. The dates come from event 501's own fields, in two
			// different display patterns.
			assertEquals("[路演专场7] [截止时间：] [" + format(a.get("endtime"), "yyyy年MM月dd日") + "] [活动时间：] ["
					+ format(a.get("acttime"), "yyyy-MM-dd HH:mm") + "] [活动地点：] [上海] ", row(list, 0));
			assertTrue(row(list, 7).startsWith("[青年创业者交流会] "));
			waitPicture((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imagehead));

			// The pull fetches page 2, which holds the remaining 2 rows, 12 in all; the last one
			// is a seeded event.
			pullUp(list);
			waitRows(list, 12);
			assertTrue(row(list, 11).startsWith("[创业项目融资路演日] "));
			// A third pull finds nothing more. It only toasts, and the count stays at 12.
			pullUp(list);
			waitToast("没有更多推荐信息！");
			assertEquals(12, list.getAdapter().getCount());
		} finally {
			synchronized (store) {
				store.activities.removeAll(added);
			}
		}
	}

	@Test
	public void eventDetailAllowsSignUp_validFormSignsUp_eventThenAnswersSignedUp() throws Exception {
		// signUp adds an application for event 505. Deleting every 505 application afterwards
		// restores the seed, because the sign-up flow requires that demo has none for 505 at the
		// start.
		try {
			signUp();
		} finally {
			Store store = BackendServer.state();
			synchronized (store) {
				store.applications.removeIf(a -> a.get("activityid").equals("505"));
			}
		}
	}

	void signUp() throws Exception {
		HomeActivity_ home = CoffeeJobsTest.login("demo");
		Activity events = tab(home, RongSuggestActivity_.class);
		ListView list = listOf(events);
		// Logged in, the list must show exactly the five seeded events, so no other test may leave
		// copies behind.
		waitRows(list, 5);
		assertTrue(row(list, 0).startsWith("[青年创业者交流会] "));
		final Activity detail = openRow(events, list, 0);
		assertTrue(detail instanceof RongSuggestInfoActivity_);
		assertEquals("一融推荐-活动详情", text(detail, R.id.titleName).getText().toString());
		// The detail page is a WebView whose loaded URL ends with the event id; the page served at
		// that URL must name the event.
		String url = shadowOf((WebView) detail.findViewById(R.id.tutorReserveWeb)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&activityid=505"));
		assertTrue(CoffeeJobsTest.page(url).contains("<h2>青年创业者交流会</h2>"));
		// The enrol button gets its listener only when the detail's status answer arrives, so the
		// test waits for it before clicking.
		waitFor(() -> clickListener(detail, R.id.btnenroll) != null);
		assertEquals("立即报名", text(detail, R.id.btnenroll).getText().toString());

		detail.findViewById(R.id.btnenroll).performClick();
		Activity form = next(detail);
		assertTrue(form instanceof RongSuggestApplyActivity_);
		assertEquals("立即参与", text(form, R.id.titleName).getText().toString());
		((EditText) form.findViewById(R.id.name)).setText("张三");
		((EditText) form.findViewById(R.id.mobilePhone)).setText("13800000001");
		((EditText) form.findViewById(R.id.company)).setText("示例科技");
		((EditText) form.findViewById(R.id.email)).setText("zhangsan@example.com");
		// Tapping lineUp is part of the valid form; the record checked below stores joinway 0 and
		// status 0.
		form.findViewById(R.id.lineUp).performClick();
		form.findViewById(R.id.btnRight).performClick();
		// Success opens the confirmation screen and finishes both the form and the detail.
		waitStarted(form);
		Activity done = next(form);
		assertTrue(done instanceof RongSuggestApplySuccessActivity_);
		assertTrue(screen(done.getWindow().getDecorView()).contains("[报名成功！]"));
		assertTrue(form.isFinishing() && detail.isFinishing());
		// The store appends new applications at the end, so the last entry is the one this form
		// just added. The key eamil is spelled as the server stores it.
		Map<String, String> applied = BackendServer.state().applications.get(BackendServer.state().applications.size() - 1);
		assertEquals("505 张三 示例科技 13800000001 zhangsan@example.com 0 0", applied.get("activityid") + " " + applied.get("name")
				+ " " + applied.get("companyname") + " " + applied.get("telephone") + " " + applied.get("eamil") + " "
				+ applied.get("joinway") + " " + applied.get("status"));

		// Opening the same row again, the detail finds the application: it toasts, relabels the
		// button and leaves it without a listener.
		Activity again = openRow(events, list, 0);
		waitToast("您已报名该活动");
		assertEquals("已报名", text(again, R.id.btnenroll).getText().toString());
		assertNull(clickListener(again, R.id.btnenroll));
	}

	@Test
	public void myApplicationsShowAsTheServerHoldsThem_rowOpensEventMarkedSignedUp() throws Exception {
		HomeActivity_ home = CoffeeJobsTest.login("demo");
		Activity member = tab(home, MemberActivity_.class);
		member.findViewById(R.id.mysuggest).performClick();
		Activity mine = next(member);
		assertTrue(mine instanceof MySuggestActivity_);
		assertEquals("活动申请", text(mine, R.id.titleName).getText().toString());

		// The three arrays are indexed together by t. The tabs split demo's applications by
		// status, and each tab holds one seeded row.
		Class<?>[] tabs = { MySuggestConfirmActivity_.class, MySuggestSuccessActivity_.class, MySuggestFailActivity_.class };
		String[] expected = { "[创业项目融资路演日] ", "[天使投资人沙龙] ", "[互联网金融论坛] " };
		String[] state = { "[申请中] ", "[申请成功] ", "[申请失败] " };
		for (int t = 0; t < 3; t++) {
			@SuppressWarnings("unchecked")
			Activity tab = tab(mine, (Class<Activity>) tabs[t]);
			ListView list = listOf(tab);
			waitRows(list, 1);
			String r = row(list, 0);
			// Each row starts with the event title and the application-time label, and ends with
			// the place and the state. Only the approved one (t == 1) is in 北京.
			assertTrue(r, r.startsWith(expected[t] + "[申请时间：] "));
			assertTrue(r, r.endsWith("[活动地点：] [" + (t == 1 ? "北京" : "上海") + "] " + state[t]));
			// From every tab, the row opens the event detail with enrolment already marked and
			// disabled.
			Activity detail = openRow(tab, list, 0);
			assertTrue(detail instanceof RongSuggestInfoActivity_);
			assertEquals("已报名", text(detail, R.id.btnenroll).getText().toString());
			assertNull(clickListener(detail, R.id.btnenroll));
		}
	}

	@Test
	public void approvedTicketShowsItsCode_saveDownloadsItIntoThePictureFolder() throws Exception {
		HomeActivity_ home = CoffeeJobsTest.login("demo");
		Activity approved = tab(home, MySuggestSuccessActivity_.class);
		ListView list = listOf(approved);
		waitRows(list, 1);
		// reserve3 is a button inside the row. Clicking it on a freshly built row view still
		// reaches the adapter's listener, which opens the ticket.
		list.getAdapter().getView(0, null, list).findViewById(R.id.reserve3).performClick();
		Activity ticket = next(approved);
		assertTrue(ticket instanceof QuickResponseCode_);
		Map<String, String> application = approvedApplication();
		assertEquals("我的入场券", text(ticket, R.id.titleName).getText().toString());
		assertEquals(application.get("codenumber"), text(ticket, R.id.picNumber).getText().toString());
		// The wait ends only when the image is a bitmap exactly 256 pixels wide.
		final ImageView code = (ImageView) ticket.findViewById(R.id.quickReponseCodeImg);
		waitFor(() -> code.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() == 256);
		// Copies the shown bitmap's ARGB pixels into ZXing's luminance source and decodes them
		// with its QR reader. The decoded text must equal the number printed under the image.
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)));
		assertEquals(text(ticket, R.id.picNumber).getText().toString(), new QRCodeReader().decode(scanned).getText());

		// Tapping the code opens the save popup, which is an Activity with two buttons;
		// btn_take_photo is the one labelled to save.
		code.performClick();
		Activity save = next(ticket);
		assertTrue(save instanceof SavePicPopupWindow);
		assertEquals("[保存到手机] [取消] ", screen(save.findViewById(R.id.pop_layout)));
		save.findViewById(R.id.btn_take_photo).performClick();
		String path = AdvtekConst.EASYRONG_DOWN_PATH + application.get("codeimg");
		// Both branches require the toast that carries the full path, so the download must have
		// completed either way.
		try {
			waitToast("文件已保存：" + path);
			assertTrue(save.isFinishing());
		} catch (NullPointerException e) {
			// After the toast the app copies the file into MediaStore, whose ImageDecoder has no file source under
			// Robolectric's legacy graphics (SDK 35): that step, and the finish after it, cannot run here.
			assertEquals("android.graphics.ImageDecoder", e.getStackTrace()[0].getClassName());
			assertEquals("文件已保存：" + path, ShadowToast.getTextOfLatestToast());
		}
		File saved = new File(path);
		assertTrue(saved.isFile());
		// The saved file must have the same byte count as the served image, so a truncated
		// download fails.
		assertEquals(BackendServer.state().images.get("/upload/pic/" + application.get("codeimg")).length, saved.length());
	}

	/**
	 * Sets all four fields every time, so each validation step spells out the whole form instead
	 * of relying on what an earlier step typed.
	 */
	static void fill(Activity form, String name, String phone, String company, String email) {
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.mobilePhone)).setText(phone);
		((EditText) form.findViewById(R.id.company)).setText(company);
		((EditText) form.findViewById(R.id.email)).setText(email);
	}

	static void submitAndExpect(Activity form, String toast) throws Exception {
		// Resetting first keeps waitToast from matching an identical toast left over from an
		// earlier step.
		ShadowToast.reset();
		form.findViewById(R.id.btnRight).performClick();
		waitToast(toast);
	}

	@Test
	public void signUpFormChecksEachFieldWithItsMessage_aRefusedSignUpSaysSo() throws Exception {
		Store store = BackendServer.state();
		// The count taken here shows that the refused submissions below add nothing.
		int applications = store.applications.size();
		try {
			HomeActivity_ home = CoffeeJobsTest.login("demo");
			Activity events = tab(home, RongSuggestActivity_.class);
			ListView list = listOf(events);
			waitRows(list, 5);
			final Activity detail = openRow(events, list, 0);
			waitFor(() -> clickListener(detail, R.id.btnenroll) != null);
			detail.findViewById(R.id.btnenroll).performClick();
			Activity form = next(detail);

			// The checks run in a fixed order: empty name, empty mobile and empty company, then
			// the name format, the mobile length and the email format. Each step fixes only the
			// earlier failure so that the next message surfaces. A one-character name fails the
			// 4~24 rule, seven digits fail the 11-digit rule, and 'zhangsan' has no @.
			submitAndExpect(form, "请填写姓名");
			fill(form, "张三", "", "", "");
			submitAndExpect(form, "请填写手机号");
			fill(form, "张三", "13800000001", "", "");
			submitAndExpect(form, "请填写公司名字");
			fill(form, "张", "13800000001", "示例科技", "");
			submitAndExpect(form, "请输入4~24位字母+中文的姓名");
			fill(form, "张三", "1380000", "示例科技", "");
			submitAndExpect(form, "请输入正确的11位手机号");
			fill(form, "张三", "13800000001", "示例科技", "zhangsan");
			submitAndExpect(form, "请填写正确的邮箱格式");
			assertEquals(applications, store.applications.size());

			// The copy keeps the first seeded application's other fields and only takes event 505.
			Map<String, String> meanwhile = new HashMap<String, String>(store.applications.get(0));
			meanwhile.put("activityid", "505");
			synchronized (store) {
				store.applications.add(meanwhile); // signed up elsewhere in the meantime
			}
			// An empty email is accepted, since this submission gets past the device checks to the
			// server, which refuses it.
			fill(form, "张三", "13800000001", "示例科技", "");
			submitAndExpect(form, "活动报名失败，请退出刷新重试");
			// The refusal starts no screen, and the store grows only by the copy inserted above.
			assertNull(shadowOf(form).getNextStartedActivity());
			assertEquals(applications + 1, store.applications.size());
		} finally {
			synchronized (store) {
				store.applications.removeIf(a -> a.get("activityid").equals("505"));
			}
		}
	}

	@Test
	public void eventDetailWithoutLoginAsksToLogIn_aClosedEventCannotBeJoined() throws Exception {
		// Without a login, the detail asks whether to log in and never loads its WebView.
		Activity events = tab(RuntimeEnvironment.getApplication(), RongSuggestActivity_.class);
		ListView list = listOf(events);
		waitRows(list, 5);
		Activity guest = openRow(events, list, 0);
		waitDialog("是否登录？");
		assertNull(shadowOf((WebView) guest.findViewById(R.id.tutorReserveWeb)).getLastLoadedUrl());

		HomeActivity_ home = CoffeeJobsTest.login("demo");
		events = tab(home, RongSuggestActivity_.class);
		list = listOf(events);
		waitRows(list, 5);
		// Row 2 is an event closed to sign-up: the detail toasts, shows the same text on the
		// button and leaves it unclickable.
		assertTrue(row(list, 2).startsWith("[医疗健康产业对接会] "));
		Activity closed = openRow(events, list, 2);
		waitToast("暂时不可以报名");
		assertEquals("暂时不可以报名", text(closed, R.id.btnenroll).getText().toString());
		assertNull(clickListener(closed, R.id.btnenroll));
	}

	@Test
	public void myApplicationsOfAUserWithNoneShowNone() throws Exception {
		// lisi has no applications, so each tab's first load returns empty, with a toast and zero
		// rows.
		HomeActivity_ home = CoffeeJobsTest.login("lisi");
		Activity member = tab(home, MemberActivity_.class);
		member.findViewById(R.id.mysuggest).performClick();
		Activity mine = next(member);
		Class<?>[] tabs = { MySuggestConfirmActivity_.class, MySuggestSuccessActivity_.class, MySuggestFailActivity_.class };
		for (Class<?> cls : tabs) {
			// The same toast is expected on each tab, so it is reset before each one.
			ShadowToast.reset();
			@SuppressWarnings("unchecked")
			Activity tab = tab(mine, (Class<Activity>) cls);
			waitToast("没有更多的信息了");
			assertEquals(0, listOf(tab).getAdapter().getCount());
		}
	}

	@Test
	public void ticketWhoseImageIsMissingShowsThePlaceholder_savingSaysItFailed() throws Exception {
		Store store = BackendServer.state();
		// Removing this image from the served images makes the ticket's image fetch fail; the
		// bytes are kept so that finally can put them back.
		String key = "/upload/pic/" + approvedApplication().get("codeimg");
		byte[] image;
		synchronized (store) {
			image = store.images.remove(key);
		}
		try {
			HomeActivity_ home = CoffeeJobsTest.login("demo");
			Activity approved = tab(home, MySuggestSuccessActivity_.class);
			ListView list = listOf(approved);
			waitRows(list, 1);
			list.getAdapter().getView(0, null, list).findViewById(R.id.reserve3).performClick();
			Activity ticket = next(approved);
			final ImageView code = (ImageView) ticket.findViewById(R.id.quickReponseCodeImg);
			// The failed fetch leaves the placeholder drawable, which is identified by its
			// resource id rather than by its pixels.
			waitFor(() -> code.getDrawable() != null && shadowOf(code.getDrawable()).getCreatedFromResId() == R.drawable.header);

			code.performClick();
			Activity save = next(ticket);
			// Saving then fails with the app's error99 message and still closes the popup.
			save.findViewById(R.id.btn_take_photo).performClick();
			waitToast(save.getString(R.string.error99));
			assertTrue(save.isFinishing());
		} finally {
			synchronized (store) {
				store.images.put(key, image);
			}
		}
	}

	/** Events: a failed load-more ends and the next pull loads the page it missed; a failed refresh ends. */
	@Test
	public void eventsPullFailingEndsAndRetries() throws Exception {
		Store store = BackendServer.state();
		List<Map<String, String>> added = new ArrayList<Map<String, String>>();
		// The seven copies, with ids 581 to 587, bring the total to 12, which is 10 on the first
		// page and 2 on the second.
		for (int i = 1; i <= 7; i++) {
			Map<String, String> a = new HashMap<String, String>(activity("501"));
			a.put("activityid", "58" + i);
			added.add(a);
		}
		synchronized (store) {
			store.activities.addAll(added);
		}
		try {
			Activity events = tab(RuntimeEnvironment.getApplication(), RongSuggestActivity_.class);
			ListView list = listOf(events);
			waitRows(list, 10);
			// The first argument pair names the screen and the request path its list uses. After
			// the failed load-more, a normal pull still brings rows 11 and 12, so the failure did
			// not advance the page.
			ReserveJobsTest.failedPull(events, list, "invest/acty_getallact.erong", true);
			pullUp(list);
			waitRows(list, 12);
			ReserveJobsTest.failedPull(events, list, "invest/acty_getallact.erong", false);
		} finally {
			synchronized (store) {
				store.activities.removeAll(added);
			}
		}
	}

	/** My applications: with no user stored the loading dialog closes, leaving the login question; a failed
	 * load-more ends and the next pull loads the page it missed; a failed refresh ends. */
	@Test
	@SuppressWarnings("unchecked")
	public void myApplicationsWithoutUserLeaveNoLoadingDialog_pullFailingEndsAndRetries() throws Exception {
		// tabs and ops are indexed together: each tab's list is loaded by the request path at the
		// same position.
		Class<?>[] tabs = { MySuggestConfirmActivity_.class, MySuggestSuccessActivity_.class, MySuggestFailActivity_.class };
		String[] ops = { "invest/acty_getallzero.erong", "invest/acty_getallone.erong", "invest/acty_getalltwo.erong" };
		for (Class<?> cls : tabs) {
			tab(RuntimeEnvironment.getApplication(), (Class<Activity>) cls);
			ReserveJobsTest.idle();
			// The latest dialog is the progress one, because it opened after the login question;
			// it must already be closed.
			Dialog loading = ShadowDialog.getLatestDialog(); // shown after the login question
			assertTrue(loading instanceof ProgressDialog);
			assertFalse(cls.getSimpleName(), loading.isShowing());
		}

		Map<String, String> me = ReserveJobsTest.newMember("张四");
		Store store = BackendServer.state();
		synchronized (store) {
			// Status i % 3 spreads the 33 copies evenly, 11 per tab. Status 0 goes to the first
			// tab, 1 to the approved tab and 2 to the refused tab, so page 1 shows 10 rows and one
			// pull adds the 11th.
			for (int i = 0; i < 33; i++) {
				Map<String, String> a = new HashMap<String, String>(approvedApplication());
				a.put("userid", me.get("buId"));
				a.put("status", String.valueOf(i % 3));
				store.applications.add(a);
			}
		}
		// Logging in stores the new member, so the tabs built below load that member's
		// applications.
		ReserveJobsTest.login(me, "123456");
		for (int t = 0; t < 3; t++) {
			Activity tab = tab(RuntimeEnvironment.getApplication(), (Class<Activity>) tabs[t]);
			ListView list = listOf(tab);
			waitRows(list, 10);
			ReserveJobsTest.failedPull(tab, list, ops[t], true);
			pullUp(list);
			waitRows(list, 11);
			ReserveJobsTest.failedPull(tab, list, ops[t], false);
		}
	}
}
