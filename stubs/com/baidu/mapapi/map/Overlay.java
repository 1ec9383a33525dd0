/** Stand-in for the Baidu Map SDK's Overlay: something added to a BaiduMap, removable from it. */
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
