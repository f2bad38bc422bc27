/*
 * Sends the account requests to the server (SMS verification code, registration, login, password
 * change, password reset and feedback) and turns each JSON reply into a result object. Every
 * method follows the same path: it joins the base_url string resource, a path prefix and an action
 * name into a URL, and fills a string map with the parameters. It then passes both to
 * MyHttpHelper.doRequestForString and parses the returned text with org.json. An empty reply or
 * one that fails to parse yields null, so callers must handle null apart from a server-reported
 * failure. Only modifyPassword touches stored login state: it reads the saved token through
 * LoginUtils and writes back any new token the server returns.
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
 *用户信息相关请求

 */
public class UserAccessor {
    /**
     * Prefix for account actions, placed between the base URL and the action name, e.g. base +
     * "/user/01/" + "login".
     */
    private static final String USER_PATH = "/user/01/";
    /**
     * Prefix for verification-code actions; getSmsCode appends "send" to it.
     */
    private static final String SMSCODE_PATH = "/valicode/01/";


    /**
     * 获取短信验证码
     *
     * @param context
     * @param phone   //手机号
     * @param type    //验证码类型
     * @return
     */
    public static BaseResult getSmsCode(Activity context, String phone, String type) {
        // The server root is read from string resources on each call, and every method here builds
        // its URL the same way.
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl + SMSCODE_PATH + "send";
        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("phone", phone);
        reqMap.put("type", type);

        // This is the only GET request in the class; the other methods POST their parameter maps.
        String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, reqMap);

