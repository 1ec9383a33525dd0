package com.galsazo.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Start and end of today, yesterday, this week (Monday to Sunday) and this month, in local time,
 * and the elapsed-time text of the health check.
 */
public class DateRanges {

    /**
     * Days are stepped back first and the time is cleared afterwards. Calendar keeps the wall time
     * when it adds days, so a daylight-saving change does not move the day.
     */
    private static Calendar startOfDay(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The last millisecond before the given start plus the given amount of the field. */
    private static Date endAfter(Calendar start, int field, int amount) {
        // This changes start. For a day that begins at 00:00:00.000, the end is 23:59:59.999 of
        // the same day.
        start.add(field, amount);
        start.add(Calendar.MILLISECOND, -1);
        return start.getTime();
    }

    public static Date startOfToday() {
        return startOfDay(0).getTime();
    }

    public static Date endOfToday() {
        return endAfter(startOfDay(0), Calendar.DAY_OF_MONTH, 1);
    }

    public static Date startOfYesterday() {
        return startOfDay(1).getTime();
    }

    public static Date endOfYesterday() {
        return endAfter(startOfDay(1), Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Same as startOfToday.
     */
    public static Date todayStart() {
        return startOfToday();
    }

    /**
     * Same as endOfToday.
     */
    public static Date todayEnd() {
        return endOfToday();
    }

    /**
     * Midnight of this week's Monday: Sunday (1) goes back 6 days, Saturday (7) goes back 5, and
     * Monday (2) goes back 0.
     */
    private static Calendar mondayStart() {
        Calendar c = startOfDay(0);
        // Calendar.MONDAY is 2, SUNDAY is 1: Sunday is the last day of the week.
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c;
    }

    public static Date weekStart() {
        return mondayStart().getTime();
    }

    public static Date weekEnd() {
        // Monday plus 7 days minus 1 ms is Sunday 23:59:59.999.
        return endAfter(mondayStart(), Calendar.DAY_OF_MONTH, 7);
    }

    private static Calendar firstOfMonth() {
        Calendar c = startOfDay(0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    public static Date monthStart() {
        return firstOfMonth().getTime();
    }

    public static Date monthEnd() {
        // From the 1st, one month on is the next 1st, so the end is the last millisecond of the
        // month, whatever its length.
        return endAfter(firstOfMonth(), Calendar.MONTH, 1);
    }

    /**
     * The time from fromMillis to toMillis as "value,unit" in the largest whole unit (秒, 分钟,
     * 小时, 天), e.g. "3,天". A negative span (from after to) gives the literal "".
     */
    public static String formatElapsed(long fromMillis, long toMillis) {
        // Division truncates toward zero, so a span of -999 ms gives 0 and "0,秒", not "".
        long seconds = (toMillis - fromMillis) / 1000;
        if (seconds < 0) {
            return "";
        }
        if (seconds < 60) {
            return seconds + ",秒";
        }
        // Each unit is truncated: 119 s gives "1,分钟", and 86399 s gives "23,小时".
        if (seconds < 3600) {
            return seconds / 60 + ",分钟";
        }
        if (seconds < 86400) {
            return seconds / 3600 + ",小时";
        }
        return seconds / 86400 + ",天";
    }
}
