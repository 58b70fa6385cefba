/*
 * Drives the received-reservation screens and the coupon screens under Robolectric against an
 * in-process backend, whose Store each test seeds with its own fresh member, invitations and
 * coupons. Helpers write rows into the shared Store under its lock and log the member in. They
 * start tab children by hand from the TabHost's intents, caching their controllers in TABS, and
 * feed taps, swipes and pulls through the activity's window. Tests then poll screen text, toasts,
 * started intents and Store rows with waitFor until the app's asynchronous answers land. TABS is
 * cleared before each test and the looper runs after it, so no controller or late answer crosses
 * into the next test.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.alipay.sdk.app.PayTask;
import com.quatatra.activities.AppointmentTimeActivity_;
import com.quatatra.activities.LoginActivity_;
import com.quatatra.activities.MyCouponActivity_;
import com.quatatra.activities.MyPaymentActivity_;
import com.quatatra.activities.MyReceiveReserveActivity_;
import com.quatatra.activities.MyReserveConfirmDetailActivity_;
import com.quatatra.utils.ACache;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.Store;

/** Received reservations (four tabs, accept or decline, pay, succeeded ones) and coffee coupons. */
public class ReserveJobsTest extends AppTest {

	// ---- fixture: each test has its own member, so the seeded data other tests use stays as it is ----

	/** Adds a member (password 123456) to the server and returns its row. */
	static Map<String, String> newMember(String name) {
		// Every Store read and write below holds the Store's monitor, the same lock setField,
		// coupon and yuetan take.
		Store st = BackendServer.state();
		synchronized (st) {
			// Ids continue after the highest one, never below 5001: with 5003 the highest, the
			// member gets id 5004, account m5004 and mobile 137 followed by 00005004.
			int max = 5000;
			for (Map<String, String> u : st.users)
				max = Math.max(max, Integer.parseInt(u.get("buId")));
			String id = String.valueOf(max + 1);
			Map<String, String> u = new HashMap<String, String>();
			u.put("buId", id);
			u.put("buAccount", "m" + id);
			u.put("buName", name);
			u.put("buMobile", "137" + String.format("%08d", max + 1));
			u.put("pwd", "e10adc3949ba59abbe56e057f20f883e");
			u.put("buUserType", "1");
			u.put("buStatus", "1");
			u.put("headerimage", "");
			u.put("ispush", "1");
			st.users.add(u);
			return u;
		}
	}

	/**
	 * The date offset days from now as yyyy-MM-dd, the form the tests compare with screen text:
	 * day(-1) is yesterday, day(3) three days ahead.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** An invitation from the tutor listing to the member, put in the given status (with a time when slots are given). */
	static Map<String, String> invitation(Map<String, String> member, String tutor, String status, int dayOffset, int... slots) {
		Store st = BackendServer.state();
		synchronized (st) {
			// st.invite creates the row and returns its yuetanid; the loops then pick out that row
			// and the tutor listing, keeping the last match.
			String id = st.invite(tutor, member.get("buId"));
			Map<String, String> y = null, t = null;
			for (Map<String, String> m : st.yuetans)
				y = id.equals(m.get("yuetanid")) ? m : y;
			for (Map<String, String> m : st.tutors)
				t = tutor.equals(m.get("id")) ? m : t;
			// The status is written after creation, so a test can start an invitation directly in
			// any later state.
			y.put("status", status);
			// Without slots the row keeps the date, price and order fields invite gave it; only
			// timed invitations get them set here.
			if (slots.length > 0) {
				StringBuilder s = new StringBuilder();
				for (int n : slots)
					s.append(s.length() == 0 ? "" : ",").append(n);
				y.put("date", day(dayOffset));
				y.put("slots", s.toString());
				// The price is the listing's price times the slot count with two decimals: a price
				// of 150 with two slots gives 300.00. setScale(2) without a rounding mode throws
				// if the price needs more decimals.
				y.put("price", new BigDecimal(t.get("price")).multiply(new BigDecimal(slots.length)).setScale(2).toPlainString());
				y.put("oedernum", "J1112" + id);
				// Only succeeded invitations (status 1) get a yuema code, built from the id; the
				// others get an empty one.
				y.put("yuema", "1".equals(status) ? "24" + id : "");
			}
			return y;
		}
	}

	static TabActivity login(Map<String, String> member, String password) throws Exception {
		// The cast holds because the screen reached after login is the home tab host the other
		// helpers navigate.
		return (TabActivity) login(member.get("buAccount"), password);
	}

	/** Tab children by host and tag: Robolectric's TabHost keeps the tabs' intents but launches nothing. */
	static final Map<String, ActivityController<? extends Activity>> TABS = new HashMap<String, ActivityController<? extends Activity>>();

	@Before
	public void forgetTabs() {
		// Controllers from an earlier test belong to hosts that are gone; without clearing, an
		// identity hash reused by a new host could hand back a stale child.
		TABS.clear();
	}

