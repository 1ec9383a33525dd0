/** Stand-in for the Baidu Map SDK's MapView: a plain FrameLayout holding a BaiduMap; no map is drawn, so a tap (performClick) lands at the map's centre. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * 以下生命周期方法驱动真实 SDK 的渲染引擎；本替身不绘制地图，无事可做
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * 点击地图：本替身不绘制地图，点击落在地图中心，中心处的 Marker 交给 BaiduMap 的 Marker 点击监听（同真实 SDK 点中 Marker）
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return map.tapAtCenter() || handled;
    }

    /**
     * 本替身没有缩放控件
     */
    public void showZoomControls(boolean show) {
    }
}
