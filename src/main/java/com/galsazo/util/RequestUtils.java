/*
 * Builds request headers and a signature for two HTTP clients, jsoup connections and xUtils
 * RequestParams, and fills a bean from a map through its setters. The fixed headers come from
 * stored app values and constants placed in a TreeMap, so the keys are in sorted order. The
 * signature is PasswordEncoder.encode of every entry joined as key=value with & in that order.
 * String request parameters are merged in before signing, so they are both signed and sent as
 * headers; file parameters are sent but not signed.
 */
package com.galsazo.util;

import android.util.Log;

import com.galsazo.activity.MyData;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jsoup.Connection;
import org.xutils.http.RequestParams;

public class RequestUtils {

	/**
	 * 传入键值对，构造通用Bean
	 */
	public static <T> T mapToBean(Map<String, Object> map, Class<T> beanClass)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {
		if (map == null) {
			return null;
		}
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();// 取出Map的全部健值对
		// Needs an accessible no-argument constructor; getDeclaredMethods sees only methods that
		// beanClass itself declares, not inherited setters.
		T bean = beanClass.newInstance();// 创建要转换的Bean对象
		Method[] methods = beanClass.getDeclaredMethods();// 取出要转换为的Bean
														// 所有方法,一次性取出提高效率
		for (Map.Entry<String, Object> entry : entrySet) {// 遍历Map键值对
			String key = entry.getKey();
			// The key userName becomes setUserName; an empty key makes substring throw
			// StringIndexOutOfBoundsException.
			String setterName = "set" + key.substring(0, 1).toUpperCase()
					+ key.substring(1);// Map的key转为属性名附带的set
			for (Method candidate : methods) {
				String name = candidate.getName();// Bean的所有Methods
				// Every declared method with this name is invoked, so all overloads are tried; a
				// value of the wrong type makes invoke throw IllegalArgumentException.
				if (name.equals(setterName)) {
					candidate.invoke(bean, entry.getValue());
				}
			}

		}
		return bean;
	}

	/**
	 * 获取url字段的签名
	 */
	public static String signedQuery(Connection connection, MyData data, Map<String, String> requestParams) {
		SortedMap<String, String> sPara = buildHeadersWithExtras(data, requestParams);
		Set<String> keys = sPara.keySet();
		if (keys == null || keys.isEmpty()) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (String key : keys) {
			// Every entry, including request parameters and the fixed sign entry, is also set as a
			// header on the connection.
			connection.header(key, sPara.get(key));
			buffer.append(key + "=" + sPara.get(key) + "&");
		}
		// Drops the trailing &: entries a=1 and b=2 build a=1&b=2&, which becomes a=1&b=2 before
		// encoding.
		return PasswordEncoder.encode(buffer.toString().substring(0,buffer.length()-1));
	}

	public static SortedMap<String, String> buildHeaders(MyData data) {
		// TreeMap orders String keys by char code, so uppercase sorts before lowercase:
		// Accept-APIVersion comes before appVersionNo and callTime.
		SortedMap<String, String> headers = new TreeMap<String, String>();
		headers.put("Accept-APIVersion", data.getString("Accept_APIVersion"));
		headers.put("tokenId", data.getString("tokenId"));
		headers.put("userId", data.getString("userId"));
		headers.put("platformType", "Android");
		headers.put("userType", "bdw");
		headers.put("platformVersion", "8.1");
        headers.put("callTime",TimeToken.sessionStamp);
		headers.put("mobileBrand", data.getString("mobileBrand"));
		headers.put("mobileStandard", data.getString("mobileStandard"));
		headers.put("appVersionNo", data.getString("appVersionNo"));
		headers.put("channelCode", "sosano");
		headers.put("sign", "SIGN_SECRET_PLACEHOLDER");
		return headers;
	}
    
	public static SortedMap<String, String> buildHeadersWithExtras(MyData data, Map<String, String> requestParams) {
		SortedMap<String, String> headers = new TreeMap<String, String>();
		headers.put("Accept-APIVersion", data.getString("Accept_APIVersion"));
		headers.put("tokenId", data.getString("tokenId"));
		headers.put("userId", data.getString("userId"));
		headers.put("platformType", "Android");
		headers.put("userType", "bdw");
		headers.put("platformVersion", "8.1");
		headers.put("callTime",TimeToken.sessionStamp);
		headers.put("mobileBrand", data.getString("mobileBrand"));
		headers.put("mobileStandard", data.getString("mobileStandard"));
		headers.put("appVersionNo", data.getString("appVersionNo"));
		headers.put("channelCode", "sosano");
		headers.put("sign", "SIGN_SECRET_PLACEHOLDER");
		if(requestParams != null)
			headers.putAll(requestParams);
		return headers;
	}
	public static void addSignedParams(RequestParams params, MyData data, Map<String, String> requestParams) {
		if (requestParams != null) {
			Set<String> keySet = requestParams.keySet();
			if (keySet != null && !keySet.isEmpty()) {
				for (String key : keySet) {
					params.addParameter(key, requestParams.get(key));
				}
			}
		}
		SortedMap<String, String> sPara = buildHeadersWithExtras(data, requestParams);
		Set<String> keys = sPara.keySet();
		if (keys != null && !keys.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String key : keys) {
				// The fixed sign value is signed but not sent; the computed sign header added
				// below takes its place.
				if (!"sign".equals(key)) {
					params.addHeader(key, sPara.get(key));
				}
				buffer.append(key + "=" + sPara.get(key) + "&");
			}
			params.addHeader("sign", PasswordEncoder.encode(buffer.toString().substring(0, buffer.length()-1))); 
		}
		Log.e("TAG",params.toString());
	}
	
	public static void addSignedFileParams(RequestParams params, MyData data, Map<String, File> requestParams) {
		if (requestParams != null) {
			Set<String> keySet = requestParams.keySet();
			if (keySet != null && !keySet.isEmpty()) {
				for (String key : keySet) {
					params.addParameter(key, requestParams.get(key));
				}
			}
		}
		// Uses buildHeaders rather than buildHeadersWithExtras, so the uploaded files are sent as
		// parameters but left out of the signature.
		SortedMap<String, String> sPara = buildHeaders(data);
		Set<String> keys = sPara.keySet();
		if (keys != null && !keys.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String key : keys) {
				if (!"sign".equals(key)) {
					params.addHeader(key, sPara.get(key));
				}
				buffer.append(key + "=" + sPara.get(key) + "&");
			}
			params.addHeader("sign", PasswordEncoder.encode(buffer.toString().substring(0, buffer.length()-1)));
		}
	}
	
}
