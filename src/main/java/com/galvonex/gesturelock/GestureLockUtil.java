package com.galvonex.gesturelock;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvonex.qinzaina.security.MD5;

public class GestureLockUtil
{
	private final static String GESTURE = "gesture";
	private final static String GESTURE_PASSWORD_ENABLE_FLAG = "pw_enable";
	/**
	 * The stored value is never the raw pattern string; it is the keyed MD5 sign produced by
	 * EncodePW, or "" once cleared.
	 */
	private final static String GESTURE_PASSWORD_FLAG = "pw";
	private static final String GESTURE_PASSWORD_KEY = "gesture_password_key";
	
	//保存密码
	public static void SavePW(Context context, String password)
	{
		// Enables the lock before the hash is written, in its own commit, so the enable flag may
		// be set briefly while the old hash is still stored.
		setEnable(context, true);
		SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(GESTURE_PASSWORD_FLAG, EncodePW(password));
		editor.commit();
	}

	//获取密码
	public static String getPW(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
		return settings.getString(GESTURE_PASSWORD_FLAG, "");
	}
	
	//校验密码
	public static boolean checkPW(Context context, String password)
	{
		String data = getPW(context);
		String checkData = EncodePW(password);
		// Compares hashes, so when nothing is saved the empty default never matches any drawn
		// pattern.
		return data.equals(checkData);
	}
	
	//是否加锁
	public static boolean isLocked(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
		boolean bEnable = settings.getBoolean(GESTURE_PASSWORD_ENABLE_FLAG, false);
		// An enabled flag alone does not lock: an empty stored hash also counts as unlocked.
		// clear() stores "", so the lock is off until a new pattern is saved.
		return bEnable && !settings.getString(GESTURE_PASSWORD_FLAG, "").equals("");
	}
	
	//清理密码
	public static void clear(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores an empty string rather than removing the key; isLocked counts it as unlocked.
		editor.putString(GESTURE_PASSWORD_FLAG, "");
		editor.commit();
	}
	
	//MD5加密密码
	private static String EncodePW(String pw)
	{
		MD5 md5 = new MD5();
		return md5.getSign(GESTURE_PASSWORD_KEY,pw);
	}

	//是否开启手势密码
	public static void setEnable(Context context, boolean enable)
	{
		SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GESTURE_PASSWORD_ENABLE_FLAG, enable);
		editor.commit();
	}
	
	public static boolean isEnable(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
		return settings.getBoolean(GESTURE_PASSWORD_ENABLE_FLAG, false);
	}
}
