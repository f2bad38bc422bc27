/*
 * Static helpers that call payment endpoints at base_url + "/order/01/" + an endpoint name. Each
 * builds a parameter map with the logged-in user's id and token from LoginUtils and sends it
 * through MyHttpHelper.doRequestForString. Each then parses the JSON reply into a result object.
 * Every method returns null when the reply is empty or not valid JSON. Callers should treat null
 * as a failed call, separate from any result code the server sends back.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.model.Order;
import com.galvonex.qinzaina.model.PayResult;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayAccessor {
	/**
	 * Path segment placed between the base URL and the endpoint name, e.g. base + "/order/01/" +
	 * "submit".
	 */
	private static String pay_path = "/order/01/";
	/**
	 * Fixed product id, sent only by submitPay and sendpaycode.
	 */
	private static String productid  = "324925";
	
	public static final String RESULT_OK = "00"; 
	
	/**
	 * Submits a payment of the given type. The month count is sent as the decimal string
	 * "quantity", so 3 becomes "3". The returned PayResult carries the pay URL when the reply has
	 * a data object.
	 */
	public static PayResult submitPay(Activity context, String devicePhone, String code, String type, 
			int month) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + pay_path + "submit";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("phone", devicePhone);
		reqMap.put("code", code);
		reqMap.put("productid", productid);
		reqMap.put("payType", type);
		reqMap.put("quantity", month + "");
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		
		String strResult = MyHttpHelper.doRequestForString(context, url,0, reqMap);
		
		// A null or empty reply means the request failed, and this returns null before any
		// parsing.
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON == null) {
				return null;
			}
			PayResult result = new PayResult();
			// optString returns "" for a missing key, so result and description become empty
			// strings, not null.
			result.setResult(context, resultJSON.optString("result"));
			result.setDescription(resultJSON.optString("description"));
			
			// payurl is read only when "data" is an object. Otherwise the pay URL is left at
			// PayResult's default.
			JSONObject dataJSON = resultJSON.optJSONObject("data");
			if (dataJSON != null) {
				result.setPayUrl(dataJSON.optString("payurl"));
			}
			
			return result;
		} catch (JSONException e) {
			return null;
		}	
	}
	
	/**
	 * Pays with a card code, sent as "cardCode", without productid or quantity. Only result and
	 * description are read back.
	 */
	public static PayResult funcardPay(Activity context, String devicePhone, String code) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + pay_path + "funcardpay";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("phone", devicePhone);
		reqMap.put("cardCode", code);
		
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		
		String strResult = MyHttpHelper.doRequestForString(context, url,0, reqMap);
		
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON == null) {
				return null;
			}
			PayResult result = new PayResult();
			result.setResult(context, resultJSON.optString("result"));
			result.setDescription(resultJSON.optString("description"));
			return result;
		} catch (JSONException e) {
			return null;
		}	
	}
	
	/**
	 * Asks the server to send a pay code for the fixed product. The request carries only the user
	 * id, token and productid.
	 */
	public static BaseResult sendpaycode(Activity context) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + pay_path + "sendpaycode";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		reqMap.put("productid", productid);
		
		String strResult = MyHttpHelper.doRequestForString(context, url,0, reqMap);
		
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON == null) {
				return null;
			}
			BaseResult result = new BaseResult();
			result.setResult(context, resultJSON.optString("result"));
			result.setDescription(resultJSON.optString("description"));
			return result;
		} catch (JSONException e) {
			return null;
		}	
	}
	
	/**
	 * Fetches the orders for a device phone. Each element of data.orderDetails is mapped to an
	 * Order. If data or orderDetails is missing, the result is returned without calling setList.
	 */
	public static BaseListResult<Order> getOrderList(Activity context, String devicePhone) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + pay_path + "getorder";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("phone", devicePhone);
		
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		
		String strResult = MyHttpHelper.doRequestForString(context, url,0, reqMap);
		
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON == null) {
				return null;
			}
			BaseListResult<Order> result = new BaseListResult<Order>();
			result.setResult(context, resultJSON.optString("result"));
			result.setDescription(resultJSON.optString("description"));
			
			JSONObject dataJSON = resultJSON.optJSONObject("data");
			if (dataJSON == null) {
				return result;
			}
			JSONArray orderListJSON = dataJSON.optJSONArray("orderDetails");
			if (orderListJSON == null) {
				return result;
			}
			
			ArrayList<Order> orderList = new ArrayList<Order>();
			// Keeps the server's array order, so index i of the JSON array becomes index i of the
			// list.
			for(int i = 0; i < orderListJSON.length(); i++) {
				Order order = new Order();
				// getJSONObject throws if an element is not an object. That sends the whole call
				// to the catch, which returns null and drops any orders already parsed.
				JSONObject orderJSON = orderListJSON.getJSONObject(i);
				// Every order field is copied as a string, so a missing key becomes "" rather than
				// null.
				order.setId(orderJSON.optString("id"));
				order.setStartDate(orderJSON.optString("startDate"));
				order.setEndDate(orderJSON.optString("endDate"));
				order.setCreateTime(orderJSON.optString("createTime"));
				order.setPayType(orderJSON.optString("payType"));
				order.setPkgCode(orderJSON.optString("pkgCode"));
				order.setPkgName(orderJSON.optString("pkgName"));
				order.setPayStatus(orderJSON.optString("payStatus"));
				order.setQuantity(orderJSON.optString("quantity"));
				order.setPrice(orderJSON.optString("price"));
				order.setAmt(orderJSON.optString("amt"));
				
				orderList.add(order);
			}
			result.setList(orderList);
			
			return result;
		} catch (JSONException e) {
			return null;
		}	
	}
	
	/**
	 * Posts to the unsubscribe endpoint with the user id, phone and token, and reads back only
	 * result and description.
	 */
	public static BaseResult cancelOrder(Activity context, String devicePhone, String reason) {
		String baseUrl = context.getResources().getString(R.string.base_url);
		String url = baseUrl + pay_path + "unsubscribe";
		
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
		reqMap.put("phone", devicePhone);
		reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
		
		String strResult = MyHttpHelper.doRequestForString(context, url,0, reqMap);
		
		if (StringUtils.isEmpty(strResult)) {
			return null;
		}
		
		try {
			JSONObject resultJSON = new JSONObject(strResult);
			if (resultJSON == null) {
				return null;
			}
			BaseResult result = new BaseResult();
			result.setResult(context, resultJSON.optString("result"));
			result.setDescription(resultJSON.optString("description"));
			return result;
		} catch (JSONException e) {
			return null;
		}	
	}
}
