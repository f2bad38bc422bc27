/*
 * Static wrappers for the user-account endpoints. Each request method builds a URL from the
 * base_url string resource and a path, fills a parameter map, takes the reply text from
 * MyHttpHelper.doRequestForString and parses it as JSON. The reply's result and description go
 * into a BaseResult or a subclass, and login and register also copy the data payload into their
 * models. When StringUtils.isEmpty reports the reply empty, the method returns null, and callers
 * check the result code against RESULT_OK themselves. Passwords go through getEncryptPW before
 * they enter any request map.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.model.RegisterRequest;
import com.galvonex.qinzaina.model.RegisterResult;
import com.galvonex.qinzaina.model.UserInfo;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.MD5Util;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户接口集合类
 */
public class LoginAccessor {
	private static String key = "QZN_LOGIN_KEY";
	private static String user_path = "/user/01/";
	private static String valicode_path = "/valicode/01/";
	/**
	 * Code for success in a reply's result field, the same "00" that HttpCycle and MessageAccessor
	 * test.
	 */
	public static final String RESULT_OK = "00";

	/**
	 * 获取验证码接口
	 */
	public static BaseResult getSmsCode(Activity context, String phone, String type) {
		// Sends phone and type as GET parameters to the valicode send endpoint; type is passed on
		// as given.
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + valicode_path + "send";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("type", type);
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, reqMap);
		BaseResult result = null;
		// An empty reply returns null, so callers must tell null (no usable answer) apart from a
		// BaseResult whose result code reports failure.
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			// Malformed JSON falls into the empty catch with result still null, so the method
			// returns null in that case too.
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new BaseResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
			}
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * 用户注册接口
	 */
	public static RegisterResult register(Activity context, RegisterRequest register) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + user_path + "register";
		// Only the value from getEncryptPW goes into the request under passwd; the plain password
		// is not sent.
		String pwMD5 = getEncryptPW(register.getPassword());

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", register.getPhone());
		reqMap.put("passwd", pwMD5);
		reqMap.put("valicode", register.getVericode());
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		
		RegisterResult result = null;
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new RegisterResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				// data is read as an array and only its first element is used; an absent or empty
				// array leaves id, phone, regTime and status unset.
				JSONArray dataJSON = resultJSON.optJSONArray("data");
				if (dataJSON != null && dataJSON.length() > 0) {
					result.setId(dataJSON.getJSONObject(0).optString("id"));
					result.setPhone(dataJSON.getJSONObject(0).optString("phone"));
					result.setRegTime(dataJSON.getJSONObject(0).optString("regTime"));
					result.setStatus(dataJSON.getJSONObject(0).optString("status"));
				}
			}
		} catch (JSONException e) {
			// getJSONObject(0) throws when the first element is not an object; resetting result
			// discards the half-filled object, so callers get null rather than a result without
			// its data.
			result = null;
		}
		return result;
	}

	/**
	 * 用户登录接口
	 */
	public static LoginResult login(Activity context, String phone, String password) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + user_path + "login";
		String pwMD5 = getEncryptPW(password);

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("passwd", pwMD5);
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		
		LoginResult result = null;
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			// A reply that does not parse leaves result null, and the method returns null.
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new LoginResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));

				// Here data is read as an object, while register reads it as an array; when it is
				// missing, setData is not called, so a LoginResult can lack user info even when
				// result is "00".
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				UserInfo data = new UserInfo();
				if (dataJSON != null) {
					data.setId(dataJSON.optString("id"));
					data.setToken(dataJSON.optString("token"));
					data.setPhone(dataJSON.optString("phone"));
					// The server's name field is stored as the nick name.
					data.setNickName(dataJSON.optString("name"));
					data.setEmail(dataJSON.optString("email"));
					data.setPic0(dataJSON.optString("picName0"));
					data.setPic1(dataJSON.optString("picName1"));
					data.setBirthday(dataJSON.optString("birthday"));
					data.setSex(dataJSON.optString("sex"));
					data.setCityName(dataJSON.optString("cityName"));
					data.setCityCode(dataJSON.optString("cityCode"));
					data.setProvCode(dataJSON.optString("provCode"));
					data.setRegTime(dataJSON.optString("regTime"));
					data.setStatus(dataJSON.optString("status"));
					result.setData(data);
				}
			}
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * 用户修改个人信息接口
	 */
	public static BaseResult updateUserInfo(Activity context, UserInfo info) {
		// Sends every profile field from info in one request, keyed by phone; unlike
		// modifyPassword, no token is added.
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + user_path + "update";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", info.getPhone());
		reqMap.put("name", info.getNickName());
		reqMap.put("email", info.getEmail());
		reqMap.put("picName0", info.getPic0());
		reqMap.put("picName1", info.getPic1());
		reqMap.put("birthday", info.getBirthday());
		reqMap.put("sex", info.getSex());
		reqMap.put("cityName", info.getCityName());
		reqMap.put("cityCode", info.getCityCode());
		reqMap.put("provCode", info.getProvCode());
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		BaseResult result = null;
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new BaseResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
			}
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * 用户修改密码接口
	 */
	public static BaseResult modifyPassword(Activity context, String id, String oldPassword, String newPassword) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + user_path + "modifypasswd";
		// Both the old and the new password go through getEncryptPW, so neither is sent as plain
		// text.
		String oldPwMD5 = getEncryptPW(oldPassword);
		String newPwMD5 = getEncryptPW(newPassword);

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("id", id);
		reqMap.put("passwd", newPwMD5);
		reqMap.put("oldpasswd", oldPwMD5);
		// getToken is called directly on what LoginUtils.getUserInfo returns, so user info must
		// already be stored before this method runs.
		String token = LoginUtils.getUserInfo(context).getToken();
		reqMap.put("at", token);
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		BaseResult result = null;
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new BaseResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				// Any data object in the reply replaces the stored token through
				// LoginUtils.updateToken, whatever the result code; without one, the old token
				// stays.
				if (dataJSON != null) {
					token = dataJSON.optString("token");
					LoginUtils.updateToken(context, token);
				}
			}
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * 用户重置密码接口
	 */
	public static BaseResult resetPassword(Activity context, String phone, String newPassword, String valicode) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + user_path + "resetpasswd";
		// No token is sent; as in register, the user is identified by phone and valicode.
		String newPwMD5 = getEncryptPW(newPassword);
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("passwd", newPwMD5);
		reqMap.put("valicode", valicode);
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		BaseResult result = null;
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new BaseResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
			}
		} catch (JSONException e) {

		}
		return result;
	}
	
	/**
	 * 用户反馈接口
	 */
	public static BaseResult userFeedback(Activity context, String phone, String content) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + user_path + "feedback";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("content", content);
		// backType is always sent as "2"; callers cannot choose it.
		reqMap.put("backType", "2");
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		BaseResult result = null;
		if (StringUtils.isEmpty(strResult)) {
			return result;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				result = new BaseResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
			}
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * register, login, modifyPassword and resetPassword all transform passwords here, so changing
	 * this method changes what every one of them sends.
	 */
	public static String getEncryptPW(String text) {
		return MD5Util.getStringMD5(text);
	}

}
