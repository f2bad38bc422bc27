/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves.
 * Holds the notification settings the app gives; nothing is ever shown.
 */
package com.tencent.android.tpush;

import android.net.Uri;

public abstract class XGPushNotificationBuilder {
	protected Integer icon;
	protected int flags;
	protected int defaults;
	protected Uri sound;
	protected long[] vibrate;

	public XGPushNotificationBuilder setIcon(Integer icon) {
		this.icon = icon;
		return this;
	}

	public XGPushNotificationBuilder setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public XGPushNotificationBuilder setDefaults(int defaults) {
		this.defaults = defaults;
		return this;
	}

	public XGPushNotificationBuilder setSound(Uri sound) {
		this.sound = sound;
		return this;
	}

	public XGPushNotificationBuilder setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
		return this;
	}
}
