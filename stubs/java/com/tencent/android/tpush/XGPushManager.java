/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves.
 * Only the members the app calls; it registers nothing. The last account asked for is kept,
 * so that a run can see what the app would have registered.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
	/** The account of the last registerPush call; null when unregistered or anonymous. */
	public static String account;

	public static void registerPush(Context context) {
		account = null;
	}

	public static void registerPush(Context context, String account) {
		XGPushManager.account = account;
	}

	public static void unregisterPush(Context context) {
		account = null;
	}

	public static void setPushNotificationBuilder(Context context, int id, XGPushNotificationBuilder builder) {
	}
}
