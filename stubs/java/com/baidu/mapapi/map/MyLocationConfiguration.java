// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
