// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng position);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);

		void onMapStatusChangeStart(MapStatus status);
	}

	/** Where live info window views are shown. */
	private final ViewGroup host;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<OverlayOptions> otherOverlays = new ArrayList<OverlayOptions>();
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private InfoWindow infoWindow;
	/**
	 * Stored only: this stub never reports a map tap, where Baidu calls it on each one.
	 */
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfiguration myLocationConfiguration;

	BaiduMap(ViewGroup host) {
		this.host = host;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return projection;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = new MapStatus(update.target != null ? update.target : status.target,
				Float.isNaN(update.zoom) ? status.zoom : update.zoom);
	}

	/**
	 * Applies at once, where Baidu eases the map to the new status.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration config) {
		myLocationConfiguration = config;
	}

	/** A Marker for MarkerOptions; other options are kept, and an Overlay that removes them is returned. */
	public Object addOverlay(OverlayOptions options) {
		if (options instanceof MarkerOptions) {
			Marker marker = new Marker(this, (MarkerOptions) options);
			markers.add(marker);
			return marker;
		}
		otherOverlays.add(options);
		return new Overlay(this, options);
	}

	void remove(Marker marker) {
		markers.remove(marker);
	}

	void remove(OverlayOptions options) {
		otherOverlays.remove(options);
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		if (window.view != null) {
			// The live view joins the MapView as a child, not placed at the window's position or
			// offset as Baidu would; bitmap windows are never shown.
			host.addView(window.view);
		}
	}

	public void hideInfoWindow() {
		if (infoWindow != null && infoWindow.view != null) {
			host.removeView(infoWindow.view);
		}
		infoWindow = null;
	}

	/** Test hook: the markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Test hook: the overlays other than markers (texts), oldest first. */
	public List<OverlayOptions> getOverlays() {
		return new ArrayList<OverlayOptions>(otherOverlays);
	}

	/** Test hook: the info window shown, or null. */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	/** Test hook: a tap on a marker, as the map would report it; false when no listener consumes it. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
