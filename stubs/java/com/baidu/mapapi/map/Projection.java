// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/** A fixed linear projection, one pixel per micro-degree. */
public class Projection {
	private static final double SCALE = 1e6;

	public Point toScreenLocation(LatLng ll) {
		// Unlike the SDK's projection, this ignores the map's zoom and centre.
		return new Point((int) Math.round(ll.longitude * SCALE), (int) Math.round(-ll.latitude * SCALE));
	}

	public LatLng fromScreenLocation(Point p) {
		return new LatLng(-p.y / SCALE, p.x / SCALE);
	}
}
