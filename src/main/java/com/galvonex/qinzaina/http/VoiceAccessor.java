/*
 * Wraps the voice endpoints under /operator/01/ on the configured base URL: sending a recorded
 * file to a device, resending, and a record request. Each posts form parameters through
 * MyHttpHelper and maps the JSON reply's result and description into a BaseResult. Each returns
 * null when the reply is empty or is not valid JSON.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.base.BaseResult;
import android.util.Base64;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceAccessor {

    private static final String VOICE_PATH = "/operator/01/";

    /**
     * Reads the whole file at mFileName into memory and sends it with the logged-in user's id and
     * token; returns null if the file cannot be opened or read, the request gives no body, or the
     * reply is not JSON.
     */
    public static BaseResult sendVoiceToDevice(Activity context, String mDeviceId, String mFileName) {
        BaseResult baseResult = null;


        try {
            File file = new File(mFileName);
            // The buffer is sized from the file length cast to int; a missing file reports length
            // 0 and then fails on open below with FileNotFoundException.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream inputFile = new FileInputStream(file);
            try {
                inputFile.read(buffer);
            } finally {
                inputFile.close();
            }
            // Encoded with Base64.DEFAULT; the string goes into a form field, which the
            // form entity URL-encodes.
            String base64File = Base64.encodeToString(buffer, Base64.DEFAULT);

            HashMap<String, String> param = new HashMap<String, String>();
            // The user id and the token both come from the stored login, with getUserInfo called
            // once for each field.
            param.put("userId", LoginUtils.getUserInfo(context).getId());
            param.put("deviceId", mDeviceId);
            param.put("at", LoginUtils.getUserInfo(context).getToken());
            param.put("audio", base64File);
            String url = context.getResources().getString(R.string.base_url) + VOICE_PATH + "voicesend";

            String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, param);

            // MyHttpHelper returns an empty string on failure or a 401, which leaves baseResult
            // null.
            if (result != null && !result.equals("")) {
                JSONObject jo = new JSONObject(result);
                baseResult = new BaseResult();
                baseResult.setResult(context, StringUtils.parseString(jo.optString("result")));
                baseResult.setDescription(StringUtils.parseString(jo.optString("description")));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return baseResult;
    }


    /**
     * Posts a parameter map built by the caller as-is to the resend endpoint; nothing in it is
     * added or checked here.
     */
    public static BaseResult sendVoiceToDeviceAgain(Activity context, HashMap<String, String> param) {
        BaseResult baseResult = null;

        String url = context.getResources().getString(R.string.base_url) + VOICE_PATH + "voiceresend";
        String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, param);

        if (result != null && !result.equals("")) {
            try {
                JSONObject jo = new JSONObject(result);
                baseResult = new BaseResult();
                baseResult.setResult(context, StringUtils.parseString(jo.optString("result")));
                baseResult.setDescription(StringUtils.parseString(jo.optString("description")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return baseResult;
    }


    /**
     * Posts the caller's map to the record endpoint and parses the reply the same way as the other
     * two methods.
     */
    public static BaseResult voiceDevice(Activity context, HashMap<String, String> param) {
        BaseResult baseResult = null;

        String url = context.getResources().getString(R.string.base_url) + VOICE_PATH + "record";
        String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, param);

        if (result != null && !result.equals("")) {
            try {
                JSONObject jo = new JSONObject(result);
                baseResult = new BaseResult();
                baseResult.setResult(context, StringUtils.parseString(jo.optString("result")));
                baseResult.setDescription(StringUtils.parseString(jo.optString("description")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return baseResult;
    }
}
