/** Stand-in for the Baidu Map SDK's MapStatusUpdateFactory: builds the map status changes the app asks for. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        MapStatusUpdate update = new MapStatusUpdate();
        update.status = status;
        return update;
    }

    public static MapStatusUpdate newLatLng(LatLng center) {
        MapStatusUpdate update = new MapStatusUpdate();
        update.target = center;
        return update;
    }

    public static MapStatusUpdate newLatLngZoom(LatLng center, float zoom) {
        MapStatusUpdate update = new MapStatusUpdate();
        update.target = center;
        update.zoom = zoom;
        return update;
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        MapStatusUpdate update = new MapStatusUpdate();
        update.zoom = zoom;
        return update;
    }

    /**
     * bounds 为 null（没有点）时地图状态不变
     */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        MapStatusUpdate update = new MapStatusUpdate();
        update.bounds = bounds;
        return update;
    }
}
