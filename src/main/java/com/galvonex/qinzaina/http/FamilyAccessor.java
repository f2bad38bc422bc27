/*
 * Client calls for three groups of server endpoints: family members under /userbaby/01/, the
 * device's family phone numbers under /familyphone/02/, and friend contacts under /friends/01/.
 * Every method appends an action name to the base_url resource and one of these prefixes. It puts
 * the current user's token in at, and often the user id, then sends the map with
 * MyHttpHelper.doRequestForString. The JSON reply's result and description go into a result
 * object. Calls that change device numbers or friends return a DeviceTaskResult whose task id
 * comes from data.messageSeq, and every method returns null for an empty or unparseable reply.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.Contact;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.FamilyMember;
import com.galvonex.qinzaina.model.FamilyMemberListResult;
import com.galvonex.qinzaina.model.FamilyNumsResult;
import com.galvonex.qinzaina.model.UserInfo;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccessor {
	public static final String RESULT_OK = "00";
	private static String key = "QZN_DEVICE_KEY";
	
	private static String family_path = "/userbaby/01/";
	private static String family_phone_path = "/familyphone/02/";
	/**
	 * The spelling firend/friends must stay as is: firend is only the field name, while the path
	 * string itself is what the server sees.
	 */
	private static String firend_path = "/friends/01/";

	/**
	 * adminId goes under the lowercase key adminid and the member to remove under id, alongside
	 * the token.
	 */
	public static BaseResult deleteMember(Activity context, String adminId,
			String deleteId) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + family_path + "delete";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("adminid", adminId);
		reqMap.put("id", deleteId);
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_POST, reqMap);

		BaseResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {
				JSONObject resultJSON = new JSONObject(strResult);

				if (resultJSON != null) {
					result = new BaseResult();
					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));
				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

	/**
	 * Same parameter layout as deleteMember, with the member who takes over sent under id; only
	 * the action name differs.
	 */
	public static BaseResult changeAdmin(Activity context, String adminId,
			String transferId) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + family_path + "admintransfer";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("adminid", adminId);
		reqMap.put("id", transferId);
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_POST, reqMap);

		BaseResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {
				JSONObject resultJSON = new JSONObject(strResult);

				if (resultJSON != null) {
					result = new BaseResult();
					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));
				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

	/**
	 * The baby id goes under the lowercase key babyid, unlike the babyId key used by the barrier
	 * calls; the key must match what this endpoint reads.
	 */
	public static FamilyMemberListResult getMemberList(Activity context,
			String babyId, String page, String rows) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + family_path + "list";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("babyid", babyId);
		reqMap.put("page", page);
		reqMap.put("rows", rows);
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_GET, reqMap);

		FamilyMemberListResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {
				JSONObject resultJSON = new JSONObject(strResult);

				if (resultJSON != null) {
					result = new FamilyMemberListResult();
					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					result.setRowCount(resultJSON
							.optString("rowCount"));
					result.setPageCount(resultJSON
							.optString("pageCount"));
					result.setPageIndex(resultJSON
							.optString("pageIndex"));
					result.setPageSize(resultJSON
							.optString("pageSize"));

					JSONArray listJSON = resultJSON
							.optJSONArray("rows");

					// A missing or empty rows array leaves setList uncalled, as in listArea.
					if (listJSON != null && listJSON.length() > 0) {
						ArrayList<FamilyMember> familyList = new ArrayList<FamilyMember>();

						for (int i = 0; i < listJSON.length(); i++) {
							FamilyMember member = new FamilyMember();

							JSONObject memberJSON = listJSON.optJSONObject(i);
							member.setId(memberJSON.optString("id"));
							member.setBabyId(memberJSON.optString("babyId"));
							member.setFamilyName(memberJSON
									.optString("familyName"));
							member.setAdminFlg(memberJSON.optString("adminFlg"));
							member.setDeviceId(memberJSON.optString("deviceId"));
							member.setUserId(memberJSON.optString("userId"));

							// Each member may carry a nested user object; when it is absent the
							// member gets no UserInfo and its phone stays unset.
							JSONObject userJSON = memberJSON
									.optJSONObject("user");
							if (userJSON != null) {
								UserInfo info = new UserInfo();
								info.setNickName(userJSON.optString("name"));
								info.setPhone(userJSON.optString("phone"));
								// The phone is copied onto both the member and its UserInfo, so
								// either can be read afterwards.
								member.setPhone(userJSON.optString("phone"));
								info.setPic0(userJSON.optString("picName0"));
								info.setPic1(userJSON.optString("picName1"));
								info.setSex(userJSON.optString("sex"));

								member.setUserInfo(info);
							}

							familyList.add(member);
						}

						result.setList(familyList);

					}

				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

	/**
	 * Reads the family numbers stored for deviceId on behalf of the current user.
	 */
	public static FamilyNumsResult getFamilyNums(Activity context,
			String deviceId) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + family_phone_path + "getfamilyphone";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("deviceId", deviceId);

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_GET, reqMap);

		FamilyNumsResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {

				JSONObject resultJSON = new JSONObject(strResult);
				if (resultJSON != null) {
					result = new FamilyNumsResult();

					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					JSONObject dataJSON = resultJSON.optJSONObject("data");
					// When data is absent the result carries only result and description, with
					// phoneStr, nameStr and syncStatus unset.
					if (dataJSON != null) {
						String phones = dataJSON.optString("phones");
						String names = dataJSON.optString("names");
						result.setSyncStatus(dataJSON.optString("syncStatus"));
						// phones and names arrive as single strings and are stored unsplit.
						result.setPhoneStr(phones);
						result.setNameStr(names);
					}

				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

	/**
	 * names and phones are sent exactly as given, each as one string, with no checks on their
	 * contents here.
	 */
	public static DeviceTaskResult setFamilyNums(Activity context,
			String deviceId, String names, String phones) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + family_phone_path + "add";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("deviceId", deviceId);
		reqMap.put("names", names);
		reqMap.put("phones", phones);

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_POST, reqMap);

		DeviceTaskResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {

				JSONObject resultJSON = new JSONObject(strResult);
				if (resultJSON != null) {
					result = new DeviceTaskResult();

					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					JSONObject dataJSON = resultJSON.optJSONObject("data");
					if (dataJSON != null) {
						// The reply does not return the saved numbers; it returns messageSeq,
						// which is stored as the task id.
						result.setTaskID(dataJSON.optString("messageSeq"));
					}

				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

	/**
	 * Lists the friend contacts stored for deviceId, returned as a generic BaseListResult of
	 * Contact.
	 */
	public static BaseListResult<Contact> getFirendNums(Activity context,
			String deviceId) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + firend_path + "getfriends";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("deviceId", deviceId);

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_GET, reqMap);

		BaseListResult<Contact> result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {

				JSONObject resultJSON = new JSONObject(strResult);

				if (resultJSON != null) {
					result = new BaseListResult<Contact>();
					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					JSONArray dataJSONArray = resultJSON
							.optJSONArray("data");

					// Unlike getMemberList, there is no length check, so an empty data array still
					// yields an empty list; only a missing array leaves setList uncalled.
					if (dataJSONArray != null) {
						ArrayList<Contact> dataList = new ArrayList<Contact>();

						for (int i = 0; i < dataJSONArray.length(); i++) {
							// getJSONObject, unlike the optJSONObject used elsewhere, throws when
							// an element is not an object, which sends control to the catch below.
							JSONObject dataJSON = dataJSONArray
									.getJSONObject(i);
							Contact data = new Contact();
							data.setId(dataJSON.optString("id"));
							// The server's field names differ from the model's: friendMobile
							// becomes the phone and nickName becomes the name.
							data.setPhone(dataJSON.optString("friendMobile"));
							data.setName(dataJSON.optString("nickName"));
							data.setSyncStatus(dataJSON
									.optString("syncStatus"));

							dataList.add(data);
						}
						result.setList(dataList);

					}

				}

			} catch (JSONException e) {
				// Any such failure throws away everything parsed so far, including result and
				// description, so the method returns null rather than a partial list.
				result = null;
			}

		}

		return result;

	}

	/**
	 * Removes the friend identified by friendId for the current user and returns the messageSeq
	 * task id, like setFamilyNums.
	 */
	public static DeviceTaskResult deleteFirend(Activity context,
			String friendId) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + firend_path + "delete";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		reqMap.put("friendId", friendId);
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

		// This delete uses HTTP_GET, unlike the barrier delete, which uses HTTP_POST.
		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_GET, reqMap);

		DeviceTaskResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {

				JSONObject resultJSON = new JSONObject(strResult);
				if (resultJSON != null) {
					result = new DeviceTaskResult();

					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					JSONObject dataJSON = resultJSON.optJSONObject("data");
					if (dataJSON != null) {
						result.setTaskID(dataJSON.optString("messageSeq"));
					}

				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

	/**
	 * Only the nickname is sent for change; friendId is the Contact's id, which getFirendNums
	 * fills from the server's id field.
	 */
	public static DeviceTaskResult updateFirend(Activity context,
			Contact firend) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + firend_path + "update";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		reqMap.put("friendId", firend.getId());
		reqMap.put("nickName", firend.getName());
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_POST, reqMap);

		DeviceTaskResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {

				JSONObject resultJSON = new JSONObject(strResult);
				if (resultJSON != null) {
					result = new DeviceTaskResult();

					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					JSONObject dataJSON = resultJSON.optJSONObject("data");
					if (dataJSON != null) {
						// A reply without data leaves the task id unset while result and
						// description are still filled.
						result.setTaskID(dataJSON.optString("messageSeq"));
					}

				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

}
