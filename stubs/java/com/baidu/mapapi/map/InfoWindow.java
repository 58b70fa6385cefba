// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	final View view;
	final BitmapDescriptor bitmap;
	final LatLng position;
	final int yOffset;
	final OnInfoWindowClickListener listener;

	/**
	 * The listener is only stored; nothing in these stubs calls it, where Baidu calls it on a tap
	 * on the window.
	 */
	public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
		this(null, bitmap, position, yOffset, listener);
	}

	/** A live view: it is shown as it is and takes its own clicks. */
	public InfoWindow(View view, LatLng position, int yOffset) {
		this(view, null, position, yOffset, null);
	}

	private InfoWindow(View view, BitmapDescriptor bitmap, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		this.view = view;
		this.bitmap = bitmap;
		this.position = position;
		this.yOffset = yOffset;
		this.listener = listener;
	}

	/** Test hook: the live view, null for a bitmap window. */
	public View getView() {
		return view;
	}

	/** Test hook: the view a bitmap window was drawn from (fromView), else null. */
	public View getBitmapView() {
		return bitmap == null ? null : bitmap.view;
	}

	/** Test hook: the tap listener of a bitmap window, else null. */
	public OnInfoWindowClickListener getListener() {
		return listener;
	}
}
