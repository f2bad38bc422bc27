/*
 * Fetches and clears messages from the endpoints under /message/02/. getMessageList and getMessage
 * both post to getmessage but map rows into different models: IMMessage with voice and device
 * fields, or the lighter MessageItem with a row count for paging. clearMessage posts to
 * clearmessage and reduces the reply to a true or false on its result code. Error handling
 * differs: getMessageList catches and prints parse errors, getMessage throws them, and
 * clearMessage returns false.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.DataSet;
import com.galvonex.qinzaina.model.IMMessage;
import com.galvonex.qinzaina.model.MessageItem;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAccessor {

    private static final String MESSAGE_PATH_2 = "/message/02/";

	/**
     * 获取消息列表
     * @param context
     * @param param 请求参数
     * @return 请求失败时为null
     */
	public static DataSet<IMMessage> getMessageList(Activity context, HashMap<String, String> param) {
	    String url = context.getResources().getString(R.string.base_url) + 
	    		MESSAGE_PATH_2 + "getmessage";
    	JSONArray rowJsons = null;
    	JSONObject dataJsons = null;
    	DataSet<IMMessage> ds = null;
        String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, param);
        // An empty or null reply returns null; any reply that parses returns a DataSet, even if
        // its list is never filled.
        if (result != null && !result.equals("")) {
			try {
				JSONObject jo = new JSONObject(result);
				ds = new DataSet<IMMessage>();
				ds.setResult(context, jo.optString("result"));
				ds.setDescription(jo.optString("description"));
				// getJSONObject throws when data is missing or not an object; the catch then
				// returns ds with only result and description set.
				dataJsons = jo.getJSONObject("data");
				// Rows are read only on result "00", so a failure reply leaves setList uncalled.
				if ("00".equals(jo.optString("result")) && dataJsons.has("rows")) {
					rowJsons = dataJsons.optJSONArray("rows");
					// An empty rows array also skips setList.
					if (rowJsons!=null&&rowJsons.length()>0) {
						List<IMMessage> resList = new ArrayList<IMMessage>();
						for (int i=0;i<rowJsons.length();i++) {
							JSONObject msgJson = rowJsons.optJSONObject(i);
							// Rows that are not objects are skipped, so the list can be shorter
							// than rows.
							if (msgJson!=null) {
								IMMessage msg=new IMMessage();
					            msg.setId(StringUtils.parseString(msgJson.optString("id")));
					            msg.setContent(StringUtils.parseString(msgJson.optString("content")));
					            msg.setTime(StringUtils.parseString(msgJson.optString("sendTime")));
					            msg.setName(StringUtils.parseString(msgJson.optString("senderName")));
					            msg.setDirection(StringUtils.parseInt(msgJson.optString("messageDirection")));
					            msg.setType(StringUtils.parseInt(msgJson.optString("type")));
					            msg.setFamilyIndex(StringUtils.parseInt(msgJson.optString("familyIndex")));
					            
					            msg.setVoiceTip(StringUtils.parseString(msgJson.optString("voiceTip")));
					            msg.setVoiceFlag(StringUtils.parseInt(msgJson.optString("audioFlag")));
					            msg.setDeviceId(StringUtils.parseString(msgJson.optString("deviceId")));
					            msg.setMessageType(StringUtils.parseInt(msgJson.optString("messageType")));
								resList.add(msg);
							}
						}
						ds.setList(resList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return ds;
	}

	/**
	 * 消息盒子：获取一页消息（与聊天同一接口，rows/page 为分页参数）
	 * @return 请求失败时为null
	 */
	public static DataSet<MessageItem> getMessage(Activity context, HashMap<String, String> param) throws JSONException {
		String url = context.getResources().getString(R.string.base_url) + MESSAGE_PATH_2 + "getmessage";
		String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, param);
		if (StringUtils.isEmpty(result)) {
			return null;
		}
		// Unlike getMessageList, a malformed reply throws JSONException to the caller instead of
		// returning null.
		JSONObject jo = new JSONObject(result);
		DataSet<MessageItem> ds = new DataSet<MessageItem>();
		ds.setResult(context, jo.optString("result"));
		ds.setDescription(jo.optString("description"));
		List<MessageItem> resList = new ArrayList<MessageItem>();
		JSONObject dataJson = jo.optJSONObject("data");
		// A missing data object or rows array gives an empty list rather than no list, so callers
		// can iterate without a check.
		JSONArray rows = dataJson == null ? null : dataJson.optJSONArray("rows");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			// getJSONObject throws on a row that is not an object, which aborts the whole page.
			JSONObject msgJson = rows.getJSONObject(i);
			MessageItem item = new MessageItem();
			item.id = StringUtils.parseInt(msgJson.optString("id"));
			item.content = msgJson.optString("content");
			// senderName is stored in the message field; the text itself goes to content.
			item.message = msgJson.optString("senderName");
			item.sendTime = msgJson.optString("sendTime");
			item.messageType = StringUtils.parseInt(msgJson.optString("messageType"));
			resList.add(item);
		}
		ds.setList(resList);
		// When rowCount is absent it falls back to the rows on this page, so data {"rows":[a,b,c]}
		// gives 3; with no data object it is 0.
		ds.setRowCount(dataJson == null ? 0 : dataJson.optInt("rowCount", resList.size()));
		return ds;
	}

	/**
	 * 消息盒子：清空消息，带 messageIds 时只删除这些消息
	 * @return 成功为true
	 */
	public static Boolean clearMessage(Activity context, HashMap<String, String> param) {
		String url = context.getResources().getString(R.string.base_url) + MESSAGE_PATH_2 + "clearmessage";
		String result = MyHttpHelper.doRequestForString(context, url, MyHttpHelper.HTTP_POST, param);
		try {
			// True only when the reply is non-empty and its result is "00"; an empty reply returns
			// false before any parsing, and text that fails to parse returns false from the catch.
			return !StringUtils.isEmpty(result) && "00".equals(new JSONObject(result).optString("result"));
		} catch (JSONException e) {
			return false;
		}
	}
}
