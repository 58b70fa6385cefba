package com.quatatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatatra.activities.LoginActivity;
import com.quatatra.activities.LoginActivity_;
import com.lidroid.xutils.HttpUtils;
import com.quatatra.utils.ACache;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Base of the job tests: the backend replacement runs in-process; the app runs in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	/** Runs the main looper until the condition holds (background requests post their answers there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until no request is in flight and every answer has been handled on the main thread, as a user
	 * waits for the screen to finish loading before the next touch.
	 */
	public static void awaitRequests() throws Exception {
		// The pool's counts are approximate (a task handed to an idle thread is briefly uncounted), so
		// the pool must stay quiet over a few polls; waitFor runs the main looper before each poll.
		final ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(HttpUtils.class, "EXECUTOR");
		final int[] quiet = { 0 };
		waitFor(() -> {
			quiet[0] = pool.getTaskCount() == pool.getCompletedTaskCount() ? quiet[0] + 1 : 0;
			return quiet[0] >= 5;
		});
	}

	/** Answers still in flight land in the test that asked for them, not in the next one. */
	@After
	public void letRequestsLand() throws Exception {
		awaitRequests();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, null);
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) throw new AssertionError("no activity started from " + from);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the activity starts another one, and returns its intent. */
	public static Intent waitStarted(final Activity from) throws Exception {
		final Intent[] got = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				got[0] = shadowOf(from).peekNextStartedActivity();
				return got[0] != null;
			}
		});
		return got[0];
	}

	public static void waitToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	public static AlertDialog waitDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				return d != null && d.isShowing() && message.equals("" + shadowOf(d).getMessage());
			}
		});
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The login screen, once its start-up work (push binding, version check behind its dialog) is done. */
	public static LoginActivity_ loginScreen() throws Exception {
		// the dialog field is static: one left by an earlier test's login screen would stand in for this one's
		ReflectionHelpers.setStaticField(LoginActivity.class, "proDialog", null);
		final LoginActivity_ login = start(LoginActivity_.class);
		waitFor(() -> ACache.get(login).getAsString("channelId") != null
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		return login;
	}

	/** Logs in through the login screen, as a user does, and returns the home screen it opens. */
	public static Activity login(String account, String password) throws Exception {
		LoginActivity_ login = loginScreen();
		((EditText) login.findViewById(R.id.login_username)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		waitStarted(login);
		return next(login);
	}

	public static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/** The texts the screen shows, in view order. */
	public static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append('[').append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(screen(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
