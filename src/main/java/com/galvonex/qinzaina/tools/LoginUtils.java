/*
 * Persists two records in the private "LoginConfig" preferences: the login form state (user id,
 * password, remember and auto-login flags) and the current user's profile. Each save turns the
 * object into a JSONObject and hands it to the matching *_JSON method, which encrypts the JSON
 * text with DESTools and commits it. Each load reverses that and returns null when nothing is
 * stored or when decryption or parsing fails. isLogin, updateToken and clearLoginInfo read a
 * record, change it and write it back, and clearUserInfo also resets push registration, the
 * unread-message state and the application's cached devices.
 */
package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

	/** 登录配置文件名称 */
	private static final String LOGIN_CONFIG = "LoginConfig";
	
	/** 存放“用户名、密码”的key */
	private static final String LOGIN_INFO = "LoginInfo";
	
	/** 存放“当前用户信息”的key */
	private static final String USER_INFO = "UserInfo";
	
	/** 登录完成后回到Main的index */
	public static final int LOGIN_INDEX = 1024;
	
	/** Register Type */
	public static final int REGISTER_TYPE = 1;
	public static final int RESETPAS_TYPE = 2;
	
	/**
	 * 当前是否处于登录状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isLogin(Context context) {
		// Logged in means a profile is stored and both its id and token are non-empty by
		// StringUtils.isEmpty, so a token of "null" or "false" also counts as logged out; a
		// missing record or failed decryption gives false.
		UserInfo info = getUserInfo(context);
		return info == null || StringUtils.isEmpty(info.getId())
				|| StringUtils.isEmpty(info.getToken()) ? false : true;
	}

	/**
	 * 保存登录信息
	 * LoginInfo
	 * 
	 * @param context
	 * @param logInfo
	 */
	public static void saveLoginInfo(Context context, LoginInfo logInfo) {
		// A null argument is ignored here, unlike saveLoginInfo_JSON, where null blanks the stored
		// record.
		if (logInfo != null) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("userId", logInfo.userId);
				jsonObject.put("password", logInfo.password);
				jsonObject.put("rememberPass", logInfo.rememberPass);
				jsonObject.put("autoLogin", logInfo.autoLogin);
				// A JSONException from any put skips this call, so the stored record stays as it
				// was.
				saveLoginInfo_JSON(context, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存登录信息
	 * 
	 * @param context
	 * @param logInfo
	 */
	public static void saveLoginInfo_JSON(Context context, JSONObject logInfo) {
		// Null clears the record by storing an empty string, which getLoginInfo_JSON then reads as
		// absent.
		if (logInfo != null) {
			SharedPreferences settings = context.getSharedPreferences(
					LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			try {
				// If encryption throws, nothing is put and the commit below writes no change, so
				// the previously stored value survives.
				editor.putString(LOGIN_INFO,
						DESTools.encryptDES(logInfo.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		} else {
			SharedPreferences settings = context.getSharedPreferences(
					LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			try {
				editor.putString(LOGIN_INFO, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}
	}
	
	/**
	 * 获取保存的登录信息
	 * 
	 * @param context
	 * @return
	 */
	public static LoginInfo getLoginInfo(Context context) {
		JSONObject jsonObject = getLoginInfo_JSON(context);
		if (jsonObject != null) {
			LoginInfo info = new LoginInfo();
			// optString and optBoolean fill missing keys with "" and false, so a partial record
			// still yields an object.
			info.userId = jsonObject.optString("userId");
			info.password = jsonObject.optString("password");
			info.rememberPass = jsonObject.optBoolean("rememberPass");
			info.autoLogin = jsonObject.optBoolean("autoLogin");
			return info;
		}
		return null;
	}
	
	/**
	 * 获取保存的登录信息
	 * 
	 * @param context
	 * @return
	 */
	public static JSONObject getLoginInfo_JSON(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG,
				Context.MODE_PRIVATE);
		String loginInfo = settings.getString(LOGIN_INFO, "");
		String strJSON = "";

		// An empty, "null" or "false" stored string is treated as no record.
		if (!StringUtils.isEmpty(loginInfo)) {
			try {
				strJSON = DESTools.decryptDES(loginInfo);
				if (!StringUtils.isEmpty(strJSON)) {
					// Decrypted text that is blank also yields null rather than an empty object.
					return new JSONObject(strJSON);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 清除登录信息中的密码
	 * 
	 * @param context
	 */
	public static void clearLoginInfo(Context context) {
		// Only the password is blanked; the user id and both flags are written back unchanged, and
		// with no record nothing is written.
		LoginInfo info = getLoginInfo(context);
		if (info != null) {
			info.password = "";
			saveLoginInfo(context, info);
		}
	}

	/**
	 * 保存用户信息
	 * UserInfo
	 * 
	 * @param context
	 * @param userInfo
	 */
	public static void saveUserInfo(Context context, UserInfo userInfo) {
		// Fourteen profile fields are stored under fixed keys that getUserInfo reads back, so a
		// field added on one side must be added on the other; org.json drops a key whose value is
		// null, and it is read back as "".
		if (userInfo != null) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("id", userInfo.getId());
				jsonObject.put("token", userInfo.getToken());
				jsonObject.put("nickName", userInfo.getNickName());
				jsonObject.put("phone", userInfo.getPhone());
				jsonObject.put("email", userInfo.getEmail());
				jsonObject.put("pic0", userInfo.getPic0());
				jsonObject.put("pic1", userInfo.getPic1());
				jsonObject.put("birthday", userInfo.getBirthday());
				jsonObject.put("sex", userInfo.getSex());
				jsonObject.put("cityName", userInfo.getCityName());
				jsonObject.put("cityCode", userInfo.getCityCode());
				jsonObject.put("provCode", userInfo.getProvCode());
				jsonObject.put("regTime", userInfo.getRegTime());
				jsonObject.put("status", userInfo.getStatus());
				saveUserInfo_JSON(context, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存用户信息
	 * 
	 * @param context
	 * @param userInfo
	 */
	public static void saveUserInfo_JSON(Context context, JSONObject userInfo) {
		// Same clearing rule as saveLoginInfo_JSON: null stores an empty string, which is read
		// back as no profile.
		if (userInfo != null) {
			SharedPreferences settings = context.getSharedPreferences(
					LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			try {
				editor.putString(USER_INFO,
						DESTools.encryptDES(userInfo.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		} else {
			SharedPreferences settings = context.getSharedPreferences(
					LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			try {
				editor.putString(USER_INFO, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}
	}
	
	/**
	 * 获取保存的用户信息
	 * @param context
	 * @return	UserInfo
	 */
	public static UserInfo getUserInfo(Context context) {
		JSONObject jsonObject = getUserInfo_JSON(context);
		if (jsonObject != null) {
			UserInfo info = new UserInfo();
			// Each key missing from the stored JSON becomes "", so isLogin sees an absent id or
			// token as empty.
			info.setId(jsonObject.optString("id"));
			info.setToken(jsonObject.optString("token"));
			info.setNickName(jsonObject.optString("nickName"));
			info.setPhone(jsonObject.optString("phone"));
			info.setEmail(jsonObject.optString("email"));
			info.setPic0(jsonObject.optString("pic0"));
			info.setPic1(jsonObject.optString("pic1"));
			info.setBirthday(jsonObject.optString("birthday"));
			info.setSex(jsonObject.optString("sex"));
			info.setCityName(jsonObject.optString("cityName"));
			info.setCityCode(jsonObject.optString("cityCode"));
			info.setProvCode(jsonObject.optString("provCode"));
			info.setRegTime(jsonObject.optString("regTime"));
			info.setStatus(jsonObject.optString("status"));
			return info;
		}
		return null;
	}
	
	/**
	 * 获取保存的用户信息
	 * @param context
	 * @return
	 */
	public static JSONObject getUserInfo_JSON(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG,
				Context.MODE_PRIVATE);
		String userInfo = settings.getString(USER_INFO, "");
		String strJSON = "";

		if (!StringUtils.isEmpty(userInfo)) {
			try {
				strJSON = DESTools.decryptDES(userInfo);
				if (!StringUtils.isEmpty(strJSON)) {
					return new JSONObject(strJSON);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 更新保存用户信息的token
	 * 
	 * @param context
	 * @param newToken
	 */
	public static void updateToken(Context context, String newToken) {
		// Without a stored profile the new token is dropped and isLogin stays false; otherwise the
		// whole profile is re-encrypted with only the token changed.
		UserInfo user = getUserInfo(context);
		if (user != null) {
			user.setToken(newToken);
			saveUserInfo(context, user);
		}
	}
	
	/**
	 * 清除保存的用户信息
	 * 
	 * @param context
	 */
	public static void clearUserInfo(Context context) {
		// Re-registers push under the account string "*" before the local profile is cleared.
		XGPushManager.registerPush(context, "*");
		// Stores the message flag as false, cancels all notifications and broadcasts the change
		// (see ToolUtil.sendMessageBroadcast).
		ToolUtil.sendMessageBroadcast(context,false);
		// Empties the stored profile so isLogin returns false from here on; the login record,
		// including any remembered password, is left in place.
		saveUserInfo_JSON(context, null);
		((MainApplication)context.getApplicationContext()).setDeviceList(null);
		((MainApplication)context.getApplicationContext()).setDevice(null);
	}
	
	/** 登录信息Info */
	public static class LoginInfo{
		/**
		 * Public mutable fields, serialized by saveLoginInfo under the keys "userId", "password",
		 * "rememberPass" and "autoLogin".
		 */
		public String userId;
		public String password;
		
		public boolean rememberPass;
		public boolean autoLogin;
		
	}
}
