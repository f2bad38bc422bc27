package com.galvonex.qinzaina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.tools.LoginUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What a parent does on the phone, the way Android passes it on: log in, answer a dialog, go back with a result. */
public final class Parent {

	/** Logs in through the real LoginActivity; the example state's accounts all have the password 123456. */
	public static void login(String phone) {
		LoginActivity a = Host.launch(LoginActivity.class, null);
		type(a, R.id.name_txt, phone);
		type(a, R.id.pass_txt, "123456");
		a.findViewById(R.id.BtnLogin).performClick();
		if (!Host.waitFor(a::isFinishing) || !LoginUtils.isLogin(a)) {
			throw new AssertionError("login as " + phone + " failed");
		}
	}

	/** A watch as the stand-in now stores it. */
	public static JSONObject watch(String deviceId) throws Exception {
		JSONArray all = new JSONObject(Backend.state()).getJSONArray("watches");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("deviceId").equals(deviceId)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The watch's member entry of a user, or null. */
	public static JSONObject member(String deviceId, String userId) throws Exception {
		JSONArray all = watch(deviceId).getJSONArray("members");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("userId").equals(userId)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits until the loading dialog the screen showed has closed (its request has answered). */
	public static void loaded() {
		Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for a RemindDialog and clicks its confirm button. */
	public static void confirm() {
		if (!Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RemindDialog && ShadowDialog.getLatestDialog().isShowing())) {
			throw new AssertionError("no confirmation asked");
		}
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_confirm).performClick();
	}

	/** The screen started for a result has finished: its result goes back to the one that started it. */
	public static void back(Activity callee, Activity caller) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The phone gets a location fix at lat, lon, and the screen has a moment to take it. */
	public static void fix(Activity a, double lat, double lon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.pass(java.time.Duration.ofMillis(100));
	}
}
