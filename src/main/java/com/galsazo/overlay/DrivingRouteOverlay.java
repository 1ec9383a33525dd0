/*
 * Route overlay for a driving route. setData stores the line in the inherited routeLine field, and
 * the parent's createOptions draws it.
 */
package com.galsazo.overlay;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

/**
 * 驾车路线覆盖物：路线折线加起点、终点标记
 */
public class DrivingRouteOverlay extends RouteOverlay {

    public DrivingRouteOverlay(BaiduMap map) {
        super(map);
    }

    public void setData(DrivingRouteLine line) {
        this.routeLine = line;
    }
}
