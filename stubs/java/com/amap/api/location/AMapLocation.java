/*
 * Stand-in for the old AMap location API (1.x) that the app is written for; the served
 * com.amap.api:location jars are a later, different API. A fix is an android.location.Location.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
