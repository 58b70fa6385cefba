/*
 * Popup window that shows an AreaSelectView and registers itself with that view. An outside touch
 * reported by the view then dismisses the popup if it is still showing.
 */
package com.quatatra.yirongguan;

import android.widget.PopupWindow;

public class SelectPopupWindow extends PopupWindow implements OutPopupWindowListener {
	
	public SelectPopupWindow(AreaSelectView contentView, int width, int height) {
        super(contentView, width, height);
        contentView.setOutTouch(this);
    }

	@Override
	public void onOutPopupWindowsClick() {
		if(isShowing()){
			dismiss();
		}
	}
}
