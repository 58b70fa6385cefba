/*
 * Declares one callback, onOutPopupWindowsClick, taking no arguments and returning nothing.
 */
package com.quatatra.yirongguan;

public interface OutPopupWindowListener {
	/**
	 * popupwindow在弹出状态下，activity的内容部分被点击后的回调方法，用于实现弹出picker的消失
	 */
	void onOutPopupWindowsClick();
}
