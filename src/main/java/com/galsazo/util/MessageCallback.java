/*
 * Abstract message callback with two overloads; Java picks one by the argument's static type,
 * String or Object.
 */
package com.galsazo.util;

public abstract class MessageCallback {
	public abstract void onMessage(Object message);
	public abstract void onMessage(String message);
}
