/*
 * Robolectric tests of the start-up and account flows: the version check and the upgrade service
 * that downloads the APK, push channel binding and a tapped notification, login, guest entry,
 * registration and password reset with SMS codes, the home tabs, and re-login after a token
 * expires. They run the real screens against the in-process BackendServer and read its Store for
 * SMS codes and users. They change the Store under its lock to set up cases, and restore it in
 * finally wherever the change would leak. The helpers idle the main looper after each click, so
 * device-side toasts can be read at once, while network answers are awaited.
 */
package com.quatatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.quatatra.activities.HomeActivity_;
import com.quatatra.activities.LoginActivity_;
import com.quatatra.activities.MemberActivity_;
import com.quatatra.activities.MyNotifyActivity_;
import com.quatatra.activities.RegisterActivity_;
import com.quatatra.activities.RegisterServiceWebActivity_;
import com.quatatra.activities.RegisterSucceedActivity_;
import com.quatatra.activities.RetrievePwdActivity_;
import com.quatatra.activities.RongSuggestActivity_;
import com.quatatra.activities.TutorActivity_;
import com.quatatra.activities.TutorReserveActivity_;
import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.loading.LoadingActivity;
import com.quatatra.model.User;
import com.quatatra.push.PushReceiver;
import com.quatatra.service.AppUpgradeService;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.Md5Encrypt;
import com.quatatra.yirongguan.CoffeeListActivity;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;
import server.Store;

/** Update check, push, login, guest, register, password reset, home, re-login. */
public class LoginJobsTest extends AppTest {

	// ---- helpers ----

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static ACache cache() {
		// The app caches its login state in this store; the tests read the channelId, USER, IDS,
		// AREA and NOTICE_CLICK entries from it.
		return ACache.get(app());
	}

	static boolean noDialog() {
		// True when no dialog has been shown or when the newest one is closed; only the newest
		// dialog is checked.
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing();
	}

	/** The login screen as LoadingActivity starts it, once start-up (push bind, version check) is over. */
	static LoginActivity_ openLogin() throws Exception {
		final LoginActivity_ login = start(LoginActivity_.class);
		// Start-up counts as over only when a non-empty channel id is cached and no dialog is
		// open. Either can finish first, so both are polled together.
		waitFor(() -> !ADIWebUtils.nvl(cache().getAsString("channelId")).isEmpty() && noDialog());
		return login;
	}

	static void fill(Activity a, int id, String s) {
		text(a, id).setText(s);
	}

