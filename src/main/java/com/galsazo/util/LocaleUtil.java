package com.galsazo.util;

import java.util.Locale;

public class LocaleUtil {
	// 获取语言缩写
	public static String getLanguage2(){
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        return language;
	}
}
