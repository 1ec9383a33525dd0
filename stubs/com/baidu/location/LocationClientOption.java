/** Stand-in for the Baidu Location SDK's LocationClientOption: how a LocationClient locates. */
package com.baidu.location;

/**
 * This stub's LocationClient reads only coorType, scanSpan and openGps; unlike the Baidu SDK, it
 * ignores the other settings.
 */
public class LocationClientOption {
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean isNeedAddress;
    boolean openGps;
    boolean locationNotify;
    boolean enableSimulateGps;

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    /**
     * 坐标类型："bd09ll" 为百度经纬度
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * 连续定位的间隔（毫秒）
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }
}
