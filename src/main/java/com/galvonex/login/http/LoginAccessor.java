/*
 * Client calls for the account web service: SMS code request, registration, login, profile update,
 * password change, password reset and feedback. Every method builds a URL from the base_url string
 * resource plus a fixed path and action name, puts form fields in a map, sends it through
 * MyHttpHelper (GET for the SMS code, POST for the rest) and parses the reply as JSON. A blank or
 * non-JSON reply yields null, so callers treat null as a network or server failure. Otherwise the
 * returned object carries the reply's result code and description, which callers compare with
 * RESULT_OK. Every password field is filled through getEncryptPW rather than with the raw text.
 */
package com.galvonex.login.http;

import android.app.Activity;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.model.RegisterRequest;
import com.galvonex.qinzaina.model.RegisterResult;
import com.galvonex.qinzaina.model.UserInfo;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.http.MyHttpHelper;
import com.galvonex.qinzaina.tools.MD5Util;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccessor {
	
	/**
	 * Callers compare getResult() with this code to decide success, and any other value is treated
	 * as a failure whose description is shown.
	 */
	public static final String RESULT_OK = "00";
	
	private static String key = "QZN_LOGIN_KEY";
	
	/**
	 * Both paths start and end with a slash and are joined directly between base_url and the
	 * action name, for example base_url + "/user/01/" + "login".
	 */
	private static String user_path = "/user/01/";
	private static String valicode_path = "/valicode/01/";

	
	/**
	 * 获取验证码
	 * @param context
	 * @param phone
	 * @param type
	 * @return
	 */
	public static BaseResult getSmsCode(Activity context,String phone,String type){
		// The base URL is read from resources on every call rather than cached.
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+valicode_path+"send";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("type", type);
		
		// The activity calls these methods from AsyncTask.doInBackground, off the UI thread.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, reqMap);
		// An empty reply returns null before any parsing.
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			// Malformed JSON is swallowed and turned into null, so a caller cannot tell it apart
			// from no reply at all.
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		BaseResult result = new BaseResult();
		// optString gives an empty string for a missing key rather than throwing, so a reply
		// without these keys still produces a result object.
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));

		return result;
	}
	
	/**
	 * 注册
	 * @param context
	 * @param register
	 * @return
	 */
	public static RegisterResult register(Activity context,RegisterRequest register){
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+user_path+"register";
		
		// Only the digest from getEncryptPW goes into the request map, never the plain password.
		String pwMD5 = getEncryptPW(register.getPassword());
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", register.getPhone());
		reqMap.put("passwd", pwMD5);
		reqMap.put("valicode", register.getVericode());
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		RegisterResult result = new RegisterResult();
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));
		
		// Only the first element of the data array is read; an absent or empty array leaves those
		// fields unset, while a failure reading that element returns null for the whole call.
		JSONArray dataJSON = resultJSON.optJSONArray("data");
		if (dataJSON != null && dataJSON.length() > 0) {
			try {
				result.setId(dataJSON.getJSONObject(0).optString("id"));
				result.setPhone(dataJSON.getJSONObject(0).optString("phone"));
				result.setRegTime(dataJSON.getJSONObject(0).optString("regTime"));
				result.setStatus(dataJSON.getJSONObject(0).optString("status"));
			} catch (JSONException e) {
				return null;
			}
		}

		return result;
	}
	
	/**
	 * 登陆
	 * @param context
	 * @param phone
	 * @param password
	 * @return
	 */
	public static LoginResult login(Activity context,String phone,String password){
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+user_path+"login";
		
		String pwMD5 = getEncryptPW(password);
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("passwd", pwMD5);
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		LoginResult result = new LoginResult();
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));
		
		// setData is only called when the reply has a data object; keys are renamed on the way,
		// for example "name" into nickName and "picName0" into pic0.
		JSONObject dataJSON = resultJSON.optJSONObject("data");
		UserInfo data = new UserInfo();
		if (dataJSON != null) {
			data.setId(dataJSON.optString("id"));
			data.setToken(dataJSON.optString("token"));
			
			data.setPhone(dataJSON.optString("phone"));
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
		
		return result;
	}
	
	/**
	 * 用户信息更改
	 * @param context
	 * @param ui
	 * @return
	 */
	public static BaseResult updateUserInfo(Activity context,UserInfo ui){
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+user_path+"update";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		// The update sends only profile fields taken from ui, with no password or token.
		reqMap.put("phone", ui.getPhone());
		reqMap.put("name", ui.getNickName());
		reqMap.put("email", ui.getEmail());
		reqMap.put("picName0", ui.getPic0());
		reqMap.put("picName1", ui.getPic1());
		reqMap.put("birthday", ui.getBirthday());
		reqMap.put("sex", ui.getSex());
		reqMap.put("cityName", ui.getCityName());
		reqMap.put("cityCode", ui.getCityCode());
		reqMap.put("provCode", ui.getProvCode());
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		BaseResult result = new BaseResult();
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));

		return result;
	}
	
	/**
	 * 修改密码
	 * @param context
	 * @param id
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 */
	public static BaseResult modifyPassword(Activity context,String id,String oldPassword,String newPassword){
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+user_path+"modifypasswd";
		
		// Both the old and new passwords are hashed the same way, so the old one is sent in the
		// same form used at login.
		String oldPwMD5 = getEncryptPW(oldPassword);
		String newPwMD5 = getEncryptPW(newPassword);
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("id", id);
		reqMap.put("passwd", newPwMD5);
		reqMap.put("oldpasswd", oldPwMD5);
		// The "at" field carries the token from the user info LoginUtils holds for this context.
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		BaseResult result = new BaseResult();
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));
		
		// When the reply has a data object, its token is stored through updateToken, so later
		// requests use the new one.
		JSONObject dataJSON = resultJSON.optJSONObject("data");
		if (dataJSON != null) {
			String token = dataJSON.optString("token");
			LoginUtils.updateToken(context, token);
		}

		return result;
	}
	
	/**
	 * 重置密码
	 * @param context
	 * @param phone
	 * @param newPassword
	 * @param valicode
	 * @return
	 */
	public static BaseResult resetPassword(Activity context,String phone,String newPassword,String valicode){
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+user_path+"resetpasswd";
		
		// A reset is identified by phone and SMS code instead of the old password or a token.
		String newPwMD5 = getEncryptPW(newPassword);
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("passwd", newPwMD5);
		reqMap.put("valicode", valicode);
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		BaseResult result = new BaseResult();
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));
		
		return result;
	}
	
	/**
	 * 用户反馈
	 * @param context
	 * @param phone
	 * @param content
	 * @return
	 */
	public static BaseResult userFeedback(Activity context,String phone,String content){
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl+user_path+"feedback";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("phone", phone);
		reqMap.put("content", content);
		// Every feedback sent through this method uses backType "2".
		reqMap.put("backType", "2");
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(strResult);
		} catch (JSONException e) {
			return null;
		}
		if (resultJSON == null) {
			return null;
		}
		
		BaseResult result = new BaseResult();
		result.setResult(context, resultJSON.optString("result"));
		result.setDescription(resultJSON.optString("description"));
		
		return result;
	}
	
	/**
	 * Single point where passwords are turned into the string sent to the server; register, login,
	 * modifyPassword and resetPassword all call it, so the same password yields the same value in
	 * each request.
	 */
	public static String getEncryptPW(String text){
		return MD5Util.getStringMD5(text);
	}

}