	/** Answers still in flight land in this test, not in the next one (whose screens they do not belong to). */
	@After
	public void letAnswersLand() throws Exception {
		settle();
	}

	/** The activity of the host's current tab: started from the tab's intent as the TabHost does, or resumed. */
	@SuppressWarnings("unchecked")
	static Activity tab(TabActivity host) throws Exception {
		// The shadow reports which spec is current, but nothing has started that spec's content.
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
		// The key pairs host identity with tab tag, so two hosts with the same tags keep separate
		// children.
		String key = System.identityHashCode(host) + "/" + spec.getTag();
		ActivityController<? extends Activity> c = TABS.get(key);
		if (c == null) {
			// The content intent names the child's class, and the child is built with that same
			// intent so it sees the intent's extras.
			Intent intent = shadowOf(spec).getContentAsIntent();
			// setup() runs create, start, resume and makes the child visible, as a first show of
			// the tab would.
			c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
					.setup();
			TABS.put(key, c);
		} else
			c.pause().resume();
		return c.get();
	}

	/** The controller of a tab child started by tab(), to pause it while another screen covers it. */
	static ActivityController<? extends Activity> controller(Activity child) {
		// Matches by identity and returns null for an activity tab() did not start.
		for (ActivityController<? extends Activity> c : TABS.values())
			if (c.get() == child)
				return c;
		return null;
	}

	/** Checks the host's radio button and returns the tab it shows. */
	static Activity tab(TabActivity host, int radio) throws Exception {
		((RadioGroup) host.findViewById(R.id.tab_title_group)).check(radio);
		return tab(host);
	}

	/** The member centre (home tab 3) of a freshly logged-in member. */
	static Activity memberCentre(Map<String, String> member) throws Exception {
		TabActivity home = login(member, "123456");
		((RadioGroup) home.findViewById(R.id.main_tab_group)).check(R.id.main_tab_3);
		// Home tab 3 is the member centre, started like any other tab child.
		return tab(home);
	}

	static String shows(Activity a) {
		// The text of every view in the activity's window, as screen() collects it.
		return screen(a.getWindow().getDecorView());
	}

	/** Waits until the screen shows all the texts; returns what it shows. */
	static String waitShows(final Activity a, final String... texts) throws Exception {
		try {
			// Passes only when every text is on screen at the same poll; one missing text keeps it
			// waiting.
			waitFor(() -> {
				for (String t : texts)
					if (!shows(a).contains(t))
						return false;
				return true;
			});
		} catch (AssertionError e) {
			// On timeout the failure carries the whole screen text in place of waitFor's own
			// message.
			throw new AssertionError("the screen shows " + shows(a));
		}
		return shows(a);
	}

	static void waitGone(final Activity a, final String text) throws Exception {
		// Waits until the text has left the screen, e.g. a declined row after its list reloads.
		waitFor(() -> !shows(a).contains(text));
	}

