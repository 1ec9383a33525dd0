package com.galsazo.util;

/**
 * Process-wide flags and stamps shared by the screens and the request helpers.
 */
public class TimeToken {

    /** True when the vehicle mode (pref "isBlur") is "2": Bluetooth only, the phone's GPS is used. */
    public static boolean bluetoothOnly;

    /** The "callTime" request header: the time this app process started, in milliseconds. */
    public static String sessionStamp = String.valueOf(System.currentTimeMillis());

    /** True when the phone's language is Chinese, the app's default (About.html vs About1.html). */
    public static boolean isDefaultLanguage = "zh".equals(LocaleUtil.getLanguage());
}
