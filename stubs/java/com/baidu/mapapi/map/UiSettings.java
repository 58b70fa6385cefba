// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

public class UiSettings {
	private boolean zoomGestures = true;
	private boolean compass = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}
}
