/*
 * Tests the tutor directory, its filters, the tutor profile, the appointment-time picker, the tabs
 * of sent reservations and payment against the in-process BackendServer, whose Store every test
 * class shares. remember() records the sizes of three Store lists before each test, and restore()
 * cuts them back, so entries a test appends are undone. Fields a test edits in place are put back
 * by the test itself in a finally block. The helpers log in, start a screen and wait for its
 * requests, drag pull-to-refresh with synthetic touches, and read rows, popup cells and slot
 * colours as text or values. Most flows log in, start a screen, await its requests, then assert on
 * rows.
 */
package com.quatatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quatatra.activities.AppointmentTimeActivity_;
import com.quatatra.activities.MySendReserveActivity_;
import com.quatatra.activities.TutorActivity_;
import com.quatatra.activities.TutorConfirmActivity_;
import com.quatatra.activities.TutorPaymentActivity_;
import com.quatatra.activities.TutorReserveActivity_;
import com.quatatra.activities.TutorReserveFailActivity_;
import com.quatatra.activities.TutorReserveSuccessActivity_;
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.utils.ACache;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.Store;

/**
 * Tutor directory, filters, tutor profile, appointment times, my sent reservations, payment.
 * Tab screens (HomeActivity tab 0, the four tabs of MySendReserveActivity) are started as their hosts
 * start them (an intent with no extras): Robolectric cannot embed activities in a TabActivity.
 */
public class TutorJobsTest extends AppTest {

	/**
	 * Sizes of the tutors, deliveries and notices lists taken before each test; restore() trims
	 * back to these, so only entries appended past them are removed.
	 */
	int tutors, deliveries, notices;

	@Before
	public void remember() {
		BackendServer.start();
		Store st = BackendServer.state();
		tutors = st.tutors.size();
		deliveries = st.deliveries.size();
		notices = st.notices.size();
	}

	/** The server's state is shared by all test classes: what a test added goes again. */
	@After
	public void restore() {
		Store st = BackendServer.state();
		// Locked on the store, as the other edits in this class are. subList(n, size).clear()
		// drops only the tail: with 10 tutors remembered and 12 present, indexes 10 and 11 go.
		synchronized (st) {
			st.tutors.subList(tutors, st.tutors.size()).clear();
			st.deliveries.subList(deliveries, st.deliveries.size()).clear();
			st.notices.subList(notices, st.notices.size()).clear();
		}
	}

	// ---- helpers ----

	/** Logs in through the login screen and returns the home screen it opens. */
	static Activity login(String account) throws Exception {
		// Every test account shares this password. awaitRequests lets the home screen's own
		// requests finish before the caller starts the next screen.
		Activity home = login(account, "123456");
		awaitRequests();
		return home;
	}

	/** The account signs in on another device: the token this one holds goes stale. */
	static void signInElsewhere(String account) {
		Store st = BackendServer.state();
		synchronized (st) {
			for (Map<String, String> u : st.users)
				if (account.equals(u.get("buAccount")))
					u.put("value", "elsewhere");
		}
	}

	/**
	 * Linear search by deliveryid, null when no entry matches. It returns the live map, so a put
	 * on the result changes the server's data directly.
	 */
	static Map<String, String> delivery(String id) {
		for (Map<String, String> d : BackendServer.state().deliveries)
			if (id.equals(d.get("deliveryid")))
				return d;
		return null;
	}

