// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
	/** A drawable id, or the view to snapshot (fromView). */
	final int resId;
	final View view;

	BitmapDescriptor(int resId, View view) {
		this.resId = resId;
		this.view = view;
	}

	/** No bitmap is ever made, so there is nothing to free. */
	public void recycle() {
	}
}
