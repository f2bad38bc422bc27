/*
 * Wraps the server endpoints for device settings: location mode, class-mode schedules, sleep mode,
 * alarms and the friend list. Every method takes the same path: build the URL from the base_url
 * resource plus one of three path constants and an endpoint name, and fill a parameter map with
 * the logged-in user's id and token from LoginUtils and the target id. It then sends the map
 * through MyHttpHelper.doRequestForString and parses the JSON reply. Setters and the delete return
 * a DeviceTaskResult holding result, description and messageSeq as the task id, while getters fill
 * a type-specific result. An empty reply or malformed JSON gives null.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.Contact;
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceAlarmResult;
import com.galvonex.qinzaina.model.DeviceClass;
import com.galvonex.qinzaina.model.DeviceClassResult;
import com.galvonex.qinzaina.model.DeviceSleep;
import com.galvonex.qinzaina.model.DeviceSleepResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.LocTypeResult;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备设置
 *
 */
public class DeviceSettingAccessor {

	/**
	 * Path prefixes appended to base_url; settings, alarms and friends live under separate
	 * prefixes, e.g. base_url + "/devcalarm/02/alarmlist" for the alarm list.
	 */
	private static final String DEVICE_SETTING_PATH = "/devc/02/";
	private static final String ALARM_PATH = "/devcalarm/02/";
	private static final String FRIEND_PATH = "/friends/01/";

