/*
 * Wraps StatService calls so callers pass a Context and the event ids defined here. onEvent
 * records an event id with a free-text label. The two setSendLogStrategy overloads set how and how
 * often collected logs are sent, and one of them can also restrict sending to Wi-Fi.
 */
package com.galvonex.qinzaina.tools;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

public class StatUtil {
	/**
	 * Each of these string codes is passed as the eventId argument of onEvent, paired with a label
	 * chosen by the caller.
	 */
	public static final String EVENT_LISTEN = "1001";
	public static final String EVENT_LOCATION = "1002";
	public static final String EVENT_NUMBER = "1003";
	public static final String EVENT_AREA = "1004";
	public static final String EVENT_FAMILY = "1005";
	public static final String EVENT_CLOCK = "1006";
	public static final String EVENT_LOCATION_MODE = "1007";
	public static final String EVENT_VOICE_DEVICE_CMD = "1008";
	public static final String EVENT_SEND_VOICE_2_DEVICE = "1009";
	public static final String EVENT_SHUT_DOWN = "1010";
	public static final String EVENT_CALL_PHONE = "1011";
	public static final String EVENT_FRIEND_MANAGER = "1012";
	public static final String EVENT_SLEEP_MODE = "1013";
	public static final String EVENT_CLASS_MODE = "1014";

	public static void onResume(Context context) {
		// The Context is cast to Activity, so calling this with an application or service context
		// throws ClassCastException.
		StatService.onResume((Activity) context);
	}
	public static void onPause(Context context) {
		// Same Activity cast as onResume; a non-Activity context throws ClassCastException.
		StatService.onPause((Activity) context);
	}
	public static void setOn(Context context, int flag) {
		StatService.setOn(context, flag);
	}
	/**
	 * @param eventId  事件ID
	 * @param label  事件标签
	 */
	public static void onEvent(Context context, String eventId, String label) {
		StatService.onEvent(context, eventId, label);
	}
	/**
	 * @param strategy  发送策略
	 * @param interval  日志发送间隔，单位为s
	 * @param onlyWifi  是否当在wifi下时才发送
	 */
	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy,
			int interval, boolean onlyWifi) {
		// interval is in seconds and is forwarded unchanged, as is the strategy.
		StatService.setSendLogStrategy(context, strategy, interval, onlyWifi);
	}
	/**
	 * @param strategy  发送策略
	 * @param interval  日志发送间隔，单位为s
	 */
	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy,
			int interval) {
		StatService.setSendLogStrategy(context, strategy, interval);
	}
}
