/*
 * Drives the app's start the way the launcher does: launch() asks the package manager for the
 * package's launch intent, checks that it names LoadingActivity, and starts that screen. The
 * single test launches twice in a row. The first run must reach a three-page guide and tap through
 * it to the login screen, which is printed. The second run sees what the first left behind, so it
 * must finish at once and only ask for login.
 */
package com.quatatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.quatatra.activities.LoginActivity_;
import com.quatatra.loading.LoadingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start, as the launcher does it; also the README's start command, which prints the screen it reaches. */
public class StartTest extends AppTest {

	static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatatra");
		// Fails before anything starts if the manifest's launcher entry points anywhere but the
		// loading screen.
		assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
		return start(LoadingActivity.class, launcher);
	}

	@Test
	public void firstRunShowsTheGuideThenLogin_laterRunGoesStraightToLogin() throws Exception {
		Activity guide = launch();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The guide has exactly three pages, and only the last one, at index 2, leads on to login.
		assertEquals(3, pager.getAdapter().getCount());
		assertFalse(guide.isFinishing());
		pager.setCurrentItem(2);
		// After setCurrentItem(2) the last attached child is taken as the third page. performClick
		// returns true only when that view has a click listener, so a page without one fails here.
		ImageView third = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
		assertTrue(third.performClick());
		Activity login = next(guide);
		assertTrue(login instanceof LoginActivity_);
		System.out.println("Screen: " + screen(login.getWindow().getDecorView()));

		Activity later = launch();
		// The loading screen is already finishing and has asked for login, without the guide being
		// shown again.
		assertTrue(later.isFinishing());
		assertEquals(LoginActivity_.class.getName(),
				shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}
}
