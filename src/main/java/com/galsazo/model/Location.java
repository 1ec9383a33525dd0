/*
 * Plain data record shared by all server lists: each private field takes the JSON key of the same
 * name, and other classes read it through getters. Only the position, message and profile groups,
 * plus url, also have setters. It is Serializable, so lists of it can be put into Intent extras,
 * as UserFragment does with "locations" and reads back from "result".
 */
package com.galsazo.model;

import java.io.Serializable;
import java.util.List;

/**
 * The one record type of every server list (field name = JSON key): positions, vehicle status,
 * versions, messages, repair stations, insurance, orders, vehicles and the user's profile.
 */
public class Location implements Serializable {
    // Position (track points, last position)
    private double latitude;
    private double longitude;
    /**
     * Kept as the server's text; no date parsing happens in this class.
     */
    private String gpsDateTime;
    private String address;

    // Vehicle status (dashboard)
    private int onLineStates;
    private String direction;
    private double electric;
    private int speed;
    private double continuation;
    private double driveMileage;
    private int guardStatus;
    private int lockStatus;
    private int accAlarm;
    private int lockAlarm;
    private int shakeAlarm;
    private int malfunction;
    private String network;

    // Login and version
    private String tokenId;
    private String lastVersion;
    private String mandatory;
    private String url;
    private List<PageList> pageList;

    // Messages
    private String id;
    private String title;
    private String content;
    /**
     * context is the text MessageAdapter shows as the preview, separate from content.
     */
    private String context;
    private String linkPath;
    private String createTime;
    /**
     * createTimeStr is the time text MessageAdapter shows; createTime is not shown there.
     */
    private String createTimeStr;
    /**
     * 0 means unread: MessageAdapter draws the unread dot only for 0, so any other value shows as
     * read.
     */
    private int isRead;

    // Repair stations
    private String stationName;
    private String stationAddress;
    private String phonumber;
    private String telephone;
    private int distance;

    // Insurance and orders
    private String policyHolderUserName;
    private String insuredUserName;
    private String cardNumber;
    private String terNumber;
    private String policyNo;
    private int insuranceStatus;
    private String backResult;
    private int insurancePromptStatus;
    private boolean initialInsurance;
    private boolean checkSuccess;
    private String idnumber;
    private String phone;
    /**
     * Product code of a purchase record; BuyRecordAdapter names "0" to "3" and shows nothing for
     * other values.
     */
    private String type;
    private String orderNumber;
    private String time;
    /**
     * A string, shown by BuyRecordAdapter as "￥" + cost + "元" without parsing.
     */
    private String cost;

    // Vehicle list
    private String deviceNo;
    /**
     * The vehicle fields match the keys CarActivity.onItemClick saves: deviceNo, isBlur, vin and
     * model as strings, drivingRange, bluetoothChipType and simPromptStatus as ints, then
     * mainPhone and isMain.
     */
    private String isBlur;
    private String vin;
    private String model;
    private int drivingRange;
    private int bluetoothChipType;
    private int simPromptStatus;
    private String mainPhone;
    /**
     * The getter is getIsMain, not isMain, and CarActivity saves the value under "isMain".
     */
    private boolean isMain;
    /**
     * Saved by CarActivity under "Accept_APIVersion", and only when not null.
     */
    private String apiVersion;
    /**
     * Saved by CarActivity only when not null.
     */
    private String imagUrl;
    /**
     * Vehicle name shown in the CarActivity list beside the device number.
     */
    private String name;

    // Profile
    private String nickName;
    private String phoneNumber;
    private String buyAddress;
    private String sex;
    private int age;

    /**
     * Position fields have setters as well, so a point can also be built or changed in code.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getGpsDateTime() {
        return gpsDateTime;
    }

    public void setGpsDateTime(String gpsDateTime) {
        this.gpsDateTime = gpsDateTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * From here to getNetwork only getters exist, so vehicle status values cannot be changed
     * through this class.
     */
    public int getOnLineStates() {
        return onLineStates;
    }

    public String getDirection() {
        return direction;
    }

    public double getElectric() {
        return electric;
    }

    public int getSpeed() {
        return speed;
    }

    public double getContinuation() {
        return continuation;
    }

    public double getDriveMileage() {
        return driveMileage;
    }

    public int getGuardStatus() {
        return guardStatus;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public int getAccAlarm() {
        return accAlarm;
    }

    public int getLockAlarm() {
        return lockAlarm;
    }

    public int getShakeAlarm() {
        return shakeAlarm;
    }

    public int getMalfunction() {
        return malfunction;
    }

    public String getNetwork() {
        return network;
    }

    /**
     * Login and version values have getters only, except url, which has a setter.
     */
    public String getTokenId() {
        return tokenId;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public String getMandatory() {
        return mandatory;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<PageList> getPageList() {
        return pageList;
    }

    /**
     * Every message field has a setter, unlike most other groups.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public void setLinkPath(String linkPath) {
        this.linkPath = linkPath;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTimeStr() {
        return createTimeStr;
    }

    public void setCreateTimeStr(String createTimeStr) {
        this.createTimeStr = createTimeStr;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    /**
     * Repair station values, including distance as a whole int, have getters only.
     */
    public String getStationName() {
        return stationName;
    }

    public String getStationAddress() {
        return stationAddress;
    }

    public String getPhonumber() {
        return phonumber;
    }

    public String getTelephone() {
        return telephone;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Insurance and order values have getters only; the two booleans use the is prefix.
     */
    public String getPolicyHolderUserName() {
        return policyHolderUserName;
    }

    public String getInsuredUserName() {
        return insuredUserName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getTerNumber() {
        return terNumber;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public int getInsuranceStatus() {
        return insuranceStatus;
    }

    public String getBackResult() {
        return backResult;
    }

    public int getInsurancePromptStatus() {
        return insurancePromptStatus;
    }

    public boolean isInitialInsurance() {
        return initialInsurance;
    }

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public String getIdnumber() {
        return idnumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getTime() {
        return time;
    }

    public String getCost() {
        return cost;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getIsBlur() {
        return isBlur;
    }

    public String getVin() {
        return vin;
    }

    public String getModel() {
        return model;
    }

    public int getDrivingRange() {
        return drivingRange;
    }

    public int getBluetoothChipType() {
        return bluetoothChipType;
    }

    public int getSimPromptStatus() {
        return simPromptStatus;
    }

    public String getMainPhone() {
        return mainPhone;
    }

    public boolean getIsMain() {
        return isMain;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getImagUrl() {
        return imagUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * UserFragment shows this value from the first record of the profile screen's "result" extra
     * and ignores it when empty.
     */
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Every profile field has a setter, so a profile record can be changed in code.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getBuyAddress() {
        return buyAddress;
    }

    public void setBuyAddress(String buyAddress) {
        this.buyAddress = buyAddress;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
