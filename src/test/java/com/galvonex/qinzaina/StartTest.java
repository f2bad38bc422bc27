/*
 * Each test drives the start screens the way a user reaches them and checks where the app goes
 * next. Host.launch opens a screen, and Host.next returns the one it started. StartApp.launcher
 * gives the home-screen launch intent, and StartApp.swipe drags the guide's pager one page. The
 * tests observe the outcome through SharedConfig's guide flag, the latest toast and the next
 * started activity.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvonex.qinzaina.act.AppStartActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.NoviceGuideActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.config.SharedConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, first-start guide, home with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void backend() throws Exception {
		// Runs before every test, so each screen's requests are answered from the unedited example
		// state.
		Backend.start(Backend.EXAMPLE);
	}

	@Test
	public void splashOpensTheGuideAtFirstStartThenHome() {
		Activity splash = Host.launch(AppStartActivity.class, StartApp.launcher());
		Activity guide = Host.next(splash);
		assertTrue(guide instanceof NoviceGuideActivity);
		assertTrue(splash.isFinishing());
		// Sets the same flag the guide clears when swiped past its end (see the test at 213), so
		// the second launch skips the guide and opens home.
		SharedConfig.setShowGuide(guide);
		assertTrue(Host.next(Host.launch(AppStartActivity.class, StartApp.launcher())) instanceof MainActivity);
	}

	@Test
	public void splashWithoutNetworkToastsAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees no connection: the splash then only toasts and
		// finishes, starting nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = Host.launch(AppStartActivity.class, StartApp.launcher());
		assertEquals("手机无网络，请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void guideSwipedPastItsLastPageRemembersAndOpensHome() {
		// The extra set to true marks a guide opened at start; the test at 229 omits it and gets
		// the guide opened from More, which only closes.
		Activity guide = Host.launch(NoviceGuideActivity.class, new Intent().putExtra("App_Start_Guide", true));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpage);
		// Three swipes go from page 0 to page 3, which the next assertion shows is the last page.
		for (int i = 0; i < 3; i++) {
			StartApp.swipe(pager);
		}
		assertEquals(3, pager.getCurrentItem());
		// The flag is still set on the last page; it changes only on the swipe past it.
		assertTrue(SharedConfig.showGuide(guide));
		StartApp.swipe(pager);
		assertTrue(Host.next(guide) instanceof MainActivity);
		assertTrue(!SharedConfig.showGuide(guide));
	}

	@Test
	public void guideFromMoreJustClosesAtItsEnd() {
		Activity guide = Host.launch(NoviceGuideActivity.class, new Intent());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpage);
		// Three swipes reach page 3, and the fourth goes past the end.
		for (int i = 0; i < 4; i++) {
			StartApp.swipe(pager);
		}
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertTrue(SharedConfig.showGuide(guide));
	}

	@Test
	public void homeShowsMapAndMoreTabsAndAsksForLoginOnChatAndMine() {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		assertTrue(home.findViewById(R.id.bmapView).isShown());
		home.findViewById(R.id.radio_more).performClick();
		// The tab switch is not immediate, so the test waits until the More tab's feedback view
		// shows.
		Host.waitFor(() -> home.findViewById(R.id.feedback).isShown());
		assertTrue(!home.findViewById(R.id.bmapView).isShown());
		home.findViewById(R.id.radio_chat).performClick();
		// With no user logged in, chat and mine each start LoginActivity. getNextStartedActivity
		// takes the intent off the queue, so the check after the mine click sees that click's own
		// start.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.radio_mine).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Neither login-guarded tab switched away, so More is still shown.
		assertTrue(home.findViewById(R.id.feedback).isShown());
	}

	@Test
	public void unreadDotFollowsTheMessageBroadcastAndBackTwiceExits() {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		View dot = home.findViewById(R.id.imgNotice);
		assertEquals(View.GONE, dot.getVisibility());
		// The flag set to true should turn the unread dot on. Delivery is asynchronous, hence the
		// wait.
		home.sendBroadcast(new Intent("com.qzn.message.action").putExtra("notifiction_flag", true));
		Host.waitFor(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, dot.getVisibility());
		// Only the second back press finishes home; the first only toasts.
		home.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertTrue(!home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
