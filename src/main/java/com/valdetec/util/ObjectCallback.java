/*
 * Callback with handleMessage overloads for no argument, one object or an array.
 */
package com.valdetec.util;

public interface ObjectCallback {
	void handleMessage();
	void handleMessage(Object obj);
	void handleMessage(Object[] objs);
}