	static String day(int offset) {
		// Local date shifted by whole days and formatted yyyy-MM-dd, e.g. day(-1) is yesterday.
		// Calendar.add rolls months and years over, so day(14) can fall in the next month.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Drags a list screen's content down (dp > 0: refresh) or up (dp < 0: load more) with real touches. */
	static void pull(Activity a, float dp) {
		PullToRefreshLayout layout = (PullToRefreshLayout) a.findViewById(R.id.refreshLayout);
		// dp is scaled by the display density into pixels. The drag starts at the layout's centre,
		// so it lands on the content rather than an edge.
		float dy = dp * a.getResources().getDisplayMetrics().density, x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
		// DOWN, a MOVE halfway, a MOVE to the full distance, then UP there, 50 ms apart, so the
		// layout sees a drag and not a tap. For example, dp -200 at density 1.5 moves the finger
		// 300 px up.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { y, y + dy / 2, y + dy, y + dy };
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0);
			layout.dispatchTouchEvent(e);
			// Each event from obtain() is recycled once it has been dispatched.
			e.recycle();
		}
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.tutorListView);
	}

	/** Scrolls row i into view and returns it as shown. */
	static View rowView(Activity a, int i) {
		ListView l = list(a);
		// setSelection only asks for a scroll, and idling the main looper runs the layout that
		// attaches the row. ListView keeps only visible rows as children, hence the index i minus
		// the first visible position.
		l.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		return l.getChildAt(i - l.getFirstVisiblePosition());
	}

	static String row(Activity a, int i) {
		return screen(rowView(a, i));
	}

	/** Lets the screen finish loading and checks how many rows it lists. */
	static void rows(Activity a, int n) throws Exception {
		awaitRequests();
		assertEquals(n, list(a).getCount());
	}

	/** Taps row i and starts the screen it asks for. */
	static Activity tapRow(Activity a, int i) throws Exception {
		// performItemClick needs the row's view, so rowView first scrolls the row in. next() then
		// returns the screen that the click started.
		list(a).performItemClick(rowView(a, i), i, i);
		return next(a);
	}

	/** Taps the cell of a popup's grid or list that shows text. */
	static void tap(PopupWindow p, int listId, String text) {
		AdapterView<?> grid = (AdapterView<?>) p.getContentView().findViewById(listId);
		// getView with no convertView inflates each cell fresh just to read its text. Only the
		// first cell whose text matches is clicked, and a missing text fails the test.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (text.equals(((TextView) cell.findViewById(R.id.grid_item_name)).getText().toString())) {
				grid.performItemClick(cell, i, i);
				return;
			}
		}
		throw new AssertionError("no cell " + text);
	}

	/** Waits until the screen has shown this toast (other toasts may come later: requests answer in any order). */
	static void waitShown(final String text) throws Exception {
		// showedToast checks every toast shown so far, not only the latest, so a toast from a
		// request that answers later does not hide the awaited one.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static PopupWindow popup() {
		// The most recent popup the application opened. Callers read it right after the tap that
		// opens it, so a later popup would take its place.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens a filter tab (industry or region) and picks an entry. */
	static void filter(Activity a, int tab, String text) throws Exception {
		// The tab click must come first, since it opens the popup that tap() reads. awaitRequests
		// then lets the filtered reload answer.
		a.findViewById(tab).performClick();
		tap(popup(), R.id.gridView1, text);
		awaitRequests();
	}

	static Activity profile(String listing, String dsid, String cuserid) throws Exception {
		// The extras are the ones the directory passes to this screen: listing id, dsid and
		// cuserid, with num fixed at "1".
		return settled(TutorReserveActivity_.class, new Intent().putExtra("id", listing).putExtra("dsid", dsid)
				.putExtra("cuserid", cuserid).putExtra("num", "1"));
	}

	static <T extends Activity> T settled(Class<T> cls, Intent intent) throws Exception {
		T a = start(cls, intent);
		awaitRequests();
		return a;
	}

	static String loadedUrl(Activity profile) {
		// Only the URL handed to the WebView is checked, since it carries the institution and dsid
		// ids.
		return shadowOf((WebView) profile.findViewById(R.id.tutorReserveWeb)).getLastLoadedUrl();
	}

	/** Slot cell i of a time grid, as shown. */
	static TextView slot(Activity a, int grid, int i) {
		// Idling first lets the grid lay out its cells after its data arrived, so getChildAt(i) is
		// attached.
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) ((ViewGroup) a.findViewById(grid)).getChildAt(i).findViewById(R.id.grid_item_name);
	}

	static int colour(TextView cell) {
		// Slot colours are read as ColorDrawable backgrounds, so a cell with any other background
		// fails on the cast.
		return ((ColorDrawable) cell.getBackground()).getColor();
	}

	static void tapSlot(Activity a, int grid, int i) {
		GridView g = (GridView) a.findViewById(grid);
		g.performItemClick(g.getChildAt(i), i, i);
	}

	/** A tab of my sent reservations, started as MySendReserveActivity starts it, once it lists rows. */
	static Activity tab(Class<? extends Activity> cls) throws Exception {
		return settled(cls, new Intent());
	}

	/** The awaiting-payment tab, as a controller: the test brings it back after the payment screen. */
	static ActivityController<TutorPaymentActivity_> paymentTab() throws Exception {
		// Built as a controller rather than through start(), so a test can later call
		// pause().resume() and run the tab's resume path again.
		ActivityController<TutorPaymentActivity_> c = Robolectric.buildActivity(TutorPaymentActivity_.class, new Intent()).setup();
		awaitRequests();
		return c;
	}

	static Activity payFirstRow(Activity tab) throws Exception {
		// The pay button sits inside the row. waitStarted waits until the check request has
		// started the payment screen, and only then does next() read it.
		rowView(tab, 0).findViewById(R.id.position).performClick();
		waitStarted(tab);
		return next(tab);
	}

	// ---- main flows ----

	@Test
	public void directoryShowsTutorsLoadsTheNextPageOnPullUpAndReloadsOnPullDown() throws Exception {
		login("demo");
		Activity a = settled(TutorActivity_.class, new Intent());
		assertEquals("一融导师库", text(a, R.id.titleName).getText());
		rows(a, 10);
		// Row text is each TextView's text in brackets. The first page holds ten tutors.
		assertEquals("[王明] [一融资本] [上海] [金融] [1] [人已约] ", row(a, 0));
		final ImageView head = (ImageView) rowView(a, 0).findViewById(R.id.imagehead);
		// Waits until the head image is a bitmap not made from a resource (created-from id -1), so
		// it came from the loader and not from the layout.
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable && shadowOf(head.getDrawable()).getCreatedFromResId() == -1);
		// Showing row 9 scrolls the list to its bottom, where a pull up asks for the next page.
		rowView(a, 9);
		pull(a, -200);
		// The second page holds one more tutor, so the pull up gives 11 rows.
		rows(a, 11);
		assertEquals("[许晴] [星河创投] [北京] [文化教育] [0] [人已约] ", row(a, 10));
		pull(a, -200);
		// A third pull up finds nothing more. The toast comes and the count stays at 11.
		waitShown("没有更多数据！");
		assertEquals(11, list(a).getCount());
		// Back at the top, a pull down reloads from the first page and drops the list to ten rows.
		rowView(a, 0);
		pull(a, 200);
		rows(a, 10);
	}

	@Test
	public void filtersAddUpAllClearsOneAndTheNextPageKeepsThem() throws Exception {
		// Ten more 金融 tutors in 北京, free every day: enough for a second page under all three filters.
		for (int i = 1; i <= 10; i++) {
			// Ids 91 to 910 in institution 801, regionid 2, industrycode 1, with slots 1-18 on
			// weekdays 1234567. restore() removes them after the test.
			Map<String, String> t = new HashMap<String, String>();
			String[] kv = { "id", "9" + i, "dsid", "90" + i, "cuserid", "", "dsname", "新导师" + i, "institution", "801",
					"regionid", "2", "industrycode", "1", "price", "100.00", "mobile", "", "shopid", "", "logo", "",
					"slots", "1-18", "weekdays", "1234567" };
			for (int k = 0; k < kv.length; k += 2)
				t.put(kv[k], kv[k + 1]);
			BackendServer.state().tutors.add(t);
		}
		login("demo");
		final Activity a = start(TutorActivity_.class, new Intent());
		rows(a, 10);

		filter(a, R.id.layout_industry_select, "金融");
		// The industry filter alone keeps the seeded tutors in their usual order.
		assertTrue(row(a, 0).startsWith("[王明]") && row(a, 1).startsWith("[刘洋]") && row(a, 2).startsWith("[郑凯]"));
		// Filters add up: the region applies on top of the industry, so all ten rows carry both.
		filter(a, R.id.layout_address_select, "北京");
		assertTrue(row(a, 0), row(a, 0).startsWith("[刘洋]"));
		for (int i = 0; i < 10; i++)
			assertTrue(row(a, i), row(a, i).contains("[北京] [金融]"));
		// The filter bar shows the chosen industry and region, while the time tab still shows its
		// label.
		assertEquals("[金融] [北京] [时间] ", screen(a.findViewById(R.id.select_all_layout)));

		// A day of the next 15: tomorrow (in the second month's grid when today is the month's last day).
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		a.findViewById(R.id.layout_time_select).performClick();
		PopupWindow days = popup();
		// When tomorrow falls in the next month, the month title must be tapped to switch the
		// grid, picking the entry whose text is day(1)'s yyyy-MM.
		if (tomorrow.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
			a.findViewById(R.id.timetitle).performClick();
			tap(popup(), R.id.listview, day(1).substring(0, 7));
		}
		tap(days, R.id.gridView1, "" + tomorrow.get(Calendar.DAY_OF_MONTH));
		// Choosing a day keeps both earlier filters. The pull up that then gives 11 rows shows
		// that the next page is asked for with all three.
		rows(a, 10);
		assertTrue(row(a, 0), row(a, 0).startsWith("[刘洋]"));
		rowView(a, 9);
		pull(a, -200);
		rows(a, 11);
		assertTrue(row(a, 10), row(a, 10).contains("[北京] [金融]"));

		// "全部" clears only the industry; region and day stay. Which tutor comes second depends on
		// whether tomorrow is a Saturday or Sunday, and the added tutors follow it.
		filter(a, R.id.layout_industry_select, "全部");
		int dow = tomorrow.get(Calendar.DAY_OF_WEEK);
		String second = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY ? "许晴" : "赵磊";
		assertTrue(row(a, 1), row(a, 1).startsWith("[" + second + "]"));
		assertTrue(row(a, 2), row(a, 2).startsWith("[新导师1]"));
		assertEquals("[行业] [北京] [时间] ", screen(a.findViewById(R.id.select_all_layout)));

		// An industry that no tutor in the region has empties the list and shows a toast.
		filter(a, R.id.layout_industry_select, "先进制造");
		waitShown("没有相关的导师");
		assertEquals(0, list(a).getCount());
	}

	@Test
	public void tappedTutorsProfileLoadsAndReserveOpensTheirTimes() throws Exception {
		login("demo");
		Activity tutors = start(TutorActivity_.class, new Intent());
		rows(tutors, 10);
		// Row 2 is the third seeded tutor. Its profile URL carries institutionid 33 and dsid 103.
		Activity profile = tapRow(tutors, 2);
		assertEquals("导师简介", text(profile, R.id.titleName).getText());
		assertTrue(loadedUrl(profile), loadedUrl(profile).contains("&institutionid=33&dsid=103"));
		// The count of reservations and the reserve button arrive with a later request, so the
		// test waits again before reading them.
		awaitRequests();
		TextView reserve = text(profile, R.id.btnReserve);
		assertTrue(reserve.hasOnClickListeners());
		assertEquals("[已有] [1] [人预约] [预约导师] ", screen(profile.findViewById(R.id.bottom_title)));
		reserve.performClick();
		Intent times = shadowOf(profile).getNextStartedActivity();
		assertEquals(AppointmentTimeActivity_.class.getName(), times.getComponent().getClassName());
		assertEquals("33", times.getStringExtra("id"));
		assertEquals("13", times.getStringExtra("cuserid"));
	}

	@Test
	public void memberWithIncompleteDataGetsTheDialogWithLinkAndPhone() throws Exception {
		login("lisi");
		Activity profile = profile("31", "101", "11");
		TextView reserve = text(profile, R.id.btnReserve);
		// For lisi the button reads differently, and a dialog opens by itself showing a phone
		// number and a site. Its phone link starts ACTION_CALL, OK closes it, and a later tap on
		// the button starts nothing.
		assertEquals("暂时无法预约", reserve.getText().toString());
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		String shown = screen(dlg.getWindow().getDecorView());
		assertTrue(shown, shown.contains("[客服电话：] [400-000-0000] [网站：] [一融网] [确定]"));
		dlg.getWindow().findViewById(R.id.jtel).performClick();
		Intent call = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
		dlg.getWindow().findViewById(R.id.ok).performClick();
		assertFalse(dlg.isShowing());
		reserve.performClick();
		assertNull(shadowOf(profile).getNextStartedActivity());
	}

	@Test
	public void freeSlotsOfADayBookAPendingReservation_bookedOnesCannotBeChosen() throws Exception {
		login("demo");
		final Activity times = start(AppointmentTimeActivity_.class, new Intent().putExtra("id", "31").putExtra("dsid", "101")
				.putExtra("cuserid", "11").putExtra("num", "1"));
		awaitRequests();
		// Day +2: 王明 (slots 1-12) is held 10:00-11:00 by demo's pending reservation.
		ListView days = (ListView) times.findViewById(R.id.calListView);
		// The calendar list begins with today, so child 2 is day(2), the day that holds demo's
		// pending 10:00-11:00 reservation.
		days.getChildAt(2).findViewById(R.id.item1).performClick();
		assertEquals(day(2), text(times, R.id.appdates).getText().toString());
		// the chosen row drawn again off the list (as a measure pass draws it) is tracked, so tapping the chosen day
		// answers it once more
		days.getAdapter().getView(2, null, days);
		days.getChildAt(2).findViewById(R.id.item1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the chosen day again must leave no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		int white = times.getResources().getColor(R.color.white), red = times.getResources().getColor(R.color.jred);
		// Each cell is half an hour. In the morning grid, cells 3 and 4 (10:00-11:00) are held and
		// red. The afternoon grid is white, and the evening grid is grey, since 王明 offers only
		// slots 1-12.
		int[] morning = { white, white, red, red, white, white };
		for (int k = 0; k < 6; k++) {
			assertEquals("slot " + (k + 1), morning[k], colour(slot(times, R.id.gridView1, k)));
			assertEquals(white, colour(slot(times, R.id.gridView2, k)));
			assertEquals(times.getResources().getColor(R.color.jgray2), colour(slot(times, R.id.gridView3, k)));
		}
		// The sixth morning cell is 11:30-12:00, which places the grid's first cell at 09:00.
		assertEquals("11:30\n~\n12:00", slot(times, R.id.gridView1, 5).getText().toString());
		// Tapping a held cell gives one toast and tapping a grey cell another, and the held cell
		// stays red.
		tapSlot(times, R.id.gridView1, 2);
		waitShown("该时间段正在预约中!");
		tapSlot(times, R.id.gridView3, 0);
		waitShown("该时间段不可预约!");
		assertEquals(red, colour(slot(times, R.id.gridView1, 2)));
		// Two adjacent free cells, 11:00-11:30 and 11:30-12:00, are chosen and shown green. After
		// submitting, the pending tab shows them as 11:00~12:00.
		tapSlot(times, R.id.gridView1, 4);
		tapSlot(times, R.id.gridView1, 5);
		assertEquals(times.getResources().getColor(R.color.jgreen), colour(slot(times, R.id.gridView1, 5)));

		times.findViewById(R.id.btnsubmit).performClick();
		awaitRequests();
		waitShown("预约已提交，请等待导师确认");
		// Submitting finishes the time screen and opens the sent reservations on their pending
		// tab.
		assertTrue(times.isFinishing());
		Activity sent = next(times);
		assertEquals("待确认", text(sent, R.id.titleName).getText());
		// The tab's content is started on its own, as its host starts it, because Robolectric
		// cannot embed it in the TabActivity.
		Activity pending = tab(TutorConfirmActivity_.class);
		assertTrue(row(pending, 0), row(pending, 0).startsWith("[王明] [待确认] [预约时间：] [" + day(2) + " 11:00~12:00]"));
	}

	@Test
	public void sentReservationsListByState_successfulOnesDialTheTutor_rowsOpenTheReadOnlyProfile() throws Exception {
		login("demo");
		// yuyuestat "3" makes the host open on the successful tab, which both the tab tag and the
		// title show.
		TabActivity sent = (TabActivity) start(MySendReserveActivity_.class, new Intent().putExtra("yuyuestat", "3"));
		assertEquals("预约成功", sent.getTabHost().getCurrentTabTag());
		assertEquals("预约成功", text(sent, R.id.titleName).getText());

		// Each tab lists demo's seeded reservation in that state: pending on day +2, awaiting
		// payment of 400.00 on day +3, declined yesterday, and successful two days ago with the
		// tutor's phone.
		Activity a = tab(TutorConfirmActivity_.class);
		assertTrue(row(a, 0), row(a, 0).startsWith("[王明] [待确认] [预约时间：] [" + day(2) + " 10:00~11:00]"));
		a = tab(TutorPaymentActivity_.class);
		assertTrue(row(a, 0), row(a, 0).startsWith("[陈静] [预约时间：] [" + day(3) + " 13:00~14:00]"));
		assertTrue(row(a, 0), row(a, 0).endsWith("[费用：￥] [400.00] [去支付] "));
		a = tab(TutorReserveFailActivity_.class);
		assertTrue(row(a, 0), row(a, 0).startsWith("[孙丽] [已拒绝] [预约时间：] [" + day(-1) + " 19:00~19:30]"));
		a = tab(TutorReserveSuccessActivity_.class);
		assertTrue(row(a, 0), row(a, 0).startsWith("[赵磊] [预约成功] [预约时间：] [" + day(-2) + " 18:00~19:00]"));
		assertTrue(row(a, 0), row(a, 0).contains("[导师电话：] [13900000014]"));
		assertTrue(row(a, 1), row(a, 1).startsWith("[刘洋] [预约成功]"));

		// The phone number in a successful row dials it with ACTION_CALL.
		rowView(a, 0).findViewById(R.id.phone_number).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000014", call.getDataString());
		// A successful row opens the profile with its reserve bar hidden, for institution 34 and
		// dsid 104.
		Activity profile = tapRow(a, 0);
		assertEquals(View.GONE, profile.findViewById(R.id.bottom_title).getVisibility());
		assertTrue(loadedUrl(profile), loadedUrl(profile).contains("&institutionid=34&dsid=104"));
	}

	@Test
	public void payingGoesThroughTheBillingServiceWhichLeavesItUnpaid() throws Exception {
		login("demo");
		final ActivityController<TutorPaymentActivity_> tab = paymentTab();
		final Activity payment = payFirstRow(tab.get());
		assertEquals("支付费用", text(payment, R.id.titleName).getText());
		assertEquals("13:00~14:00", text(payment, R.id.timelable).getText());
		assertEquals("400.00", text(payment, R.id.priceTxt).getText());
		// The first payment option goes through PayTask, which here reports unpaid. The screen
		// stays, no PAYMENT_KEY is cached, and delivery 302 keeps stat "1".
		payment.findViewById(R.id.payment01_layout).performClick();
		// Gives the payment call time to answer before the main looper runs what it posted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(payment.isFinishing());
		assertNull(ACache.get(payment).getAsString("PAYMENT_KEY"));
		// pause().resume() runs the tab's resume path again, which reloads it, and the unpaid
		// reservation is still listed.
		tab.pause().resume();
		awaitRequests();
		assertTrue(row(tab.get(), 0), row(tab.get(), 0).startsWith("[陈静] [预约时间：] [" + day(3)));
		assertEquals("1", delivery("302").get("stat"));
	}

	@Test
	public void whenTheBillingServiceSaysPaidThePaymentTabOpensTheSuccessTab() throws Exception {
		login("demo");
		// The host starts on tab "2", so the later switch to the successful tab can be seen.
		TabActivity sent = (TabActivity) start(MySendReserveActivity_.class, new Intent().putExtra("yuyuestat", "2"));
		ActivityController<TutorPaymentActivity_> tab = paymentTab();
		final Activity payment = payFirstRow(tab.get());
		// setPaid is a switch that lasts beyond this test; the finally block puts it back so other
		// tests pay unpaid.
		PayTask.setPaid(true);
		try {
			payment.findViewById(R.id.payment01_layout).performClick();
			waitFor(() -> payment.isFinishing());
		} finally {
			PayTask.setPaid(false);
		}
		// A paid answer finishes the screen with result code 9000 and caches PAYMENT_KEY as
		// "TRUE".
		assertEquals(9000, shadowOf(payment).getResultCode());
		assertEquals("TRUE", ACache.get(payment).getAsString("PAYMENT_KEY"));
		// Resuming the payment tab consumes the cached flag. After one second of idling, the host
		// is on the successful tab.
		tab.pause().resume();
		assertNull(ACache.get(payment).getAsString("PAYMENT_KEY"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("预约成功", sent.getTabHost().getCurrentTabTag());
		assertEquals("预约成功", text(sent, R.id.titleName).getText());
	}

	// ---- error branches ----

	@Test
	public void reserveStaysClosedForATutorAccount_aStaleLoginAsksToSignInAgain() throws Exception {
		login("tutor");
		TextView reserve = text(profile("31", "101", "11"), R.id.btnReserve);
		// A tutor account gets the closed button with no click listener at all, so unlike lisi
		// there is no dialog either.
		assertEquals("暂时无法预约", reserve.getText().toString());
		assertFalse(reserve.hasOnClickListeners());

		// Once the token is stale, loading the profile again brings the re-login toast and then
		// the dialog.
		signInElsewhere("tutor");
		profile("31", "101", "11");
		waitShown("操作失败，请重新登录");
		waitDialog("是否重新登录？");
	}

	@Test
	public void sentReservationsSayWhenThereAreNone_aStaleLoginAsksToSignInAgain() throws Exception {
		login("lisi");
		// lisi has no pending reservations, so the tab toasts and lists nothing.
		Activity a = settled(TutorConfirmActivity_.class, new Intent());
		waitShown("没有更多的信息了");
		assertEquals(0, list(a).getCount());
		signInElsewhere("lisi");
		// The refresh after the token went stale is answered with the re-login toast and dialog.
		pull(a, 200);
		waitShown("操作失败，请重新登录");
		waitDialog("是否重新登录？");
	}

	@Test
	public void payCheckRefusesALapsedReservationAndAStaleLogin() throws Exception {
		login("demo");
		Activity tab = paymentTab().get();
		// stat is changed on the live map, and the finally block puts back "1", because restore()
		// only trims appended entries.
		delivery("302").put("stat", "3");
		try {
			rowView(tab, 0).findViewById(R.id.position).performClick();
			waitShown("预约已失效，不能支付");
		} finally {
			delivery("302").put("stat", "1");
		}
		signInElsewhere("demo");
		// With a stale token the check refuses with a different toast and starts no payment
		// screen.
		rowView(tab, 0).findViewById(R.id.position).performClick();
		waitShown("账号在其他设备登录，请退出");
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	// ---- a network failure during a pull ----

	/** Tutor directory and sent reservations: a failed refresh ends, so the next one is answered; after a failed
	 * load-more the next asks for the page that failed. */
	@Test
	public void aFailedPullEndsAndTheNextOneAsksForThePageThatFailed() throws Exception {
		Store st = BackendServer.state();
		synchronized (st) {
			// Eleven declined reservations for userid 2, ids 390 to 3910, make two pages.
			// restore() removes them afterwards.
			for (int i = 0; i < 11; i++) // eleven of lisi's reservations declined: two pages
				st.deliveries.add(new HashMap<String, String>(Map.of("deliveryid", "39" + i, "userid", "2", "tutor", "31",
						"stat", "3", "date", "", "slots", "")));
		}
		login("lisi");
		Activity a = settled(TutorActivity_.class, new Intent());
		// failedPull fails the named request during a pull, with true for the two lists that have
		// a second page. The pull up after it gives 11 rows, so the failed page was asked for
		// again.
		ReserveJobsTest.failedPull(a, list(a), "invest/inst_get.erong", true);
		pull(a, -200);
		rows(a, 11);
		a = tab(TutorReserveFailActivity_.class);
		ReserveJobsTest.failedPull(a, list(a), "invest/deli_getall.erong", true);
		pull(a, -200);
		rows(a, 11);
		for (Class<? extends Activity> cls : Arrays.asList(TutorConfirmActivity_.class, TutorPaymentActivity_.class,
				TutorReserveSuccessActivity_.class)) {
			a = tab(cls); // lisi has none of these
			// The payment tab loads through a different request from the other tabs.
			String op = cls == TutorPaymentActivity_.class ? "invest/deli_getall2.erong" : "invest/deli_getall.erong";
			ReserveJobsTest.failedPull(a, list(a), op, false);
			// On the empty tabs, the pull down after the failure is answered with the toast, so
			// the failed refresh did end.
			pull(a, 200);
			waitShown("没有更多的信息了");
		}
	}

	@Test
	public void calendarRowsDrawnAgainKeepTheChosenDay_todayCanBeChosenBack() throws Exception {
		login("demo");
		Activity times = start(AppointmentTimeActivity_.class, new Intent().putExtra("id", "31").putExtra("dsid", "101")
				.putExtra("cuserid", "11").putExtra("num", "1"));
		awaitRequests();
		ListView days = (ListView) times.findViewById(R.id.calListView);
		days.getChildAt(2).findViewById(R.id.item1).performClick();
		((BaseAdapter) days.getAdapter()).notifyDataSetChanged(); // the rows drawn again, as after scrolling back
		shadowOf(Looper.getMainLooper()).idle();
		int white = times.getResources().getColor(R.color.white);
		// After the redraw, the chosen day still has white text and today's row does not.
		assertEquals(white, ((TextView) days.getChildAt(2).findViewById(R.id.item1)).getCurrentTextColor());
		assertTrue(white != ((TextView) days.getChildAt(0).findViewById(R.id.item1)).getCurrentTextColor());
		// Today, at child 0, can still be chosen back, and the date field then shows day(0).
		days.getChildAt(0).findViewById(R.id.item1).performClick();
		assertEquals(day(0), text(times, R.id.appdates).getText().toString());
	}

	@Test
	public void datePickerReopensOnTheCurrentMonth() throws Exception {
		login("demo");
		Activity a = settled(TutorActivity_.class, new Intent());
		a.findViewById(R.id.layout_time_select).performClick();
		if (!day(14).startsWith(day(0).substring(0, 8))) { // the 15 days run into the next month: look at it
			a.findViewById(R.id.timetitle).performClick();
			tap(popup(), R.id.listview, day(14).substring(0, 7));
		}
		// Closing the picker and opening it again must show today's month, whichever month was
		// viewed before.
		a.findViewById(R.id.layout_time_select).performClick();
		a.findViewById(R.id.layout_time_select).performClick();
		PopupWindow picker = popup();
		assertEquals(day(0).substring(0, 7), text(a, R.id.timetitle).getText().toString());
		// Tapping today's cell closes the picker, so today is offered in the grid.
		tap(picker, R.id.gridView1, "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		assertFalse(picker.isShowing()); // today is in the grid and can be picked
	}
}
