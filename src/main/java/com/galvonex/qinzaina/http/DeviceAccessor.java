/*
 * Wraps the server's device, baby, alarm, schedule and remote-operation endpoints as static calls.
 * Each call turns a few arguments into one HTTP request and one parsed result model. It reads
 * base_url from the app's string resources, appends a path prefix and an action name, and fills a
 * HashMap with the parameters plus the "at" token (and, in most calls, the user id) from
 * LoginUtils. It then hands the map to MyHttpHelper.doRequestForString and parses the returned
 * text with org.json. Each call returns null when that text is empty or is not valid JSON, so a
 * null means no usable reply, while a model with blank data fields means the reply lacked them.
 * The class holds no per-call state; the static path strings are only read, never assigned.
 */
package com.galvonex.qinzaina.http;

import android.app.Activity;
import android.content.Context;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.BabyHistoryResult;
import com.galvonex.qinzaina.model.BabyListResult;
import com.galvonex.qinzaina.model.BabyLocationResult;
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceClassResult;
import com.galvonex.qinzaina.model.DeviceSleepResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.DeviceTimeBlock;
import com.galvonex.qinzaina.model.LocTypeResult;
import com.galvonex.qinzaina.model.LocationPoint;
import com.galvonex.qinzaina.model.ScanDeviceResult;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request methods are static, so callers use them directly without creating an instance.
 */
public class DeviceAccessor {

    public DeviceAccessor() {

    }

    /**
     * Result codes are kept as strings because every parser below stores the server's "result"
     * field with optString, so comparisons against these constants must use string equality, e.g.
     * "00".equals(code), not numeric checks.
     */
    public final static String RESULT_OK = "00";
    public final static String RESULT_SHOW_TOAST = "02";
    public final static String FIRST_BIND = "90";
    public final static String ASK_FOR_BIND = "91";
    private static String key = "QZN_DEVICE_KEY";
    /**
     * Path prefixes sit between base_url and the action name as base + prefix + action, so
     * "/bind/02/" + "scan" gives "<base>/bind/02/scan"; each prefix must keep both its leading and
     * trailing slash or the pieces run together.
     */
    private static String device_path = "/bind/02/";
    private static String baby_path = "/baby/01/";
    /**
     * The 01 and 02 prefixes are chosen per endpoint: getDeviceList uses baby_path_v2, while
     * updateDevice and getDeviceHistory use baby_path, so editing one prefix moves only the calls
     * that reference it.
     */
    private static String baby_path_v2 = "/baby/02/";
    private static String devc_path = "/devc/01/";
    private static String devc_path_v2 = "/devc/02/";
    private static String alarm_path = "/devcalarm/02/";
    private static String operator_path = "/operator/02/";

