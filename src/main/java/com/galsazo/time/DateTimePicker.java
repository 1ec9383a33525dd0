/*
 * Drives wheel views, found by id inside a host view, that let the user pick a year, month and
 * day, plus an hour and minute unless compact is set. initWheels looks up the wheels and gives
 * each a numeric adapter and a starting item. It also attaches year and month listeners that
 * rebuild the day adapter with the length of the chosen month. The getters read each wheel's
 * current item back, turn 0-based indexes into calendar values and zero-pad them into one of three
 * text forms, so they need initWheels to have set the wheel fields first.
 */
package com.galsazo.time;

import android.content.Context;
import android.view.View;

import com.galsazo.R;

import java.util.Arrays;
import java.util.List;

public class DateTimePicker {
    private Context context;
    private View view;
    private WheelView yearWheel;
    /**
     * Year wheel items start here, so item index i stands for year startYear + i; both bounds are
     * static and shared by every picker.
     */
    private static int startYear = 2015;
    /**
     * Last year on the wheel; with 2015 as the start, the wheel holds 86 items, indexes 0 to 85.
     */
    private static int endYear = 2100;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * Base size that initWheels scales for the wheel text; it is read only there, so it has to be
     * set before that call to have any effect.
     */
    public  int textSize;
    // 为 true 时只选日期，隐藏时和分。
    private boolean compact;

    /**
     * @param view 控件对应view
     */
    public DateTimePicker(Context context, View view, boolean compact) {
        super();
        this.context = context;
        this.view = view;
        this.compact = compact;
        // Only stores the view; no wheel is looked up until initWheels runs findViewById on it.
        setView(view);
    }

    /**
     * Builds the text with the localized year, month, day, hour and minute labels. In compact mode
     * it gives only the date, in the numeric dash form. Month and day items are 0-based, so 1 is
     * added, and every field except the year is zero-padded to two digits.
     */
    public String getDisplayDateTime(){
        StringBuffer sb = new StringBuffer();
        if (!compact) {
            // Year comes back as index plus startYear, and hours and minutes as the raw index
            // because their adapters start at 0; year index 9, month index 2 and day index 4 give
            // 2024, 03 and 05 between the labels.
            sb.append((yearWheel.getCurrentItem() + startYear)).append(context.getString(R.string.year))
                    .append((monthWheel.getCurrentItem() + 1) >= 10 ? (monthWheel.getCurrentItem() + 1) : "0" + (monthWheel.getCurrentItem() + 1))
                    .append(context.getString(R.string.month))
                    .append((dayWheel.getCurrentItem() + 1) >= 10 ? dayWheel.getCurrentItem() + 1 : "0" + (dayWheel.getCurrentItem() + 1))
                    .append(context.getString(R.string.day))
                    .append(" ")
                    .append(hourWheel.getCurrentItem() >= 10 ? hourWheel.getCurrentItem() : "0" + hourWheel.getCurrentItem())
                    .append(context.getString(R.string.hour))
                    .append(minuteWheel.getCurrentItem() >= 10 ? minuteWheel.getCurrentItem() : "0" + minuteWheel.getCurrentItem())
                    .append(context.getString(R.string.fenstring));
        }else{
            // Compact mode hides the hour and minute wheels, so only the date is given.
            sb.append((yearWheel.getCurrentItem() + startYear)).append("-")
                    .append((monthWheel.getCurrentItem() + 1) >= 10 ? monthWheel.getCurrentItem() + 1 : "0" + (monthWheel.getCurrentItem() + 1)).append("-")
                    .append((dayWheel.getCurrentItem() + 1) >= 10 ? dayWheel.getCurrentItem() + 1 : "0" + (dayWheel.getCurrentItem() + 1));
        }
        return sb.toString();
    }

