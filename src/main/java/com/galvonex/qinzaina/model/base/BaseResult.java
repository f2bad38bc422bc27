/*
 * Base class for every server result, holding a result code and a description. Setting the code
 * with an Activity also triggers app-wide handling of two codes on a background thread. "4015"
 * wipes login and user data and returns the user to the main screen. "4009" clears the cached
 * devices and then sends the user to the main screen or refreshes it.
 */
package com.galvonex.qinzaina.model.base;

import android.app.Activity;
import android.content.Intent;

import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.act.AppStartActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.tools.LoginUtils;

import java.io.Serializable;

/**
 * 所有Result数据的基类
 */
public class BaseResult implements Serializable {
	private static final long serialVersionUID = 3931739850225108129L;
	/** 结果码 */
	private String result;
	/** 结果描述 */
	private String description;

	public String getResult() {
		return result;
	}

	/**
	 * Stores the code immediately, then reacts asynchronously. result must be non-null, because
	 * equals is called on it inside the thread. Codes other than "4015" and "4009" only get
	 * stored.
	 */
	public void setResult(final Activity context, final String result) {
		this.result = result;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (result.equals("4015")) {
					// 用户未登录
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LoginUtils.clearLoginInfo(context);
					LoginUtils.clearUserInfo(context);
					// Uses exact class comparison, so subclasses of MainActivity or
					// AppStartActivity take the other branch.
					if (context.getClass() == MainActivity.class) {
						((MainActivity) context).kickOut();
					} else if (context.getClass() != AppStartActivity.class) {
						Intent mainIntent = new Intent(context, MainActivity.class);
						// CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity on
						// the back stack and removes the activities above it, instead of creating
						// a new instance. Finishing the current screen then drops it.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(mainIntent);
						context.finish();
					}

				} else if (result.equals("4009")) {
					// 实体不存在
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The device list is cleared and the current device is nulled only when a list
					// exists; with no list, neither step runs.
					if (((MainApplication) context.getApplication()).getDeviceList() != null) {
						((MainApplication) context.getApplication()).getDeviceList().clear();
						((MainApplication) context.getApplication()).setDevice(null);
					}
					// The start screen is skipped entirely; MainActivity refreshes itself in
					// place, and any other screen is replaced by MainActivity.
					if (context.getClass() != AppStartActivity.class) {
						if (context.getClass() != MainActivity.class) {
							// 如果不在 启动页 或者 主页 则跳到主页
							Intent mainIntent = new Intent(context, MainActivity.class);
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							context.startActivity(mainIntent);
							context.finish();
						} else {
							((MainActivity) context).reflashDevices();
						}
					}

				}
			}
		}).start();

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
