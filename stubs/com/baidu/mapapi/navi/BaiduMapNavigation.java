/** Stand-in for the Baidu Map SDK's BaiduMapNavigation: hands the navigation to the Baidu Maps app, or reports it missing. */
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class BaiduMapNavigation {
    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";

    /**
     * 调起百度地图客户端导航到终点；未安装百度地图时抛出 BaiduMapAppNotSupportNaviException
     */
    public static boolean openBaiduMapNavi(NaviParaOption para, Context context) {
        try {
            context.getPackageManager().getPackageInfo(BAIDU_MAP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new BaiduMapAppNotSupportNaviException("BaiduMap app is not installed");
        }
        // Only endPoint is sent; unlike the Baidu SDK, this stub ignores startPoint.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/navi?location="
                + para.endPoint.latitude + "," + para.endPoint.longitude + "&coord_type=bd09ll"));
        intent.setPackage(BAIDU_MAP_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