    /**
     * 扫描设备
     *
     * @param deviceId 设备ID
     * @return 扫描结果
     */
    public static ScanDeviceResult scanDevice(Activity context, String deviceId) {
        // Sends a scanned device code and returns the server's view of that device, its pdCodeSeq,
        // id and adminPhone, taken from the reply's data object.
        ScanDeviceResult result = null;

        // The base address is read from resources on every call, so all endpoints share one
        // configurable host.
        String baseUrl = context.getResources().getString(R.string.base_url);

        // For example, with a base of "<base>" this yields "<base>/bind/02/scan", requested by
        // POST.
        String url = baseUrl + device_path + "scan";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        // userId and the "at" token are read from LoginUtils at call time, so each request
        // reflects whoever is logged in at that moment.
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        // The deviceId argument is sent under the key pdCodeSeq, not deviceId; the calls that
        // address an already bound device use the key deviceId instead.
        reqMap.put("pdCodeSeq", deviceId);

        // Every request carries the logged-in user's id and the "at" token from LoginUtils. The
        // request method (HTTP_POST or HTTP_GET) varies per endpoint and must match what that
        // endpoint expects.
        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        // When StringUtils.isEmpty judges the reply empty, the method returns null at once, and
        // callers see the same null as for a reply that is not JSON.
        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new ScanDeviceResult();

                // optString returns an empty string for a missing key, so a reply without "result"
                // still yields a model, just with an empty result code; setResult also receives
                // the Activity.
                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                // optJSONObject returns null when data is absent or is not an object; in that case
                // the device fields stay unset, but result and description are still returned.
                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setPdCodeSeq(dataJSON.optString("pdCodeSeq"));
                    result.setId(dataJSON.optString("id"));
                    result.setAdminPhone(dataJSON.optString("adminPhone"));
                }
            }
        } catch (JSONException e) {
            // A body that is not a JSON object makes the JSONObject constructor throw; the method
            // then returns null rather than a partly filled model.
            return null;
        }
        return result;
    }

    /**
     * 绑定设备
     *
     * @param deviceId  设备ID
     * @param deviceNum 设备号码
     * @return 任务ID
     */
    public static DeviceTaskResult bandDevice(Activity context, String deviceId, String deviceNum) {
        // Binds the device code to a phone number and returns the server's task id for the bind,
        // read from data.messageSeq.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + device_path + "init";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("pdCodeSeq", deviceId);
        // deviceNum travels as babyPhone, while pdCodeSeq again carries the same device code that
        // scanDevice sent.
        reqMap.put("babyPhone", deviceNum);

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    // The task id is the messageSeq string; if data lacks it, optString makes it
                    // an empty string rather than null.
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * 增加成员
     *
     * @param deviceId 设备ID
     * @param valicode 验证码
     * @return 基本结果
     */
    public static BaseResult addMember(Activity context, String deviceId, String valicode) {
        // Joins the current user to a device with a verification code; the model is a BaseResult,
        // so only the result code and description come back.
        BaseResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + device_path + "addmember";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        // Here the device is named under deviceId, unlike the bind calls above, which send
        // pdCodeSeq.
        reqMap.put("deviceId", deviceId);
        reqMap.put("valicode", valicode);

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BaseResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * 移除成员
     *
     * @param deviceId  设备ID
     * @param delUserId 移除成员ID
     * @return 基本结果
     */
    public static DeviceTaskResult delMember(Activity context, String deviceId, String delUserId) {
        // Removes the member delUserId from the device; userId is the logged-in user making the
        // request, and delUserId is the one being removed.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + device_path + "delmember";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("delUserId", delUserId);

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                // Only result and description are read here; the task id field of this
                // DeviceTaskResult is left as constructed.
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * 获取设备列表
     *
     * @param page 页码
     * @param rows 行数
     * @return 宝贝列表结果
     */
    public static BabyListResult getDeviceList(Context context, int page, int rows) {
        // Fetches one page of the user's bound devices, each with its baby profile and last
        // reported position, and keeps the server's paging counters alongside the list.
        BabyListResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + baby_path_v2 + "list";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        // This endpoint takes the user id under the lower-case key userid, while the other calls
        // send userId; HashMap keys are case-sensitive, so these are distinct parameters.
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("userid", LoginUtils.getUserInfo(context).getId());
        // page and rows go as decimal strings, e.g. page 2 and rows 10 become "2" and "10";
        // nothing here checks their range, so the server decides what 0 or a negative page means.
        reqMap.put("page", String.valueOf(page));
        reqMap.put("rows", String.valueOf(rows));

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BabyListResult();

                // setResult takes an Activity, so the Context is cast; a Context that is not an
                // Activity throws ClassCastException here, which the JSONException catch does not
                // handle.
                result.setResult((Activity) context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    // The paging counters are kept as the raw strings the server sent, and a
                    // missing counter becomes an empty string, so they need a check before being
                    // parsed as numbers.
                    result.setRowCount(dataJSON.optString("rowCount"));
                    result.setPageCount(dataJSON.optString("pageCount"));
                    result.setPageIndex(dataJSON.optString("pageIndex"));
                    result.setPageSize(dataJSON.optString("pageSize"));

                    // The device entries are read from data.rows; without that array, setList is
                    // never called and the list stays as BabyListResult constructs it.
                    JSONArray listJSON = dataJSON.optJSONArray("rows");
                    if (listJSON != null) {
                        // A fresh list is built for each reply, so the results of different pages
                        // never share one list.
                        ArrayList<BabyDevice> babyList = new ArrayList<BabyDevice>();
                        for (int i = 0; i < listJSON.length(); i++) {
                            BabyDevice babyDevice = new BabyDevice();

                            // getJSONObject throws JSONException when an element is not an object,
                            // which abandons the whole page and returns null instead of skipping
                            // that element.
                            JSONObject babyJSON = listJSON.getJSONObject(i);

                            babyDevice.setName(babyJSON.optString("name"));
                            babyDevice.setId(babyJSON.optString("id"));
                            babyDevice.setBirthday(babyJSON.optString("birthday"));
                            babyDevice.setPicName0(babyJSON.optString("picName0"));
                            babyDevice.setPicName1(babyJSON.optString("picName1"));
                            babyDevice.setSex(babyJSON.optString("sex"));
                            babyDevice.setWeight(babyJSON
                                    .optString("weight"));
                            babyDevice.setUpdateTime(babyJSON.optString("updateTime"));
                            babyDevice.setUpdateUserId(babyJSON.optString("updateUserId"));
                            babyDevice.setCreateUserId(babyJSON.optString("createUserId"));
                            babyDevice.setCreateTime(babyJSON.optString("createTime"));
                            babyDevice.setNickName(babyJSON.optString("nickName"));
                            babyDevice.setHeight(babyJSON.optString("height"));
                            babyDevice.setDeviceId(babyJSON.optString("deviceId"));
                            babyDevice.setFamilyName(babyJSON.optString("familyName"));
                            babyDevice.setFamilyIndex(babyJSON.optString("familyIndex"));
                            // The last position arrives as x, y and rtime and is stored in the
                            // device's Lx, Ly and Ltime fields.
                            babyDevice.setLx(babyJSON.optString("x"));
                            babyDevice.setLy(babyJSON.optString("y"));
                            babyDevice.setLtime(babyJSON.optString("rtime"));
                            babyDevice.setAddr(babyJSON.optString("addr"));
                            babyDevice.setPhone(babyJSON
                                    .optString("phone"));
                            babyDevice.setElc(babyJSON.optString("elc"));
                            babyDevice.setType(babyJSON.optString("type"));
                            babyDevice.setVersion(babyJSON.optString("version"));
                            babyDevice.setMeid(babyJSON.optString("meid"));
                            babyDevice.setBatchNo(babyJSON.optString("batchNo"));
                            babyDevice.setNewVersion(babyJSON.optString("newVersion"));
                            babyDevice.setFunctionList(babyJSON.optString("functionList"));
                            babyDevice.setQrCodeUrl(babyJSON.optString("qrCodeUrl"));

                            babyList.add(babyDevice);
                        }
                        result.setList(babyList);
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param device 设备信息
     * @return 基本结果
     */
    public static BaseResult updateDevice(Activity context, BabyDevice device) {
        // Pushes the editable baby profile fields of device back to the server and returns only
        // the result code and description.
        BaseResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + baby_path + "update";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        // No userId parameter is sent here; the current user's id goes as updateUserId, and the
        // record is chosen by device.getId().
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("id", device.getId());
        // Every profile field is sent on each update, so the device object must carry current
        // values even for fields the user did not edit, or whatever it holds is sent in their
        // place.
        reqMap.put("name", device.getName());
        reqMap.put("nickName", device.getNickName());
        reqMap.put("height", device.getHeight());
        reqMap.put("weight", device.getWeight());
        reqMap.put("sex", device.getSex());
        reqMap.put("birthday", device.getBirthday());
        reqMap.put("updateUserId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("familyName", device.getFamilyName());
        reqMap.put("familyIndex", device.getFamilyIndex());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BaseResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @return 地址位置结果
     */
    public static BabyLocationResult locationDevice(Activity context, String deviceId) {
        // Asks for the device's current position and returns both a sequence id (messageSeq) and a
        // LocationPoint built from the same data object.
        BabyLocationResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        // For example, "<base>/operator/02/locate", requested with HTTP_GET.
        String url = baseUrl + operator_path + "locate";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BabyLocationResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    // messageSeq is stored as seq here, the same reply field that the other calls
                    // store as a task id.
                    result.setSeq(dataJSON.optString("messageSeq"));

                    // A point is created whenever data is an object, even one with no coordinates;
                    // missing x or y then read as empty strings, so callers should check them
                    // before use.
                    LocationPoint p = new LocationPoint();

                    p.setX(dataJSON.optString("x"));
                    p.setY(dataJSON.optString("y"));
                    p.setAddr(dataJSON.optString("addr"));
                    p.setType(dataJSON.optString("type"));
                    // Here the point time comes from the key outtime, while getDeviceHistory fills
                    // the same field from rtime.
                    p.setRtime(dataJSON.optString("outtime"));
                    p.setElc(dataJSON.optString("elc"));

                    result.setPoint(p);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult canCallPhone(Activity context, String deviceId) {
        // Checks with the server whether the logged-in user's phone may call the device; the
        // reply's data is taken as the task id.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + operator_path + "canCall";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        // Instead of userId, this call identifies the user by the phone number held in LoginUtils,
        // sent as appMobile.
        reqMap
                .put("appMobile", LoginUtils.getUserInfo(context)
                        .getPhone());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));
                // data is read directly with optString rather than as an object: a plain string
                // value becomes the task id, a missing data gives an empty string, and an object
                // or array is turned into its JSON text.
                result.setTaskID(resultJSON.optString("data"));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult monitorDevice(Activity context, String deviceId) {
        // Starts a monitor operation on the device and returns the task id that the server assigns
        // in data.messageSeq.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + operator_path + "monitor";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult shutdownDevice(Activity context, String deviceId) {
        // Requests a remote shutdown of the device and returns the server's task id from
        // data.messageSeq.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        // The prefix is written inline as "/operator/01/" rather than through operator_path, so
        // this action goes to the 01 path while locate, monitor, canCall and usbmode use
        // /operator/02/; changing operator_path does not move it.
        String url = baseUrl + "/operator/01/" + "shutdown";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param devicePhone 设备电话
     * @param date        日期
     * @return 历史结果
     */
    public static BabyHistoryResult getDeviceHistory(Activity context,
                                                     String devicePhone, String date) {
        // Loads the route a device reported on one date as a list of LocationPoint values,
        // addressing the device by its phone number rather than its id.
        BabyHistoryResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + baby_path + "route";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        // Only the token, tel and date are sent, with no user id; the date string goes through
        // unchanged, so its format must match what the server expects.
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("tel", devicePhone);
        reqMap.put("date", date);

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BabyHistoryResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                // data is an array here, not an object; if it is missing or is not an array,
                // setPointList is never called and the model keeps its constructed list.
                JSONArray dataJSONs = resultJSON.optJSONArray("data");
                if (dataJSONs != null) {
                    ArrayList<LocationPoint> pointList = new ArrayList<LocationPoint>();

                    for (int i = 0; i < dataJSONs.length(); i++) {
                        // Points keep the server's order; rtime supplies the time, and elc is not
                        // read for history points, unlike the single point from locationDevice.
                        JSONObject dataJSON = dataJSONs.optJSONObject(i);
                        LocationPoint point = new LocationPoint();

                        point.setX(dataJSON.optString("x"));
                        point.setY(dataJSON.optString("y"));
                        point.setAddr(dataJSON.optString("addr"));
                        point.setType(dataJSON.optString("type"));
                        point.setRtime(dataJSON.optString("rtime"));

                        pointList.add(point);
                    }
                    result.setPointList(pointList);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @return 闹铃列表结果
     */
    public static BaseListResult<DeviceAlarm> getAlarmList(Activity context, String deviceId) {
        // Lists the alarms stored for a device, mapping each array element to a DeviceAlarm in the
        // server's order.
        BaseListResult<DeviceAlarm> result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        // For example, "<base>/devcalarm/02/getdevcalarm", requested via HTTP_GET with the device
        // id and user id.
        String url = baseUrl + alarm_path + "getdevcalarm";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BaseListResult<DeviceAlarm>();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONArray dataJSONs = resultJSON.optJSONArray("data");
                if (dataJSONs != null) {
                    ArrayList<DeviceAlarm> alarmList = new ArrayList<DeviceAlarm>();

                    for (int i = 0; i < dataJSONs.length(); i++) {
                        JSONObject dataJSON = dataJSONs.optJSONObject(i);
                        DeviceAlarm alarm = new DeviceAlarm();

                        alarm.setName(dataJSON.optString("name"));
                        alarm.setId(dataJSON.optString("id"));
                        // status, syncStatus and isCircle stay raw strings; nothing here turns
                        // them into booleans, so comparisons elsewhere must use the server's
                        // string values.
                        alarm.setStatus(dataJSON.optString("status"));
                        alarm.setDeviceId(dataJSON.optString("deviceId"));
                        alarm.setAlarmDays(dataJSON.optString("alarmDays"));
                        alarm.setAlarmTime(dataJSON.optString("alarmTime"));
                        alarm.setSyncStatus(dataJSON.optString("syncStatus"));
                        alarm.setIsCircle(dataJSON.optString("isCircle"));

                        alarmList.add(alarm);
                    }
                    result.setList(alarmList);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param alarm 闹铃
     * @return 任务ID结果
     */
    public static DeviceTaskResult addAlarm(Activity context, DeviceAlarm alarm) {
        // Creates a new alarm from the given DeviceAlarm and returns the server's task id.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + alarm_path + "add";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        // The device id comes from the alarm object itself, and only the name, time and days are
        // sent; the alarm's id and status are not part of this request.
        reqMap.put("deviceId", alarm.getDeviceId());
        reqMap.put("name", alarm.getName());
        reqMap.put("alarmTime", alarm.getAlarmTime());
        reqMap.put("alarmDays", alarm.getAlarmDays());
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param alarm    闹铃
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult updateAlarm(Activity context, DeviceAlarm alarm, String deviceId) {
        // Changes an existing alarm; unlike addAlarm, the device id comes from the separate
        // deviceId argument rather than alarm.getDeviceId(), so the caller must pass a matching
        // pair.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + alarm_path + "update";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        // The alarm is named by alarmId here, whereas deleteAlarm sends the same id under the key
        // id; status is sent only by this call, so changing an alarm's status goes through update.
        reqMap.put("alarmId", alarm.getId());
        reqMap.put("status", alarm.getStatus());
        reqMap.put("name", alarm.getName());
        reqMap.put("alarmTime", alarm.getAlarmTime());
        reqMap.put("alarmDays", alarm.getAlarmDays());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param alarmId  闹铃ID
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult deleteAlarm(Activity context, String alarmId, String deviceId) {
        // Deletes one alarm by its id on the given device and returns a task id.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + alarm_path + "delete";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("id", alarmId);
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @param locType  定位方式
     * @return 任务ID结果
     */
    public static DeviceTaskResult setLocType(Activity context, String deviceId, String locType) {
        // Sets the device's location mode to the locType string exactly as passed and returns the
        // server task id; getLocType reads the setting back.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        // For example, "<base>/devc/02/setloctype", sent by POST.
        String url = baseUrl + devc_path_v2 + "setloctype";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("locType", locType);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param deviceId 设备ID
     * @return 定位类型结果
     */
    public static LocTypeResult getLocType(Activity context, String deviceId) {
        // Reads the device's location settings: id, locType and syncStatus as strings, and the two
        // mode flags as integers.
        LocTypeResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "getloctype";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new LocTypeResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setId(dataJSON.optString("id"));
                    result.setLocType(dataJSON.optString("locType"));
                    result.setSyncStatus(dataJSON.optString("syncStatus"));
                    // optInt yields 0 when safeMode or savePowerMode is missing or not numeric,
                    // and converts a numeric string such as "1" to 1, so a 0 cannot be told apart
                    // from an absent value.
                    result.setSafeMode(dataJSON.optInt("safeMode"));
                    // The server key savePowerMode lands in the model's lowPower field.
                    result.setLowPower(dataJSON.optInt("savePowerMode"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param block 上课模式时间段
     * @return 任务ID结果
     */
    public static DeviceTaskResult addClassMode(Activity context, DeviceTimeBlock block) {
        // Adds a class-mode period, sent to the server's nodisturb endpoints and built from a
        // DeviceTimeBlock, and returns the task id.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "addnodisturb";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", block.getDeviceId());
        // Begin time, end time, name and days are sent as the block holds them; no check of
        // timeBegin against timeEnd is made here.
        reqMap.put("timeBegin", block.getTimeBegin());
        reqMap.put("timeEnd", block.getTimeEnd());
        reqMap.put("name", block.getName());
        // The days value is written under the key days, but getClassModeList reads it back from
        // nodisturbDays, so the key names differ between write and read.
        reqMap.put("days", block.getDays());
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param block    上课模式时间段
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult updateClassMode(Activity context,
                                                   DeviceTimeBlock block, String deviceId) {
        // Edits an existing class-mode period identified by block.getId(); the device id comes
        // from the deviceId argument, not from the block.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        // For example, "<base>/devc/02/updatenodisturb", sent by POST.
        String url = baseUrl + devc_path_v2 + "updatenodisturb";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("id", block.getId());
        reqMap.put("timeBegin", block.getTimeBegin());
        reqMap.put("timeEnd", block.getTimeEnd());
        reqMap.put("days", block.getDays());
        reqMap.put("name", block.getName());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @return 上课模式列表
     */
    public static DeviceClassResult getClassModeList(Activity context, String deviceId) {
        // Lists all class-mode periods of a device as DeviceTimeBlock objects, the same type that
        // addClassMode and updateClassMode take, so a listed block can be edited and sent back.
        DeviceClassResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "allnodisturb";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceClassResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                // The periods sit directly in data as an array; without one, setDataList is not
                // called.
                JSONArray dataJSONArray = resultJSON.optJSONArray("data");
                if (dataJSONArray != null) {
                    ArrayList<DeviceTimeBlock> dataList = new ArrayList<DeviceTimeBlock>();

                    for (int i = 0; i < dataJSONArray.length(); i++) {
                        DeviceTimeBlock data = new DeviceTimeBlock();

                        // getJSONObject throws on an element that is not an object, and the whole
                        // call then returns null, by the same rule as in getDeviceList.
                        JSONObject dataJSON = dataJSONArray.getJSONObject(i);

                        data.setId(dataJSON.optString("id"));
                        data.setName(dataJSON.optString("name"));
                        data.setSyncStatus(dataJSON.optString("syncStatus"));
                        data.setDeviceId(dataJSON.optString("deviceId"));
                        // nodisturbDays fills the block's days field, which updateClassMode later
                        // sends under the key days.
                        data.setDays(dataJSON.optString("nodisturbDays"));
                        data.setTimeBegin(dataJSON.optString("timeBegin"));
                        data.setTimeEnd(dataJSON.optString("timeEnd"));
                        data.setIsCircle(dataJSON.optString("isCircle"));

                        dataList.add(data);
                    }
                    result.setDataList(dataList);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param classId  上课模式ID
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult deleteClassMode(Activity context, String classId, String deviceId) {
        // Deletes one class-mode period by its id on the given device and returns the task id.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "deletenodisturb";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("id", classId);
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        // Unlike the other delete calls, this endpoint is called with HTTP_GET.
        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param sleep 睡眠信息
     * @return 任务ID结果
     */
    public static DeviceTaskResult addSleepMode(Activity context, DeviceTimeBlock sleep) {
        // Adds a sleep period from a DeviceTimeBlock, using the same parameter names as
        // addClassMode but against the addsleep endpoint.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "addsleep";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", sleep.getDeviceId());
        reqMap.put("timeBegin", sleep.getTimeBegin());
        reqMap.put("timeEnd", sleep.getTimeEnd());
        reqMap.put("name", sleep.getName());
        reqMap.put("days", sleep.getDays());
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @param sleep    睡眠信息
     * @param deviceId 设备ID
     * @return 任务ID结果
     */
    public static DeviceTaskResult updateSleepMode(Activity context, DeviceTimeBlock sleep, String deviceId) {
        // Edits the sleep period identified by sleep.getId(), again taking the device id from the
        // separate argument.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "updatesleep";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("id", sleep.getId());
        reqMap.put("timeBegin", sleep.getTimeBegin());
        reqMap.put("timeEnd", sleep.getTimeEnd());
        reqMap.put("days", sleep.getDays());
        reqMap.put("name", sleep.getName());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @return 睡眠模式
     */
    public static DeviceSleepResult getSleepMode(Activity context, String deviceId) {
        // Reads the device's sleep period as a single object, not a list, and maps it into the
        // same DeviceTimeBlock type used for class-mode periods.
        DeviceSleepResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "getsleep";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceSleepResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    DeviceTimeBlock data = new DeviceTimeBlock();

                    data.setId(dataJSON.optString("id"));
                    data.setName(dataJSON.optString("name"));
                    data.setSyncStatus(dataJSON.optString("syncStatus"));
                    data.setDeviceId(dataJSON.optString("deviceId"));
                    // The sleep keys carry a prefix: sleepDays, sleepTimeBegin and sleepTimeEnd
                    // fill the same days, timeBegin and timeEnd fields that addSleepMode and
                    // updateSleepMode send without it.
                    data.setDays(dataJSON.optString("sleepDays"));
                    data.setTimeBegin(dataJSON.optString("sleepTimeBegin"));
                    data.setTimeEnd(dataJSON.optString("sleepTimeEnd"));
                    data.setIsCircle(dataJSON.optString("isCircle"));

                    // When data is absent or is not an object, setData is not called, and the
                    // model carries only result and description.
                    result.setData(data);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @return 任务ID结果
     */
    public static DeviceTaskResult deleteSleepMode(Activity context, String deviceId) {
        // Removes the device's sleep period; only the device id names the target, matching
        // getSleepMode, which returns one block rather than a list.
        DeviceTaskResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        String url = baseUrl + devc_path_v2 + "deletesleep";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());

        // Sent with HTTP_GET, like deleteClassMode.
        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_GET, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new DeviceTaskResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));

                JSONObject dataJSON = resultJSON.optJSONObject("data");
                if (dataJSON != null) {
                    result.setTaskID(dataJSON.optString("messageSeq"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * @return 基本结果
     */
    public static BaseResult usbMode(Activity context, String deviceId) {
        // Asks the server to switch the device into USB mode and returns only the result code and
        // description, with no task id.
        BaseResult result = null;

        String baseUrl = context.getResources().getString(R.string.base_url);

        // Uses operator_path, so this goes to "<base>/operator/02/usbmode" by POST.
        String url = baseUrl + operator_path + "usbmode";

        HashMap<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("deviceId", deviceId);
        reqMap.put("userId", LoginUtils.getUserInfo(context).getId());
        reqMap.put("at", LoginUtils.getUserInfo(context).getToken());

        String strResult = MyHttpHelper.doRequestForString(context, url,
                MyHttpHelper.HTTP_POST, reqMap);

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject resultJSON = new JSONObject(strResult);
            if (resultJSON != null) {
                result = new BaseResult();

                result.setResult(context, resultJSON.optString("result"));
                result.setDescription(resultJSON.optString("description"));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }
}
