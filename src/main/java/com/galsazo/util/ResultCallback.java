/*
 * Abstract callback that carries a caller-chosen int tag. LocationHelper delivers its location
 * objects through the Object overload.
 */
package com.galsazo.util;

public abstract class ResultCallback {
	public abstract void onResult(Object result, int tag);
	public abstract void onResult(String result, int tag);
}
