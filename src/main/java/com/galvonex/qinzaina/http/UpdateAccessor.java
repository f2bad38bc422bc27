/*
 * Asks the server whether a newer app version exists and turns the JSON reply into an
 * UpdateResult. It posts the device IMSI, the model, a fixed category and the installed version
 * name, then reads result, description and a data object that holds the update details.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.UpdateInfo;
import com.galvonex.qinzaina.model.UpdateResult;
import com.galvonex.qinzaina.tools.PhoneUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app升级接口
 */
public class UpdateAccessor {

    public static UpdateResult getAppUpdate(Activity context) {
        String baseUrl = context.getResources().getString(R.string.base_url);
        String url = baseUrl+"/version/01/check";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("imsi", PhoneUtil.getImsi(context));
        reqMap.put("category", "1");
        reqMap.put("phonemodel", PhoneUtil.getModel());
        PackageManager pg = context.getPackageManager();
        // If the package lookup fails, the version field is left out of the request rather than
        // sent empty.
        try {
            PackageInfo pi = pg.getPackageInfo(context.getPackageName(), 0);
            String versionName = pi.versionName;
            reqMap.put("version", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string here means the request failed, got a 401 or had no body; all of these
        // end in null below.
        String jsonString = MyHttpHelper
                .doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);

        if (null != jsonString && !"".equals(jsonString)) {
            try {
                JSONObject resultJSON = new JSONObject(jsonString);
                if (resultJSON != null) {
                    UpdateResult result = new UpdateResult();
                    result.setResult(context, resultJSON.optString("result"));
                    result.setDescription(resultJSON.optString("description"));
                    JSONObject dataJSON = resultJSON.optJSONObject("data");
                    // A result is returned only when data is a non-empty object; a reply with a
                    // result and description but no data also yields null.
                    if(dataJSON!=null&&dataJSON.length()>0){
                        UpdateInfo info = new UpdateInfo();
                        info.version = dataJSON.optString("version");
                        info.description = dataJSON.optString("desc");
                        // optInt gives 0 when isoptional is missing or not a number.
                        info.mustbe = dataJSON.optInt("isoptional");
                        info.downloadUrl = dataJSON.optString("path");
                        result.setInfo(info);
                        return result;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }
}
