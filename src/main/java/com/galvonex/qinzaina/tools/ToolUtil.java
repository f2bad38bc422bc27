/*
 * Gathers app-wide helpers: battery and message-type resource lookup, dp-to-pixel conversion,
 * package version and channel lookup, and relative time labels for chat and upload times. It also
 * configures the push notification builder from the user's sound and vibrate settings and sends
 * message-state broadcasts. Every broadcast uses the MESSAGE_ACTION action and differs only in
 * extras, so receivers check MESSAGE_NOTIFICATION_FLAG and MESSAGE_CHAT_FRESH. Time strings are
 * parsed with DATE_FORMAT; stringToDate returns null on bad input, which timeLogic turns into the
 * original string and stringToTime into 0.
 */
package com.galvonex.qinzaina.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotificationBuilder;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.config.SharedConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ToolUtil {
	/**
	 * Id under which setXGPushNotificationBuilder registers its builder with XGPushManager.
	 */
	private static final int Notification_ID = 100;
	
	public static final int PAGE_SIZE = 10;
	public static final int MAX_PAGE_INDEX = 99;
	
	public static final String MESSAGE_ACTION = "com.qzn.message.action";
	public static final String MESSAGE_NOTIFICATION_FLAG = "notifiction_flag";
	public static final String MESSAGE_CHAT_FRESH = "chat_fresh";
	public static final String MESSAGE_FRAGMENT_STATE = "fragment_state";
	/**
	 * Public and non-final, and used by timeLogic and stringToTime, so changing it changes how
	 * stored time strings are parsed.
	 */
	public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private static SimpleDateFormat DATE_FORMAT_TILL_DAY_TODAY = new SimpleDateFormat(
			"HH:mm");
	/**
	 * Shared formatters used by dateToString, one for dates in the current year and one for other
	 * years.
	 */
	private static SimpleDateFormat DATE_FORMAT_TILL_DAY_CURRENT_YEAR = new SimpleDateFormat(
			"MM-dd HH:mm");
	private static SimpleDateFormat DATE_FORMAT_TILL_DAY_CH = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	
    /**
	 * 获取电池等级对应的图标
	 * @param iPower
	 * @return
	 */
	public static int getBatteryResource(int iPower){
		int[] mBatteryResource = {
				R.drawable.qzn_icon_battery25,
				R.drawable.qzn_icon_battery50,
				R.drawable.qzn_icon_battery100,
				R.drawable.qzn_icon_battery_charge,};
		// Level 3, the charging icon, is the default, so any value below 0 or above 100 picks it;
		// 95, for example, falls in 90 to 100 and picks index 2.
		int level = 3;
		if (iPower < 50 && iPower >= 0) {
			level = 0;
		} else if (iPower < 90 && iPower >= 50) {
			level = 1;
		} else if ( iPower <= 100 && iPower >=90) {
			level = 2;
		}
		return mBatteryResource[level];
	}
	
	/**
	 * dp转换像素单位
	 * 
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating so the result rounds: at density 1.5, 15dp gives 22.5 + 0.5 =
		// 23 pixels.
		return (int) (dpValue * scale + 0.5f);

	}
	
	public static String getVersionName(Context context) {
		String mVersionName = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			mVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Null when the package lookup fails.
		return mVersionName;
	}

	public static String getChannelName(Context context) {
		String channel = null;
		PackageManager pkgManager = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pkgManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaDataBundle = appInfo.metaData;
			if (metaDataBundle != null) {
				// Bundle.getInt returns 0 when "channel" is missing or not an int, so that case
				// gives "0"; no metadata bundle at all gives null.
				channel = metaDataBundle.getInt("channel") + "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}
	
	public static int getMessageColor(int type){
		// Types 1 to 8 pick a message color, with 4 and 8 sharing one; any other type stays black.
		int color = R.color.black;
		if (type == 1) {
			color = R.color.msg_order_commit;
		}else if (type == 2) {
			color = R.color.msg_order_deadline;
		}else if (type == 3) {
			color = R.color.msg_order_cancel;
		}else if (type == 4 || type == 8) {
			color = R.color.msg_open_close;
		}else if (type == 5) {
			color = R.color.msg_sos;
		}else if (type == 6) {
			color = R.color.msg_barrier;
		}else if (type == 7) {
			color = R.color.msg_low_power;
		}
		return color;
	}
	
	/**
	 * 根据消息的时间戳，得到时间的显示逻辑
	 * @param timesamp
	 * @return
	 */
	public static String getChatTime(long timesamp) {
		String result = "";
		TimeZone tz = TimeZone.getDefault();
		Date today = new Date(System.currentTimeMillis());
		Date otherDay = new Date(timesamp);
		// Each instant is shifted by the default time zone offset and divided by the milliseconds
		// in a day to get a local day number, so the difference counts calendar days, not 24-hour
		// spans: a message sent just before local midnight and viewed just after gives 1.
		int temp = (int) ((today.getTime() + tz.getOffset(today.getTime())) / 86400000
				- (otherDay.getTime() + tz.getOffset(otherDay.getTime())) / 86400000);
		
		// Differences of 0, 1 and 2 days give the hour and minute with an optional label; older
		// messages and future timestamps, whose difference is negative, use the month-day format
		// from getTime.
		switch (temp) {
		case 0:
			result = getHourAndMin(timesamp);
			break;
		case 1:
			result = "昨天 "+getHourAndMin(timesamp);
			break;
		case 2:
			result = "前天 "+getHourAndMin(timesamp);
			break;

		default:
			result = getTime(timesamp);
			break;
		}
		return result;
	}
	
	public static String getHourAndMin(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(time));
	}

	public static String getTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		return format.format(new Date(time));
	}

	/**
	 * 处理显示素材上传、下载时间逻辑
	 * 
	 * @param dateStr
	 * @return
	 */
	public static String timeLogic(String dateStr) {
		try {
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			// stringToDate returns null for empty or unparseable text, and setTime(null) then
			// throws; the catch below returns the input string unchanged.
			Date date = stringToDate(dateStr, DATE_FORMAT);
			calendar.setTime(date);
			long past = calendar.getTimeInMillis();
			// Buckets by elapsed seconds, not calendar days: 150 s gives 150 / 60 = 2, "2分钟前", and
			// 90000 s falls in [86400, 172800) and gives "昨天".
			long time = (now - past) / 1000;
			StringBuffer sb = new StringBuffer();
			if (time > 0 && time < 60) {
				dateStr = sb.append(time + "秒前").toString();
			} else if (time >= 60 && time < 3600) {
				dateStr = sb.append((time / 60) + "分钟前").toString();
			} else if (time >= 3600 && time < 3600 * 24) {
				dateStr = sb.append((time / 3600) + "小时前").toString();
			} else if (time >= 3600 * 24 && time < 3600 * 24 * 2) {
				dateStr = sb.append("昨天").toString();
			} else if (time >= 3600 * 24 * 2 && time < 3600 * 24 * 3) {
				dateStr = sb.append("前天").toString();
			} else if (time >= 3600 * 24 * 3) {
				dateStr = dateToString(dateStr, DATE_FORMAT);
			} else {
				dateStr = dateToString(dateStr, DATE_FORMAT);
			}

		} catch (Exception e) {
		}
		return dateStr;
	}
		
	public static String dateToString(String timeStr, String format) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		Date date = stringToDate(timeStr, format);
		calendar.setTime(date);
		// Dates in the current year show month, day and time; dates in other years also include
		// the year.
		return calendar.get(Calendar.YEAR) == year ? DATE_FORMAT_TILL_DAY_CURRENT_YEAR
				.format(date) : DATE_FORMAT_TILL_DAY_CH.format(date);
	}

	public static Date stringToDate(String dateStr, String format) {
		Date date = null;
		// TextUtils.isEmpty only covers null and "", unlike StringUtils.isEmpty; parse errors are
		// printed and give null.
		if (!TextUtils.isEmpty(dateStr)) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(format);
				date = df.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * 将String转成Long
	 * 
	 * @param dateStr
	 * @return
	 */
	public static long stringToTime(String dateStr) {
		long l = 0;
		try {
			Date date = stringToDate(dateStr, DATE_FORMAT);
			// A null date throws here and is caught, so unparseable text yields 0.
			l = date.getTime();
		} catch (Exception e) {
		}
		return l;
	}
	
	/**
	 * 设置信鸽消息提示方式，按照设置决定声音和振动
	 * @param context
	 */
	public static void setXGPushNotificationBuilder(Context context) {		
		XGPushNotificationBuilder build = new XGBasicPushNotificationBuilder();
		build.setIcon(R.drawable.ic_launcher)
				.setFlags(Notification.FLAG_AUTO_CANCEL);
		boolean bSound = SharedConfig.messageSound(context);
		boolean bVibrate = SharedConfig.messageVibrate(context);
		// The four combinations of the sound and vibrate settings map to alarm ringtone plus
		// default vibration, alarm ringtone only, default vibration only, or neither.
		if (bSound && bVibrate) {
			build.setSound(RingtoneManager.getActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_ALARM)).setDefaults(
					Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		} else if (bSound && !bVibrate) {
			build.setSound(
					RingtoneManager.getActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_ALARM))
					.setDefaults(Notification.DEFAULT_SOUND);
		} else if (!bSound && bVibrate) {
			build.setSound(null).setDefaults(Notification.DEFAULT_VIBRATE);
		} else {
			build.setSound(null).setVibrate(null);
		}
		// The settings are read only when this runs, so it has to be called again after the sound
		// or vibrate setting changes.
		XGPushManager
				.setPushNotificationBuilder(context, Notification_ID, build); 
	}
	
	/**
	 * 判断信鸽中push消息的类型
	 * @param key
	 * @return
	 */
	public static boolean isPushMessage(String key) {
		// Nine keys count as push messages; a new push key has to be added here to be recognised.
		return "OPEN_WARN".equals(key)
				||"SOS".equals(key)
				||"BARRIER".equals(key)
				||"LOW_POWER".equals(key)
				||"CLOSE_WARN".equals(key)
				||"DEVICE_RECORD".equals(key)
				||"APP_AUDIO".equals(key)
				||"DEVICE_AUDIO".equals(key)
				||"DEVICE_DROP".equals(key);
	}
	
	/**
	 * 判断信鸽推送消息是否是语音类型
	 * @param key
	 * @return
	 */
	public static boolean isAudioSend(String key){
		return "APP_AUDIO".equals(key);
	}
	
	/**
	 * 发送通知给聊天界面重新刷新
	 * @param context
	 */
	public static void sendFreshChatFragmentBroadcast(Context context) {
		// Carries only the chat refresh extra, without MESSAGE_NOTIFICATION_FLAG.
		Intent intent = new Intent(MESSAGE_ACTION);
		intent.putExtra(MESSAGE_CHAT_FRESH, true);//发送通知给聊天
		context.sendBroadcast(intent);//发送广播到聊天
	}
	
	/**
	 * 发送消息通知（false=取消，true=有消息未去读），同时设置“最新消息”提示状态
	 * @param bNewFlag
	 * @param fresh
	 */
	public static void sendMessageBroadcast(Context context, boolean bNewFlag, boolean fresh) {
		// The flag is stored before the broadcast, so a receiver that reads it from SharedConfig
		// sees the new state.
		SharedConfig.setMessageFlag(context, bNewFlag);
		if (!bNewFlag ) {
			// Clearing the flag cancels every notification this app has posted, not only message
			// ones.
			NotificationManager nm= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}
		
		Intent intent = new Intent(MESSAGE_ACTION);
		intent.putExtra(MESSAGE_NOTIFICATION_FLAG, bNewFlag);//发送通知给底部
		if (fresh) {
			intent.putExtra(MESSAGE_CHAT_FRESH, true);//发送通知给聊天
		}
		context.sendBroadcast(intent);
	}
	
	/**
	 * 发送消息通知（false=取消，true=有消息未去读），同时设置“最新消息”提示状态
	 * @param bNewFlag
	 */
	public static void sendMessageBroadcast(Context context, boolean bNewFlag) {
		// Defaults to no chat refresh extra; LoginUtils.clearUserInfo calls this form with false.
		sendMessageBroadcast(context, bNewFlag, false);
	}
}
