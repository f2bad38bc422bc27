/*
 * Subclass of the AMap 2D PoiOverlay that passes the map and POI list to the base overlay
 * unchanged, adding no behaviour of its own.
 */
package com.galvonex.qinzaina.map;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.overlay.PoiOverlay;
import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * 自定义poi图层
 */
public class MyPoiOverLay extends PoiOverlay {

    public MyPoiOverLay(AMap amap, List<PoiItem> paramList) {
        super(amap, paramList);
    }

}
