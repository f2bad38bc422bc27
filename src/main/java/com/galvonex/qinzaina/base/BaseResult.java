/*
 * Serializable server result made of a result code and a description. setResult stores the code
 * and, for two specific codes, also acts on the calling activity and the shared application state;
 * any other code is only stored.
 */
package com.galvonex.qinzaina.base;

import android.app.Activity;
import android.content.Intent;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.MainActivity;
import com.galvonex.qinzaina.act.AppStartActivity;

import java.io.Serializable;

public class BaseResult implements Serializable
{
	private static final long serialVersionUID = 3931739850225108129L;
	
	/**
	 * 结果
	 */
	private String result;
	
	public String getResult()
	{
		return result;
	}
	
	public void setResult(Activity context, String result)
	{
		this.result = result;
		// result must be non-null, since equals is called on it. For "4015", user info is cleared,
		// and unless the caller is MainActivity or AppStartActivity it returns to MainActivity and
		// finishes itself.
		if(result.equals("4015")) {
			LoginUtils.clearUserInfo(context);
			if(context.getClass() != MainActivity.class && context.getClass() != AppStartActivity.class) {
				Intent mainIntent = new Intent(context, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP pops the activities above an existing MainActivity and
				// delivers the intent to it instead of creating a new one.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(mainIntent);
                context.finish();
			}
		} else if(result.equals("4009")) {
			// For "4009", the shared device list is emptied and the current device is reset, which
			// also stores an empty current id. After that, AppStartActivity does nothing more,
			// MainActivity refreshes its devices in place, and any other activity returns to
			// MainActivity.
			if(((MainApplication) context.getApplication()).getDeviceList() != null) {
				((MainApplication) context.getApplication()).getDeviceList().clear();
				((MainApplication) context.getApplication()).setDevice(null);
			}
			if(context.getClass() != AppStartActivity.class) {
				if(context.getClass() != MainActivity.class) {
					Intent mainIntent = new Intent(context, MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                context.startActivity(mainIntent);
	                context.finish();
				} else {
					((MainActivity)context).reflashDevices();
				}
			}
		}
	}
	
	/**
	 * 描叙内容
	 */
	private String description;
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