	static void idle() {
		// Runs only what is already queued on the main looper; it does not wait for background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action and waits until the app's @Background tasks have ended and their UI work has run. */
	static void inBackground(Runnable action) throws Exception {
		// The AndroidAnnotations default executor, cast so its task counters can be read.
		final ThreadPoolExecutor bg = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
		// The count before the action tells whether the action submitted anything.
		final long before = bg.getTaskCount();
		action.run();
		// Both parts are needed: without the first, a check right after run() could pass before
		// any task was queued. From 7 tasks it waits for 8 submitted and all 8 completed.
		waitFor(() -> bg.getTaskCount() > before && bg.getCompletedTaskCount() == bg.getTaskCount());
		// Runs the UI work the finished tasks posted to the main looper.
		idle();
	}

	/** Swipes the row of a swipe-menu list left and taps the delete button it uncovers (once answers in flight,
	 * which rebind the rows and so close an open menu, have landed). */
	static void swipeDelete(Activity a, View row) throws Exception {
		// An answer landing mid-swipe would rebind the row and close the menu again.
		settle();
		// A leftward drag of 60% of the row's width opens the menu: a 500 px row is dragged 300
		// px.
		drag(a, row, -row.getWidth() * 0.6f, 0);
		// The delete button is the first child of the row's first child; the visibility check
		// fails early if the menu did not open.
		View delete = ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// A zero-length drag is a tap at the button's centre, passing through the same touch
		// handling as the swipe.
		drag(a, delete, 0, 0);
	}

	/** Scrolls the list to its end, once the screen's first loads have landed, and pulls up there. */
	static void pullUpAtEnd(Activity a, final ListView list) throws Exception {
		settle(); // onCreate and onResume may both have asked for page 1
		// Selecting the last adapter position scrolls it into view; the wait makes sure layout has
		// happened before its child is read.
		list.setSelection(count(list) - 1);
		waitFor(() -> list.getLastVisiblePosition() == count(list) - 1);
		// Drags the last visible row up by a third of the list's height, the pull-up gesture at
		// the end of the list.
		drag(a, list.getChildAt(list.getChildCount() - 1), 0, -list.getHeight() / 3f);
	}

	/** Runs the main looper for a while (for work that shows nothing when it ends). */
	static void settle() throws Exception {
		// A wall-clock deadline; waitFor keeps running the looper until it has passed.
		final long end = System.currentTimeMillis() + 600;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The visible list row that shows the text. */
	static View row(ListView list, String text) {
		// Only children laid out now are searched, so a row scrolled off screen is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (screen(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row shows " + text);
	}

	static void tapRow(ListView list, String text) {
		View row = row(list, text);
		// Passes the adapter position, not the child index, and the adapter's id for it, as a real
		// tap on the row does.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	/** A finger on the activity's window: down at the view's centre, moved by (dx, dy) in steps, lifted. */
	static void drag(Activity a, View v, float dx, float dy) throws Exception {
		int[] at = new int[2];
		// Window coordinates, because the events go to the activity's dispatchTouchEvent.
		v.getLocationInWindow(at);
		// The centre of the view: a 100x40 view at (20, 300) is touched at (70, 320).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		// All events share one down time, and event times advance 10 ms per step.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of a tenth each: with dx -300, each event moves 30 px further left.
		for (int i = 1; i <= 10; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		// The finger lifts at 120 ms, 20 ms after the last move, at the full offset.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Lets work the gesture posted run, such as a click dispatched after ACTION_UP.
		idle();
	}

	/**
	 * Returns a copy, so later server changes do not alter what a test holds; null when no row has
	 * that id.
	 */
	static Map<String, String> yuetan(String id) {
		Store st = BackendServer.state();
		synchronized (st) {
			for (Map<String, String> m : st.yuetans)
				if (id.equals(m.get("yuetanid")))
					return new HashMap<String, String>(m);
		}
		return null;
	}

	static String get(String url) throws Exception {
		// A plain GET: the body is read whole as UTF-8, and an error status makes getInputStream
		// throw.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the text was toasted (since the last such wait), whatever toasts came after it. */
	static void toast(final String text) throws Exception {
		try {
			// showedToast looks at all toasts since the last reset, so a toast shown afterwards
			// does not hide the awaited one.
			waitFor(() -> ShadowToast.showedToast(text));
		} catch (AssertionError e) {
			// On timeout, lists every toast shown and the latest text, to tell a wrong message
			// from no message.
			StringBuilder b = new StringBuilder("no toast " + text + "; shown:");
			for (android.widget.Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts())
				b.append(" [").append(shadowOf(t).toString()).append("]");
			b.append(" latest ").append(ShadowToast.getTextOfLatestToast());
			throw new AssertionError(b.toString());
		}
		// Forgets these toasts, so waiting again for the same text needs a new toast, as when one
		// refusal follows two actions.
		ShadowToast.reset();
	}

	static void setField(Map<String, String> row, String key, String value) {
		// Rows live in the server's Store, so changes take the same lock every Store helper here
		// takes.
		synchronized (BackendServer.state()) {
			row.put(key, value);
		}
	}

	/** Adds a coupon of the member: type 0 unused, 1 used, 2 expired; valid until today + days. */
	static void coupon(Map<String, String> member, String type, int days) {
		Store st = BackendServer.state();
		synchronized (st) {
			Map<String, String> c = new HashMap<String, String>();
			// The id is the member id, a 0 and the number of coupons stored so far: member 5004
			// with 7 coupons stored gets 500407.
			c.put("id", member.get("buId") + "0" + st.coupons.size());
			c.put("userid", member.get("buId"));
			c.put("type", type);
			// Valid through the end of that day; days -20 gives a coupon that lapsed twenty days
			// ago.
			c.put("activetime", day(days) + " 23:59:59");
			st.coupons.add(c);
		}
	}

	static int count(final ListView list) {
		// 0 before the screen has set an adapter, so count waits can start before the first load
		// arrives.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Opens the received reservations from a freshly logged-in member centre. */
	static TabActivity received(Map<String, String> member) throws Exception {
		Activity centre = memberCentre(member);
		centre.findViewById(R.id.invite_project_btn).performClick();
		// The button opens the tabbed received-reservations host.
		return (TabActivity) next(centre);
	}

	static ListView list(Activity a) {
		// Every list screen here, reservation or coupon tab, keeps its rows under this one view
		// id.
		return (ListView) a.findViewById(R.id.tutorListView);
	}

	// ---- main flows ----

	/** Each tab lists the invitations the server holds in its state; the yuyuestat extra picks the tab. */
	@Test
	public void receivedInvitationsShowOnTheTabOfTheirState() throws Exception {
		Map<String, String> me = newMember("孙七");
		// Statuses -1, -2, 1 and 2 land on the pending, paying, succeeded and failed tabs, as the
		// assertions below check.
		invitation(me, "36", "-1", 0);
		// Slots 3 and 4, eight days ahead, show as one 10:00~11:00 span.
		invitation(me, "37", "-2", 8, 3, 4);
		Map<String, String> done = invitation(me, "38", "1", 9, 9, 10);
		invitation(me, "40", "2", 0);
		TabActivity received = received(me);
		assertTrue(received instanceof MyReceiveReserveActivity_);

		// The pending tab is the host's first; each tab is also checked to lack rows of the other
		// states.
		String pending = waitShows(tab(received), "周强", "星河创投", "杭州");
		assertFalse(pending.contains("吴婷") || pending.contains("郑凯") || pending.contains("何涛"));
		String paying = waitShows(tab(received, R.id.tab02), "吴婷", "300.00", day(8) + " 10:00~11:00");
		assertFalse(paying.contains("周强") || paying.contains("郑凯"));
		String succeeded = waitShows(tab(received, R.id.tab03), "郑凯", day(9) + " 14:00~15:00", done.get("yuema"), "13900000018");
		assertFalse(succeeded.contains("吴婷") || succeeded.contains("何涛"));
		String failed = waitShows(tab(received, R.id.tab04), "何涛");
		assertFalse(failed.contains("周强") || failed.contains("郑凯"));
		// The title follows the tab chosen last.
		assertEquals("已拒绝", text(received, R.id.titleName).getText().toString());

		// a notice of a succeeded invitation opens the screen with yuyuestat 3: the third tab
		TabActivity fromNotice = start(MyReceiveReserveActivity_.class,
				new Intent().putExtra("yuyuestat", "3"));
		// The extra chooses the tab before any radio is checked.
		assertEquals("预约成功", fromNotice.getTabHost().getCurrentTabTag());
		assertEquals("预约成功", text(fromNotice, R.id.titleName).getText().toString());
		// A new host has its own key in TABS, so its child is started afresh.
		waitShows(tab(fromNotice), "郑凯");
	}

	/** Accepting: the invitation's page loads, the member picks a time, the server confirms, the row moves to paying. */
	@Test
	public void acceptingAnInvitationPicksTheTimeAndMovesItToPaying() throws Exception {
		Map<String, String> me = newMember("周八");
		// A pending invitation without a time; the member picks one while accepting.
		String id = invitation(me, "37", "-1", 0).get("yuetanid");
		TabActivity received = received(me);
		Activity pending = tab(received);
		waitShows(pending, "吴婷");
		tapRow(list(pending), "吴婷");
		// Kept so the detail screen's result can later be delivered against this intent.
		Intent toDetail = shadowOf(pending).peekNextStartedActivity();
		Activity detail = next(pending);
		assertTrue(detail instanceof MyReserveConfirmDetailActivity_);
		String page = shadowOf((WebView) detail.findViewById(R.id.tutorReserveWeb)).getLastLoadedUrl();
		// The detail page's URL carries listing 37, and its body must show that tutor.
		assertTrue(page, page.contains("institutionid=37&dsid=107"));
		assertTrue(get(page).contains("<h2>吴婷</h2>"));

		detail.findViewById(R.id.accept).performClick();
		Intent toTime = shadowOf(detail).peekNextStartedActivity();
		final Activity time = next(detail);
		assertTrue(time instanceof AppointmentTimeActivity_);
		assertEquals("confirmaccept", toTime.getStringExtra("source"));
		final GridView evening = (GridView) time.findViewById(R.id.gridView3);
		// The slot grids get adapters once the schedule answer arrives; tapping earlier would find
		// no children.
		waitFor(() -> evening.getAdapter() != null);
		ListView days = (ListView) time.findViewById(R.id.calListView);
		days.getChildAt(3).findViewById(R.id.item1).performClick(); // the fourth day from today
		idle(); // the day's schedule is applied before the slots are tapped, as on a device before the next touch
		evening.performItemClick(evening.getChildAt(2), 2, 2); // 19:00~19:30 (slot 15)
		evening.performItemClick(evening.getChildAt(3), 3, 3); // 19:30~20:00 (slot 16)
		time.findViewById(R.id.btnsubmit).performClick();
		assertTrue(time.isFinishing());
		// timesplit is the day row, a colon and the slots: row 3 with slots 15 and 16 gives
		// 3:15,16, which the server stores below as date day(3) and slots 15,16.
		assertEquals("3:15,16", shadowOf(time).getResultIntent().getStringExtra("timesplit"));

		// Robolectric does not pass results between activities, so the picker's result is handed
		// to the detail screen by hand.
		shadowOf(detail).receiveResult(toTime, Activity.RESULT_OK, shadowOf(time).getResultIntent());
		toast("已接受约谈，请尽快支付");
		assertTrue(detail.isFinishing());
		Map<String, String> y = yuetan(id);
		assertEquals("-2", y.get("status"));
		assertEquals(day(3), y.get("date"));
		assertEquals("15,16", y.get("slots"));

		// The same hand delivery tells the pending list that the detail screen ended with OK.
		shadowOf(pending).receiveResult(toDetail, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		waitGone(pending, "吴婷");
		// Accepting switches the host to the paying tab, where the row shows both slots as one
		// hour and the price.
		assertEquals("待支付", received.getTabHost().getCurrentTabTag());
		waitShows(tab(received), "吴婷", day(3) + " 19:00~20:00", "300.00");
	}

	/** Declining: from the detail screen, or by swiping the row left and tapping delete; both end on the failed tab. */
	@Test
	public void decliningRemovesTheInvitationAndShowsItAsFailed() throws Exception {
		Map<String, String> me = newMember("吴九");
		// Two pending invitations, declined one each way.
		String a = invitation(me, "36", "-1", 0).get("yuetanid");
		String b = invitation(me, "40", "-1", 0).get("yuetanid");
		TabActivity received = received(me);
		Activity pending = tab(received);
		waitShows(pending, "周强", "何涛");

		tapRow(list(pending), "周强");
		Intent toDetail = shadowOf(pending).peekNextStartedActivity();
		Activity detail = next(pending);
		detail.findViewById(R.id.reject).performClick();
		toast("已拒绝约谈");
		// A successful decline finishes the detail screen; the Store row is checked to be status
		// 2.
		assertTrue(detail.isFinishing());
		shadowOf(pending).receiveResult(toDetail, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		waitGone(pending, "周强");
		waitShows(pending, "何涛");
		// Declining leaves the host on the pending tab.
		assertEquals("待确认", received.getTabHost().getCurrentTabTag());
		assertEquals("2", yuetan(a).get("status"));

		// The second way: the swipe menu's delete on the row, without opening the detail screen.
		swipeDelete(pending, row(list(pending), "何涛"));
		toast("已拒绝约谈");
		waitGone(pending, "何涛");
		assertEquals("2", yuetan(b).get("status"));

		// Both declined invitations now list on the failed tab.
		waitShows(tab(received, R.id.tab04), "周强", "何涛");
	}

	/** The pay button checks the invitation with the server and opens the payment; the billing stand-in answers unpaid. */
	@Test
	public void payingAnInvitationIsCheckedAndLeftUnpaidByTheBilling() throws Exception {
		Map<String, String> me = newMember("郑十");
		// Six days ahead with slots 9 and 10, it shows as 14:00~15:00 at the price for two slots.
		Map<String, String> inv = invitation(me, "38", "-2", 6, 9, 10);
		TabActivity received = received(me);
		Activity paying = tab(received, R.id.tab02);
		waitShows(paying, "郑凯", "500.00");
		// On this tab the row's position view is the pay button; on the succeeded tab the same
		// view leads to the map.
		row(list(paying), "郑凯").findViewById(R.id.position).performClick();
		// The payment screen opens only after the server check answers, hence the wait.
		Intent toPay = waitStarted(paying);
		// The order number passed on is the one seeded for the invitation.
		assertEquals(inv.get("oedernum"), toPay.getStringExtra("oedernum"));
		final Activity pay = next(paying);
		assertTrue(pay instanceof MyPaymentActivity_);
		assertEquals("支付费用", text(pay, R.id.titleName).getText().toString());
		assertEquals("14:00~15:00", text(pay, R.id.timelable).getText().toString());
		assertEquals("500.00", text(pay, R.id.priceTxt).getText().toString());

		// The payment runs as a @Background task; inBackground waits for it and for its UI posts.
		inBackground(() -> pay.findViewById(R.id.payment01_layout).performClick());
		assertFalse(pay.isFinishing());
		// An unpaid result caches no payment flag and leaves the server row at -2.
		assertNull(ACache.get(pay).getAsString("PAYMENT_KEY"));
		assertEquals("-2", yuetan(inv.get("yuetanid")).get("status"));
		// Resuming the paying tab still lists the row.
		waitShows(tab(received), "郑凯", "500.00");
	}

	/** A succeeded invitation shows the tutor's phone, which dials; the position view stores mapId and opens the coffee tab. */
	@Test
	public void succeededInvitationDialsTheTutorAndLeadsToTheMap() throws Exception {
		Map<String, String> me = newMember("冯一");
		// Status 1, three days ahead, slots 7 and 8: the row has a yuema code and the tutor's
		// phone.
		invitation(me, "39", "1", 3, 7, 8);
		// Logged in by hand, as memberCentre would, to keep the home host for the final tab check.
		TabActivity home = login(me, "123456");
		((RadioGroup) home.findViewById(R.id.main_tab_group)).check(R.id.main_tab_3);
		Activity centre = tab(home);
		centre.findViewById(R.id.invite_project_btn).performClick();
		TabActivity received = (TabActivity) next(centre);
		Activity succeeded = tab(received, R.id.tab03);
		waitShows(succeeded, "冯雪", "13900000019");

		row(list(succeeded), "冯雪").findViewById(R.id.phone_number).performClick();
		// getNextStartedActivity consumes the intent, so later checks see only what follows.
		Intent call = shadowOf(succeeded).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000019", call.getDataString());

		row(list(succeeded), "冯雪").findViewById(R.id.position).performClick();
		// The position view stores the map id the test expects for listing 39 in ACache.
		assertEquals("109", ACache.get(succeeded).getAsString("mapId"));
		// The reservations screen finishes, and the home host switches to the coffee tab.
		assertTrue(succeeded.isFinishing());
		assertEquals("咖啡馆", home.getTabHost().getCurrentTabTag());
	}

	/** The coupons show with their state and date, ten a page; pulling up at the end loads the next page. */
	@Test
	public void couponsShowTheirStateAndDatePaged() throws Exception {
		Map<String, String> me = newMember("陈二");
		// Eleven unused coupons valid 1 to 11 days ahead: one more than a page of ten.
		for (int i = 1; i <= 11; i++)
			coupon(me, "0", i);
		coupon(me, "1", 5);
		coupon(me, "2", -20);
		coupon(me, "0", -3); // lapsed while unused: the server reports it expired
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_mycoupon).performClick();
		TabActivity coupons = (TabActivity) next(centre);
		assertTrue(coupons instanceof MyCouponActivity_);
		assertEquals("咖啡券", text(coupons, R.id.titleName).getText().toString());

		Activity unused = tab(coupons);
		final ListView list = list(unused);
		// Page one holds ten rows, including the latest expiry day(11), so the list runs from
		// latest to earliest.
		waitFor(() -> count(list) == 10);
		String page1 = shows(unused);
		assertTrue(page1, page1.contains("[未使用]") && page1.contains("[" + day(11) + "]") && !page1.contains("已使用"));
		pullUpAtEnd(unused, list);
		waitFor(() -> count(list) == 11);
		// The eleventh row is the one expiring soonest, day(1).
		assertEquals(day(1), ((Map<?, ?>) list.getAdapter().getItem(10)).get("activetime").toString());

		// The second tab lists used and expired coupons, including the unused one that lapsed.
		String used = waitShows(tab(coupons, R.id.tab02), "[已使用]", "[" + day(5) + "]", "[已过期]", "[" + day(-20) + "]",
				"[" + day(-3) + "]");
		assertFalse(used.contains("未使用"));
	}

	// ---- branches the main flows rest on ----

	/** The server no longer holds the invitation as pending: declining it, by either way, is refused and nothing moves. */
	@Test
	public void answersTheServerRefusesLeaveTheInvitation() throws Exception {
		Map<String, String> me = newMember("钱三");
		// A pending invitation that the list loads while it is still pending.
		Map<String, String> inv = invitation(me, "36", "-1", 0);
		Activity pending = tab(received(me));
		waitShows(pending, "周强");
		setField(inv, "status", "2"); // answered meanwhile on another device

		tapRow(list(pending), "周强");
		Activity detail = next(pending);
		detail.findViewById(R.id.reject).performClick();
		// A refused decline leaves the detail screen open.
		toast("操作失败，请稍后重试");
		assertFalse(detail.isFinishing());

		// The same refusal through the swipe menu keeps the row listed.
		swipeDelete(pending, row(list(pending), "周强"));
		toast("操作失败，请稍后重试");
		assertTrue(shows(pending).contains("周强"));
	}

	/** Accepting: the time picker refuses no choice, a booked slot and a gap, and returns nothing then. */
	@Test
	public void acceptTimePickerRefusesEmptyBookedAndGappedChoices() throws Exception {
		Map<String, String> me = newMember("孙四");
		invitation(me, "37", "-1", 0);
		invitation(newMember("李五"), "37", "1", 3, 17); // 20:00~20:30 on that day is booked
		Activity pending = tab(received(me));
		waitShows(pending, "吴婷");
		tapRow(list(pending), "吴婷");
		Activity detail = next(pending);
		detail.findViewById(R.id.accept).performClick();
		final Activity time = next(detail);
		final GridView evening = (GridView) time.findViewById(R.id.gridView3);
		waitFor(() -> evening.getAdapter() != null);
		((ListView) time.findViewById(R.id.calListView)).getChildAt(3).findViewById(R.id.item1).performClick();

		// Submitting with nothing picked is refused first.
		time.findViewById(R.id.btnsubmit).performClick();
		toast("请选择预约时间！");
		evening.performItemClick(evening.getChildAt(4), 4, 4); // slot 17
		toast("该时间段已被预约!");
		evening.performItemClick(evening.getChildAt(0), 0, 0); // slot 13
		evening.performItemClick(evening.getChildAt(2), 2, 2); // slot 15
		// Submitting slots 13 and 15, which skip 14, is refused as a gap.
		time.findViewById(R.id.btnsubmit).performClick();
		toast("请选择连续的时间段！");
		// No refused choice finishes the picker, so it returns no result.
		assertFalse(time.isFinishing());
	}

	/** Declining a row of the second page: the list reloads and shows no invitation twice. */
	@Test
	public void decliningOnTheSecondPageShowsNoRowTwice() throws Exception {
		Map<String, String> me = newMember("王八");
		// Twelve pending invitations over listings 31 to 41 (31 twice), so page two holds two
		// rows.
		for (int i = 0; i < 12; i++)
			invitation(me, String.valueOf(31 + i % 11), "-1", 0);
		Activity pending = tab(received(me));
		final ListView list = list(pending);
		waitFor(() -> count(list) == 10);
		pullUpAtEnd(pending, list);
		waitFor(() -> count(list) == 12);
		list.setSelection(11);
		waitFor(() -> list.getLastVisiblePosition() == 11);
		// The last row's id, checked at the end to be gone.
		Object declined = ((Map<?, ?>) list.getAdapter().getItem(11)).get("yuetanid");
		// The child index is the position minus the first visible one: position 11 with row 4
		// first visible is child 7.
		swipeDelete(pending, list.getChildAt(11 - list.getFirstVisiblePosition()));
		toast("已拒绝约谈");
		waitFor(() -> count(list) != 11); // removed at once (11 rows), then the reload's answer
		// Set.add returns false for an id already seen, so any invitation listed twice fails the
		// check.
		Set<Object> ids = new HashSet<Object>();
		for (int i = 0; i < count(list); i++)
			assertTrue("shown twice", ids.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("yuetanid")));
		assertFalse(ids.contains(declined));
	}

	/** Paying: an invitation whose time passed cannot be paid; one the billing reports paid ends on the succeeded tab. */
	@Test
	public void lapsedInvitationCannotBePaid_paidOneEndsOnSucceeded() throws Exception {
		Map<String, String> me = newMember("周六");
		// Five days ahead when the list loads; the date is moved to yesterday afterwards, so only
		// the pay check sees the lapse.
		Map<String, String> lapsing = invitation(me, "36", "-2", 5, 3, 4);
		Map<String, String> inv = invitation(me, "38", "-2", 6, 9, 10);
		TabActivity received = received(me);
		Activity paying = tab(received, R.id.tab02);
		waitShows(paying, "周强", "郑凯");

		setField(lapsing, "date", day(-1));
		row(list(paying), "周强").findViewById(R.id.position).performClick();
		toast("操作失败 暂时不能进行支付");
		// No payment screen is started for the lapsed invitation.
		assertNull(shadowOf(paying).getNextStartedActivity());

		row(list(paying), "郑凯").findViewById(R.id.position).performClick();
		waitStarted(paying);
		final Activity pay = next(paying);
		// setPaid(true) makes the payment report paid for this test; finally restores unpaid even
		// when the wait fails.
		PayTask.setPaid(true);
		try {
			pay.findViewById(R.id.payment01_layout).performClick();
			waitFor(() -> pay.isFinishing());
		} finally {
			PayTask.setPaid(false);
		}
		// A paid result caches PAYMENT_KEY as TRUE.
		assertEquals("TRUE", ACache.get(pay).getAsString("PAYMENT_KEY"));
		assertTrue(BackendServer.state().pay(inv.get("oedernum"))); // Alipay's notify to the backend
		tab(received); // back on the paying tab
		// After a paid result, resuming the paying tab leaves the host on the succeeded tab.
		assertEquals("预约成功", received.getTabHost().getCurrentTabTag());
		// The row shows the yuema code, read afresh from the Store after pay().
		waitShows(tab(received), "郑凯", yuetan(inv.get("yuetanid")).get("yuema"));
	}

	/** A session replaced by a login elsewhere: the lists ask to log in again, the pay check says so. */
	@Test
	public void sessionEndedElsewhereAsksToLogInAgain() throws Exception {
		Map<String, String> me = newMember("吴七");
		invitation(me, "38", "-2", 6, 9, 10);
		TabActivity received = received(me);
		Activity paying = tab(received, R.id.tab02);
		waitShows(paying, "郑凯");
		// Under the Store lock, a changed value field on the member row makes the server treat the
		// app's session as replaced, as the toasts below show.
		synchronized (BackendServer.state()) {
			me.put("value", "elsewhere");
		}
		row(list(paying), "郑凯").findViewById(R.id.position).performClick();
		toast("账号在其他设备登录，请退出");
		// The refused pay check starts no payment screen.
		assertNull(shadowOf(paying).getNextStartedActivity());

		// Switching to the failed tab loads its list, which the server refuses.
		tab(received, R.id.tab04);
		toast("操作失败，请重新登录");
		AlertDialog relogin = waitDialog("是否重新登录？");
		// Confirming the dialog starts the login screen, found among the started intents.
		relogin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(LoginActivity_.class.getName(), shadowOf(paying).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- a network failure during a pull ----

	/** Pulls the list down (up: at its end) while the op fails as over a lost network: the error shows and the pull
	 * ends as failed, so another pull can start. */
	static void failedPull(Activity a, final ListView list, String op, boolean up) throws Exception {
		awaitRequests(); // the screen's own load, still in flight, would fail too and show the same error
		// Every request for op fails while it is in the set; finally removes it even when an
		// assertion fails, so no later test inherits the failure.
		BackendServer.failing.add(op);
		try {
			// Clears old toasts so that only this pull's error counts.
			ShadowToast.reset();
			if (up)
				pullUpAtEnd(a, list);
			else {
				settle();
				list.setSelection(0);
				// A pull down starts only from the top of the list.
				waitFor(() -> list.getFirstVisiblePosition() == 0);
				TutorJobsTest.pull(a, 200);
			}
			toast(a.getString(R.string.error100));
		} finally {
			BackendServer.failing.remove(op);
		}
		// The list then shows the load-more or refresh failure label, not a loading one.
		assertTrue(shows(a), shows(a).contains(up ? "[加载失败]" : "[刷新失败]"));
	}

	/** Coupons, both tabs: a failed load-more ends and the next pull loads the page it missed; with all shown, a pull
	 * asks the server nothing; a failed refresh ends. */
	@Test
	public void couponsPullFailingEndsAndRetries_allShownAsksNothing() throws Exception {
		Map<String, String> me = newMember("陈四");
		// Eleven of each kind, so each tab has a second page of one coupon.
		for (int i = 1; i <= 11; i++) {
			coupon(me, "0", i);
			coupon(me, "1", i);
		}
		Activity centre = memberCentre(me);
		centre.findViewById(R.id.btn_mycoupon).performClick();
		TabActivity coupons = (TabActivity) next(centre);
		int[] radios = { R.id.tab01, R.id.tab02 };
		// Each tab's request op, in the same order as radios.
		String[] ops = { "user/coff_gettrue.erong", "user/coff_getfalse.erong" };
		for (int t = 0; t < 2; t++) {
			Activity tab = tab(coupons, radios[t]);
			final ListView list = list(tab);
			waitFor(() -> count(list) == 10);
			// Load-more fails first; the next pull must then ask for page two again.
			failedPull(tab, list, ops[t], true);
			pullUpAtEnd(tab, list);
			waitFor(() -> count(list) == 11);
			// With all eleven shown, this pull must not reach the server: had it asked, the
			// failing op would have toasted the error.
			BackendServer.failing.add(ops[t]);
			try {
				pullUpAtEnd(tab, list);
				settle();
				assertFalse(ShadowToast.showedToast(tab.getString(R.string.error100)));
			} finally {
				BackendServer.failing.remove(ops[t]);
			}
			// Last, a failed refresh from the top.
			failedPull(tab, list, ops[t], false);
		}
	}

	/** Received reservations, all four tabs: a failed refresh ends, so the next one is answered; after a failed
	 * load-more the next asks for the page that failed. */
	@Test
	public void receivedReservationsPullFailingEndsAndRetries() throws Exception {
		Map<String, String> me = newMember("陈三");
		// Eleven succeeded invitations over listings 31 to 40 (31 twice): the other tabs are
		// empty, while the succeeded tab has two pages.
		for (int i = 0; i < 11; i++)
			invitation(me, String.valueOf(31 + i % 10), "1", 0);
		TabActivity received = received(me);
		int[] radios = { R.id.tab01, R.id.tab02, R.id.tab04 };
		// The pending and failed tabs share one op and the paying tab has its own; failing an op
		// fails it for whichever tab asks.
		String[] ops = { "invest/yt_getall.erong", "invest/yt_getall2.erong", "invest/yt_getall.erong" };
		String[] none = { "没有更多的待确认信息", "没有更多的待支付信息", "没有更多的拒绝信息" };
		for (int t = 0; t < 3; t++) {
			Activity tab = tab(received, radios[t]);
			// A refresh fails on each empty tab; the next refresh must then be answered, toasting
			// that there is nothing more.
			failedPull(tab, list(tab), ops[t], false);
			TutorJobsTest.pull(tab, 200);
			toast(none[t]);
		}
		Activity succeeded = tab(received, R.id.tab03);
		final ListView list = list(succeeded);
		waitFor(() -> count(list) == 10);
		// The succeeded tab's load-more fails once, and the next pull-up loads the eleventh row it
		// missed.
		failedPull(succeeded, list, "invest/yt_getall.erong", true);
		pullUpAtEnd(succeeded, list);
		waitFor(() -> count(list) == 11);
	}
}
