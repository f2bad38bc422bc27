/*
 * Tests home's map tab, the history screen and its calendar against the backend state loaded by
 * MapChat, whose tracks are dated today and yesterday. Phones 13900000001, 13900000002 and
 * 13900000003 log in to an account with two watches, one whose watch has no fix, and one with no
 * watch. Markers and the camera come from the AMap inside bmapView, and screen texts from
 * Host.texts. pickDay, cell and first walk the calendar's views to tap a day.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.galvonex.qinzaina.act.AppStartActivity;
import com.galvonex.qinzaina.act.BindHelpActivity;
import com.galvonex.qinzaina.act.CalendarActivity;
import com.galvonex.qinzaina.act.HistoryActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.welnelio.calendar.view.CalendarGridViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Issue 6: the map tab, the watch switcher, locate, one day's track with the calendar. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from the same state file, with fresh dates.
		MapChat.start();
	}

	@Test
	public void showsTheWatchAndSwitchesToTheOther() throws Exception {
		Parent.login("13900000001");
		MainActivity home = MapChat.home();
		String texts = Host.texts(home);
		// Host.texts joins the visible texts with newlines, so this checks name, fix type, address
		// and report time in screen order.
		assertTrue(texts, texts.contains("小宝\nGPS\n上海市黄浦区人民广场\n" + MapChat.TODAY + "083000\n"));
		// The marker sits on the first watch within 0.0001 degrees.
		assertNear(31.2304, 121.4737, marker(home).getPosition());

		home.findViewById(R.id.title).performClick();
		ListView babies = (ListView) home.findViewById(R.id.lvBaby);
		// Half a second passes before the list's rows are read.
		Host.pass(java.time.Duration.ofMillis(500));
		assertTrue(home.findViewById(R.id.layoutFilterGray).isShown());
		assertEquals(2, babies.getChildCount());
		assertEquals("小美", ((TextView) babies.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
		assertEquals(View.VISIBLE, babies.getChildAt(0).findViewById(R.id.imgChecked).getVisibility());
		babies.performItemClick(babies.getChildAt(1), 1, 1);
		Host.waitFor(() -> Host.texts(home).contains("上海市浦东新区陆家嘴"));
		assertTrue(Host.texts(home).startsWith("历史轨迹\n小美\n"));
		assertNear(31.24, 121.5, marker(home).getPosition());
		// Picking row 1 makes that watch current and stores its id.
		assertEquals("d2", DeviceConfig.getCurrentDevice(home));

		// a new start: the process holds no devices, the stored choice comes back
		MainApplication app = (MainApplication) home.getApplication();
		// Clears the application's device list and current device, so the launch below starts as a
		// new process would and has only the stored choice.
		app.setDeviceList(null);
		java.lang.reflect.Field device = MainApplication.class.getDeclaredField("mDevice");
		device.setAccessible(true);
		device.set(app, null);
		SharedConfig.setShowGuide(home);
		// A MAIN intent starts the start screen; whatever it opens next is launched and checked.
		Activity again = Host.next(Host.launch(AppStartActivity.class, new Intent(Intent.ACTION_MAIN)));
		assertTrue(Host.texts(again), Host.texts(again).startsWith("历史轨迹\n小美\n"));
	}

	@Test
	public void withoutAWatchTheMapShowsThePhone() throws Exception {
		Parent.login("13900000003");
		MainActivity home = MapChat.home();
		assertTrue(Host.texts(home).startsWith("历史轨迹\n亲在哪\n添加\n"));
		// With no watch, the switcher arrow is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.imgChangeDevice).getVisibility());
		// Feeds a location fix for the phone itself.
		Parent.fix(home, 39.9, 116.4);
		// the camera centres on the fix (the location layer may still be easing it by a few metres)
		assertEquals(116.4, map(home).getCameraPosition().target.longitude, 0.001);
		assertEquals(39.9, map(home).getCameraPosition().target.latitude, 0.001);
		// the phone's own mark is drawn at the fix
		assertNear(39.9, 116.4, map(home).getMapScreenMarkers().get(0).getPosition());

		// Locate without a watch asks the user to follow one and opens the bind help screen.
		home.findViewById(R.id.imgLocateDevice).performClick();
		assertEquals("请先关注手表", ShadowToast.getTextOfLatestToast());
		assertEquals(BindHelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locateMovesTheMarkerToTheReply() throws Exception {
		Parent.login("13900000001");
		MainActivity home = MapChat.home();
		// the watch has moved since the list was read
		MapChat.load(LoginUtils.getUserInfo(home).getToken(), "\"121.4737\", \"y\": \"31.2304\", \"addr\": \"上海市黄浦区人民广场\"",
				"\"121.4800\", \"y\": \"31.2200\", \"addr\": \"上海市黄浦区淮海中路\"");
		home.findViewById(R.id.imgLocateDevice).performClick();
		Host.waitFor(() -> Host.texts(home).contains("淮海中路"));
		// The marker moves to the reply, and the backend has logged a locate command.
		assertNear(31.22, 121.48, marker(home).getPosition());
		assertTrue(Backend.state().contains("\"command\":\"locate\""));
	}

	/** The phone is turned while a locate is out: home holds one map tab again, and the answer reaches the old one harmlessly. */
	@Test
	public void turnedWhileLocating() throws Exception {
		Parent.login("13900000001");
		// A controller is kept so the activity can be recreated as on a rotation.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		Host.pass(java.time.Duration.ofMillis(300));
		c.get().findViewById(R.id.imgLocateDevice).performClick();
		// Recreated while the locate is still out; Parent.loaded waits for the new activity's
		// data.
		c.recreate();
		Parent.loaded();
		// After recreation the details container holds exactly one child.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.details)).getChildCount());
		assertTrue(Host.texts(c.get()).contains("小宝"));
	}

	@Test
	public void locateOfAWatchWithoutAFixSaysSo() throws Exception {
		Parent.login("13900000002");
		MainActivity home = MapChat.home();
		assertTrue(Host.texts(home).contains("婷婷"));
		// This watch has no fix, so no marker exists before or after the locate.
		assertTrue(map(home).getMapScreenMarkers().isEmpty());
		home.findViewById(R.id.imgLocateDevice).performClick();
		Host.waitFor(() -> "手表暂未上报位置".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("手表暂未上报位置", ShadowToast.getTextOfLatestToast());
		assertTrue(map(home).getMapScreenMarkers().isEmpty());
	}

	@Test
	public void aWatchNoLongerFollowedIsDroppedAndTheDevicesReloaded() throws Exception {
		Parent.login("13900000001");
		MainActivity home = MapChat.home();
		// the user stops following 小宝 on another phone
		Backend.get("/bind/02/delmember?deviceId=d1&at=" + LoginUtils.getUserInfo(home).getToken());
		home.findViewById(R.id.imgLocateDevice).performClick();
		Host.waitFor(() -> Host.texts(home).contains("陆家嘴"));
		// The app reports the refusal, reloads its devices and switches to the one left.
		assertEquals("设备不存在或您已不再关注该设备", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.texts(home).startsWith("历史轨迹\n小美\n"));
		assertEquals(1, home.getBabylist().size());
	}

	@Test
	public void historyShowsTheDayAndTheCalendarPicksAnother() throws Exception {
		Parent.login("13900000001");
		MainActivity home = MapChat.home();
		home.findViewById(R.id.layoutHistory).performClick();
		HistoryActivity history = (HistoryActivity) Host.next(home);
		// The day's track has three points, each a marker titled by its index from 0.
		Host.waitFor(() -> map(history).getMapScreenMarkers().size() == 3);
		marker(history, "1").showInfoWindow(); // the second point, numbered 2
		Host.pass(java.time.Duration.ofMillis(100));
		// The info window shows that point's address and time.
		assertTrue(Host.texts(history), Host.texts(history).contains("上海市黄浦区黄陂北路\n" + date(0) + " 08:00:00\n"));
		assertEquals(date(0), ((TextView) history.findViewById(R.id.title)).getText().toString());
		assertEquals("08:40", ((TextView) history.findViewById(R.id.last_hhm)).getText().toString());
		SeekBar slider = (SeekBar) history.findViewById(R.id.radius_seek);
		// Moving the slider back leaves two of the three markers.
		slider.setProgress(48); // 08:00: the last point is hidden
		assertEquals(2, map(history).getMapScreenMarkers().size());

		pickDay(history, -1, false);
		// The title check is needed because today's track already shows two markers after the
		// slider move, so the count alone could match before yesterday loads.
		Host.waitFor(() -> map(history).getMapScreenMarkers().size() == 2 && history.findViewById(R.id.title) != null
				&& ((TextView) history.findViewById(R.id.title)).getText().toString().equals(date(-1)));
		assertNear(31.24, 121.5, marker(history, "0").getPosition());
		assertEquals("17:50", ((TextView) history.findViewById(R.id.last_hhm)).getText().toString());

		// The first of last month has no track, so a toast says so and the map is cleared.
		pickDay(history, 0, true);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("没有"));
		assertEquals("当天没有位置记录", ShadowToast.getTextOfLatestToast());
		assertTrue(map(history).getMapScreenMarkers().isEmpty());

		// the calendar's lunar festivals: 春节 2027 falls on 02-06
		history.findViewById(R.id.change_date).performClick();
		CalendarActivity calendar = (CalendarActivity) Host.next(history);
		// The month bar is the first ImageView's parent: child 0 steps back, child 1 is the title
		// split on 年 and 月, child 2 steps forward.
		ViewGroup monthBar = (ViewGroup) first(calendar.getWindow().getDecorView(), android.widget.ImageView.class).getParent();
		String[] shown = ((TextView) monthBar.getChildAt(1)).getText().toString().split("[年月]");
		// Months from the shown month to February 2027: a shown 2025年6月 gives 24326 - 24306 = 20
		// forward taps.
		int months = 2027 * 12 + 2 - (Integer.parseInt(shown[0]) * 12 + Integer.parseInt(shown[1]));
		// Each pass steps one month toward the target in either direction, and != stops exactly at
		// zero.
		for (int i = 0; i != months; i += Integer.signum(months)) {
			monthBar.getChildAt(months > 0 ? 2 : 0).performClick();
		}
		Host.pass(java.time.Duration.ofMillis(100));
		GridView grid = first(calendar.getWindow().getDecorView(), GridView.class);
		// a day's cell: its number, then its festival
		assertEquals("春节", ((TextView) ((ViewGroup) grid.getChildAt(cell(grid, "20270206"))).getChildAt(1)).getText().toString());
	}

	@Test
	public void historyOfAWatchWhosePhoneHasSpaces() throws Exception {
		// Writes the watch's phone with spaces; history must still load all three points.
		MapChat.load("", "\"phone\": \"13800000001\"", "\"phone\": \"138 0000 0001\"");
		Parent.login("13900000001");
		MainActivity home = MapChat.home();
		home.findViewById(R.id.layoutHistory).performClick();
		HistoryActivity history = (HistoryActivity) Host.next(home);
		assertTrue(Host.waitFor(() -> map(history).getMapScreenMarkers().size() == 3));
	}

	/** Opens the calendar from the history screen and taps a day: offset days from today, or the first of last month. */
	static void pickDay(HistoryActivity history, int offset, boolean firstOfLastMonth) throws Exception {
		history.findViewById(R.id.change_date).performClick();
		// The request intent is kept so the calendar's result can be delivered to history by hand.
		Intent asked = shadowOf(history).peekNextStartedActivityForResult().intent;
		CalendarActivity calendar = (CalendarActivity) Host.next(history);
		Calendar want = Calendar.getInstance();
		want.add(Calendar.DATE, offset);
		if (firstOfLastMonth) {
			// The first ImageView steps back a month, so the wanted day becomes the first of last
			// month.
			first(calendar.getWindow().getDecorView(), android.widget.ImageView.class).performClick();
			want.set(Calendar.DATE, 1);
			want.add(Calendar.MONTH, -1);
		}
		Host.pass(java.time.Duration.ofMillis(100));
		GridView grid = first(calendar.getWindow().getDecorView(), GridView.class);
		int i = cell(grid, new SimpleDateFormat("yyyyMMdd").format(want.getTime()));
		grid.performItemClick(grid.getChildAt(i), i, i);
		assertTrue(calendar.isFinishing());
		// Robolectric does not return results between activities, so the calendar's result is
		// handed to history here.
		shadowOf(history).receiveResult(asked, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
	}

	/** The grid's position of a day (yyyyMMdd). */
	static int cell(GridView grid, String day) {
		int i = 0;
		// Scans the cells until a date tag matches; the day must be laid out, because past the
		// last child getChildAt gives null and the call throws.
		while (!day.equals(new SimpleDateFormat("yyyyMMdd").format((Date) grid.getChildAt(i).getTag(CalendarGridViewAdapter.TAG_DATE)))) {
			i++;
		}
		return i;
	}

	static String date(int offset) {
		// Steps whole days of 86,400,000 ms, like MapChat.day, but formats as yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	static AMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.bmapView)).getMap();
	}

	static Marker marker(Activity a) {
		// The first marker on screen; on home's map this is the current watch's.
		return map(a).getMapScreenMarkers().get(0);
	}

	static Marker marker(Activity a, String title) {
		for (Marker m : map(a).getMapScreenMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		// A missing title fails the test rather than returning null.
		throw new AssertionError("no marker " + title);
	}

	static void assertNear(double lat, double lng, LatLng at) {
		assertEquals(lat, at.latitude, 0.0001);
		assertEquals(lng, at.longitude, 0.0001);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T first(View v, Class<T> cls) {
		// Depth-first in pre-order: the view itself is checked before its children, and null means
		// no match.
		if (cls.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
