/*
 * Robolectric tests that drive the watch settings screens with real clicks, typed text and
 * synthetic touch gestures, then check both the screen texts and the backend's state dump. Each
 * test logs in through the login screen, opens the Mine tab and the settings menu, and opens one
 * settings screen. Between steps, helpers let main-looper time pass or wait for dialogs to close.
 * Writes are checked by searching the whitespace-stripped dump for JSON fragments, and several
 * tests first rewrite the state file's text to set up a case. The last two tests call the adapters
 * and a dialog builder directly.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.act.setting.SleepModeActivity;
import com.galvonex.qinzaina.adapter.AlarmClockAdapter;
import com.galvonex.qinzaina.adapter.ClassModeAdapter;
import com.galvonex.qinzaina.adapter.SleepModeAdapter;
import com.galvonex.qinzaina.dialog.NameAndPhoneEditDialog;
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceAlarmResult;
import com.galvonex.qinzaina.model.DeviceClass;
import com.galvonex.qinzaina.model.DeviceClassResult;
import com.galvonex.qinzaina.model.DeviceSleep;
import com.galvonex.qinzaina.model.DeviceSleepResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/** Issue 10: the watch settings reached from the Mine tab's 手表设置, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchSettingsTest {
	/**
	 * Resolved against the working directory, so the tests must run from the folder that holds
	 * src/test/resources.
	 */
	static final Path STATE = Path.of("src/test/resources/settings-state.json");

	/**
	 * Each test restarts the backend on the same file, so its assertions can rely on that file's
	 * contents unless the test rewrites them: two family numbers, the friend 小明, no alarms and the
	 * 午休 class block.
	 */
	@Before
	public void setUp() throws Exception {
		Backend.start(STATE);
		// mLockCount is static, so without this reset a value left by an earlier test in the same
		// JVM would carry into this one.
		BaseActivity.mLockCount = 0;
	}

	/** Logs in as 13900000001 on the given login screen, as a user types it. */
	static void login(Activity login) {
		((EditText) login.findViewById(R.id.name_txt)).setText("13900000001");
		((EditText) login.findViewById(R.id.pass_txt)).setText("123456");
		login.findViewById(R.id.BtnLogin).performClick();
		// waitFor's result is asserted here, so a refused login fails at this point rather than on
		// some later screen.
		assertTrue(Host.waitFor(login::isFinishing));
	}

	/** Logs in through the real login screen, then opens home on the Mine tab. */
	static MainActivity mineTab() {
		login(Host.launch(LoginActivity.class, new Intent()));
		// Home is launched separately with an empty intent, not taken from whatever the login
		// screen started.
		MainActivity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.radio_mine).performClick();
		// The device_setting row is awaited because it may appear only after the tab's content is
		// attached; this wait's result is not asserted.
		Host.waitFor(() -> main.findViewById(R.id.device_setting) != null);
		return main;
	}

	/** Taps a row of the 手表设置 menu and waits for the screen it opens to load. */
	static Activity open(Activity menu, int row) {
		menu.findViewById(row).performClick();
		// Host.next runs before loaded(), so the new screen is taken as soon as the click starts
		// it. loaded() then needs that screen to show a dialog while its first request runs,
		// because it watches the latest dialog of all, which could otherwise belong to an earlier
		// screen.
		Activity a = Host.next(menu);
		loaded();
		return a;
	}

	/** Mine tab → 手表设置. */
	static Activity menu() {
		MainActivity main = mineTab();
		main.findViewById(R.id.device_setting).performClick();
		return Host.next(main);
	}

	static String state() throws Exception {
		// Whitespace inside values is stripped too, so fragments must be written with no spaces at
		// all, for example "familyNumbers":[ rather than "familyNumbers": [.
		return Backend.state().replaceAll("\\s", "");
	}

	static Dialog dialog() {
		// The 100 ms let the main looper run the posted work that creates and shows the dialog
		// before the latest one is read.
		Host.pass(Duration.ofMillis(100));
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until the screen's loading dialog is gone (its request answered). */
	static void loaded() {
		Host.pass(Duration.ofMillis(100));
		// The clock first moves 100 ms so that the request's dialog is the latest one; the
		// assertion fails if waitFor reports that it kept showing.
		assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static void pickTime(Activity a, int row, int h, int m) {
		a.findViewById(row).performClick();
		TimePickerDialog d = (TimePickerDialog) dialog();
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A finger on the list's row from x0 to x1: a tap when they are equal, else a swipe. */
	static void finger(Activity a, int list, int row, float x0, float x1) {
		ListView l = (ListView) a.findViewById(list);
		// getChildAt counts visible rows, not adapter positions, so row 0 is the top row on
		// screen. y is that row's vertical middle: a row with top 96 and height 192 gives 192.
		float y = l.getChildAt(row).getTop() + l.getChildAt(row).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Four moves split the path into quarters, 20 ms apart: from x0 = w - 20 to x1 = w - 220
		// the finger passes w - 70, w - 120, w - 170 and w - 220. When x0 equals x1 every move
		// stays on the spot, so the list sees a tap.
		for (int i = 1; i <= 4; i++) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
		}
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
		// The up event is stamped 100 ms after the down event. The 300 ms that follow let posted
		// click handling and any row animation run before the next step.
		Host.pass(Duration.ofMillis(300));
	}

	static void tapRow(Activity a, int list, int row) {
		// x 20 lies near the left edge, away from the right-hand spot where a swiped row shows its
		// delete button.
		finger(a, list, row, 20, 20);
	}

	/** Swipes the row left to show its delete button, then taps it. */
	static void deleteRow(Activity a, int list, int row) {
		// The list must already be laid out, since its width places both gestures. The first drags
		// 200 px left starting 20 px inside the right edge; the second taps that same spot, where
		// the revealed delete button then sits.
		float w = a.findViewById(list).getWidth();
		finger(a, list, row, w - 20, w - 220);
		finger(a, list, row, w - 20, w - 20);
	}

	/** A finger touches (x, y) on screen and moves up to y1 before lifting. */
	static void drag(Activity a, float x, float y, float y1) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Each move first waits 20 ms of clock time, so the list sees the finger move over time,
		// and steps a tenth of the way: from y 900 to 300 the moves fall at 840, 780, and so on
		// down to 300.
		for (int i = 1; i <= 10; i++) {
			Host.pass(Duration.ofMillis(20));
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * (y1 - y) / 10, 0));
		}
		// The up event is stamped 240 ms, 40 ms after the last move.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, y1, 0));
		// the drop animation re-posts itself until its time is up: let the clock run between its steps
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 500 rounds of 2 ms give the drop one second of clock time; a round with nothing queued
		// only moves the clock.
		for (int i = 0; i < 500; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(2));
			if (!looper.isIdle()) {
				looper.runOneTask();
			}
		}
	}

	@Test
	public void familyNumbers() throws Exception {
		Activity menu = menu();
		Activity nums = open(menu, R.id.phones);
		assertTrue(Host.texts(nums).contains("爸爸\n13900000001\n"));
		// Edit mode comes first here because the list already holds numbers; firstFamilyNumber
		// adds on an empty list without it.
		nums.findViewById(R.id.btn_edit).performClick();
		nums.findViewById(R.id.btn_add).performClick();
		Dialog add = dialog();
		type(add, R.id.name, "奶奶");
		type(add, R.id.phone, "13900000010");
		add.findViewById(R.id.btn_confirm).performClick();
		Host.pass(Duration.ofMillis(100));
		ListView list = (ListView) nums.findViewById(R.id.list);
		// The file's two numbers plus the new one, which lands as the third row.
		assertEquals(3, list.getChildCount());
		// drag 奶奶 by its handle above 爸爸
		int[] from = new int[2], to = new int[2];
		// The finger goes down 10 px inside the new row's drag handle and lifts at the top edge of
		// the first row, which should place 奶奶 ahead of 爸爸.
		list.getChildAt(2).findViewById(R.id.drag_handle).getLocationOnScreen(from);
		list.getChildAt(0).getLocationOnScreen(to);
		drag(nums, from[0] + 10, from[1] + 10, to[1]);
		nums.findViewById(R.id.finish).performClick();
		assertTrue(Host.waitFor(nums::isFinishing));
		// The dump is the assertion's message, so a failure shows what was saved; the fragment
		// requires 奶奶 first and 爸爸 second.
		assertTrue(state(), state().contains("\"familyNumbers\":[{\"name\":\"奶奶\",\"phone\":\"13900000010\"},{\"name\":\"爸爸\""));
		// Reopening reads the numbers back, so the new order must survive the round trip, with 妈妈
		// still third.
		assertTrue(Host.texts(open(menu, R.id.phones)).contains("奶奶\n13900000010\n爸爸\n13900000001\n妈妈\n"));
	}

	@Test
	public void firstFamilyNumber() throws Exception {
		// The regex swaps the file's familyNumbers array for an empty one. It relies on the file
		// writing one space after the colon and on no ] appearing inside the array.
		Backend.load(Files.readString(STATE).replaceAll("\"familyNumbers\": \\[[^]]*]", "\"familyNumbers\": []"), STATE.getParent());
		Activity nums = open(menu(), R.id.phones);
		nums.findViewById(R.id.btn_add).performClick();
		Dialog add = dialog();
		type(add, R.id.name, "妈妈");
		type(add, R.id.phone, "13900000009");
		add.findViewById(R.id.btn_confirm).performClick();
		Host.pass(Duration.ofMillis(100));
		assertTrue(Host.texts(nums).contains("妈妈\n13900000009\n"));
		nums.findViewById(R.id.finish).performClick();
		assertTrue(Host.waitFor(nums::isFinishing));
		assertTrue(state().contains("\"familyNumbers\":[{\"name\":\"妈妈\",\"phone\":\"13900000009\"}]"));
	}

	@Test
	public void friendNumbers() throws Exception {
		Activity menu = menu();
		Activity friends = open(menu, R.id.friends);
		assertTrue(Host.texts(friends).contains("小明\n13800000077\n"));
		// A tap on the friend's row opens the rename dialog; after confirming, loaded() waits on
		// that request before the state is read.
		tapRow(friends, R.id.friend_list, 0);
		Dialog rename = dialog();
		type(rename, R.id.input, "明明");
		rename.findViewById(R.id.btn_confirm).performClick();
		loaded();
		assertTrue(state().contains("\"nickName\":\"明明\""));
		assertTrue(Host.texts(friends).contains("明明\n13800000077\n"));
		// The delete goes out as its own request, hence loaded() before the state check.
		deleteRow(friends, R.id.friend_list, 0);
		loaded();
		assertTrue(state().contains("\"friends\":[]"));
		// The screen is reopened so the list is read again rather than judged by the rows the
		// screen removed itself.
		assertFalse(Host.texts(open(menu, R.id.friends)).contains("13800000077"));
	}

	@Test
	public void alarmClocks() throws Exception {
		Activity menu = menu();
		Activity clocks = open(menu, R.id.clocks);
		clocks.findViewById(R.id.add).performClick();
		Activity detail = Host.next(clocks);
		TimePicker time = (TimePicker) detail.findViewById(R.id.timePicker1);
		time.setCurrentHour(7);
		time.setCurrentMinute(0);
		((EditText) detail.findViewById(R.id.name)).setText("上学");
		// remember turns repeating on. day2 to day6 are the ids used for Monday to Friday, and the
		// saved alarmDays must read 1,2,3,4,5.
		detail.findViewById(R.id.remember).performClick();
		for (int day : new int[] {R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6}) {
			detail.findViewById(day).performClick(); // Monday..Friday
		}
		detail.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(detail::isFinishing));
		assertTrue(state().contains("\"name\":\"上学\",\"alarmDays\":\"1,2,3,4,5\""));
		// reopen, edit it: repeat off
		clocks = open(menu, R.id.clocks);
		assertTrue(Host.texts(clocks).contains("07:00\n上学\n"));
		tapRow(clocks, R.id.clock_list, 0);
		detail = Host.next(clocks);
		// The send button's title shows the screen opened in edit mode, and the ticked remember
		// box shows the saved days came back as a repeating alarm.
		assertEquals("修改闹钟", ((TextView) detail.findViewById(R.id.send)).getText().toString());
		assertTrue(((CheckBox) detail.findViewById(R.id.remember)).isChecked());
		// Unticking remember turns repeating off, which must be saved as alarmDays "0" with the
		// time and name unchanged.
		detail.findViewById(R.id.remember).performClick();
		detail.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(detail::isFinishing));
		assertTrue(state().contains("\"alarmTime\":\"07:00\",\"name\":\"上学\",\"alarmDays\":\"0\""));
		clocks = open(menu, R.id.clocks);
		deleteRow(clocks, R.id.clock_list, 0);
		loaded();
		assertTrue(state().contains("\"alarms\":[]"));
		assertFalse(Host.texts(clocks).contains("上学"));
	}

	@Test
	public void locationMode() throws Exception {
		Activity menu = menu();
		Activity mode = open(menu, R.id.loc_freq);
		assertTrue(((RadioButton) mode.findViewById(R.id.rbSafeMode)).isChecked());
		assertTrue(Host.texts(mode).contains("安全模式\n定位时间间隔约为10分钟\n省电模式\n定位时间间隔约为60分钟"));
		// Picking a mode saves and closes the screen with no separate confirm; low power must be
		// saved as locType "0".
		mode.findViewById(R.id.rbLowPower).performClick();
		assertTrue(Host.waitFor(mode::isFinishing));
		assertTrue(state().contains("\"locType\":\"0\""));
		mode = open(menu, R.id.loc_freq);
		assertTrue(((RadioButton) mode.findViewById(R.id.rbLowPower)).isChecked());
		assertFalse(((RadioButton) mode.findViewById(R.id.rbSafeMode)).isChecked());
	}

	/** Opens WeekDayActivity from the block's 重复 row, ticks the days and hands the result back. */
	static void pickDays(Activity detail, int... days) {
		detail.findViewById(R.id.repeat).performClick();
		Activity week = Host.next(detail);
		for (int d : days) {
			((CheckBox) week.findViewById(d)).setChecked(!((CheckBox) week.findViewById(d)).isChecked());
		}
		week.findViewById(R.id.save).performClick();
		assertTrue(week.isFinishing());
		// Robolectric does not deliver a finished screen's result to the screen that started it,
		// so the code and intent are handed over here. receiveResult matches week's intent against
		// the intents detail started, to find the request code.
		shadowOf(detail).receiveResult(week.getIntent(), shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
	}

	@Test
	public void sleepMode() throws Exception {
		Activity menu = menu();
		Activity sleep = open(menu, R.id.sleep_mode);
		sleep.findViewById(R.id.add).performClick();
		Activity detail = Host.next(sleep);
		pickTime(detail, R.id.start_time, 21, 30);
		pickTime(detail, R.id.end_time, 6, 30);
		pickDays(detail, R.id.day6, R.id.day7); // the weekdays by default, now every day
		// The end lies before the start, 21:30 to 06:30 across midnight, and must still be
		// accepted.
		assertTrue(Host.texts(detail).contains("21:30\n结束时间\n06:30\n重复\n每天\n"));
		detail.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(detail::isFinishing));
		assertTrue(state(), state().contains("\"days\":\"1,2,3,4,5,6,7\""));
		assertTrue(state().contains("\"timeBegin\":\"21:30\",\"timeEnd\":\"06:30\""));
		sleep = open(menu, R.id.sleep_mode);
		assertTrue(Host.texts(sleep).contains("21:30-06:30"));
		// Once a block is saved, the test expects no second block to be offered.
		assertEquals(View.GONE, sleep.findViewById(R.id.add).getVisibility());
	}

	@Test
	public void classMode() throws Exception {
		Activity menu = menu();
		Activity classes = open(menu, R.id.class_time);
		classes.findViewById(R.id.add).performClick();
		Activity detail = Host.next(classes);
		// A new block starts from these defaults, 08:00 to 16:00 on weekdays named 上课; only the
		// end time is changed.
		assertTrue(Host.texts(detail).contains("添加时段\n开始时间\n08:00\n结束时间\n16:00\n重复\n工作日\n名称\n上课\n"));
		pickTime(detail, R.id.end_time, 11, 30);
		detail.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(detail::isFinishing));
		assertTrue(state().contains("\"timeBegin\":\"08:00\",\"timeEnd\":\"11:30\",\"name\":\"上课\",\"days\":\"1,2,3,4,5\""));
		assertTrue(Host.texts(open(menu, R.id.class_time)).contains("08:00-11:30\n上课\n"));
	}

	@Test
	public void emptyNumberIsRefused() throws Exception {
		Activity nums = open(menu(), R.id.phones);
		nums.findViewById(R.id.btn_add).performClick();
		Dialog add = dialog();
		type(add, R.id.name, "奶奶");
		add.findViewById(R.id.btn_confirm).performClick();
		// The missing phone is caught before any request: a toast appears and the dialog stays
		// open.
		assertEquals("电话不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isShowing());
		add.findViewById(R.id.btn_cancel).performClick();
		// an emptied list is not sent either
		nums.findViewById(R.id.btn_edit).performClick();
		ListView list = (ListView) nums.findViewById(R.id.list);
		for (int i = 0; i < 2; i++) {
			// Each delete removes the top row and the next row moves up, so clicking child 0 twice
			// empties both rows.
			list.getChildAt(0).findViewById(R.id.delete).performClick();
			Host.pass(Duration.ofMillis(100));
		}
		nums.findViewById(R.id.finish).performClick();
		// Finishing with no numbers is refused on the screen itself: it stays open and the saved
		// list still holds 13900000009.
		assertEquals("至少需要保留一个亲情号码", ShadowToast.getTextOfLatestToast());
		assertFalse(nums.isFinishing());
		assertTrue(state().contains("\"phone\":\"13900000009\""));
	}

	@Test
	public void alarmNeedsNameAndDays() throws Exception {
		Activity clocks = open(menu(), R.id.clocks);
		clocks.findViewById(R.id.add).performClick();
		Activity detail = Host.next(clocks);
		detail.findViewById(R.id.send).performClick();
		// The name is checked first; with a name and repeat on but no day ticked, the day check
		// comes next.
		assertEquals("请填写闹钟名称", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.name)).setText("上学");
		detail.findViewById(R.id.remember).performClick();
		detail.findViewById(R.id.send).performClick();
		assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		// Neither refusal reached the state, so alarms stays empty.
		assertTrue(state().contains("\"alarms\":[]"));
	}

	@Test
	public void badTimeIsRefused() throws Exception {
		Activity classes = open(menu(), R.id.class_time);
		// The file holds this block with the unpadded start 8:00, which the list shows as it is.
		assertTrue(Host.texts(classes).contains("8:00-13:30\n午休\n"));
		tapRow(classes, R.id.class_list, 0);
		Activity detail = Host.next(classes);
		detail.findViewById(R.id.save).performClick();
		// Saving it unchanged sends 8:00 back. The refusal arrives as the answer to the request,
		// hence loaded() before the toast is read.
		loaded();
		assertEquals("时间格式应为 HH:mm", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		assertTrue(state().contains("\"timeBegin\":\"8:00\""));
		// Picking 8:00 through the time picker yields the padded 08:00, which is accepted.
		pickTime(detail, R.id.start_time, 8, 0);
		detail.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(detail::isFinishing));
		assertTrue(state().contains("\"timeBegin\":\"08:00\",\"timeEnd\":\"13:30\""));
	}

	@Test
	public void lockedListCannotBeEdited() throws Exception {
		// the watch is still applying an earlier change: the stand-in answers syncStatus "0"
		Backend.load(Files.readString(STATE).replace("\"functionList\"", "\"syncStatus\": \"0\", \"functionList\""), STATE.getParent());
		Activity menu = menu();
		Activity nums = open(menu, R.id.phones);
		// While syncing, the edit button only turns invisible, the add button is removed and the
		// finish button reads 设置中.
		assertEquals(View.INVISIBLE, nums.findViewById(R.id.btn_edit).getVisibility());
		assertEquals(View.GONE, nums.findViewById(R.id.btn_add).getVisibility());
		assertEquals("设置中", ((TextView) nums.findViewById(R.id.finish)).getText().toString());
		nums.findViewById(R.id.finish).performClick();
		// 300 ms are given for any request the click might send; no familynumbers command may be
		// recorded.
		Host.pass(Duration.ofMillis(300));
		assertFalse(nums.isFinishing());
		assertFalse(state().contains("\"command\":\"familynumbers\""));
		// The friends list marks its entry 同步中 in the same state.
		assertTrue(Host.texts(open(menu, R.id.friends)).contains("小明\n13800000077\n同步中\n"));
	}

	@Test
	public void sleepBlockAddedAfterADeleteIsShown() throws Exception {
		// A sleep block is put ahead of the empty alarms list, so the screen opens with one block.
		Backend.load(Files.readString(STATE).replace("\"alarms\": []", "\"sleep\": {\"id\": \"s1\", \"name\": \"睡觉\", \"days\": \"1,2,3,4,5\","
				+ " \"timeBegin\": \"21:00\", \"timeEnd\": \"07:00\"}, \"alarms\": []"), STATE.getParent());
		Activity menu = menu();
		menu.findViewById(R.id.sleep_mode).performClick();
		// Built through an ActivityController from the intent the menu started, unlike open(), so
		// the screen can be paused and resumed later.
		ActivityController<SleepModeActivity> sleep = Robolectric.buildActivity(SleepModeActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		loaded();
		deleteRow(sleep.get(), R.id.sleep_list, 0);
		// The add button comes back only once the delete is answered, so its visibility is
		// awaited.
		assertTrue(Host.waitFor(() -> sleep.get().findViewById(R.id.add).getVisibility() == View.VISIBLE));
		sleep.get().findViewById(R.id.add).performClick();
		Activity detail = Host.next(sleep.get());
		pickTime(detail, R.id.start_time, 21, 30);
		detail.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(detail::isFinishing));
		// Pausing and resuming brings the list back on screen; the new block's start must then
		// show, with the screen texts as the failure message.
		sleep.pause().resume(); // back on the list
		loaded();
		assertTrue(Host.texts(sleep.get()), Host.texts(sleep.get()).contains("21:30-"));
	}

	/** A row bound while the watch syncs, then reused for an entry in the other state, shows that entry's switch. */
	@Test
	public void reusedRowsShowTheirOwnSwitch() {
		// The login screen serves only as a Context for the adapters.
		Activity a = Host.launch(LoginActivity.class, new Intent());
		// Only the first item of each pair is switched on; the second keeps its default.
		DeviceAlarm alarmOn = new DeviceAlarm(), alarmOff = new DeviceAlarm();
		alarmOn.status = 1;
		DeviceAlarmResult alarms = new DeviceAlarmResult();
		// Each list is marked as syncing, the state the first row is bound in.
		alarms.setSync(DeviceAlarmResult.STATUS_SYNC);
		alarms.setAlarmList(List.of(alarmOn, alarmOff));
		DeviceClass classOn = new DeviceClass(), classOff = new DeviceClass();
		classOn.isOpen = 1;
		DeviceClassResult classes = new DeviceClassResult();
		classes.setSync(DeviceClassResult.STATUS_SYNC);
		classes.setClassList(List.of(classOn, classOff));
		DeviceSleep sleepOn = new DeviceSleep(), sleepOff = new DeviceSleep();
		sleepOn.isOpen = 1;
		DeviceSleepResult sleeps = new DeviceSleepResult();
		sleeps.setSync(DeviceSleepResult.STATUS_SYNC);
		sleeps.setSleepList(List.of(sleepOn, sleepOff));
		for (BaseAdapter adapter : new BaseAdapter[] { new AlarmClockAdapter(a, alarms, null), new ClassModeAdapter(a, classes, null),
				new SleepModeAdapter(a, sleeps, null) }) {
			// Row 0 is bound fresh and then passed back as convertView for row 1; the off item
			// must leave the switch unchecked rather than keep row 0's tick.
			View row = adapter.getView(0, null, null);
			assertFalse(((CheckBox) adapter.getView(1, row, null).findViewById(R.id.checkSwitch)).isChecked());
		}
	}

	/** A name longer than the name field takes (five Chinese characters) is shown cut, in both edit dialogs. */
	@Test
	public void longNameIsCutInTheEditDialogs() throws Exception {
		// The first family number's name becomes a six-character one.
		Backend.load(Files.readString(STATE).replace("\"familyNumbers\": [{\"name\": \"爸爸\"", "\"familyNumbers\": [{\"name\": \"外公外婆爷爷\""),
				STATE.getParent());
		Activity nums = open(menu(), R.id.phones);
		nums.findViewById(R.id.btn_edit).performClick();
		Host.pass(Duration.ofMillis(100));
		((ListView) nums.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.viewContent).performClick();
		assertEquals("外公外婆爷", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
		// The builder is called directly as well, so the cut must hold however the dialog is
		// opened.
		Dialog d = new NameAndPhoneEditDialog.Builder(nums).setName("外公外婆爷爷").setPhone("13900000001").show();
		assertEquals("外公外婆爷", ((EditText) d.findViewById(R.id.name)).getText().toString());
	}
}