	static void click(Activity a, int id) {
		// Idling runs work posted to the main looper, so a toast raised by the click is already
		// recorded when the caller reads it.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void expectToast(Activity a, int button, String toast) {
		click(a, button);
		// Reads the toast right after the click, which works only for checks the screen makes
		// itself without a network round trip.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Types the account and password, taps 登录 and returns the home screen it opens. */
	static Activity login(LoginActivity_ login, String account, String password) throws Exception {
		fill(login, R.id.login_username, account);
		fill(login, R.id.login_password, password);
		click(login, R.id.btnLogin);
		// Waits for the login answer to start the next screen, then builds that screen from the
		// started intent.
		waitStarted(login);
		return next(login);
	}

	/** Taps a tab button of the home screen and starts the screen its tab holds, as the tab host does. */
	static Activity tab(Activity home, int button) throws Exception {
		click(home, button);
		// The shadow exposes the current tab spec's content intent, whose component names the
		// activity class to build and set up with that intent.
		TabHost host = ((TabActivity) home).getTabHost();
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the answer to a code request: the code button turns grey for the countdown. */
	static void waitCodeSent(final Activity a) throws Exception {
		// The countdown replaces the button background with a ColorDrawable, so the drawable's
		// type, not its colour, is the signal.
		waitFor(() -> a.findViewById(R.id.btnchecknum).getBackground() instanceof ColorDrawable);
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idles so that the button's listener and anything it posts have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A member known to the server only (a fresh mobile number, no saved login on this device). */
	static String[] newMember() {
		// nanoTime mod 10^8 plus 10^8 gives a 9-digit number, and substring(1) drops its leading
		// 1, keeping eight digits with any leading zeros: 1234567 becomes 101234567 and then
		// "01234567". Prefixed with 136, that makes an 11-digit mobile.
		String n = Long.toString(System.nanoTime() % 100000000L + 100000000L).substring(1);
		Store s = BackendServer.state();
		synchronized (s) {
			Map<String, String> u = new HashMap<String, String>();
			u.put("buId", "9" + n);
			u.put("buAccount", "m" + n);
			u.put("buName", "赵六");
			u.put("buMobile", "136" + n);
			// The password is stored as its MD5, the same form the login test shows the app keeps
			// in its cache.
			u.put("pwd", Md5Encrypt.md5("123456"));
			u.put("buUserType", "1");
			u.put("buStatus", "1");
			u.put("headerimage", "");
			u.put("ispush", "1");
			s.users.add(u);
		}
		return new String[] { "m" + n, "136" + n };
	}

	static Map<String, String> serverUser(String account) {
		// Scans under the store's lock and returns the live map, so callers can change that user
		// in place. It returns null when no account matches.
		Store s = BackendServer.state();
		synchronized (s) {
			for (Map<String, String> u : s.users)
				if (account.equals(u.get("buAccount")))
					return u;
		}
		return null;
	}

	// ---- update check ----

	@Test
	public void newerVersionOffersTheUpdate_andUpdateDownloadsTheApkWithProgress() throws Exception {
		Store s = BackendServer.state();
		String old = s.version.get("vnum");
		// Raising the server version to 2.0 makes the check offer an update; the old value goes
		// back in finally.
		synchronized (s) {
			s.version.put("vnum", "2.0");
		}
		try {
			// External storage is set to mounted before the screen starts, so the download has
			// somewhere to write.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			LoginActivity_ login = start(LoginActivity_.class);
			AlertDialog dlg = waitDialog("有新版本是否更新?");
			press(dlg, AlertDialog.BUTTON_POSITIVE);
			// The positive button only starts the service. Robolectric records started services
			// without running them, so the test builds and runs this one by hand.
			Intent service = shadowOf(login).getNextStartedService();
			assertEquals(AppUpgradeService.class.getName(), service.getComponent().getClassName());
			Robolectric.buildService(AppUpgradeService.class, service).create().startCommand(0, 1);
			// The start toast is already there when onStartCommand returns, while the finish toast
			// needs the download, so it is waited for.
			assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
			waitToast("下载完成");
			// The file name is built from the version, here 2.0.
			File apk = new File(AdvtekConst.TSTI_DOWN_PATH + "EasyRong_V2.0.apk");
			assertTrue(apk.isFile() && apk.length() > 0);
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getNotification(AppUpgradeService.mNotificationId);
			// Applies the notification's RemoteViews into a throwaway parent so that its progress
			// bar and text can be read: the bar reaches 100 and the text gives the final path.
			View shown = n.contentView.apply(app(), new FrameLayout(app()));
			assertEquals(100, ((ProgressBar) shown.findViewById(R.id.app_upgrade_progressbar)).getProgress());
			assertEquals("下载完成。路径为文件管理下 TSTI/EasyRong/DOWN/EasyRong_V2.0.apk",
					"" + ((TextView) shown.findViewById(R.id.app_upgrade_progresstext)).getText());
			// When the download ends, a VIEW intent on the APK's path is started from the
			// application context.
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(apk.getPath(), install.getData().getPath());
		} finally {
			synchronized (s) {
				s.version.put("vnum", old);
			}
		}
	}

	@Test
	public void updateRefusals_noVersionGiven_apkNotOnTheServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent service = new Intent(app(), AppUpgradeService.class);
		// An intent with no URL and no VERSION extra is refused at once with a toast.
		Robolectric.buildService(AppUpgradeService.class, service).create().startCommand(0, 1);
		assertEquals("版本信息获取失败,请重试", ShadowToast.getTextOfLatestToast());

		// With an APK name the server lacks, the download fails: there is a toast and no
		// notification is posted. Each startCommand runs on a fresh service instance with its own
		// start id.
		service.putExtra("URL", "EasyRong_V9.9.apk").putExtra("VERSION", "9.9");
		Robolectric.buildService(AppUpgradeService.class, service).create().startCommand(0, 2);
		waitToast("暂时无法下载");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(AppUpgradeService.mNotificationId));
	}

	@Test
	public void sameVersionWithASavedAccountLogsInByItself() throws Exception {
		login(openLogin(), "demo", "123456");
		assertEquals(Md5Encrypt.md5("123456"), ((User) cache().getAsObject("USER")).getPassword()); // not the password itself
		// A second login screen pre-fills the cached account and opens home by itself, without any
		// click.
		LoginActivity_ again = start(LoginActivity_.class);
		assertEquals("demo", "" + text(again, R.id.login_username).getText());
		assertEquals(HomeActivity_.class.getName(), waitStarted(again).getComponent().getClassName());
	}

	// ---- push ----

	@Test
	public void pushBindStoresTheChannel_andATappedNotificationOpensTheMemberTab() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage("com.quatatra");
		// Starts the guide the way the launcher would. The last child of the pager, on the third
		// page, is clicked to open login.
		Activity guide = start(LoadingActivity.class, launcher);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		pager.setCurrentItem(2);
		((ImageView) pager.getChildAt(pager.getChildCount() - 1)).performClick();
		LoginActivity_ login = (LoginActivity_) next(guide);
		waitFor(() -> !ADIWebUtils.nvl(cache().getAsString("channelId")).isEmpty() && noDialog());
		String channel = cache().getAsString("channelId");
		// The manifest must register PushReceiver for the push RECEIVE action in this package.
		assertEquals(PushReceiver.class.getName(), app().getPackageManager().queryBroadcastReceivers(
				new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage("com.quatatra"), 0)
				.get(0).activityInfo.name);
		login(login, "demo", "123456");
		// Logging in sends the cached channel id to the server, which stores it on the user.
		assertEquals(channel, serverUser("demo").get("channelId"));

		// A tapped notification reopens the app at LoadingActivity, which passes through login.
		// Login logs in by itself, and home opens on tab 3, the member tab, with NOTICE_CLICK left
		// empty in the cache.
		PushManager.deliverNotificationClick(app(), "预约提醒", "您有新的预约", "{}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), opened.getComponent().getClassName());
		Activity loading = Robolectric.buildActivity(LoadingActivity.class, opened).setup().get();
		LoginActivity_ relogin = (LoginActivity_) next(loading);
		waitStarted(relogin);
		Activity home = next(relogin);
		TabHost host = ((TabActivity) home).getTabHost();
		assertEquals(3, host.getCurrentTab());
		assertTrue(((RadioButton) home.findViewById(R.id.main_tab_3)).isChecked());
		assertNull(cache().getAsString("NOTICE_CLICK"));
	}

	// ---- login ----

	@Test
	public void loginCachesTheListsAndOpensHome_whereTheMemberTabShowsTheUser() throws Exception {
		Activity home = login(openLogin(), "demo", "123456");
		assertTrue(home instanceof HomeActivity_);
		// Login caches the IDS and AREA lists; the member tab then shows demo's seeded name and
		// mobile.
		assertTrue(cache().getAsString("IDS").contains("金融"));
		assertTrue(cache().getAsString("AREA").contains("上海"));
		Activity member = tab(home, R.id.main_tab_3);
		assertEquals("张三", "" + text(member, R.id.pername).getText());
		assertEquals("13800000001", "" + text(member, R.id.positionadds).getText());
	}

	@Test
	public void loginRefusals_wrongPassword_unknownAccount_emptyField() throws Exception {
		LoginActivity_ login = openLogin();
		fill(login, R.id.login_username, "demo");
		// The wrong password and the unknown account are refused by the server, so their toasts
		// are awaited. The password stays 654321 while the account changes.
		fill(login, R.id.login_password, "654321");
		click(login, R.id.btnLogin);
		waitToast("密码错误");
		fill(login, R.id.login_username, "nobody" + System.nanoTime() % 100000);
		click(login, R.id.btnLogin);
		waitToast("账号不存在");
		// A password of one space is caught on the device: it is treated as missing, no dialog
		// opens and no screen starts.
		fill(login, R.id.login_password, " ");
		expectToast(login, R.id.btnLogin, "请输入用户名密码");
		assertTrue(noDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- guest ----

	@Test
	public void guestEntryOpensHomeWithoutUser_andATutorAsksToLogIn() throws Exception {
		LoginActivity_ login = openLogin();
		click(login, R.id.skip_login);
		waitStarted(login);
		Activity home = next(login);
		// Skipping login opens home with no USER cached.
		assertNull(cache().getAsObject("USER"));
		final Activity tutors = tab(home, R.id.main_tab_0);
		final ListView list = (ListView) tutors.findViewById(R.id.tutorListView);
		// Tapping the first tutor opens the reserve screen. That screen asks to log in, and OK
		// starts login.
		waitFor(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity reserve = next(tutors);
		assertTrue(reserve instanceof TutorReserveActivity_);
		AlertDialog ask = waitDialog("是否登录？");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(LoginActivity_.class.getName(), shadowOf(reserve).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- register ----

	@Test
	public void registerWithTheSmsCode_showsTheAccount_opensHome_andTheAccountLogsIn() throws Exception {
		LoginActivity_ login = openLogin();
		click(login, R.id.btnRegister);
		Activity reg = next(login);
		assertTrue(reg instanceof RegisterActivity_);
		// Uses the same eight-digit suffix as newMember, so the account and the 11-digit mobile
		// are new on each run.
		String n = Long.toString(System.nanoTime() % 100000000L + 100000000L).substring(1);
		String account = "reg" + n, mobile = "135" + n;

		click(reg, R.id.btnserviceweb);
		Activity agreement = next(reg);
		assertTrue(agreement instanceof RegisterServiceWebActivity_);
		assertEquals(NetworkConst.MENT_WEB, shadowOf((WebView) agreement.findViewById(R.id.mwebview)).getLastLoadedUrl());
		// The test fetches the agreement URL itself to check the page; the \A delimiter makes the
		// scanner return the whole stream as one token.
		try (Scanner page = new Scanner(new URL(NetworkConst.MENT_WEB).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("一融网用户注册协议"));
		}

		fill(reg, R.id.buMobile, mobile);
		click(reg, R.id.btnchecknum);
		// The checking label shows at once. After the server answers, the button counts down: one
		// second later it reads 59, and after 59 more it is back to its first label.
		assertEquals("验证手机号中...", "" + text(reg, R.id.btnchecknum).getText());
		waitCodeSent(reg);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒后重发", "" + text(reg, R.id.btnchecknum).getText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("获取验证码", "" + text(reg, R.id.btnchecknum).getText());

		fill(reg, R.id.buAccount, account);
		fill(reg, R.id.buName, "王五");
		fill(reg, R.id.buPassword, "abc123");
		fill(reg, R.id.buPassword2, "abc123");
		// The code is read from the server's smsCodes map, keyed by mobile.
		fill(reg, R.id.checknum, BackendServer.state().smsCodes.get(mobile));
		click(reg, R.id.btnregister);
		waitStarted(reg);
		Activity done = next(reg);
		assertTrue(done instanceof RegisterSucceedActivity_);
		assertEquals(account, "" + text(done, R.id.namecode).getText());
		click(done, R.id.registersucceed);
		assertEquals(HomeActivity_.class.getName(), waitStarted(done).getComponent().getClassName());

		// The new account was cached, so a fresh login screen pre-fills it, logs in by itself, and
		// the member tab shows the registered name and mobile.
		LoginActivity_ again = start(LoginActivity_.class);
		assertEquals(account, "" + text(again, R.id.login_username).getText());
		waitStarted(again);
		Activity member = tab(next(again), R.id.main_tab_3);
		assertEquals("王五", "" + text(member, R.id.pername).getText());
		assertEquals(mobile, "" + text(member, R.id.positionadds).getText());
	}

	@Test
	public void registerRefusals_eachBadFieldItsMessage_takenMobileAndAccount() throws Exception {
		LoginActivity_ login = openLogin();
		click(login, R.id.btnRegister);
		Activity reg = next(login);
		int b = R.id.btnregister;
		// Each message is produced on the device in a fixed order. "ab" passes the empty check but
		// fails the 4~20 rule, "12345" is all digits, and "W1" fails the name rule.
		expectToast(reg, b, "请先输入帐户名");
		fill(reg, R.id.buAccount, "ab");
		expectToast(reg, b, "请先输入姓名");
		fill(reg, R.id.buName, "王五");
		expectToast(reg, b, "请输入4~20位中文+英文+数字的帐户名");
		fill(reg, R.id.buAccount, "12345");
		expectToast(reg, b, "帐户名不能为纯数字");
		// demo passes every device check; it is refused only at the server, at the end of this
		// test.
		fill(reg, R.id.buAccount, "demo");
		fill(reg, R.id.buName, "W1");
		expectToast(reg, b, "请输入2~24位字母+中文的姓名");
		fill(reg, R.id.buName, "王五");
		expectToast(reg, b, "请输入密码并输入确认密码");
		fill(reg, R.id.buPassword, "123456");
		fill(reg, R.id.buPassword2, "1234567");
		expectToast(reg, b, "请保持确实确认密码一致");
		fill(reg, R.id.buPassword, "12345");
		fill(reg, R.id.buPassword2, "12345");
		expectToast(reg, b, "请输入长度为6~20的密码");
		fill(reg, R.id.buPassword, "123456");
		fill(reg, R.id.buPassword2, "123456");
		expectToast(reg, b, "请先输入手机号");
		expectToast(reg, R.id.btnchecknum, "请先输入手机号");
		// 13800000001 is demo's mobile. The code 000000 is refused on the device, since no code
		// was requested for this mobile, and then the code request is refused by the server.
		fill(reg, R.id.buMobile, "13800000001");
		expectToast(reg, b, "请点击获取并输入验证码");
		fill(reg, R.id.checknum, "000000");
		expectToast(reg, b, "手机号或验证码不匹配，请重新获取");
		click(reg, R.id.btnchecknum);
		waitToast("手机号码已存在");
		assertEquals("获取验证码", "" + text(reg, R.id.btnchecknum).getText());

		// A fresh 134 mobile does get a code, but the account demo is taken, so the server refuses
		// the registration and the screen stays open.
		String mobile = "134" + Long.toString(System.nanoTime() % 100000000L + 100000000L).substring(1);
		fill(reg, R.id.buMobile, mobile);
		click(reg, R.id.btnchecknum);
		waitCodeSent(reg);
		fill(reg, R.id.checknum, BackendServer.state().smsCodes.get(mobile));
		click(reg, R.id.btnregister);
		waitToast("账号已存在，请输入其他账号");
		assertFalse(reg.isFinishing());
	}

	// ---- password reset ----

	@Test
	public void resetPasswordWithTheSmsCode_thenTheOldFailsAndTheNewLogsIn() throws Exception {
		// A member known only to the server, with password 123456.
		String[] m = newMember();
		LoginActivity_ login = openLogin();
		click(login, R.id.login_forget_pwd);
		Activity reset = next(login);
		assertTrue(reset instanceof RetrievePwdActivity_);
		fill(reset, R.id.buMobile, m[1]);
		click(reset, R.id.btnchecknum);
		waitCodeSent(reset);
		fill(reset, R.id.checknum, BackendServer.state().smsCodes.get(m[1]));
		fill(reset, R.id.buPassword, "newpw789");
		fill(reset, R.id.buPassword2, "newpw789");
		click(reset, R.id.btnretrieve);
		waitToast("修改成功");
		// The reset screen closes itself once the server accepts the change.
		assertTrue(reset.isFinishing());

		// The login screen is still the one opened before the reset, so the old password is tried
		// there first.
		fill(login, R.id.login_username, m[0]);
		fill(login, R.id.login_password, "123456");
		click(login, R.id.btnLogin);
		waitToast("密码错误");
		assertTrue(login(login, m[0], "newpw789") instanceof HomeActivity_);
	}

	@Test
	public void resetRefusals_missingFields_shortOrUnequalPasswords_unknownMobile_wrongCode() throws Exception {
		Activity reset = start(RetrievePwdActivity_.class);
		int b = R.id.btnretrieve;
		// Missing fields, the length rule and unequal passwords are all refused on the device, in
		// this order.
		expectToast(reset, b, "请先输入手机号");
		fill(reset, R.id.buMobile, "13700000000");
		expectToast(reset, b, "请点击获取并输入验证码");
		fill(reset, R.id.checknum, "000000");
		fill(reset, R.id.buPassword, "12345");
		expectToast(reset, b, "密码长度应不小于六位");
		fill(reset, R.id.buPassword, "123456");
		fill(reset, R.id.buPassword2, "1234567");
		expectToast(reset, b, "请保持确实确认密码一致");
		// 13700000000 is not registered, so the code request is refused and the button keeps its
		// first label.
		click(reset, R.id.btnchecknum);
		waitToast("手机号码尚未注册");
		assertEquals("获取验证码", "" + text(reset, R.id.btnchecknum).getText());

		String[] m = newMember();
		fill(reset, R.id.buMobile, m[1]);
		// Both passwords now equal 123456, and checknum still holds 000000 from earlier.
		fill(reset, R.id.buPassword2, "123456");
		click(reset, R.id.btnchecknum);
		waitCodeSent(reset);
		click(reset, b); // the code typed is not the one sent: the server refuses it
		waitToast("修改失败,请重试");
		assertFalse(reset.isFinishing());
	}

	// ---- home ----

	@Test
	public void homeTabsOpenTheirScreens_andBackAsksToExit() throws Exception {
		Activity home = login(openLogin(), "demo", "123456");
		// Tabs 1 to 3 are checked by their screen types and tab 0 last; the back key is sent to
		// the tutors screen.
		assertTrue(tab(home, R.id.main_tab_1) instanceof CoffeeListActivity);
		Activity suggest = tab(home, R.id.main_tab_2);
		assertTrue(suggest instanceof RongSuggestActivity_);
		assertEquals("一融推荐", "" + text(suggest, R.id.titleName).getText());
		assertTrue(tab(home, R.id.main_tab_3) instanceof MemberActivity_);
		Activity tutors = tab(home, R.id.main_tab_0);
		assertTrue(tutors instanceof TutorActivity_);
		assertEquals("一融导师库", "" + text(tutors, R.id.titleName).getText());

		// Back on a tab screen asks before exiting. The negative button closes the dialog and
		// keeps the screen open.
		tutors.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = waitDialog("你确定退出吗？");
		press(exit, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		assertFalse(tutors.isFinishing());
	}

	// ---- re-login ----

	@Test
	public void aRequestWithAnExpiredTokenAsksToLogInAgain_andOkOpensLogin() throws Exception {
		Activity home = login(openLogin(), "demo", "123456");
		Activity member = tab(home, R.id.main_tab_3);
		Store s = BackendServer.state();
		synchronized (s) { // the account signs in on another device: this device's token is no longer valid
			serverUser("demo").put("value", "signed-in-elsewhere");
		}
		// The notices list makes the next request with the old token. The refusal brings up the
		// re-login question, and OK starts login and finishes the notices screen.
		click(member, R.id.mynotify);
		Activity notices = next(member);
		assertTrue(notices instanceof MyNotifyActivity_);
		AlertDialog ask = waitDialog("是否重新登录？");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(LoginActivity_.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
		assertTrue(notices.isFinishing());
	}

	@Test
	public void updateServiceRunsUntilTheDownloadEnds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reads HttpUtils' private static EXECUTOR. Its completed-task count before the start is
		// the baseline that shows when the download task has ended.
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(HttpUtils.class, "EXECUTOR");
		long done = pool.getCompletedTaskCount();
		Intent intent = new Intent(app(), AppUpgradeService.class).putExtra("URL", "EasyRong_V1.0.apk").putExtra("VERSION", "1.0");
		AppUpgradeService service = Robolectric.buildService(AppUpgradeService.class, intent).create().startCommand(0, 1).get();
		// the file is saved once the pool's task ends; its answer then waits for the main thread
		for (long end = System.currentTimeMillis() + 15000; pool.getCompletedTaskCount() == done && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The task has ended, but the service has not stopped itself yet, because the result is
		// posted to the main thread. It stops only once the finish toast has run.
		assertFalse(shadowOf(service).isStoppedBySelf());
		waitToast("下载完成");
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
