/** Stand-in for the Baidu Map SDK's BitmapDescriptorFactory: decodes the app's drawable into a BitmapDescriptor. */
package com.baidu.mapapi.map;

import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptorFactory {

    /**
     * 资源从 SDKInitializer.initialize 记下的 Context 读取
     */
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(
                SDKInitializer.getContext().getResources(), resId));
    }
}
