/** Stand-in for the Baidu Map SDK's BaiduMapAppNotSupportNaviException: the Baidu Maps app is missing. */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends RuntimeException {

    public BaiduMapAppNotSupportNaviException() {
    }

    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
