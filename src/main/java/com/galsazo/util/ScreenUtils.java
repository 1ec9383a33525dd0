/*
 * Reads the default display's size in pixels through the WindowManager.
 */
package com.galsazo.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtils {
	/**
	 * 获得屏幕大小
	 */
	public static Point getScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Point screenSize = new Point();
		// The size follows the current rotation, and system decoration areas may be left out.
		windowManager.getDefaultDisplay().getSize(screenSize);
		return screenSize;
	}
}
