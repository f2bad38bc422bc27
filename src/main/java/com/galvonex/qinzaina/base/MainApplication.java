/*
 * Application object that keeps process-wide state: push registration at startup, the activities
 * currently tracked, the device list and current device, and a lock flag. initDevice fetches the
 * first page of devices in the background and picks the current device by the saved phone, then by
 * the saved id, and otherwise the first one. It then reports to the stored callback. setDevice
 * keeps the in-memory current device and its persisted id in step.
 */
package com.galvonex.qinzaina.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.baidu.mobstat.SendStrategyEnum;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.BabyListResult;
import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {
	/**
	 * Filled and emptied only through addActivityToList and removeActivityFromList;
	 * finishAllActivity and exitApp act on it.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

	private DataBaseInitialization m_DB = null;

	private ArrayList<BabyDevice> mDeviceList;
	private BabyDevice mDevice;
	
	/**
	 * Used only by initDeviceTask, and nothing shown changes them, so each fetch asks for page 1
	 * with up to 10 devices.
	 */
	private int mDevicePage = 1;
	private int mPageSize = 10;
	
	/**
	 * Starts as true and is exposed only through isLock and setLock.
	 */
	private boolean mBLock = true;
	
	private OnFinishTask mOnFinishTask = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		XGPushConfig.enableDebug(this,false);
		ToolUtil.setXGPushNotificationBuilder(this);

		// When receiving messages is on, push registers under the user id if logged in and
		// anonymously otherwise; when it is off, push is unregistered.
		if(SharedConfig.receiveMessage(this)) {
	        if(LoginUtils.isLogin(this)) {
	            XGPushManager.registerPush(this, LoginUtils.getLoginInfo(this).userId);
	        } else {
	            XGPushManager.registerPush(this);
	        }
		} else {
			XGPushManager.unregisterPush(this);
		}
		Log.init(this.getApplicationInfo());
		
		StatUtil.setOn(this, 1);
		StatUtil.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
	}
	
	public List<Activity> getActivityList() {
		return activityList;
	}

	public void addActivityToList(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivityFromList(Activity activity) {
		activityList.remove(activity);
	}

	public void finishAllActivity(Context context, boolean isBesideSelf) {
		List<Activity> activityList = getActivityList();
		for (Activity act : activityList) {
			if (act != null
					&& !act.isFinishing()) {
				// When isBesideSelf is true, every tracked activity that is not already finishing
				// is finished; when false, the one equal to context is spared.
				if(isBesideSelf || !act.equals(context)) {
					act.finish();
				}
			}
		}
	}

	public void exitApp(Context context) {
		finishAllActivity(context, true);
		// The process is killed right after the finish calls.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public void setDeviceList(ArrayList<BabyDevice> list) {
		mDeviceList = list;
	}
	
	public ArrayList<BabyDevice> getDeviceList() {
		return mDeviceList;
	}
	
	// 获取当前设备信息
	public BabyDevice getDevice() {
		return mDevice;
	}

	// 更改当前设备信息
	public void setDevice(BabyDevice device) {
		mDevice = device;
		// A null device stores an empty string as the current device id.
		if (device != null) {
			DeviceConfig.setCurrentDevice(this, device.getDeviceId());
		} else {
			DeviceConfig.setCurrentDevice(this, "");
		}
	}
	
	public void setOnFinishTask(OnFinishTask finishTask) {
		mOnFinishTask = finishTask;
	}
	
	public interface OnFinishTask {
		void onSuccess(ArrayList<BabyDevice> list);
		void onFailed();
	}
	
	/**
	 * The callback is kept in one shared field, so a second call made before the first task
	 * finishes replaces it, and both tasks report to the latest callback.
	 */
	public void initDevice(Activity act, OnFinishTask onFinish) { 
		setOnFinishTask(onFinish);
		initDeviceTask initTask = new initDeviceTask();
		initTask.execute(act);
	}
	
	public class initDeviceTask extends AsyncTask<Activity, Void, BabyListResult> {
		@Override
		protected BabyListResult doInBackground(Activity... params) {
			// If not logged in, the task returns null and onPostExecute reports onFailed.
			if (LoginUtils.isLogin(MainApplication.this)) {
				return DeviceAccessor
						.getDeviceList(params[0],
								mDevicePage, 
								mPageSize);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(BabyListResult result) {
			super.onPostExecute(result);
			// Only result code "00" counts as success. A null result or any other code calls
			// onFailed. On success with an empty list, the current device is left unchanged and
			// onSuccess is still called.
			if (result != null && result.getResult().equals("00")) {
				mDeviceList = result.getList();
				if (mDeviceList != null && mDeviceList.size() > 0) {
					String lastId = DeviceConfig.getCurrentDevice(MainApplication.this);
					String lastPhone = DeviceConfig.getCurrentDeviceByPhone(MainApplication.this);
					// Example: if a saved phone exists, only phone matches count and the saved id
					// is ignored. If the phone is empty and the saved id is "A", the device with
					// id "A" is chosen. If nothing matches, the first device is used.
					if(StringUtils.isEmpty(lastId) && StringUtils.isEmpty(lastPhone)) {
						// 就使用第一个设备为默认设备
						setDevice(mDeviceList.get(0));
					} else {
						Boolean bFind = false;
						for (BabyDevice item : mDeviceList) {
							if (!StringUtils.isEmpty(lastPhone)) {
								if (item.getPhone().equals(lastPhone)) {
									setDevice(item);
									bFind = true;
									break;
								}
							} else if (item.getDeviceId().equals(lastId)) {
								setDevice(item);
								bFind = true;
								break;
							}
						}
						if(!bFind) {
							setDevice(mDeviceList.get(0));
							// 使用第一个作为新的
						}
					}
				}
				if(mOnFinishTask != null) {
					mOnFinishTask.onSuccess(mDeviceList);
				}
			} else {
				if(mOnFinishTask != null) {
					mOnFinishTask.onFailed();
				}
			}
		}
	}
	
	public boolean isLock() {
		return mBLock;
	}
	
	public void setLock(boolean bLock) {
		mBLock = bLock;
	}
}
