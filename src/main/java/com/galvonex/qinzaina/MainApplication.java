/*
 * Holds app-wide state for the process: push registration at startup, a registry of live
 * activities used to close them all or exit, and the currently selected device. initDevice starts
 * a background task that, when logged in, fetches one page of devices and refills the cached list
 * in place. It then reselects the device remembered in DeviceConfig, by phone first, else by id,
 * else the first entry, and reports back through the single stored OnFinishTask. setDevice both
 * caches the device and hands its id to DeviceConfig, so the stored selection follows the last
 * call.
 */
package com.galvonex.qinzaina;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.baidu.mobstat.SendStrategyEnum;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.BabyListResult;
import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {

	/**
	 * Filled by addActivityToList and shrunk by removeActivityFromList; finishAllActivity walks it
	 * without removing entries, so a finished activity stays listed until it removes itself.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

	private ArrayList<BabyDevice> mDeviceList;
	private BabyDevice mDevice = null;
	/**
	 * Page number and size passed to getDeviceList; neither changes here, so initDevice always
	 * asks for page 1 with a page size of 50.
	 */
	private int mDevicePage = 1;
	private int mPageSize = 50;

	private boolean mBLock = true;
	/**
	 * Only the most recent callback is kept: a second initDevice before the first task finishes
	 * makes both tasks report to the newer callback.
	 */
	private OnFinishTask mOnFinishTask = null;

	@Override
	public void onCreate() {
		super.onCreate();
		XGPushConfig.enableDebug(this, false);
		ToolUtil.setXGPushNotificationBuilder(this);
		// Registers with the fixed argument first, then either again under the logged-in user id,
		// without an account, or unregisters, depending on the receive-message setting; the later
		// call decides the final state.
		XGPushManager.registerPush(this, "*");
		if(SharedConfig.receiveMessage(this)){
			if(LoginUtils.isLogin(this)){
				XGPushManager.registerPush(this, LoginUtils.getLoginInfo(this).userId);
			}else{
				XGPushManager.registerPush(this);
			}
		}else{
			XGPushManager.unregisterPush(this);
		}

		Log.init(getApplicationInfo());
		StatUtil.setOn(this, 1);
		StatUtil.setSendLogStrategy(this,
				SendStrategyEnum.APP_START, 0);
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

	/**
	 * Finishes every listed activity not already finishing; with exitMainActivity false the
	 * activity equal to exitContext is spared, so a caller can close everything except itself.
	 * Null entries are skipped.
	 */
	public void finishAllActivity(Context exitContext, boolean exitMainActivity) {
		List<Activity> activityList = getActivityList();
		for (Activity act : activityList) {
			if (act != null) {
				if (act.isFinishing()) {
					continue;
				}
				if (!exitMainActivity) {
					if (act.equals(exitContext)) {
						continue;
					}
				}
				act.finish();
			}
		}
	}

	/**
	 * Finishes every activity including the caller, then kills this process, so no code after this
	 * call runs.
	 */
	public void exitApp(Context exitContext) {
		finishAllActivity(exitContext, true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void setDeviceList(ArrayList<BabyDevice> deviceList) {
		mDeviceList = deviceList;
	}

	public ArrayList<BabyDevice> getDeviceList() {
		return mDeviceList;
	}

	public BabyDevice getDevice() {
		return mDevice;
	}

	/**
	 * When bFresh is true the chat refresh broadcast goes out before the new device is stored. A
	 * null device stores an empty id in DeviceConfig.
	 */
	public void setDevice(BabyDevice device,boolean bFresh) {
		if(bFresh){
			ToolUtil.sendFreshChatFragmentBroadcast(MainApplication.this);
		}
		mDevice = device;
		if (device != null) {
			DeviceConfig.setCurrentDevice(this, device.getDeviceId());
		} else {
			DeviceConfig.setCurrentDevice(this, "");
		}
	}
	
	public void setDevice(BabyDevice device) {
		setDevice(device,true);
	}

	public void initDevice(Activity activity, OnFinishTask onFinishTask) {
		mOnFinishTask = onFinishTask;
		new initDeviceTask().execute(activity);
	}

	public class initDeviceTask extends
			AsyncTask<Activity, Void, BabyListResult> {

		@Override
		protected BabyListResult doInBackground(Activity... params) {

			if (LoginUtils.isLogin(MainApplication.this)) {
				// Not logged in yields null, which onPostExecute treats as failure.
				return DeviceAccessor.getDeviceList(params[0], mDevicePage,
						mPageSize);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(BabyListResult result) {
			super.onPostExecute(result);

			// Success needs a non-null result whose code equals "00"; anything else, including the
			// logged-out null, calls onFailed.
			if (result != null && result.getResult().equals("00")) {
				if (mDeviceList == null) {
					mDeviceList = new ArrayList<BabyDevice>();
				}
				// The list object is reused and refilled, so references handed out earlier by
				// getDeviceList see the new contents.
				mDeviceList.clear();
				mDeviceList.addAll(result.getList());

				if (mDeviceList != null && mDeviceList.size() > 0) {
					String lastId = DeviceConfig
							.getCurrentDevice(MainApplication.this);
					String lastPhone = DeviceConfig
							.getCurrentDeviceByPhone(MainApplication.this);
					if (!StringUtils.isEmpty(lastId)
							|| !StringUtils.isEmpty(lastPhone)) {

						Boolean bFind = false;
						for (BabyDevice item : mDeviceList) {
							
							// A remembered phone takes precedence: when it is non-empty, ids are
							// never compared even if lastId is set. Example: lastPhone empty and
							// lastId "A" selects the first device whose id is "A".
							if (!StringUtils.isEmpty(lastPhone)) {
								if (item.getPhone().equals(lastPhone)) {
									bFind = true;
									setDevice(item);
									break;
								}
							}else{
								if(item.getDeviceId().equals(lastId)){
									bFind = true;
									setDevice(item);
									break;
								}
							}
						}
						// No match falls back to the first entry; each setDevice call here also
						// sends the refresh broadcast.
						if(!bFind){
							setDevice(mDeviceList.get(0));
						}
						
					}else{
						setDevice(mDeviceList.get(0));
					}
				}
				// Reached for any successful response, even an empty list, in which case the
				// selected device is left unchanged.
				if (mOnFinishTask != null) {
					mOnFinishTask.onSuccess(mDeviceList);
				}
			} else {

				if (mOnFinishTask != null) {
					mOnFinishTask.onFailed();
				}
			}

		}
	}

	/**
	 * Callback for initDevice; when set, one of its two methods runs on the main thread once per
	 * finished task.
	 */
	public static interface OnFinishTask {
		void onSuccess(ArrayList<BabyDevice> deviceList);

		void onFailed();
	}

	public boolean isLock() {
		return mBLock;
	}

	public void setLock(boolean block) {
		this.mBLock = block;
	}
}
