// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Child 0 stands for the map surface, child 1 for the logo; shown info window views come after. */
public class MapView extends FrameLayout {
	private final BaiduMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(new View(context));
		addView(new ImageView(context));
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** No zoom controls are drawn. */
	public void showZoomControls(boolean show) {
	}

	/**
	 * Empty; the Baidu MapView needs these to run and free its map.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
