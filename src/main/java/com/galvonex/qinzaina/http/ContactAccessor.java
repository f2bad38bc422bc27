/*
 * Talks to the server's phonebook endpoints for one device. getContactList sends a GET and turns
 * the JSON reply into a DeviceContactResult. setContactList serialises DeviceContact items into a
 * JSON array, posts it and returns a DeviceTaskResult. Both build the URL from the base_url string
 * resource plus CONTACT_PATH, and send the logged-in user's id and token from LoginUtils with the
 * device id. A null or empty reply makes either method return null, so callers must read null as
 * "no usable reply".
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.DeviceContact;
import com.galvonex.qinzaina.model.DeviceContactResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录 联系人
 *
 */
public class ContactAccessor {

	/**
	 * Shared path segment: the endpoint name is appended to it and the pair to base_url, e.g.
	 * base_url + "/phonebook/02/list" for reading and base_url + "/phonebook/02/savephonebook" for
	 * saving.
	 */
	private static String CONTACT_PATH = "/phonebook/02/";
	
	/**
	 * 读取 联系人列表
	 * @param context
	 * @param deviceId
	 * @return
	 */
	@SuppressWarnings("null")
	public static DeviceContactResult getContactList(Activity context, String deviceId){

		DeviceContactResult ds = null;
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = CONTACT_PATH + "list";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		// GET request whose reply is a JSON string; the check below turns a null or empty reply
		// into a null return before any parsing is attempted.
		String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);
		
		if (null == result || result.equals(""))
			return null;
		try {
			JSONObject jo = new JSONObject(result);
			ds = new DeviceContactResult();
			// optString yields an empty string for absent keys, so a reply lacking any of these
			// four fields still produces a result object, just with empty values; bakField is
			// stored through setMyRole.
			ds.setResult(context, jo.optString("result"));
			ds.setDescription(jo.optString("description"));
			ds.setSync(jo.optString("syncStatus"));
			ds.setMyRole(jo.optString("bakField"));
			
			// Contacts are parsed only when result is "00"; any other code returns the result with
			// status, description and sync state but no contact list set.
			if ("00".equals(jo.optString("result"))){
				JSONArray dataJson = jo.optJSONArray("data");		
				if (dataJson != null && dataJson.length() > 0){
					
					List<DeviceContact> contactList = new ArrayList<DeviceContact>();
					for (int i=0; i<dataJson.length();i++){
						
						 // optJSONObject returns null for entries that are not objects, and those
						 // entries are skipped, so the list can hold fewer items than the array.
						 JSONObject contactJson = dataJson.optJSONObject(i);
						 if (contactJson != null) {
							 DeviceContact contact = new DeviceContact();
							 contact.id = StringUtils.parseString(contactJson.optString("id"));
							 contact.familyName = StringUtils.parseString(contactJson.optString("familyName"));
							 contact.familyIndex = StringUtils.parseInt(contactJson.optString("familyIndex"));
							 contact.custodyFlg = StringUtils.parseInt(contactJson.optString("custodyFlg"));
							 contact.phone = StringUtils.parseString(contactJson.optString("phone"));
							 contact.isNodisturb =StringUtils.parseInt(contactJson.optString("isNodisturb"));
							 contactList.add(contact);
						 }
					}
					// If data is missing or an empty array this call is never made, so the
					// result's list stays at whatever DeviceContactResult holds by default.
					ds.setContactList(contactList);
				}
			} 
		} catch (JSONException e) {
			// Only the JSONObject constructor can throw in this block, and it runs before ds is
			// assigned, so malformed JSON makes the method return null.
			e.printStackTrace();
		}

		return ds;
	}

	/**
	 * 设置 联系人列表
	 * @param context
	 * @param deviceId 设备ID
	 * @param list
	 * @return
	 */
	public static DeviceTaskResult setContactList(Activity context, String deviceId, List<DeviceContact> list) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = CONTACT_PATH + "savephonebook";
		String url = strUrl + sId;
		
		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		// The whole contact list travels as one form field holding the JSON array text built by
		// getContactToJsonArray.
		params.put("phonebook", getContactToJsonArray(list).toString());
		
		String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, params);

		if (null == result || result.equals(""))
			return null;
		try {
			//----------------------------	{"data":{"messageSeq":"44"},"description":"调用成功","result":"00"}
			JSONObject resultJSON = new JSONObject(result);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字符串,result,description,data{}
				DeviceTaskResult taskResult = new DeviceTaskResult();
				taskResult.setResult(context, resultJSON.optString("result"));
				taskResult.setDescription(resultJSON.optString("description"));
				
				// messageSeq inside data becomes the task id; when data is absent or not an object
				// the result carries only status and description.
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null)
					taskResult.setTaskID(dataJSON.optString("messageSeq"));

				return taskResult;
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Converts each DeviceContact, in list order, to an object with the same keys getContactList
	 * reads back; the int fields go out as strings, e.g. familyIndex 3 becomes "3". A
	 * JSONException from put discards the partial array and returns null.
	 */
	private static JSONArray getContactToJsonArray(List<DeviceContact> list){
		JSONArray jsonArray ;
		JSONObject cellObject;
		try {
			jsonArray = new JSONArray();
			for (int i=0;i<list.size();i++){
				DeviceContact contact = list.get(i);
				cellObject = new JSONObject();
				cellObject.put("id", contact.id);
				cellObject.put("familyName", contact.familyName);
				cellObject.put("familyIndex", String.valueOf(contact.familyIndex));
				cellObject.put("phone", contact.phone);
				cellObject.put("custodyFlg", String.valueOf(contact.custodyFlg));
				cellObject.put("isNodisturb", String.valueOf(contact.isNodisturb));
				jsonArray.put(cellObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray =null;
		}
		return jsonArray;
	}

}
