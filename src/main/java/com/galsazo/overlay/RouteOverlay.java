/*
 * Turns the stored routeLine into map overlay options for OverlayManager: a polyline through every
 * step's way points, plus start and end markers. Subclasses set routeLine and may override
 * getStartMarker or getTerminalMarker to supply icons. Both click callbacks return false.
 */
package com.galsazo.overlay;

import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;
import com.galsazo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线覆盖物：路线折线加起点、终点标记（驾车、步行共用）
 */
public abstract class RouteOverlay extends OverlayManager {

    /**
     * Package-private so that the driving and walking subclasses can set it. It stays null until
     * their setData is called.
     */
    RouteLine<? extends RouteStep> routeLine = null;

    RouteOverlay(BaiduMap map) {
        super(map);
    }

    @Override
    public List<OverlayOptions> createOptions() {
        // With no route set, this returns null and not an empty list.
        if (routeLine == null) {
            return null;
        }
        List<OverlayOptions> options = new ArrayList<OverlayOptions>();
        // 折线经过各路段的所有点，没有路段时直接连起点和终点
        List<LatLng> points = new ArrayList<LatLng>();
        if (routeLine.getAllStep() != null) {
            for (RouteStep step : routeLine.getAllStep()) {
                if (step.getWayPoints() != null) {
                    points.addAll(step.getWayPoints());
                }
            }
        }
        // Fallback: when the steps give no points, the route still gets a straight line from start
        // to end, but only if both ends exist.
        if (points.isEmpty() && routeLine.getStarting() != null && routeLine.getTerminal() != null) {
            points.add(routeLine.getStarting().getLocation());
            points.add(routeLine.getTerminal().getLocation());
        }
        // A polyline needs at least two points. With fewer, only the markers are added.
        if (points.size() >= 2) {
            // Width 10; alpha 178 of 255 makes the blue about 70% opaque.
            options.add(new PolylineOptions().points(points).width(10)
                    .color(Color.argb(178, 0, 78, 255)));
        }
        if (routeLine.getStarting() != null) {
            BitmapDescriptor start = getStartMarker();
            options.add(new MarkerOptions().position(routeLine.getStarting().getLocation())
                    .icon(start != null ? start : BitmapDescriptorFactory.fromResource(R.mipmap.s)));
        }
        if (routeLine.getTerminal() != null) {
            BitmapDescriptor terminal = getTerminalMarker();
            options.add(new MarkerOptions().position(routeLine.getTerminal().getLocation())
                    .icon(terminal != null ? terminal : BitmapDescriptorFactory.fromResource(R.mipmap.z)));
        }
        return options;
    }

    /**
     * 起点图标，返回 null 时用默认图标
     */
    public BitmapDescriptor getStartMarker() {
        return null;
    }

    /**
     * 终点图标，返回 null 时用默认图标
     */
    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false reports both marker and polyline clicks as not handled here.
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }
}
