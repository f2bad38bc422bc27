package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks through ConnectivityManager.
 */
public class UtiNetIO {

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no network, hence the null check.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is Wi-Fi; MyHttpHelper sets the system proxy only otherwise.
	 */
	public static boolean isNetworkWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// isConnected is not checked here, so a Wi-Fi network that is still connecting also gives
		// true.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
