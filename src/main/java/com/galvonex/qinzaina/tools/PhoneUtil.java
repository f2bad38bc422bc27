/*
 * Reads device identifiers and build properties through TelephonyManager and Build, and opens the
 * dialer for a number; actionCall picks the intent action from the model string that getModel
 * returns.
 */
package com.galvonex.qinzaina.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneUtil {

	/**
	 * 获取手机的IMSI码
	 * 
	 * @param context
	 * @return
	 */
	public static String getImsi(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		// Null, blank, "null" or "false" all become "", so callers never get null here.
		return StringUtils.isEmpty(imsi) ? "" : imsi;
	}

	/**
	 * 获取手机号码 
	 * 
	 * @param context
	 * @return
	 */
	public static String getMdn(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telephonyManager.getLine1Number();
		// Returned as given, so it may be null, unlike getImsi and getEsn.
		return mdn;
	}

	/**
	 * 获取ESN码
	 * getImei()；GSM制式：IMEI（International Mobile Station Equipment Identity）
	 * 身份识别码
	 * 
	 * @param context
	 * @return
	 */
	public static String getEsn(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String esn = tm.getDeviceId();
		return esn == null ? "" : esn;
	}

	public static String getModel() {
		String model = Build.MODEL;
		// A null model or the value "sdk" is replaced by the fixed string "XT800".
		if (model == null || "sdk".equals(model)) {
			model = "XT800";
		}
		return model;
	}

	public static String getRom() {
		return Build.DISPLAY;
	}
	
	/**
	 * 打电话
	 * @param number 
	 */
	public static void dialPhone(Context c, String number) {
		try {
			// The action comes from actionCall, so on one model string the dial action is swapped
			// for CALL_PRIVILEGED; the number is appended to "tel:" without encoding.
			Intent callIntent = new Intent(
					PhoneUtil.actionCall(Intent.ACTION_DIAL),
					Uri.parse("tel:" + number));
			// If no activity handles the intent, the exception is swallowed and nothing happens.
			c.startActivity(callIntent);
		} catch (ActivityNotFoundException activityException) {
		}
	}

	private static void callPhone(Context c,String number) {
		dialPhone(c,number);
	}
	
	public static String actionCall(String actionCall) {
		// Compares the exact value from getModel; every other model gets back the action passed
		// in, unchanged.
		if (getModel().equals("LNV-Lenovo_A390e")) {
			return "android.intent.action.CALL_PRIVILEGED";
		} else {
			return actionCall;
		}
	}
}
