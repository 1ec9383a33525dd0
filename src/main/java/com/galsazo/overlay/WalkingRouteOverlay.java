/*
 * Route overlay for a walking route. setData stores the line in the inherited routeLine field, and
 * the parent's createOptions draws it.
 */
package com.galsazo.overlay;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

/**
 * 步行路线覆盖物：路线折线加起点、终点标记
 */
public class WalkingRouteOverlay extends RouteOverlay {

    public WalkingRouteOverlay(BaiduMap map) {
        super(map);
    }

    public void setData(WalkingRouteLine line) {
        this.routeLine = line;
    }
}
