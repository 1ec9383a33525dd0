/** Stand-in for the Baidu Map SDK's BaiduMapRoutePlan: only the web-route switch the app sets. */
package com.baidu.mapapi.utils.route;

public class BaiduMapRoutePlan {

    /**
     * 设置未安装百度地图时是否改用网页路线；本替身的路线调用只有导航，不读此开关
     */
    public static void setSupportWebRoute(boolean isSupport) {
    }
}
