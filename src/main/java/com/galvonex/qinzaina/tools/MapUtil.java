/*
 * Builds a LatLng from longitude x and latitude y, passing them latitude first.
 */
package com.galvonex.qinzaina.tools;

import com.amap.api.maps2d.model.LatLng;

public class MapUtil {
	// x为经度，y为纬度
	public static LatLng getAmapGps(float x, float y) {
		return new LatLng(y, x);
    }
}
