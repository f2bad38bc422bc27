/*
 * Keeps two records for the signed-in user, the login settings and the user profile, in the
 * private LoginConfig preferences file. Each record is built as a JSONObject, encrypted with
 * DESTools.encryptDES and stored as a string under LOGIN_INFO or USER_INFO. Readers decrypt and
 * parse the string back, and the typed getters copy its fields into LoginInfo or UserInfo. An
 * empty stored string stands for no record, and both JSON getters return null in that case or when
 * decryption or parsing fails. isLogin, updateToken and the clear methods are built on these
 * getters and setters.
 */
package com.galvonex.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.model.UserInfo;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.tools.DESTools;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils
{

	public static final int REGISTER_TYPE = 1;
	public static final int RESETPAS_TYPE = 2;
	private final static String LOGIN_CONFIG = "LoginConfig";
	/**
	 * 登录标志
	 */
	public static final int LOGIN_INDEX = 1024;
	/**
	 * 配置登录信息
	 */
	private static final String LOGIN_INFO = "LoginInfo";
	private static final String USER_INFO = "UserInfo";

	/**
	 * 登录信息 
	 */
	public static class LoginInfo
	{
		public String userId;
		public String password;
		public boolean rememberPass;
		public boolean autoLogin;
	}

	/**
	 * 是否登录
	 * @param context
	 * @return
	 */
	public static boolean isLogin(Context context)
	{
		// Login counts as present only when a user record can be read back and neither its id nor
		// its token is empty by StringUtils.isEmpty; a missing or unreadable record gives false.
		boolean bRet = false;

		UserInfo userinfo = getUserInfo(context);
		if (userinfo != null && !StringUtils.isEmpty(userinfo.getId()) && !StringUtils.isEmpty(userinfo.getToken()))
		{
			bRet = true;
		}

		return bRet;
	}

	/**
	 * 存储登录信息
	 * @param context
	 * @param logInfo
	 */
	public static void saveLoginInfo(Context context, LoginInfo logInfo)
	{
		if (logInfo != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				// JSONObject.put with a null value removes the key, so a null userId or password
				// is not stored and reads back through optString as an empty string.
				json.put("userId", logInfo.userId);
				json.put("password", logInfo.password);
				json.put("rememberPass", logInfo.rememberPass);
				json.put("autoLogin", logInfo.autoLogin);

				saveLoginInfo_JSON(context, json);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void saveLoginInfo_JSON(Context context, JSONObject logInfo)
	{
		if (logInfo != null)
		{
			SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			try
			{
				// If encryption throws, the exception is printed and commit still runs with no new
				// value put, so the previously stored record stays in place.
				editor.putString(LOGIN_INFO, DESTools.encryptDES(logInfo.toString()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			editor.commit();
		}
		else
		{
			SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			try
			{
				// Null input stores an empty string, which getLoginInfo_JSON treats as no record,
				// so getLoginInfo then returns null.
				editor.putString(LOGIN_INFO, "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			editor.commit();
		}
	}

	/**
	 * 读取登录信息
	 */
	public static LoginInfo getLoginInfo(Context context)
	{
		LoginInfo info = null;

		JSONObject json = getLoginInfo_JSON(context);
		if (json != null)
		{
			info = new LoginInfo();
			// optString and optBoolean fall back to an empty string and false for missing keys, so
			// a record missing some fields still yields a LoginInfo.
			info.userId = json.optString("userId");
			info.password = json.optString("password");
			info.rememberPass = json.optBoolean("rememberPass");
			info.autoLogin = json.optBoolean("autoLogin");
		}

		return info;
	}

	public static JSONObject getLoginInfo_JSON(Context context)
	{
		JSONObject loginData = null;

		SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);
		String data = settings.getString(LOGIN_INFO, "");
		// An empty value means no record was ever saved or it was cleared; decryption is tried
		// only on non-empty data.
		if (!StringUtils.isEmpty(data))
		{
			try
			{
				String strJSON = DESTools.decryptDES(data);
				if (!StringUtils.isEmpty(strJSON))
				{
					loginData = new JSONObject(strJSON);
				}
			}
			catch (Exception e)
			{
				// A decryption or JSON parse failure is printed and treated like no record, so
				// null is returned.
				e.printStackTrace();
			}
		}

		return loginData;
	}

	public static void clearLoginInfo(Context context)
	{
		// Only the password is blanked; userId, rememberPass and autoLogin are written back
		// unchanged. When no record is stored, nothing is written.
		LoginInfo info = getLoginInfo(context);
		if (info != null)
		{
			info.password = "";
			saveLoginInfo(context, info);
		}
	}

	/**
	 * 刷新用户信息
	 * @param userInfo
	 */
	public static void saveUserInfo(Context context, UserInfo userInfo)
	{
		if (userInfo != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				// Fields are stored under the same keys that getUserInfo reads back, so a new
				// field needs a matching line in both methods.
				json.put("id", userInfo.getId());
				json.put("token", userInfo.getToken());
				json.put("nickName", userInfo.getNickName());
				json.put("phone", userInfo.getPhone());
				json.put("email", userInfo.getEmail());
				json.put("pic0", userInfo.getPic0());
				json.put("pic1", userInfo.getPic1());
				json.put("birthday", userInfo.getBirthday());
				json.put("sex", userInfo.getSex());
				json.put("cityName", userInfo.getCityName());
				json.put("cityCode", userInfo.getCityCode());
				json.put("provCode", userInfo.getProvCode());
				json.put("regTime", userInfo.getRegTime());
				json.put("status", userInfo.getStatus());

				saveUserInfo_JSON(context, json);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void saveUserInfo_JSON(Context context, JSONObject userInfo)
	{
		if (userInfo != null)
		{
			SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			try
			{
				// As in saveLoginInfo_JSON, an encryption failure commits nothing new and leaves
				// the old profile stored.
				editor.putString(USER_INFO, DESTools.encryptDES(userInfo.toString()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			editor.commit();
		}
		else
		{
			SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			try
			{
				editor.putString(USER_INFO, "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			editor.commit();
		}
	}

	/**
	 * 获取UserInfo
	 * @param context
	 * @return
	 */
	public static UserInfo getUserInfo(Context context)
	{
		// Returns null when getUserInfo_JSON finds no readable record. Otherwise each field is
		// read with optString, so missing keys become empty strings.
		UserInfo userInfo = null;

		JSONObject json = getUserInfo_JSON(context);
		if (json != null)
		{
			userInfo = new UserInfo();
			userInfo.setId(json.optString("id"));
			userInfo.setToken(json.optString("token"));
			userInfo.setNickName(json.optString("nickName"));
			userInfo.setPhone(json.optString("phone"));
			userInfo.setEmail(json.optString("email"));
			userInfo.setPic0(json.optString("pic0"));
			userInfo.setPic1(json.optString("pic1"));
			userInfo.setBirthday(json.optString("birthday"));
			userInfo.setSex(json.optString("sex"));
			userInfo.setCityName(json.optString("cityName"));
			userInfo.setCityCode(json.optString("cityCode"));
			userInfo.setProvCode(json.optString("provCode"));
			userInfo.setRegTime(json.optString("regTime"));
			userInfo.setStatus(json.optString("status"));
		}

		return userInfo;
	}

	public static JSONObject getUserInfo_JSON(Context context)
	{
		JSONObject loginData = null;

		SharedPreferences settings = context.getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);
		String data = settings.getString(USER_INFO, "");
		if (!StringUtils.isEmpty(data))
		{
			try
			{
				String strJSON = DESTools.decryptDES(data);
				if (!StringUtils.isEmpty(strJSON))
				{
					loginData = new JSONObject(strJSON);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return loginData;
	}

	/**
	 * 刷新Token
	 * @param context
	 * @param newToken
	 */
	public static void updateToken(Context context, String newToken)
	{
		// With no stored user, the new token is not saved anywhere. To change this one field, the
		// whole profile is rebuilt and re-encrypted.
		UserInfo user = getUserInfo(context);
		if (user != null)
		{
			user.setToken(newToken);

			saveUserInfo(context, user);
		}
	}

	/**
	 * Calls XGPushManager.registerPush and then ToolUtil.sendMessageBroadcast with false. It then
	 * writes an empty USER_INFO string, so isLogin returns false from then on. Finally it passes
	 * null to the application's device list and device setters, while the login settings record is
	 * left as it was.
	 */
	public static void clearUserInfo(Context context)
	{
		//注销推送
		XGPushManager.registerPush(context, "*");
		//通知设备也消失
		ToolUtil.sendMessageBroadcast(context, false);
		//清除内存中的数据
		saveUserInfo_JSON(context, null);
		((MainApplication) context.getApplicationContext()).setDeviceList(null);
		((MainApplication) context.getApplicationContext()).setDevice(null);
	}
}
