/*
 * Drives the app's account screens under Robolectric as a user would, typing into views by id and
 * clicking them, against a local HTTP backend. backend() resets that backend to the example state
 * before each test. User actions such as logIn, type, click and labels sit beside sms and account,
 * which read the server's JSON over HTTP. Assertions can therefore check both the toasts and
 * screens and what the server actually stored. Server answers arrive asynchronously and are
 * awaited with Host.waitFor before anything is asserted.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galvonex.qinzaina.act.FeedbackActivity;
import com.galvonex.qinzaina.act.LockSetupActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.act.login.PasswordEditActivity;
import com.galvonex.qinzaina.act.login.PasswordResetActivity;
import com.galvonex.qinzaina.act.login.RegisterActivity;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.MD5Util;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Account jobs (issue 5) as a new user drives them against the backend stand-in, and the failure
 * codes the stand-in gives for a wrong SMS code, a wrong password and an unknown token (issue 3).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * These are typed in plain text. The server keeps the MD5 of the password, as the passwd
	 * checks below compare against MD5Util.getStringMD5.
	 */
	static final String PHONE = "13900000001", PW = "123456"; // account u1 of the example state

	@Before
	public void backend() throws Exception {
		// The example state is reloaded before each test, so accounts, codes and feedback left by
		// one test do not reach the next.
		Backend.start(Backend.EXAMPLE);
	}

	@Test
	public void registerWithTheSmsCodeThenLogIn() throws Exception {
		// The login screen opened from home stays alive under the register screen, and the end of
		// the test reuses it to log in.
		LoginActivity login = loginFromHome(Host.launch(MainActivity.class, new Intent()));
		click(login, R.id.TvGetReg);
		RegisterActivity reg = (RegisterActivity) Host.next(login);
		// The watcher is attached before the SMS button is clicked, so the first countdown label
		// is recorded.
		List<String> labels = labels(reg, R.id.BtnSmsCode);
		type(reg, R.id.EtPhone, "13700000005");
		click(reg, R.id.BtnSmsCode);
		assertTrue(Host.waitFor(() -> !labels.isEmpty()));
		assertEquals("30秒", labels.get(0)); // each tick shows the count it was sent with
		// An extra leading digit makes the code differ from the one sent, so the server rejects
		// registration with 验证码错误 and the screen stays open.
		type(reg, R.id.SmsCode, "1" + sms("13700000005"));
		type(reg, R.id.EtPw, "abc123");
		type(reg, R.id.EtPwConfirm, "abc123");
		click(reg, R.id.BtnRegister);
		assertTrue(Host.waitFor(() -> toast("验证码错误")));
		type(reg, R.id.SmsCode, sms("13700000005"));
		((CheckBox) reg.findViewById(R.id.gesturelock)).setChecked(true);
		click(reg, R.id.BtnRegister);
		// A successful registration finishes the register screen. Its toast and the activity it
		// started are read only after that.
		assertTrue(Host.waitFor(reg::isFinishing));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// the box asks for a gesture lock right after registering
		assertEquals(LockSetupActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		// The server stores the MD5 of the password, not the typed text.
		assertEquals(MD5Util.getStringMD5("abc123"), account("13700000005").getString("passwd"));

		// The new account can log in through the login screen opened at the start of the test.
		logIn(login, "13700000005", "abc123");
		assertTrue(LoginUtils.isLogin(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void registerChecksBeforeCallingTheServer() throws Exception {
		RegisterActivity reg = Host.launch(RegisterActivity.class, new Intent());
		type(reg, R.id.EtPhone, "13700000005");
		type(reg, R.id.SmsCode, "123456");
		type(reg, R.id.EtPw, "abc12");
		type(reg, R.id.EtPwConfirm, "abc12");
		// A five-character password is rejected on the phone, so nothing reaches the server.
		click(reg, R.id.BtnRegister);
		assertEquals("您输入的密码有误，请重新输入", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.EtPw, "abc123");
		click(reg, R.id.BtnRegister);
		// Once the password is long enough, the next local check compares it with the confirmation
		// field.
		assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		// This gives any request that might have gone out a second to arrive, so a null account
		// shows that none was made.
		Host.pass(java.time.Duration.ofSeconds(1));
		assertEquals(null, account("13700000005"));
	}

	@Test
	public void logInRemembersThePasswordPastLogoutAndOpensChatAndMine() throws Exception {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		LoginActivity login = loginFromHome(home);
		// Empty fields produce a prompt at once, without a server call.
		click(login, R.id.BtnLogin);
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name_txt, PHONE);
		type(login, R.id.pass_txt, "654321");
		click(login, R.id.BtnLogin);
		// The wrong password is only detected by the server, so the test waits for its answer.
		assertTrue(Host.waitFor(() -> toast("手机号或密码错误")));
		((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
		logIn(login, PHONE, PW);
		// After login, the application holds the two watches that the example state lists for this
		// account.
		assertEquals(2, ((MainApplication) home.getApplication()).getDeviceList().size());
		// The push manager is given the phone number as its account.
		assertEquals(PHONE, XGPushManager.account);

		click(home, R.id.radio_chat);
		assertTrue(Host.waitFor(() -> shown(home, R.id.viewSendVoice)));
		click(home, R.id.radio_mine);
		Host.waitFor(() -> shown(home, R.id.logout));
		assertTrue(Host.texts(home).contains(PHONE));
		click(home, R.id.logout);

		// A fresh login screen is filled in because remember was checked, and logging out does not
		// clear the stored phone and password.
		LoginActivity again = Host.launch(LoginActivity.class, new Intent());
		assertEquals(PHONE, text(again, R.id.name_txt));
		assertEquals(PW, text(again, R.id.pass_txt));
	}

	@Test
	public void logInChecksBeforeCallingTheServer() {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		// A ten-digit phone number fails the local format check.
		type(login, R.id.name_txt, "1390000000");
		type(login, R.id.pass_txt, PW);
		click(login, R.id.BtnLogin);
		assertEquals("您输入的手机号码有误，请重新输入", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name_txt, PHONE);
		// A five-character password fails the local length check.
		type(login, R.id.pass_txt, "12345");
		click(login, R.id.BtnLogin);
		assertEquals("您输入的密码有误，请重新输入", ShadowToast.getTextOfLatestToast());
		// Neither local check closes the screen.
		assertFalse(login.isFinishing());
	}

	@Test
	public void resetThePasswordWithAnSmsCodeThenLogIn() throws Exception {
		LoginActivity login = loginFromHome(Host.launch(MainActivity.class, new Intent()));
		click(login, R.id.TvResetPassword);
		PasswordResetActivity reset = (PasswordResetActivity) Host.next(login);
		type(reset, R.id.phone_txt, PHONE);
		click(reset, R.id.check_btn);
		// The code exists only after the server has handled the request, so sms is polled until it
		// appears.
		assertTrue(Host.waitFor(() -> sms(PHONE) != null));
		type(reset, R.id.check_txt, sms(PHONE));
		type(reset, R.id.password_txt, "654321");
		// The mismatch is caught locally, before any call to the server.
		type(reset, R.id.password_txt2, "654322");
		click(reset, R.id.BtnSend);
		assertEquals("确认密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.password_txt2, "654321");
		click(reset, R.id.BtnSend);
		assertTrue(Host.waitFor(reset::isFinishing));
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		// The reset is stored as the MD5 of the new password.
		assertEquals(MD5Util.getStringMD5("654321"), account(PHONE).getString("passwd"));

		// A new login screen is filled in with the new password, so the reset also updated what
		// that screen prefills.
		LoginActivity again = Host.launch(LoginActivity.class, new Intent());
		assertEquals("654321", text(again, R.id.pass_txt));
		// Login succeeds with the prefilled fields alone.
		click(again, R.id.BtnLogin);
		assertTrue(Host.waitFor(again::isFinishing));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCodeAskedForAgainCountsDownOnce() throws Exception {
		PasswordResetActivity reset = Host.launch(PasswordResetActivity.class, new Intent());
		List<String> labels = labels(reset, R.id.check_btn);
		type(reset, R.id.phone_txt, PHONE);
		click(reset, R.id.check_btn);
		// Cancelling the progress dialog does not stop the first request, so two answers come
		// back.
		ShadowDialog.getLatestDialog().cancel(); // the request goes on
		click(reset, R.id.check_btn);
		assertTrue(Host.waitFor(() -> !labels.isEmpty()));
		assertEquals("30秒", labels.get(0));
		// Timing starts once the first label, 30秒, has appeared.
		long start = System.currentTimeMillis();
		// Going from 30 to 25 is five steps. With one timer ticking once a second, that takes well
		// over the 3000 ms asserted next.
		assertTrue(Host.waitFor(() -> Integer.parseInt(text(reset, R.id.check_btn).replace("秒", "")) <= 25));
		// one second a step: the first request's countdown is stopped, not counting along
		assertTrue(System.currentTimeMillis() - start > 3000);
	}

	@Test
	public void aRegisterCodeAskedForAgainCountsDownOnce() throws Exception {
		RegisterActivity reg = Host.launch(RegisterActivity.class, new Intent());
		List<String> labels = labels(reg, R.id.BtnSmsCode);
		type(reg, R.id.EtPhone, "13700000005");
		click(reg, R.id.BtnSmsCode);
		ShadowDialog.getLatestDialog().cancel(); // the request goes on
		click(reg, R.id.BtnSmsCode);
		assertTrue(Host.waitFor(() -> !labels.isEmpty()));
		long start = System.currentTimeMillis();
		// 26秒 is four steps after 30秒.
		assertTrue(Host.waitFor(() -> labels.contains("26秒")));
		// one label a second: the first answer's timer is stopped, not counting along
		assertTrue(System.currentTimeMillis() - start > 2000);
		// A single timer yields 30秒 through 26秒 plus at most one later tick, which is six labels.
		// A second timer would add its own labels.
		assertTrue(labels.toString(), labels.size() <= 6);
	}

	@Test
	public void aCodeAnsweredAfterTheScreenIsLeftStartsNoCountdown() throws Exception {
		// A controller is built so the test can drive pause, stop and destroy itself.
		ActivityController<PasswordResetActivity> c = Robolectric.buildActivity(PasswordResetActivity.class, new Intent()).setup();
		type(c.get(), R.id.phone_txt, PHONE);
		click(c.get(), R.id.check_btn);
		while (sms(PHONE) == null) {
			Thread.sleep(20); // the server has answered; the screen has not yet seen it
		}
		// The screen is torn down after the server has answered but before the screen has handled
		// that answer.
		c.pause().stop().destroy();
		// Each round gives the late answer real time to arrive and lets one second pass in the
		// test clock, three times over.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(300);
			Host.pass(java.time.Duration.ofSeconds(1));
		}
		// The button still shows its idle label, so no countdown began on the destroyed screen.
		assertEquals("获取验证码", text(c.get(), R.id.check_btn));
	}

	@Test
	public void changeThePasswordFromTheMineTab() throws Exception {
		MainActivity home = loggedInHome();
		click(home, R.id.radio_mine);
		Host.waitFor(() -> shown(home, R.id.logout));
		click(home, R.id.change_pw);
		PasswordEditActivity edit = (PasswordEditActivity) Host.next(home);
		type(edit, R.id.password_old, "111111");
		// Five characters are below the six-to-twelve rule, which is checked locally.
		type(edit, R.id.password_new, "12345");
		click(edit, R.id.BtnSave);
		assertEquals("密码需6位到12位", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.password_new, "abcdef");
		type(edit, R.id.password_confirm, "abcdef");
		click(edit, R.id.BtnSave);
		// A wrong old password can only be detected by the server.
		assertTrue(Host.waitFor(() -> toast("原密码错误")));
		type(edit, R.id.password_old, PW);
		click(edit, R.id.BtnSave);
		assertTrue(Host.waitFor(edit::isFinishing));
		assertEquals("修改密码成功.", ShadowToast.getTextOfLatestToast());
		JSONObject u1 = account(PHONE);
		// The server stores the MD5 of the new password.
		assertEquals(MD5Util.getStringMD5("abcdef"), u1.getString("passwd"));
		// the new session token the server handed back is the one the app now sends
		assertEquals(u1.getString("token"), LoginUtils.getUserInfo(home).getToken());
	}

	@Test
	public void logOutAndTheTabsAskForLoginAgain() throws Exception {
		MainActivity home = loggedInHome();
		click(home, R.id.radio_mine);
		Host.waitFor(() -> shown(home, R.id.logout));
		click(home, R.id.logout);
		// Logout is handled on the phone and shows its toast at once.
		assertEquals("您已退出登录", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginUtils.isLogin(home));
		// After logout, the chat and mine tabs each start the login screen instead of showing
		// their own content.
		click(home, R.id.radio_chat);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, R.id.radio_mine);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendFeedbackFromTheMoreTab() throws Exception {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		click(home, R.id.radio_more);
		// This waits until the feedback entry is in the view tree after switching tabs.
		Host.waitFor(() -> home.findViewById(R.id.feedback) != null);
		click(home, R.id.feedback);
		FeedbackActivity fb = (FeedbackActivity) Host.next(home);
		// Empty content is rejected before sending.
		click(fb, R.id.send);
		assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());
		type(fb, R.id.EditContent, "定位不准");
		type(fb, R.id.EditPhone, "13600000006");
		click(fb, R.id.send);
		assertTrue(Host.waitFor(fb::isFinishing));
		assertEquals("提交成功。", ShadowToast.getTextOfLatestToast());
		// The server's state holds the sent feedback with content and phone exactly as typed.
		JSONObject sent = new JSONObject(Backend.state()).getJSONArray("feedback").getJSONObject(0);
		assertEquals("定位不准", sent.getString("content"));
		assertEquals("13600000006", sent.getString("phone"));
	}

	@Test
	public void loggedInElsewhereClearsTheLoginAtHome() throws Exception {
		MainActivity home = loggedInHome();
		// A second login made directly over HTTP, as from another phone, means the session the app
		// holds is no longer the account's current one.
		Backend.get("/user/01/login?phone=" + PHONE + "&passwd=" + MD5Util.getStringMD5(PW)); // another phone
		// The chat tab's request is answered with the logged-elsewhere failure.
		click(home, R.id.radio_chat);
		assertTrue(Host.waitFor(() -> toast("您的账号已在其他手机登录，为确保账号安全，请重新登录")));
		assertFalse(LoginUtils.isLogin(home));
		// Home falls back to the map once the login is cleared.
		assertTrue(shown(home, R.id.bmapView));
	}

	@Test
	public void loggedInElsewhereReturnsHomeFromAnotherScreen() throws Exception {
		MainActivity home = loggedInHome();
		click(home, R.id.radio_mine);
		Host.waitFor(() -> shown(home, R.id.logout));
		click(home, R.id.change_pw);
		PasswordEditActivity edit = (PasswordEditActivity) Host.next(home);
		// The session is replaced after the edit screen has opened, so only the save request sees
		// it.
		Backend.get("/user/01/login?phone=" + PHONE + "&passwd=" + MD5Util.getStringMD5(PW)); // another phone
		type(edit, R.id.password_old, PW);
		type(edit, R.id.password_new, "abcdef");
		type(edit, R.id.password_confirm, "abcdef");
		click(edit, R.id.BtnSave);
		// The edit screen closes on the logged-elsewhere answer and starts MainActivity, as
		// checked below.
		assertTrue(Host.waitFor(edit::isFinishing));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("已在其他手机登录"));
		Intent back = shadowOf(edit).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertFalse(LoginUtils.isLogin(home));
		// The password is unchanged, because the server refused the request.
		assertEquals(MD5Util.getStringMD5(PW), account(PHONE).getString("passwd"));
	}

	// ---- what a user does

	/** Home's Mine tab, when logged out, opens the login screen. */
	static LoginActivity loginFromHome(MainActivity home) {
		click(home, R.id.radio_mine);
		// This relies on home being logged out, so the Mine tab starts the login screen.
		return (LoginActivity) Host.next(home);
	}

	/** Home, logged in as u1 through the real login screen. */
	static MainActivity loggedInHome() throws Exception {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		logIn(loginFromHome(home), PHONE, PW);
		return home;
	}

	static void logIn(LoginActivity login, String phone, String pw) {
		type(login, R.id.name_txt, phone);
		type(login, R.id.pass_txt, pw);
		click(login, R.id.BtnLogin);
		// This waits for the server's answer, because the login screen closes only on success.
		assertTrue(Host.waitFor(login::isFinishing));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * setText notifies the view's text watchers, as typing would.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so the assert catches an id
		// with no handler.
		assertTrue(a.findViewById(id).performClick());
	}

	/** Every label the view shows from now on, in order. */
	static List<String> labels(Activity a, int id) {
		List<String> seen = new ArrayList<>();
		((TextView) a.findViewById(id)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s is the whole new text, so each entry is a full label, such as "29秒".
				seen.add(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The watcher keeps filling the list after it is returned, so callers hold the list and
		// check it later.
		return seen;
	}

	static boolean toast(String s) {
		// Only the latest toast is compared, so an earlier toast with the same text does not
		// count.
		return s.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Whether the tab holding the view is the one shown. */
	static boolean shown(MainActivity home, int id) {
		// findViewById is null when the tab's views were never inflated. isShown also needs every
		// ancestor to be visible.
		return home.findViewById(id) != null && home.findViewById(id).isShown();
	}

	// ---- what the stand-in holds

	/** The last SMS code the stand-in sent to the phone, or null. */
	static String sms(String phone) {
		try {
			JSONArray out = new JSONObject(Backend.get("/standin/sms")).getJSONArray("data");
			// The list is walked from the end, so the newest code for the phone wins when several
			// were sent.
			for (int i = out.length() - 1; i >= 0; i--) {
				if (phone.equals(out.getJSONObject(i).getString("phone"))) {
					return out.getJSONObject(i).getString("code");
				}
			}
			return null;
		} catch (Exception e) {
			// Checked exceptions are wrapped, so sms can be called inside the lambdas given to
			// Host.waitFor.
			throw new AssertionError(e);
		}
	}

	static JSONObject account(String phone) throws Exception {
		// This reads the whole server state. It returns null when no account has the phone, and
		// the registration check relies on that.
		JSONArray accounts = new JSONObject(Backend.state()).getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (phone.equals(accounts.getJSONObject(i).getString("phone"))) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}
}
