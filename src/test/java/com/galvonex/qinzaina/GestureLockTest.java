/*
 * Tests the gesture lock by drawing patterns with touch events on the lock pattern view. It covers
 * setting a pattern, unlocking on return from the background, switching it off, the forgot path
 * through a fresh login, leaving with back, and the checks on length, match and the old pattern.
 * Each test starts the backend with the watch settings state and zeroes BaseActivity.mLockCount;
 * login() zeroes it again. A pattern is saved as its cell numbers in drawing order, so cells 0, 1,
 * 2, 5 are checked as "0125".
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvonex.qinzaina.act.LockActivity;
import com.galvonex.qinzaina.act.LockSetupActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.LoginUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the gesture lock, drawn with touch events over LockPatternView's 3x3 cells (0..8, row by row). */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

	@Before
	public void setUp() throws Exception {
		Backend.start(WatchSettingsTest.STATE);
		// mLockCount is static, so it would otherwise keep its value from an earlier test run in
		// the same JVM.
		BaseActivity.mLockCount = 0;
	}

	/** A finger goes down on the first cell, through the others, and lifts on the last. */
	static void draw(Activity a, int... cells) {
		View v = a.findViewById(R.id.lock_pattern);
		// A cell's centre is ((c % 3 + 0.5) w, (c / 3 + 0.5) h); cell 5 sits in column 2, row 1,
		// at 2.5w and 1.5h.
		float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		// Runs one step past the last cell, 50 ms apart: DOWN on the first cell, MOVE through the
		// rest, then UP on the last cell again. For 0, 1, 2, 5 that gives DOWN 0, MOVE 1, 2, 5, UP
		// 5.
		for (int i = 0; i <= cells.length; i++) {
			int c = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0));
		}
	}

	static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		// A hidden view reads as empty, so an assertion of "" also holds when the message is
		// hidden.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	static void login() {
		WatchSettingsTest.login(Host.launch(LoginActivity.class, new Intent()));
		BaseActivity.mLockCount = 0; // the login screen is gone
	}

	@Test
	public void setPattern() {
		MainActivity main = WatchSettingsTest.mineTab();
		main.findViewById(R.id.gesture_lock).performClick();
		Activity setup = Host.next(main);
		assertEquals("绘制新手势密码", text(setup, R.id.message));
		// The first drawing moves setup to confirmation; the same pattern again saves it and
		// closes setup.
		draw(setup, 0, 1, 2, 5);
		assertEquals("确认新手势密码", text(setup, R.id.message));
		draw(setup, 0, 1, 2, 5);
		assertTrue(setup.isFinishing());
		assertTrue(GestureLockUtil.isLocked(main));
		assertTrue(GestureLockUtil.checkPW(main, "0125"));
	}

	@Test
	public void unlockOnReturn() {
		login();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		GestureLockUtil.SavePW(home.get(), "0125");
		// Stopping and restarting sends home through the background, so on resume it starts the
		// lock screen.
		home.pause().stop(); // to the background
		home.restart().start().resume();
		Activity lock = Host.next(home.get());
		assertTrue(lock instanceof LockActivity);
		// A wrong pattern gives the error toast and keeps the lock open; the right one finishes it
		// with RESULT_OK.
		draw(lock, 0, 1, 2, 4);
		assertEquals(lock.getString(R.string.lockpattern_error), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		draw(lock, 0, 1, 2, 5);
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	@Test
	public void switchOff() {
		login();
		GestureLockUtil.SavePW(RuntimeEnvironment.getApplication(), "0125");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// With a pattern already saved, home opens the lock at once. Taking that intent here means
		// the last check sees only later starts.
		assertTrue(shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName().endsWith("LockActivity"));
		home.get().findViewById(R.id.radio_mine).performClick();
		Host.pass(java.time.Duration.ofMillis(100));
		CheckBox lockSwitch = (CheckBox) home.get().findViewById(R.id.gesture_lock_switch);
		assertTrue(lockSwitch.isChecked());
		// Unchecking the switch clears the lock, so a round trip through the background starts
		// nothing.
		lockSwitch.performClick();
		assertFalse(GestureLockUtil.isLocked(home.get()));
		home.pause().stop().restart().start().resume();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void forgotPattern() {
		login();
		GestureLockUtil.SavePW(RuntimeEnvironment.getApplication(), "0125");
		LockActivity lock = Host.launch(LockActivity.class, new Intent());
		// Forgot clears the saved login password and starts login for a result. The test runs that
		// login and hands its result back to the lock by hand.
		lock.findViewById(R.id.forgot).performClick();
		assertEquals("", LoginUtils.getLoginInfo(lock).password); // the saved password is forgotten too
		Intent toLogin = shadowOf(lock).getNextStartedActivityForResult().intent;
		LoginActivity relogin = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		WatchSettingsTest.login(relogin);
		shadowOf(lock).receiveResult(toLogin, shadowOf(relogin).getResultCode(), shadowOf(relogin).getResultIntent());
		// After the result the lock closes, the pattern is cleared, and setup opens for a new one.
		assertTrue(lock.isFinishing());
		assertFalse(GestureLockUtil.isLocked(lock));
		Activity setup = Host.next(lock);
		assertTrue(setup instanceof LockSetupActivity);
		assertEquals("绘制新手势密码", text(setup, R.id.message));
		draw(setup, 6, 7, 8, 5);
		draw(setup, 6, 7, 8, 5);
		assertTrue(GestureLockUtil.isLocked(setup));
		assertTrue(GestureLockUtil.checkPW(setup, "6785"));
	}

	@Test
	public void backOnLockExits() {
		login();
		GestureLockUtil.SavePW(RuntimeEnvironment.getApplication(), "0125");
		MainActivity main = Host.launch(MainActivity.class, new Intent());
		Activity lock = Host.next(main);
		// Back on the lock finishes both the lock and home beneath it.
		lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lock.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void patternChecks() {
		login();
		Activity setup = Host.launch(LockSetupActivity.class, new Intent());
		// Three cells are below the four-point minimum, so setup stays at its first step.
		draw(setup, 0, 1, 2); // too short
		assertEquals("图案至少4个点，再来一次", text(setup, R.id.error));
		assertEquals("绘制新手势密码", text(setup, R.id.message));
		draw(setup, 0, 1, 2, 5);
		// A different second drawing is refused and nothing is saved.
		draw(setup, 0, 1, 2, 4); // different
		assertEquals("两次图案不一致，再来一次", text(setup, R.id.error));
		assertEquals("", GestureLockUtil.getPW(setup));
		draw(setup, 0, 1, 2, 5);
		draw(setup, 0, 1, 2, 5);
		assertTrue(setup.isFinishing());
		// changing it asks for the old one first: a wrong one is refused
		setup = Host.launch(LockSetupActivity.class, new Intent());
		assertEquals("绘制旧手势密码", text(setup, R.id.message));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.forgot).getVisibility());
		draw(setup, 0, 3, 6, 7);
		assertEquals("图案错误，请重新输入", text(setup, R.id.error));
		draw(setup, 0, 1, 2, 5);
		assertEquals("绘制新手势密码", text(setup, R.id.message));
	}
}
