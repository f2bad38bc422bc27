/*
 * Wraps the server's safe-area (barrier) calls. Each static method builds its URL from the
 * base_url string resource, the /barrier/01/ prefix and an action name. It fills a parameter map
 * that always carries the logged-in user's token as at, sends it through
 * MyHttpHelper.doRequestForString and waits for the reply string. The reply is read as a JSON
 * object whose result and description go into a BaseResult; listArea instead builds a
 * SafeAreaListResult with paging fields and SafeArea rows. A method returns null when the reply is
 * empty or is not valid JSON, and callers need a logged-in user because getUserInfo(context) is
 * used without a check.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.SafeArea;
import com.galvonex.qinzaina.model.SafeAreaListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrierAccessor {
	/**
	 * The methods here do not compare against this code themselves; they pass the raw result
	 * string to setResult.
	 */
	public static final String RESULT_OK = "00";
	private static String key = "QZN_DEVICE_KEY";
	
	/**
	 * The slashes on both sides let it sit between base_url and an action, so base_url plus this
	 * plus "add" gives base_url + "/barrier/01/add"; base_url must therefore not end in a slash.
	 */
	private static String barrier_path = "/barrier/01/";

	/**
	 * Sends the area's name, address, gtype, coords, radius and status, with the current user as
	 * addUserId; no area id is sent, so a new SafeArea needs none.
	 */
	public static BaseResult addArea(Activity context, String babyId,
			SafeArea area) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + barrier_path + "add";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("babyId", babyId);
		reqMap.put("addUserId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("at",
				LoginUtils.getUserInfo(context).getToken());
		reqMap.put("barrierName", area.getBarrierName());
		reqMap.put("barrierAddr", area.getBarrierAddr());
		reqMap.put("gtype", area.getGtype());
		reqMap.put("coords", area.getCoords());
		reqMap.put("radius", area.getRadius());
		reqMap.put("status", area.getStatus());

		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_POST, reqMap);

		// Stays null unless the reply is non-empty and parses; a JSONException from the
		// constructor is caught before result is assigned.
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
	 * Sends the area's id and keeps its original addUserId while recording the current user as
	 * updtUserId, so the SafeArea passed in must carry both values, as the ones built by listArea
	 * do.
	 */
	public static BaseResult updateArea(Activity context, String babyId,
			SafeArea area) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + barrier_path + "update";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("id", area.getId());
		reqMap.put("babyId", babyId);
		reqMap.put("addUserId", area.getAddUserId());
		reqMap.put("updtUserId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("barrierName", area.getBarrierName());
		reqMap.put("barrierAddr", area.getBarrierAddr());
		reqMap.put("gtype", area.getGtype());
		reqMap.put("coords", area.getCoords());
		reqMap.put("radius", area.getRadius());
		reqMap.put("status", area.getStatus());
		reqMap.put("at",
				LoginUtils.getUserInfo(context).getToken());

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
	 * Sends only id, status, updater and token; unlike updateArea, it needs no babyId.
	 */
	public static BaseResult updateAreaStatus(Activity context, SafeArea area) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + barrier_path + "updatestatus";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("id", area.getId());
		reqMap.put("updtUserId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("status", area.getStatus());
		reqMap.put("at",
				LoginUtils.getUserInfo(context).getToken());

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
	 * Identifies the area by id alone and, unlike the other calls here, sends no user id besides
	 * the token.
	 */
	public static BaseResult deleteArea(Activity context, SafeArea area) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + barrier_path + "delete";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("id", area.getId());
		reqMap.put("at",
				LoginUtils.getUserInfo(context).getToken());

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
	 * page and rows are passed on as strings without parsing or range checks.
	 */
	public static SafeAreaListResult listArea(Activity context, String babyId,
			String page, String rows) {

		String baseUrl = context.getResources().getString(R.string.base_url);

		String url = baseUrl + barrier_path + "list";

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("babyId", babyId);
		reqMap.put("page", page);
		reqMap.put("rows", rows);
		reqMap.put("at",
				LoginUtils.getUserInfo(context).getToken());

		// List endpoints use HTTP_GET, while add, update and delete use HTTP_POST.
		// Match the existing call of the same kind when adding one.
		String strResult = MyHttpHelper.doRequestForString(context, url,
				MyHttpHelper.HTTP_GET, reqMap);

		SafeAreaListResult result = null;
		if (!StringUtils.isEmpty(strResult)) {

			try {

				JSONObject resultJSON = new JSONObject(strResult);
				if (resultJSON != null) {
					result = new SafeAreaListResult();

					result.setResult(context,
							resultJSON.optString("result"));
					result.setDescription(resultJSON
							.optString("description"));

					// Paging values stay strings as the server sent them; optString turns a
					// missing key into an empty string rather than throwing.
					result.setRowCount(resultJSON.optString("rowCount"));
					result.setPageCount(resultJSON.optString("pageCount"));
					result.setPageIndex(resultJSON.optString("pageIndex"));
					result.setPageSize(resultJSON.optString("pageSize"));

					JSONArray listJSON = resultJSON
							.optJSONArray("rows");

					// When rows is missing or empty, setList is never called, so the list keeps
					// whatever SafeAreaListResult holds by default.
					if (listJSON != null && listJSON.length() > 0) {
						ArrayList<SafeArea> safeAreaList = new ArrayList<SafeArea>();

						for (int i = 0; i < listJSON.length(); i++) {
							SafeArea area = new SafeArea();
							
							JSONObject areaJSON = listJSON.optJSONObject(i);
							area.setId(areaJSON.optString("id"));
							area.setStatus(areaJSON.optString("status"));
							area.setBarrierName(areaJSON.optString("barrierName"));
							area.setBarrierAddr(areaJSON.optString("barrierAddr"));
							area.setUpdtUserId(areaJSON.optString("updtUserId"));
							area.setCreateTime(areaJSON.optString("createTime"));
							area.setUpdateTime(areaJSON.optString("updateTime"));
							area.setBabyId(areaJSON.optString("babyId"));
							area.setAddUserId(areaJSON.optString("addUserId"));
							
							// These are the same fields addArea and updateArea send, so a listed
							// area can be passed straight back to updateArea or updateAreaStatus.
							area.setCoords(areaJSON.optString("coords"));
							area.setGtype(areaJSON.optString("gtype"));
							area.setRadius(areaJSON.optString("radius"));
							
							safeAreaList.add(area);
						}

						result.setList(safeAreaList);

					}

				}

			} catch (JSONException e) {
			}

		}

		return result;

	}

}