	/**
	 * 设置设备位置模式
	 * 
	 * @param context
	 * @param deviceId 
	 * @param locType 设备位置模式
	 * @return
	 */
	public static DeviceTaskResult setLocationMode(Activity context, String deviceId, String locType) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = DEVICE_SETTING_PATH + "setloctype";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		params.put("deviceId", deviceId);
		params.put("locType", locType);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		
		// POST request; StringUtils.isEmpty on the reply decides whether parsing happens, and a
		// reply it rejects makes the method return null instead of a result with an error code.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, params);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		try {
			//----------------------------	{"data":{"messageSeq":"44"},"description":"调用成功","result":"00"}
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字符串,result,description,data{}
				DeviceTaskResult result = new DeviceTaskResult();
				// The server's status and description are copied whatever their value; callers
				// must inspect the result object to tell success from a server-side error.
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				
				// messageSeq is read only when data is a JSON object, so a reply without it leaves
				// the task id unset.
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null)
					result.setTaskID(dataJSON.optString("messageSeq"));

				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * 读取配置设备位置模式
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static LocTypeResult getLocationMode(Activity context,String deviceId){
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = DEVICE_SETTING_PATH + "getloctype";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		
		// GET request to getloctype with the same user id, token and device id as the setter.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}

		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字符串,result,description,data{}
				LocTypeResult result = new LocTypeResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));

				// Mode fields are read only when data is an object; optInt gives 0 for a missing
				// or non-numeric safeMode or savePowerMode, and savePowerMode is stored through
				// setLowPower.
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null) {
					result.setId(dataJSON.optString("id"));
					result.setLocType(dataJSON.optString("locType"));
					result.setSyncStatus(dataJSON.optString("syncStatus"));
					result.setSafeMode(dataJSON.optInt("safeMode"));
					result.setLowPower(dataJSON.optInt("savePowerMode"));
				}
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * 读取 上课模式
	 * 
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static DeviceClassResult getClassMode(Activity context, String deviceId) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = DEVICE_SETTING_PATH + "disturblist";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		// GET request to disturblist; the reply holds an array of schedules plus a syncStatus at
		// top level.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);

		if (StringUtils.isEmpty(strResult)) {
			return null;
		}

		try {    //{"result":"00","description":"调用成功","syncStatus":"00","data":[{},{}]}
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				DeviceClassResult result = new DeviceClassResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				result.setSync(resultJSON.optString("syncStatus"));
				
				// No result code is checked before parsing, and the class list is set whenever
				// data is an array, even an empty one; only a missing or non-array data leaves it
				// unset.
				JSONArray dataJSONArray = resultJSON.optJSONArray("data");
				if (dataJSONArray != null) {
					List<DeviceClass> dataList = new ArrayList<DeviceClass>();
					
					for (int i = 0; i < dataJSONArray.length(); i++) {
						// getJSONObject throws when an entry is not an object, which drops the
						// whole reply and returns null instead of skipping that entry.
						JSONObject dataJSON = dataJSONArray.getJSONObject(i);
						DeviceClass item = new DeviceClass();
						item.id = dataJSON.optString("id");
						item.name = dataJSON.optString("name");
						item.nodisturbDays = dataJSON.optString("nodisturbDays");
						item.timeBegin = dataJSON.optString("timeBegin");
						item.timeEnd = dataJSON.optString("timeEnd");
						// isOpen uses optInt, so a missing or non-numeric flag reads as 0.
						item.isOpen = dataJSON.optInt("isOpen");
						dataList.add(item);
					}
					result.setClassList(dataList);
				}
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * 设置上课
	 * 
	 * @param context
	 * @param deviceId
	 * @param list
	 * @return
	 */
	public static DeviceTaskResult setClassMode(Activity context, String deviceId, List<DeviceClass> list) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = DEVICE_SETTING_PATH + "savedisturb";
		String url = strUrl + sId;
		
		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		// The schedules are sent as JSON text in the disturbList field, produced by
		// getClassModeToJsonArray with the same keys getClassMode reads.
		params.put("disturbList", getClassModeToJsonArray(list).toString());
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, params);

		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				DeviceTaskResult result = new DeviceTaskResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null) {
					result.setTaskID(dataJSON.optString("messageSeq"));
				}
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Builds one object per DeviceClass in list order. isOpen goes out as a string, e.g. 1 becomes
	 * "1", and getClassMode reads it back with optInt, which accepts numeric strings. A
	 * JSONException discards the array and returns null.
	 */
	private static JSONArray getClassModeToJsonArray(List<DeviceClass> list){
		JSONArray jsonArray ;
		JSONObject cellObject;
		try {
			jsonArray = new JSONArray();
			for (int i=0;i<list.size();i++){
				DeviceClass item = list.get(i);
				cellObject = new JSONObject();
				cellObject.put("id", item.id);
				cellObject.put("name", item.name);
				cellObject.put("timeBegin", item.timeBegin);
				cellObject.put("timeEnd", item.timeEnd);
				cellObject.put("nodisturbDays", item.nodisturbDays);
				cellObject.put("isOpen", String.valueOf(item.isOpen));
				jsonArray.put(cellObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray =null;
		}
		return jsonArray;
	}

	
	/**
	 * 读取配置设备睡眠模式
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static DeviceSleepResult getSleepMode(Activity context,String deviceId){
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = DEVICE_SETTING_PATH + "getsleep";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		
		// GET request to getsleep; like getClassMode, the reply carries a top-level syncStatus and
		// a data array.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}

		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字符串,result,description,data[]
				DeviceSleepResult result = new DeviceSleepResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				result.setSync(resultJSON.optString("syncStatus"));

				// As with class mode, the sleep list is set for any data array, including an empty
				// one, and no result code is checked first.
				JSONArray dataJSONArray = resultJSON.optJSONArray("data");
				if (dataJSONArray != null) {
					List<DeviceSleep> dataList = new ArrayList<DeviceSleep>();
					
					for (int i = 0; i < dataJSONArray.length(); i++) {
						// getJSONObject throws on a non-object entry, so one bad entry turns the
						// whole call into a null return.
						JSONObject dataJSON = dataJSONArray.getJSONObject(i);
						DeviceSleep item = new DeviceSleep();
						
						// No id is read for sleep entries, unlike class and alarm entries, and
						// setSleepMode sends none back either.
						item.name = dataJSON.optString("name");
						item.sleepDays = dataJSON.optString("sleepDays");
						item.sleepTimeBegin = dataJSON.optString("sleepTimeBegin");
						item.sleepTimeEnd = dataJSON.optString("sleepTimeEnd");
						item.isOpen = dataJSON.optInt("isOpen");
						dataList.add(item);
					}
					result.setSleepList(dataList);
				}
				
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * 设置设备睡眠模式
	 */
	public static DeviceTaskResult setSleepMode(Activity context, String deviceId, DeviceSleep item) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = DEVICE_SETTING_PATH + "savesleep";
		String url = strUrl + sId;
		
		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		// A single sleep setting is sent as flat form fields rather than a JSON array; item is
		// dereferenced for every field, so it must not be null.
		params.put("sleepTimeBegin", item.sleepTimeBegin);
		params.put("sleepTimeEnd", item.sleepTimeEnd);
		params.put("sleepDays", item.sleepDays);
		params.put("name", item.name);
		// Concatenation with an empty string turns the int flag into text, e.g. 1 becomes "1".
		params.put("isOpen", item.isOpen + "");
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, params);

		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				DeviceTaskResult result = new DeviceTaskResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null) {
					result.setTaskID(dataJSON.optString("messageSeq"));
				}
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}	
	
	/**
	 * 读取闹钟列表
	 * 
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static DeviceAlarmResult getAlarmList(Activity context,
			String deviceId) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = ALARM_PATH + "alarmlist";
		String url = strUrl + sId;

			// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		// GET request to alarmlist under the alarm prefix, with user id, token and device id.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);

		if (StringUtils.isEmpty(strResult)){
			return null;
		}
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字节串
				DeviceAlarmResult result = new DeviceAlarmResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				result.setSync(resultJSON.optString("syncStatus"));

				JSONArray dataJSONs = resultJSON.optJSONArray("data");
				// Unlike the class and sleep lists, the alarm list is set only for a non-empty
				// data array, so an empty array leaves it unset, as in the contact reader.
				if (dataJSONs != null && dataJSONs.length() > 0){
					ArrayList<DeviceAlarm> alarmList = new ArrayList<DeviceAlarm>();
					for (int i = 0; i < dataJSONs.length(); i++) {
						JSONObject dataJSON = dataJSONs.optJSONObject(i);
						DeviceAlarm alarm = new DeviceAlarm();
						alarm.name = dataJSON.optString("name");
						alarm.id = dataJSON.optString("id");
						// status is read with optInt, so a missing value becomes 0;
						// getAlarmToJsonArray sends it back as a string.
						alarm.status = dataJSON.optInt("status");
						alarm.alarmDays = dataJSON.optString("alarmDays");
						alarm.alarmTime = dataJSON.optString("alarmTime");
						alarmList.add(alarm);
					}
					result.setAlarmList(alarmList);
				}
				return result;
			}
		} catch (JSONException e) {
		}

		return null;
	}

	/**
	 * 设置闹钟 demo: {"data":{"messageSeq":"63"},"description":"调用成功",
	 * "result":"00"}
	 * 
	 * @param context
	 * @param deviceId
	 * @param list
	 * @return
	 */
	public static DeviceTaskResult setAlarm(Activity context, String deviceId,
			List<DeviceAlarm> list) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = ALARM_PATH + "savealarm";
		String url = strUrl + sId;
		
		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceId", deviceId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		// Alarms are posted as JSON array text in the alarmList field, built with the same keys
		// getAlarmList reads.
		params.put("alarmList", getAlarmToJsonArray(list).toString());
		
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, params);
		if (StringUtils.isEmpty(strResult))
			return null;

		try {
			//----------------------------	{"data":{"messageSeq":"44"},"description":"调用成功","result":"00"}
			JSONObject resultJSON = new JSONObject(strResult);		
			if (resultJSON != null ) {// 创建JSONObject，用于解析JSON字符串,result,description,data{}
				DeviceTaskResult result = new DeviceTaskResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null)
					result.setTaskID(dataJSON.optString("messageSeq"));
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Serialises each DeviceAlarm in list order; status is written as a string, e.g. 0 becomes
	 * "0". On JSONException the partial array is dropped and null is returned.
	 */
	private static JSONArray getAlarmToJsonArray(List<DeviceAlarm> list){
		JSONArray jsonArray ;
		JSONObject cellObject;
		try {
			jsonArray = new JSONArray();
			for (int i=0;i<list.size();i++){
				DeviceAlarm alarm = list.get(i);
				cellObject = new JSONObject();
				cellObject.put("id", alarm.id);
				cellObject.put("name", alarm.name);
				cellObject.put("alarmTime", alarm.alarmTime);
				cellObject.put("alarmDays", alarm.alarmDays);
				cellObject.put("status", String.valueOf(alarm.status));
				jsonArray.put(cellObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray =null;
		}
		return jsonArray;
	}
	
	/**
	 * 获取 亲友(朋友)
	 * 
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static BaseListResult<Contact> getFirendList(Activity context, String deviceId) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = FRIEND_PATH + "getfriends";
		String url = strUrl + sId;

			// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at",  LoginUtils.getUserInfo(context).getToken());
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		params.put("deviceId", deviceId);
		// GET request to getfriends under the friends prefix, sending the device id with the user
		// id and token.
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);

		if (StringUtils.isEmpty(strResult)){
			return null;
		}

		try {	//	{"result":"00","description":"查询列表成功","data":[{}]}
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {
				BaseListResult<Contact> result = new BaseListResult<Contact>();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));

				// The friend list is set whenever data is an array, even an empty one; a missing
				// data key leaves it unset.
				JSONArray dataJSONArray = resultJSON.optJSONArray("data");
				if (dataJSONArray != null) {
					ArrayList<Contact> dataList = new ArrayList<Contact>();
					
					for (int i = 0; i < dataJSONArray.length(); i++) {
						// getJSONObject throws on a non-object entry, making the whole call return
						// null.
						JSONObject dataJSON = dataJSONArray.getJSONObject(i);
						
						Contact data = new Contact();
						data.setId(dataJSON.optString("id"));
						// friendMobile is stored as the contact's phone and nickName as its name,
						// so server and model field names differ here.
						data.setPhone(dataJSON.optString("friendMobile"));
						data.setName(dataJSON.optString("nickName"));
						data.setSyncStatus(dataJSON.optString("syncStatus"));
						dataList.add(data);
					}
					result.setList(dataList);
				}
				return result;
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * 删除 亲友(朋友)
	 * @param context
	 * @param friendId
	 * @return
	 */
	public static DeviceTaskResult deleteFirend(Activity context, String friendId) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = FRIEND_PATH + "delete";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at", LoginUtils.getUserInfo(context).getToken());
		// The friend is identified by friendId alone; no device id is sent, and the request goes
		// out as a GET.
		params.put("friendId", friendId);
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_GET, params);
		if (StringUtils.isEmpty(strResult))
			return null;

		try {
			//----------------------------	{"data":{"messageSeq":"44"},"description":"调用成功","result":"00"}
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字符串,result,description,data{}
				DeviceTaskResult result = new DeviceTaskResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				// A delete reply may also carry messageSeq, which becomes the task id when data is
				// an object.
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null)
					result.setTaskID(dataJSON.optString("messageSeq"));

				return result;
			}
		} catch (JSONException e) {
		}

		
		return null;
	}

	/**
	 * 更新 亲友(朋友) 
	 * @param context
	 * @param firend
	 * @return
	 */
	public static DeviceTaskResult updateFirend(Activity context, Contact firend) {
		String strUrl = context.getResources().getString(R.string.base_url);
		String sId = FRIEND_PATH + "update";
		String url = strUrl + sId;

		// 创建代表请求的对象,将参数封入Map里
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("at", LoginUtils.getUserInfo(context).getToken());
		// Only id and nickName are taken from the Contact; its phone is not sent, so this call
		// changes the name alone.
		params.put("friendId", firend.getId());
		params.put("nickName", firend.getName());
		params.put("userId", LoginUtils.getUserInfo(context).getId());
		String strResult = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, params);
		if (StringUtils.isEmpty(strResult))
			return null;

		try {
			//----------------------------	{"data":{"messageSeq":"44"},"description":"调用成功","result":"00"}
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON != null) {// 创建JSONObject，用于解析JSON字符串,result,description,data{}
				DeviceTaskResult result = new DeviceTaskResult();
				result.setResult(context, resultJSON.optString("result"));
				result.setDescription(resultJSON.optString("description"));
				// As in the other setters, the task id is set only when data is present as an
				// object.
				JSONObject dataJSON = resultJSON.optJSONObject("data");
				if (dataJSON != null)
					result.setTaskID(dataJSON.optString("messageSeq"));

				return result;
			}
		} catch (JSONException e) {
		}

		
		return null;
	}

}
