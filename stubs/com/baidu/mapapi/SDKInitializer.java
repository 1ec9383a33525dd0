/** Stand-in for the Baidu Map SDK's SDKInitializer: keeps the application context (no native engine, no key). */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    /**
     * 初始化地图 SDK；只记下应用的 Context，供 BitmapDescriptorFactory 读取资源
     */
    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * The stand-in's own accessor (the real SDK keeps the context internally).
     */
    public static Context getContext() {
        return context;
    }
}
