/*
 * Drives the home screen's chat tab under Robolectric against the Backend test server, which
 * MapChat restarts before each test. It checks the message timeline, the unread mark, voice
 * playback and sending, call, listen, remote recording and a lost session. Most tests go through
 * chat(), which logs in by phone number, opens the tab and waits for rows; later steps read views
 * from the shared home field. talk() and touch() press the send-voice view with synthetic touch
 * events, and drag() pulls the list up. Assertions read toasts, dialogs and Backend.state(), the
 * server's recorded state as JSON text.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.qinzaina.act.BindHelpActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.tools.AudioRecoderManager;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** Issue 7: the chat tab: timeline, voice both ways, call, listen, remote recording, the unread dot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatTabTest {
	/**
	 * The activity under test. chat() and home() set it, and rows(), row() and touch() read it, so
	 * one of the first two must run before any of the others.
	 */
	MainActivity home;

	@Before
	public void setUp() throws Exception {
		// Reloads the same messages and devices for every test, so no test sees what an earlier
		// one sent.
		MapChat.start();
	}

	/** Logs in, goes home and opens the chat tab; waits for the timeline to load. */
	ListView chat(String phone) {
		Parent.login(phone);
		home = MapChat.home();
		home.findViewById(R.id.radio_chat).performClick();
		// The wait ends once rows exist, or once the list is not shown, as when the account has no
		// messages. Host.waitFor stops after ten seconds and its result is ignored here.
		Host.waitFor(() -> !home.findViewById(R.id.lvChat).isShown() || rows().getChildCount() > 0);
		return rows();
	}

	ListView rows() {
		return (ListView) home.findViewById(R.id.lvChat);
	}

	View row(int i) {
		return rows().getChildAt(i);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void timelineShowsTheMessagesAndPlaysTheWatchsClip() throws Exception {
		// The clip URL is built from the app's base_url resource, so it matches the address the
		// voice row fetches.
		String clip = home().getString(R.string.base_url) + "/files/clip-msg3.amr";
		// The clip is 1000 ms long with a 100 ms preparation delay, so it is still playing after
		// 250 ms and has ended after the one-second pass below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 100));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// A one-element array holds the shadow of whichever player the app creates, because a
		// lambda cannot assign a local variable.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
		ToolUtil.sendMessageBroadcast(home, true, true); // a push: new messages
		Host.pass(Duration.ofMillis(100));
		// The broadcast arrives before the tab is opened, so the dot shows; opening the tab must
		// hide it and clear the stored flag.
		assertEquals(View.VISIBLE, home.findViewById(R.id.imgNotice).getVisibility());
		home.findViewById(R.id.radio_chat).performClick();
		Host.waitFor(() -> rows().getChildCount() == 3);
		assertEquals(View.GONE, home.findViewById(R.id.imgNotice).getVisibility());
		assertFalse(SharedConfig.getMessageFlag(home));
		assertEquals("我到学校了", text(row(0), R.id.tvMsg));
		CharSequence sos = ((TextView) row(1).findViewById(R.id.tvMsg)).getText();
		assertEquals("SOS 紧急求助", sos.toString());
		// Exactly one colour span covers the first three characters, the SOS prefix.
		assertEquals(1, ((Spanned) sos).getSpans(0, 3, ForegroundColorSpan.class).length);
		// The third row is the voice clip, so its text view is hidden.
		assertEquals(View.GONE, row(2).findViewById(R.id.tvMsg).getVisibility());

		row(2).findViewById(R.id.viewContent).performClick();
		Host.pass(Duration.ofMillis(50)); // the clip is fetched
		// The bar shows while the clip is fetched; after another 200 ms it is gone and the player
		// has started on the clip's URL.
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.progressBar).getVisibility());
		Host.pass(Duration.ofMillis(200));
		assertEquals(View.GONE, row(2).findViewById(R.id.progressBar).getVisibility());
		assertEquals(DataSource.toDataSource(clip), player[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		// While playing, the voice icon is an AnimationDrawable; once the one-second clip ends it
		// is a still image again.
		assertTrue(((android.widget.ImageView) row(2).findViewById(R.id.imgVoice)).getDrawable() instanceof AnimationDrawable);
		Host.pass(Duration.ofSeconds(1)); // the clip ends
		assertFalse(((android.widget.ImageView) row(2).findViewById(R.id.imgVoice)).getDrawable() instanceof AnimationDrawable);
		assertTrue(Backend.get("/files/clip-msg3.amr").startsWith("#!AMR"));
	}

	@Test
	public void getVoiceAsksTheWatchAndPullingLoadsItsRecording() throws Exception {
		chat("13900000001");
		home.findViewById(R.id.viewGetVoice).performClick();
		// The toast is the only sign the request succeeded; the backend must also have logged a
		// record command.
		Host.waitFor(() -> "已通知手表录音".equals(toast()));
		assertTrue(Backend.state().contains("\"command\":\"record\""));

		drag(rows());
		// Pulling up loads the watch's recording, so the adapter counts four messages plus the
		// footer.
		Host.waitFor(() -> rows().getAdapter().getCount() == 5); // 4 rows and the footer
		// Scrolls so the new fourth row is laid out, because rows off screen have no child view to
		// read.
		rows().setSelection(3);
		Host.pass(Duration.ofMillis(100));
		assertTrue(Host.texts(home), Host.texts(home).contains("(爸爸发起)"));
	}

	@Test
	public void holdToTalkSendsTheClip() throws Exception {
		chat("13900000001");
		// Holds for 1.5 s and gets back the bytes written as the clip; the backend must log a
		// voice command with exactly that size.
		byte[] sent = talk(1500);
		assertEquals("录音发送成功！", toast());
		String state = Backend.state();
		assertTrue(state, state.contains("\"size\":\"" + sent.length + "\"") && state.contains("\"command\":\"voice\""));

		home.findViewById(R.id.viewRefresh).performClick();
		Host.waitFor(() -> rows().getAdapter().getCount() == 5);
		rows().setSelection(3);
		Host.pass(Duration.ofMillis(100));
		// The last child is the footer, so the one before it is the newest message, the one just
		// sent.
		View mine = rows().getChildAt(rows().getChildCount() - 2);
		assertEquals("(发给小宝)", text(mine, R.id.tvTip));
		assertEquals(View.GONE, mine.findViewById(R.id.imgFail).getVisibility());
	}

	@Test
	public void aRefusedClipShowsTheResendMarkAndIsSentAgain() throws Exception {
		chat("13900000001");
		// Keeps the current token so the session stays live, and inserts an undelivered field
		// before the recordClip key, so the backend refuses the next clip.
		MapChat.load(LoginUtils.getUserInfo(home).getToken(), "\"recordClip\"", "\"voiceUndelivered\": \"1\", \"recordClip\"");
		talk(1500);
		assertEquals("手表未接收到语音，请稍后重发", toast());
		home.findViewById(R.id.viewRefresh).performClick();
		Host.waitFor(() -> rows().getAdapter().getCount() == 5);
		rows().setSelection(3);
		Host.pass(Duration.ofMillis(100));
		View mine = rows().getChildAt(rows().getChildCount() - 2);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.imgFail).getVisibility());

		// The tap asks for confirmation. Confirming resends the clip: the row then shows its
		// resend tip, hides the mark, and the server state carries resend 1.
		mine.findViewById(R.id.imgFail).performClick();
		assertEquals("重发该消息？", text(ShadowDialog.getLatestDialog().findViewById(R.id.remind_msg_text), 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		Host.waitFor(() -> rows().getChildAt(rows().getChildCount() - 2).findViewById(R.id.tvResendTip).isShown());
		assertEquals(View.GONE, rows().getChildAt(rows().getChildCount() - 2).findViewById(R.id.imgFail).getVisibility());
		assertTrue(Backend.state().contains("\"resend\":\"1\""));
	}

	@Test
	public void aTooShortPressIsRefused() throws Exception {
		chat("13900000001");
		// A press of no length is too short, so no voice command reaches the backend.
		talk(0);
		assertEquals("录音时间太短", toast());
		assertFalse(Backend.state().contains("\"command\":\"voice\""));
	}

	@Test
	public void releasingWithoutNetworkEndsTheRecording() throws Exception {
		chat("13900000001");
		touch(MotionEvent.ACTION_DOWN);
		android.app.Dialog voice = ShadowDialog.getLatestDialog();
		assertTrue(voice.isShowing());
		// The network is dropped between press and release, so the release must close the dialog
		// and report it rather than send.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		touch(MotionEvent.ACTION_UP);
		assertEquals("手机无网络，请检查网络连接", toast());
		assertFalse(voice.isShowing());
	}

	@Test
	public void aMessageFromAYearAgoShowsItsDate() throws Exception {
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		// The empty token is used because nobody is logged in yet; the message's date becomes the
		// same day one year ago.
		MapChat.load("", "2015-05-15", new SimpleDateFormat("yyyy-MM-dd").format(yearAgo.getTime()));
		chat("13900000001");
		// A message from another year shows month and day before the time, and the time is
		// unchanged by the date rewrite.
		assertEquals(new SimpleDateFormat("MM-dd").format(yearAgo.getTime()) + " 08:05", text(row(0), R.id.tvTime));
	}

	@Test
	public void callDialsTheWatchOnlyWhenTheStandInAllows() throws Exception {
		chat("13900000001");
		home.findViewById(R.id.viewCallDevice).performClick();
		// The wait only peeks at the queue; the next line takes the intent, a call to the watch's
		// number.
		Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		// 小美's watch does not list this phone among its family numbers
		home.findViewById(R.id.radio_home).performClick();
		// Opens the watch list from the home tab and picks the second watch, whose family numbers
		// lack this phone.
		home.findViewById(R.id.title).performClick();
		Host.pass(Duration.ofMillis(300));
		ListView babies = (ListView) home.findViewById(R.id.lvBaby);
		babies.performItemClick(babies.getChildAt(1), 1, 1);
		home.findViewById(R.id.radio_chat).performClick();
		home.findViewById(R.id.viewCallDevice).performClick();
		Host.waitFor(() -> "您还没有拨号权限，请设置亲情号码".equals(toast()));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void listenAsksTheWatchToCallThePhone() throws Exception {
		chat("13900000001");
		home.findViewById(R.id.viewListenDevice).performClick();
		// Waits on the prefix, so an earlier toast cannot end the wait; the full text names the
		// logged-in phone.
		Host.waitFor(() -> toast() != null && toast().startsWith("监听"));
		assertEquals("监听指令已发送，手表将回拨 13900000001", toast());
		assertTrue(Backend.state().contains("\"command\":\"monitor\",\"time\""));
	}

	@Test
	public void withoutAWatchTheButtonsSaySo() throws Exception {
		// This account follows no watch, so the list is empty and shows a tip.
		chat("13900000003");
		assertEquals("您还没有消息", text(home.findViewById(R.id.tvTip), 0));
		for (int id : new int[] { R.id.viewCallDevice, R.id.viewListenDevice, R.id.viewGetVoice }) {
			// Clears the last toast so each button's toast is checked on its own.
			ShadowToast.reset();
			home.findViewById(id).performClick();
			assertEquals("请先关注手表", toast());
			// Each button also opens the bind help screen.
			assertEquals(BindHelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		touch(MotionEvent.ACTION_DOWN);
		assertSame(before, ShadowDialog.getLatestDialog()); // nothing records
		touch(MotionEvent.ACTION_UP);
		// Releasing without a watch gives the same toast as the buttons.
		assertEquals("请先关注手表", toast());
	}

	@Test
	public void aSessionEndedElsewhereShowsWhyAndOffersARetry() throws Exception {
		home();
		// A second login for the same account, made directly on the backend, so the tab's request
		// fails with the session message.
		Backend.get("/user/01/login?phone=13900000001&passwd=e14fcd72fc01736928c70c08a0328de5"); // another phone
		home.findViewById(R.id.radio_chat).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("登录已失效，您的账号可能已在其他手机登录，请重新登录",
				text(ShadowDialog.getLatestDialog().findViewById(R.id.remind_msg_text), 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		Host.pass(Duration.ofMillis(200));
		// Confirming leaves a retry tip and logs the user out.
		assertEquals("请刷新重试", text(home.findViewById(R.id.tvTip), 0));
		assertFalse(LoginUtils.isLogin(home));
	}

	/**
	 * Logs in and opens home without opening the chat tab, for tests that must act before the tab
	 * loads.
	 */
	MainActivity home() {
		Parent.login("13900000001");
		return home = MapChat.home();
	}

	/** Holds the talk button for the given time while the phone's microphone fills the clip; returns the clip. */
	byte[] talk(long millis) throws Exception {
		touch(MotionEvent.ACTION_DOWN);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("松开发送", text(home.findViewById(R.id.tvSendVoice), 0));
		// Reads the recorder's private output path by reflection and writes a small clip with an
		// AMR header there, so the upload has real bytes.
		Field path = AudioRecoderManager.class.getDeclaredField("mPath");
		path.setAccessible(true);
		byte[] clip = "#!AMR\n spoken words".getBytes();
		Files.write(Path.of((String) path.get(AudioRecoderManager.getInstance(home))), clip);
		// The hold is timed on the wall clock, while waitFor keeps idling the looper.
		long end = System.currentTimeMillis() + millis;
		Host.waitFor(() -> System.currentTimeMillis() >= end);
		// Clears earlier toasts so the wait below ends on the toast from this release.
		ShadowToast.reset();
		touch(MotionEvent.ACTION_UP);
		assertEquals("按住说话", text(home.findViewById(R.id.tvSendVoice), 0));
		Host.waitFor(() -> toast() != null);
		return clip;
	}

	void touch(int action) {
		long t = SystemClock.uptimeMillis();
		// Each event is stamped with the current uptime as both down and event time, at point (10,
		// 10).
		home.findViewById(R.id.viewSendVoice).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/** A finger drags the list upwards and lets go. */
	static void drag(ListView list) {
		long t = SystemClock.uptimeMillis();
		View last = list.getChildAt(list.getChildCount() - 2); // the last row, above the footer
		// Starts at the centre of that row and moves up 20 px every 30 ms for ten steps, lifting
		// at 400 ms; from y = 500 the finger ends at 300.
		int x = list.getWidth() / 2, y = (last.getTop() + last.getBottom()) / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 200, 0));
		// Half a second lets the fling settle and any load it started finish.
		Host.pass(Duration.ofMillis(500));
	}

	static String text(View v, int id) {
		// An id of 0 means the view passed in is itself the text view, as for views already found
		// by id.
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}
}
