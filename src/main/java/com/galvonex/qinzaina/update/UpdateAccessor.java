/*
 * Posts the device's IMSI, model, a fixed category and the installed version name to the
 * update-check endpoint, then turns the JSON reply into an UpdateResult that carries an
 * UpdateInfo. The network request blocks, so callers such as the background task in UpdateUtil run
 * it off the main thread.
 */
package com.galvonex.qinzaina.update;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.http.MyHttpHelper;
import com.galvonex.qinzaina.tools.PhoneUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccessor {
	
	/**
	 * 获取程序更新
	 */
	public static UpdateResult getAppUpdate(Activity context) {
		// 返回的结果
		UpdateResult result = null;
		// Network
		String url = context.getResources().getString(R.string.base_url) + "/version/01/check";
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("imsi", PhoneUtil.getImsi(context));
		reqMap.put("category", "1");
		reqMap.put("phonemodel", PhoneUtil.getModel());
		// 获取程序的版本信息
		PackageManager pg = context.getPackageManager();
		try {
			// If the package lookup fails, the version key is left out and the request still goes
			// out.
			String versionName = pg.getPackageInfo(context.getPackageName(), 0).versionName;
			reqMap.put("version", versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String jsonString = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, reqMap);
		// A null or empty body, a parse error, or a reply without a non-empty data object all end
		// in null, so a non-null return always has its info set.
		if (jsonString != null && !"".equals(jsonString)) {
			try {
				JSONObject resultJSON = new JSONObject(jsonString);
				if (resultJSON != null) {
					result = new UpdateResult();
					result.setResult(context,resultJSON.optString("result"));
					result.setDescription(resultJSON.optString("description"));
					JSONObject dataJSON = resultJSON.optJSONObject("data");
					if (dataJSON != null && dataJSON.length() > 0) {
						UpdateInfo info = new UpdateInfo();
						info.version = dataJSON.optString("version");
						info.description = dataJSON.optString("desc");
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
		// 没有更新数据时返回null
		return null;
	}
	
}
