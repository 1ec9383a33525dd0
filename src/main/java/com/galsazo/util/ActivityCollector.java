/*
 * Keeps a static list of activities that callers add and remove themselves, plus a top activity
 * that is set separately and is not updated by add or remove. finishAll asks each listed activity
 * that is not already finishing to finish, but leaves it in the list.
 */
package com.galsazo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {
    public static List<Activity> activities = new ArrayList<>();
    private static Activity topActivity;

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static void addActivity(Activity act) {
        activities.add(act);
    }

    public static void finishAll() {
        for (Activity act : activities) {
            if (!act.isFinishing()) {
                act.finish();
            }
        }
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void setTopActivity(Activity act) {
        topActivity = act;
    }

}
