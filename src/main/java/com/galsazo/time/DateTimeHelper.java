/*
 * Holds a context only to look up the screen size. getTextSize returns the full screen height in
 * pixels, and the caller scales it down.
 */
package com.galsazo.time;

import android.content.Context;

import com.galsazo.util.ScreenUtils;

/**
 * 按屏幕大小给出时间选择器的基准字号
 */
public class DateTimeHelper {

    private Context context;

    public DateTimeHelper(Context context) {
        this.context = context;
    }

    /**
     * @return 屏幕高度（像素），DateTimePicker 取其 3%（只选日期时 4%）作为滚轮字号
     */
    public int getTextSize() {
        return ScreenUtils.getScreenSize(context).y;
    }
}
