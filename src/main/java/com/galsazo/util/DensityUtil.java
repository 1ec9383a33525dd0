package com.galsazo.util;

import android.content.Context;

public class DensityUtil {

    /**
     * dp to pixels for the screen's density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values half up: 3 dp at density 1.5 gives 4.5 + 0.5, which is
        // 5 px. Negative dp truncates toward zero.
        return (int) (dp * density + 0.5f);
    }
}
