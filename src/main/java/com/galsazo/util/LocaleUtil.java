/*
 * Returns the language code of the default locale, such as "en" or "zh".
 */
package com.galsazo.util;

import java.util.Locale;

public class LocaleUtil {
	// 获取语言缩写
	public static String getLanguage(){
        return Locale.getDefault().getLanguage();
	}
}