        BaseResult result;
        // A reply that StringUtils.isEmpty rejects becomes null rather than a BaseResult, so the
        // caller sees no description or result code.
        if (StringUtils.isEmpty(strResult)) {
            result = null;
        } else {
            try {
                JSONObject resultJSON = new JSONObject(strResult);
                if (null != resultJSON) {
                    result = new BaseResult();
                    // optString returns "" for a missing key, so a reply without "result" or
                    // "description" still produces an object with empty values.
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));
                } else
                    result = null;
            } catch (JSONException e) {
                // A reply that isn't valid JSON is reported the same way as an empty one: the
                // caller gets null.
                result = null;
            }
        }
        return result;
    }


    /**
     * 新用户注册
     *
     * @param context
     * @param register //手机号 ，密码，验证码
     * @return
     */
    public static RegisterResult register(Activity context, RegisterRequest register) {
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl + USER_PATH + "register";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("phone", register.getPhone());
        // The password is not sent as typed; it first goes through MD5Util.getStringMD5, just as
        // in login and the two password methods.
        reqMap.put("passwd", MD5Util.getStringMD5(register.getPassword()));
        reqMap.put("valicode", register.getVericode());


        // Phone, transformed password and verification code are posted together in one request.
        String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);

        RegisterResult result;
        if (StringUtils.isEmpty(strResult)) {
            result = null;
        } else {
            try {
                JSONObject resultJSON = new JSONObject(strResult);
                if (null != resultJSON) {
                    result = new RegisterResult();
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));

                    // In the register reply "data" is read as an array, while login reads it as an
                    // object; only the first element is used.
                    JSONArray dataJSON = resultJSON.optJSONArray("data");
                    // A missing or empty array still returns the result with the result code and
                    // description, but with id, phone, regTime and status left unset.
                    if (null != dataJSON && dataJSON.length() > 0) {
                        // getJSONObject(0) throws JSONException if the first element is not an
                        // object, which is caught below and turns the whole result into null.
                        result.setId(dataJSON.getJSONObject(0).optString("id"));
                        result.setPhone(dataJSON.getJSONObject(0).optString("phone"));
                        result.setRegTime(dataJSON.getJSONObject(0).optString("regTime"));
                        result.setStatus(dataJSON.getJSONObject(0).optString("status"));
                    }
                } else
                    result = null;
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }


    /**
     * 登录
     *
     * @param context
     * @param phone
     * @param password
     * @return
     */

    public static LoginResult login(Activity context, String phone, String password) {
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl + USER_PATH + "login";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("phone", phone);

        // The password goes through the same transform used at registration, so both requests send
        // it in one form.
        reqMap.put("passwd", MD5Util.getStringMD5(password));

        String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);

        LoginResult result;
        if (StringUtils.isEmpty(strResult)) {
            result = null;
        } else {
            try {
                JSONObject resultJSON = new JSONObject(strResult);
                if (null != resultJSON) {
                    result = new LoginResult();
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));

                    // Here "data" is a single object holding the user's profile and token.
                    JSONObject dataJSON = resultJSON.optJSONObject("data");
                    // The UserInfo is built in every case, but setData is only reached when "data"
                    // exists, so a reply without it leaves the result's data unset.
                    UserInfo data = new UserInfo();
                    if (null != dataJSON) {
                        data.setId(dataJSON.optString("id"));
                        data.setToken(dataJSON.optString("token"));
                        data.setPhone(dataJSON.optString("phone"));
                        // Server key names differ from the setters in places: "name" fills
                        // nickName, and "picName0"/"picName1" fill pic0/pic1.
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
                } else
                    result = null;
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;

    }


    /* 修改密码
    * @param context
    * @param id
    * @param newPassword
    * @return*/

    public static BaseResult modifyPassword(Activity context, String id, String oldPassword, String newPassword) {
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl + USER_PATH + "modifypasswd";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("id", id);
        reqMap.put("passwd", MD5Util.getStringMD5(newPassword));
        // Old and new passwords pass through the same transform, so the server receives them in
        // the same form as the one stored at registration.
        reqMap.put("oldpasswd", (MD5Util.getStringMD5(oldPassword)));
        // The token is taken from the saved login info and sent as "at", so a user must have
        // logged in (see login) before this call.
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);

        BaseResult result;
        if (StringUtils.isEmpty(strResult)) {
            result = null;
        } else {
            try {
                JSONObject resultJSON = new JSONObject(strResult);
                if (null != resultJSON) {
                    result = new BaseResult();
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));

                    // When the reply carries a "data" object, its token is saved through
                    // LoginUtils.updateToken whatever the result code says, so later requests use
                    // the new token.
                    JSONObject dataJSON = resultJSON.optJSONObject("data");
                    if (null != dataJSON) {
                        String token = dataJSON.optString("token");
                        LoginUtils.updateToken(context, token);
                    }//更新token
                } else
                    result = null;
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;

    }


    /**
     * 重置密码
     *
     * @param context
     * @param phone
     * @param newPassword
     * @return
     */
    public static BaseResult resetPassword(Activity context, String phone, String newPassword, String valicode) {
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl + USER_PATH + "resetpasswd";

        // A reset is checked by phone plus verification code, not by the token and old password
        // that modifyPassword sends.
        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("phone", phone);
        reqMap.put("passwd", MD5Util.getStringMD5(newPassword));
        reqMap.put("valicode", valicode);

        String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);

        BaseResult result;
        if (StringUtils.isEmpty(strResult)) {
            result = null;
        } else {
            try {
                JSONObject resultJSON = new JSONObject(strResult);
                if (null != resultJSON) {
                    result = new BaseResult();
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));
                } else
                    result = null;
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;

    }


    /**
     * 意见反馈
     *
     * @param context
     * @param phone
     * @param content
     * @return
     */

    public static BaseResult userFeedback(Activity context, String phone, String content) {
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl + USER_PATH + "feedback";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("phone", phone);
        reqMap.put("content", content);
        // This method always sends the constant "2" as backType; callers can't choose another
        // value.
        reqMap.put("backType", "2");
        String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);

        BaseResult result;
        if (StringUtils.isEmpty(strResult)) {
            result = null;
        } else {
            try {
                JSONObject resultJSON = new JSONObject(strResult);
                if (null != resultJSON) {
                    result = new BaseResult();
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));

                } else
                    result = null;
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }


}
