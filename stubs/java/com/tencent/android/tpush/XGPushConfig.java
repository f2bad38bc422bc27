/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves.
 * Only the members the app calls; it registers nothing and receives no pushes.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	public static void enableDebug(Context context, boolean debug) {
	}
}