    /**
     * 初始化各滚轮
     * @param month 从 0 开始的月份
     * @param day 从 1 开始的日
     */
    public void initWheels(int year, int month, int day,int hours,int minutes) {

        // Months, 1-based, with 31 days; together with the 30-day list this leaves only month 2,
        // which falls through to the leap-year test.
        List<String> list_big = Arrays.asList("1", "3", "5", "7", "8", "10", "12");
        // Months with 30 days; lookups turn the 0-based month index into the string of month + 1,
        // so index 3 matches "4".
        List<String> list_little = Arrays.asList("4", "6", "9", "11");

        yearWheel = (WheelView) view.findViewById(R.id.year);
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(startYear,
                endYear);
        yearWheel.setAdapter(yearAdapter);

        yearWheel.setCyclic(true);// 可循环滚动
        yearWheel.setLabel(context.getString(R.string.year));// 添加文字
        // Index is the offset from startYear, so 2024 selects item 9.
        yearWheel.setCurrentItem(year - startYear);// 初始化时显示的数据

        monthWheel = (WheelView) view.findViewById(R.id.month);
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(1, 12);
        monthWheel.setAdapter(monthAdapter);
        monthWheel.setCyclic(true);
        monthWheel.setLabel(context.getString(R.string.month));
        // month is already 0-based, which matches the item index of the 1-to-12 adapter, so it is
        // used without shifting.
        monthWheel.setCurrentItem(month);

        dayWheel = (WheelView) view.findViewById(R.id.day);
        // The day adapter below depends on month and year: for month index 1 in 2024, which is
        // divisible by 4 but not by 100, the wheel gets 1 to 29, while 2100, divisible by 100 but
        // not by 400, gets 1 to 28.
        dayWheel.setCyclic(true);
        // 判断大小月及是否闰年,用来确定"日"的数据
        if (list_big.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (list_little.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // 闰年
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
            else
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
        }
        dayWheel.setLabel(context.getString(R.string.day));
        // day is 1-based while items start at 0, so day 15 selects item 14.
        dayWheel.setCurrentItem(day - 1);


        // Both time wheels are looked up in either mode, because compact mode must hide them and
        // both still receive the text size below.
        hourWheel = (WheelView) view.findViewById(R.id.hour);
        minuteWheel = (WheelView) view.findViewById(R.id.min);
        if (!compact){
            hourWheel.setVisibility(View.VISIBLE);
            minuteWheel.setVisibility(View.VISIBLE);
            NumericWheelAdapter hourAdapter = new NumericWheelAdapter(0, 23);
            hourWheel.setAdapter(hourAdapter);
            hourWheel.setCyclic(true);
            hourWheel.setLabel(context.getString(R.string.hour));
            hourWheel.setCurrentItem(hours);

            minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
            minuteWheel.setCyclic(true);
            minuteWheel.setLabel(context.getString(R.string.fenstring));
            minuteWheel.setCurrentItem(minutes);
        }else {
            // GONE takes the time wheels out of the layout; their adapters are never set in this
            // mode, and every getter skips them when compact is set.
            hourWheel.setVisibility(View.GONE);
            minuteWheel.setVisibility(View.GONE);
        }
        /**
         * 添加"年"监听
         */
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Recomputes the day range for the new year and the month currently shown; every
                // month gets a new adapter, though only February's length depends on the year.
                int year_num = newValue + startYear;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    // Same leap test as in initWheels, applied to newValue + startYear: index 85
                    // is 2100, which gets 28 days.
                    if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0)
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    else
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                }
            }
        };
        /**
         * 添加"月"监听
         */
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Adapter indexes are 0-based, so index 1 becomes 2, misses both lists and goes to
                // the February branch, where the year wheel's current item decides between 28 and
                // 29.
                int month_num = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if (((yearWheel.getCurrentItem() + startYear) % 4 == 0
                            && (yearWheel.getCurrentItem() + startYear) % 100 != 0)
                            || (yearWheel.getCurrentItem() + startYear) % 400 == 0)
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    else
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                }
            }
        };

        yearWheel.addChangingListener(wheelListener_year);
        monthWheel.addChangingListener(wheelListener_month);
        // Integer division runs first: textSize 1080 gives 1080/100 = 10, then 30 in full mode or
        // 40 in compact mode.
        int size;
        if (!compact)
            size = textSize/100*3;
        else
            size = textSize/100*4;
        // The same size is written straight into each WheelView's textSize field, the hidden time
        // wheels included.
        dayWheel.textSize = size;
        monthWheel.textSize = size;
        yearWheel.textSize = size;
        hourWheel.textSize = size;
        minuteWheel.textSize = size;
    }

    /**
     * Replaces the host view; the new view takes effect only when initWheels next looks the wheels
     * up in it.
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * 返回时间戳
     * @return 格式：yyyy-MM-dd HH:mm，只选日期时为 yyyy-MM-dd
     */
    public String getDateTimeString() {
        StringBuffer sb = new StringBuffer();
        if (!compact) {
            // Year index 9, month index 2, day index 4, hour 9 and minute 7 give 2024-03-05 09:07.
            sb.append((yearWheel.getCurrentItem() + startYear)).append("-")
                    .append((monthWheel.getCurrentItem() + 1) >= 10 ? monthWheel.getCurrentItem() + 1 : "0" + (monthWheel.getCurrentItem() + 1)).append("-")
                    .append((dayWheel.getCurrentItem() + 1) >= 10 ? dayWheel.getCurrentItem() + 1 : "0" + (dayWheel.getCurrentItem() + 1))
                    .append(" ")
                    .append(hourWheel.getCurrentItem() >= 10 ? hourWheel.getCurrentItem() : "0" + hourWheel.getCurrentItem()).append(":")
                    .append(minuteWheel.getCurrentItem() >= 10 ? minuteWheel.getCurrentItem() : "0" + minuteWheel.getCurrentItem());

        }else{
            // The day is padded with the test reversed, which gives the same result: day index 4
            // gives 05.
            sb.append((yearWheel.getCurrentItem() + startYear)).append("-")
                    .append((monthWheel.getCurrentItem() + 1) >= 10 ? (monthWheel.getCurrentItem() + 1) : "0" + (monthWheel.getCurrentItem() + 1)).append("-")
                    .append((dayWheel.getCurrentItem() + 1) < 10 ? "0"+(dayWheel.getCurrentItem() + 1): (dayWheel.getCurrentItem() + 1));
        }
        return sb.toString();
    }

    /**
     * 返回时间戳
     *
     * @return 格式：yyyy-MM-dd HH:mm，只选日期时为 yyyy年MM月dd日
     */
    public String getShortDateTime() {
        StringBuffer sb = new StringBuffer();
        if (!compact) {
            // The full branch builds the same dashed date and time as getDateTimeString.
            sb.append((yearWheel.getCurrentItem() + startYear)).append("-")
                    .append((monthWheel.getCurrentItem() + 1) >= 10 ? (monthWheel.getCurrentItem() + 1) : "0" + (monthWheel.getCurrentItem() + 1)).append("-")
                    .append((dayWheel.getCurrentItem() + 1) >= 10 ? dayWheel.getCurrentItem() + 1 : "0" + (dayWheel.getCurrentItem() + 1))
                    .append(" ")
                    .append(hourWheel.getCurrentItem() >= 10 ? hourWheel.getCurrentItem() : "0" + hourWheel.getCurrentItem()).append(":")
                    .append(minuteWheel.getCurrentItem() >= 10 ? minuteWheel.getCurrentItem() : "0" + minuteWheel.getCurrentItem());

        }else{
            // The compact form writes the 年, 月 and 日 characters directly rather than reading the
            // string resources that getDisplayDateTime uses.
            sb.append((yearWheel.getCurrentItem() + startYear)).append("年")
                    .append((monthWheel.getCurrentItem() + 1) >= 10 ? (monthWheel.getCurrentItem() + 1) : "0" + (monthWheel.getCurrentItem() + 1)).append("月")
                    .append((dayWheel.getCurrentItem() + 1) >= 10 ? dayWheel.getCurrentItem() + 1 : "0" + (dayWheel.getCurrentItem() + 1)).append("日");
        }
        return sb.toString();
    }
}
