/*
 * Reads and writes app settings in two preference files. "Config" keeps the version name last
 * recorded by setShowGuide, and "MESSAGE" keeps flags for receiving, sound and vibration plus a
 * separate message flag. Each getter returns a default when its key was never written, and each
 * setter commits at once.
 */
package com.galvonex.qinzaina.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

public class SharedConfig {
	
	public static String KEY_LAST_VERSION = "LAST_VERSION";
	
	public static String KEY_LAST_UPGRADE_TIME = "LAST_UPGRADE_LASTTIME";
	
	public static String CONFIG_MESSAGE = "MESSAGE";
	public static String KEY_RECEIVE_MESSAGE = "RECEIVE_MESSAGE";
	public static String KEY_MESSAGE_SOUND = "MESSAGE_SOUND";
	public static String KEY_MESSAGE_VIBRATE = "MESSAGE_VIBRATE";
	
	public static String KEY_MESSAGE_FLAG = "MESSAGE_FLAG";
	
	/**
	 * Returns true when no version name has been recorded yet or when the recorded one differs
	 * from the running one, as after an upgrade.
	 */
	public static boolean showGuide(Context context){
		SharedPreferences shared = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		String lastVersion = shared.getString(KEY_LAST_VERSION, null);
		String thisVersion = ToolUtil.getVersionName(context);
		return StringUtils.isEmpty(lastVersion) || !thisVersion.equals(lastVersion);
	}
	
	public static void setShowGuide(Context context){
		SharedPreferences shared = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		// Recording the running version name makes showGuide return false on later launches until
		// the version name changes.
		shared.edit().putString(KEY_LAST_VERSION, ToolUtil.getVersionName(context)).commit();
	}
	
	public static boolean receiveMessage(Context context){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		// Receiving, sound and vibration default to true until set, so a fresh install has all
		// three turned on.
		return shared.getBoolean(KEY_RECEIVE_MESSAGE, true);
	}
	
	public static void setReceiveMessage(Context context, boolean bReceive){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		shared.edit().putBoolean(KEY_RECEIVE_MESSAGE, bReceive).commit();
	}
	
	public static boolean messageSound(Context context){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		return shared.getBoolean(KEY_MESSAGE_SOUND, true);
	}
	
	public static void setMessageSound(Context context, boolean bSound){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		shared.edit().putBoolean(KEY_MESSAGE_SOUND, bSound).commit();
	}
	
	public static boolean messageVibrate(Context context){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		return shared.getBoolean(KEY_MESSAGE_VIBRATE, true);
	}
	
	public static void setMessageVibrate(Context context, boolean bVibrate){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		shared.edit().putBoolean(KEY_MESSAGE_VIBRATE, bVibrate).commit();
	}
	
	public static boolean getMessageFlag(Context context){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		// Unlike the other message settings, this flag defaults to false.
		return shared.getBoolean(KEY_MESSAGE_FLAG, false);
	}
	
	public static void setMessageFlag(Context context, boolean flag){
		SharedPreferences shared = context.getSharedPreferences(CONFIG_MESSAGE, Context.MODE_PRIVATE);
		shared.edit().putBoolean(KEY_MESSAGE_FLAG, flag).commit();
	}
	
}
