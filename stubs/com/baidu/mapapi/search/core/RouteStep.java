/** Stand-in for the Baidu Map SDK's RouteStep: one stretch of a route, its way points and length. */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

public class RouteStep {
    private final List<LatLng> wayPoints;
    private final int distance;

    /**
     * 长度为相邻途经点间球面距离之和（米）
     */
    protected RouteStep(List<LatLng> wayPoints) {
        this.wayPoints = wayPoints;
        double length = 0;
        for (int i = 1; i < wayPoints.size(); i++) {
            length += DistanceUtil.getDistance(wayPoints.get(i - 1), wayPoints.get(i));
        }
        this.distance = (int) Math.round(length);
    }

    public List<LatLng> getWayPoints() {
        return wayPoints;
    }

    /**
     * 本段长度（米）
     */
    public int getDistance() {
        return distance;
    }
}
