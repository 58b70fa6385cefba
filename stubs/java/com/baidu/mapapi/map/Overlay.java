// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

/** What addOverlay gives for options other than a marker (a text). */
public class Overlay {
	private final BaiduMap map;
	private final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.remove(options);
	}
}
