/*
 * Lets a caller be notified through one no-argument method.
 */
package com.quatatra.widget;

public interface PopWindowCallBack {
	public void dismissCallback();
}
