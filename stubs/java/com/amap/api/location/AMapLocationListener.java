/*
 * Stand-in for the old AMap location API (1.x): its listener extends the platform's.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
