/*
 * Keeps the Baidu map overlays that a subclass describes through createOptions, so they can be
 * redrawn, removed together, or framed by the camera. redraw first clears what this manager added,
 * then adds each option to the map and records the Overlay it returns. zoomToFit builds bounds
 * only from recorded overlays that are markers. Each public operation does nothing when the map is
 * null. Subclasses supply the options and the click listener methods.
 */
package com.galsazo.overlay;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener,
        BaiduMap.OnPolylineClickListener {

    BaiduMap map = null;
    private List<OverlayOptions> overlayOptions = null;
    List<Overlay> overlays = null;

    public OverlayManager(BaiduMap map) {
        this.map = map;
        if (this.overlayOptions == null) {
            this.overlayOptions = new ArrayList<OverlayOptions>();
        }
        if (this.overlays == null) {
            this.overlays = new ArrayList<Overlay>();
        }
    }

    /**
     * 返回要添加到地图上的覆盖物选项
     *
     * @return 覆盖物选项列表，可为 null
     */
    public abstract List<OverlayOptions> createOptions();

    /**
     * 清除已有覆盖物后，重新添加到地图
     */
    public final void redraw() {
        if (this.map == null) {
            return;
        }
        this.clear();
        // createOptions is invoked twice, once to test for null and once to supply the options
        // that are added.
        if (this.createOptions() != null) {
            this.overlayOptions.addAll(this.createOptions());
        }
        for (OverlayOptions option : this.overlayOptions) {
            // addOverlay returns the handle that clear later removes.
            this.overlays.add(this.map.addOverlay(option));
        }
    }

    /**
     * 移除本管理器添加的所有覆盖物
     */
    public final void clear() {
        if (this.map == null) {
            return;
        }
        for (Overlay overlay : this.overlays) {
            overlay.remove();
        }
        // Both lists are emptied so the next redraw starts fresh and does not add old options
        // again.
        this.overlayOptions.clear();
        this.overlays.clear();
    }

    /**
     * 缩放地图，使所有标记点都在视野内
     */
    public void zoomToFit() {
        if (this.map == null) {
            return;
        }
        // With no overlays the camera stays as it is; polylines and other non-marker overlays do
        // not widen the bounds.
        if (this.overlays.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < this.overlays.size(); i++) {
                Overlay overlay = this.overlays.get(i);
                if (overlay instanceof Marker) {
                    builder.include(((Marker) overlay).getPosition());
                }
            }
            this.map.setMapStatus(MapStatusUpdateFactory
                    .newLatLngBounds(builder.build()));
        }

    }
}
