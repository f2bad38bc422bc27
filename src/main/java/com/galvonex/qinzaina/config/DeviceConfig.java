/*
 * Stores the current device choice in the "device_config" preferences, either by device id or by
 * phone, along with a first-bind flag. Choosing by one key blanks the other, so after either
 * setter runs at most one of them holds a non-empty value.
 */
package com.galvonex.qinzaina.config;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceConfig {
	
	public static String KEY_DEVICE_CONFIG = "device_config";
	public static String KEY_LAST_DEVICE = "last_device";
	public static String KEY_LAST_DEVICE_PHONE = "last_device_phone";
	
	public static String KEY_BIND_DEVICE_FIRST = "bind_device_first";
	
	public static void setCurrentDevice(Context context, String deviceId){
		SharedPreferences shared = context.getSharedPreferences(KEY_DEVICE_CONFIG, Context.MODE_PRIVATE);
		shared.edit().putString(KEY_LAST_DEVICE, deviceId).commit();
		
		// Blanking the phone key means a later lookup sees only the id choice.
		shared.edit().putString(KEY_LAST_DEVICE_PHONE, "").commit();
	}	
	
	public static  String getCurrentDevice(Context context){
		SharedPreferences shared = context.getSharedPreferences(KEY_DEVICE_CONFIG, Context.MODE_PRIVATE);
		// Returns null if neither setter has ever run, and an empty string after
		// setCurrentDeviceByPhone.
		return shared.getString(KEY_LAST_DEVICE, null);
	}
	
	public static void setCurrentDeviceByPhone(Context context, String phone){
		SharedPreferences shared = context.getSharedPreferences(KEY_DEVICE_CONFIG, Context.MODE_PRIVATE);
		shared.edit().putString(KEY_LAST_DEVICE_PHONE, phone).commit();
		
		// Blanking the id key mirrors setCurrentDevice, so the phone choice replaces any earlier
		// id choice.
		shared.edit().putString(KEY_LAST_DEVICE, "").commit();
	}	
	
	public static  String getCurrentDeviceByPhone(Context context){
		SharedPreferences shared = context.getSharedPreferences(KEY_DEVICE_CONFIG, Context.MODE_PRIVATE);
		return shared.getString(KEY_LAST_DEVICE_PHONE, null);
	}
	
	public static void setBindDeviceFirst(Context context, boolean bFirst){
		SharedPreferences shared = context.getSharedPreferences(KEY_DEVICE_CONFIG, Context.MODE_PRIVATE);
		shared.edit().putBoolean(KEY_BIND_DEVICE_FIRST, bFirst).commit();
	}
	
	public static boolean getBindDeviceFirst(Context context){
		// The stored flag is ignored; always reported as first bind
		return true;
	}
}
