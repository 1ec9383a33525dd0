/*
 * Builds a date-time picker on a given view, seeds its wheels with the current local date and
 * time, and shows the view in a full-width popup at the bottom of the activity's window. The popup
 * and the picker are kept in fields so callers can dismiss the popup and read the picker after
 * show returns. Each call replaces both fields.
 */
package com.galsazo.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galsazo.R;
import com.galsazo.time.DateTimeHelper;
import com.galsazo.time.DateTimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerPopup {

    public PopupWindow popupWindow;
    private DateTimePicker timePicker;

    public PopupWindow show(Activity context,View view,boolean compact) {

        DateTimeHelper dateTimeHelper =new DateTimeHelper(context);
        timePicker = new DateTimePicker(context,view,compact);

        // The font size comes from DateTimeHelper, so the wheels match its sizing.
        timePicker.textSize=dateTimeHelper.getTextSize();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March is 2; the value is passed to initWheels
        // unchanged.
        int month = calendar.get(Calendar.MONTH);
        // Calendar.DATE is the day of the month.
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        timePicker.initWheels(year, month, day, hour, minute);

        // Width matches the parent and height wraps the content, so the picker spans the bottom of
        // the screen.
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);

        // Focusable and outside-touchable, together with a background drawable, let a tap outside
        // the popup or the Back key dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setAnimationStyle(R.style.popwinAnim);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // The activity's own window gives the popup the token it is shown with.
        View windowView = context.getWindow().getDecorView();
        popupWindow.showAtLocation(windowView, Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }

    public DateTimePicker getTimePicker() {
        return timePicker;
    }

}
