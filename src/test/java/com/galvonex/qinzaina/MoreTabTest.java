/*
 * Robolectric tests of the More tab: share, about, help and the novice guide shown again. Before
 * each test, setUp starts the Backend on the example state, launches the home screen, switches to
 * the More tab and runs the main looper briefly. The row helper clicks a row and returns the
 * screen it started, and each test then checks that screen.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.qinzaina.act.AboutUsActivity;
import com.galvonex.qinzaina.act.ChooserActivity;
import com.galvonex.qinzaina.act.HelpActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.NoviceGuideActivity;
import com.galvonex.qinzaina.tools.ShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More tab (issue 12): share, about, help, the guide again. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/**
	 * Created again by setUp for every test.
	 */
	MainActivity home;

	@Before
	public void setUp() throws Exception {
		Backend.start(Backend.EXAMPLE);
		home = Host.launch(MainActivity.class, new Intent());
		home.findViewById(R.id.radio_more).performClick();
		// Running the looper for 100 ms lets the tab's views appear before a row is clicked.
		Host.pass(java.time.Duration.ofMillis(100));
	}

	/** Taps a row of the More tab and starts the screen it opens. */
	Activity row(int id) {
		home.findViewById(id).performClick();
		// Host.next gives the activity started from the home screen by the click.
		return Host.next(home);
	}

	@Test
	public void shareListsTheAppsTakingTextAndHandsItToTheChosenOne() throws Exception {
		ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
		// A made-up activity is registered with the package manager, together with a filter for
		// plain-text ACTION_SEND, so the chooser has exactly one app to list.
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(sms);
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addCategory(Intent.CATEGORY_DEFAULT);
		text.addDataType("text/plain");
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(sms, text);

		ChooserActivity chooser = (ChooserActivity) row(R.id.share);
		assertEquals("分享", ((TextView) chooser.findViewById(R.id.tvTitle)).getText().toString());
		ListView list = (ListView) chooser.findViewById(R.id.lvChooser);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The chooser hands the send intent, now aimed at the chosen component, to a new activity.
		Intent sent = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(sms, sent.getComponent());
		assertEquals(ShareUtil.shareStr, sent.getStringExtra(Intent.EXTRA_TEXT));
		// The chooser closes itself once it has handed the text on.
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void aboutShowsTheAppVersion() {
		Activity about = row(R.id.about_us);
		assertTrue(about instanceof AboutUsActivity);
		assertEquals("当前版本1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		Activity help = row(R.id.help);
		assertTrue(help instanceof HelpActivity);
		String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(help.getString(R.string.h5_url) + "/help.html", url);
		// The help page's path, from "/h5/" onward, is served by the Backend.
		assertTrue(Backend.get(url.substring(url.indexOf("/h5/"))).contains("帮助"));
	}

	@Test
	public void guideOpensAgainAndClosesAtItsEnd() {
		NoviceGuideActivity guide = (NoviceGuideActivity) row(R.id.novice_guide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpage);
		// Four swipes are made on a pager whose last page is index 3. The fourth swipe, at the
		// last page, finishes the guide instead of moving it.
		for (int i = 0; i < 4; i++) {
			StartApp.swipe(pager);
		}
		assertEquals(3, pager.getCurrentItem());
		assertTrue(guide.isFinishing());
		// The guide ends without starting any other screen.
		assertNull(shadowOf(guide).getNextStartedActivity());
	}
}
