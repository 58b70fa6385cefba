// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final BaiduMap map;
	private final MarkerOptions options;
	private Bundle extraInfo;

	Marker(BaiduMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	/** null until setExtraInfo is called. */
	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public LatLng getPosition() {
		return options.position;
	}

	/** Test hook: the drawable id of the marker's icon; 0 for none or a view. */
	public int getIconResource() {
		return options.icon == null ? 0 : options.icon.resId;
	}

	public void remove() {
		map.remove(this);
	}
}
