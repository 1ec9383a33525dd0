/** Stand-in for the Baidu Map SDK's MapStatusUpdate: a change of center, zoom, whole status or visible bounds. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;

public final class MapStatusUpdate {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    MapStatus status;
    LatLng target;
    Float zoom;
    LatLngBounds bounds;

    MapStatusUpdate() {
    }

    /**
     * 把本次变化作用到当前状态上。按范围缩放时取范围中心，并按 MapView 的像素尺寸选级别：
     * 百度地图 18 级约 1 米/像素，每小一级比例尺翻倍
     */
    MapStatus apply(MapStatus current, int width, int height) {
        if (status != null) {
            return status;
        }
        MapStatus.Builder builder = new MapStatus.Builder(current);
        if (target != null) {
            builder.target(target);
        }
        if (zoom != null) {
            builder.zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        }
        if (bounds != null) {
            LatLng center = bounds.getCenter();
            builder.target(center);
            if (width > 0 && height > 0) {
                double spanX = DistanceUtil.getDistance(
                        new LatLng(center.latitude, bounds.southwest.longitude),
                        new LatLng(center.latitude, bounds.northeast.longitude));
                double spanY = DistanceUtil.getDistance(
                        new LatLng(bounds.southwest.latitude, center.longitude),
                        new LatLng(bounds.northeast.latitude, center.longitude));
                double metresPerPixel = Math.max(spanX / width, spanY / height);
                double level = 18 - Math.log(metresPerPixel) / Math.log(2);
                builder.zoom((float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level)));
            }
        }
        return builder.build();
    }
}
