/*
 * Keeps one Baidu map and its helpers in static fields and works as a single shared controller for
 * it. setMap stores the map, sets zoom, gestures and compass, and binds the shared MapListener to
 * map and marker taps. startLocation and startOrientation send location fixes and compass headings
 * to that same listener. setMarkers adds one pin and one shop-name label per Coffee, storing the
 * Coffee in the pin's bundle for the listener's popup, and removeMarkers takes them off. Since
 * every field is static, only one map is served at a time, and setMap must run before the other
 * calls.
 */
package com.quatatra.threepart.ditu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.quatatra.R;
import com.quatatra.model.Coffee;
import com.quatatra.utils.ACache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 
* @ClassName: CoffeeMapController 
* @Description: 百度地图第三方插件 
*/ 
public class CoffeeMapController {

	/** 百度地图对象 */
	private static BaiduMap map;

	/** 地图坐标类型string */
	private static final String COOR_TYPE = "bd09ll";

	/** 监听器对象 */
	private static MapListener mapListener = new MapListener();

	/** 方向监听器 */
	private static MyOrientationListener myOriListener;

	/**
	 * Created in startLocation and stopped in stopLocation, so stopLocation must follow a
	 * startLocation call.
	 */
	private static LocationClient locClient;

	/** 覆盖物列表 */
	private static List<Marker> markerList;

	/** 店名文字列表 */
	private static List<Overlay> textList;

	/** 地图显示级别 */
	private static final float MAP_LEVEL = 19.0f;

	/** 覆盖物Icon */
	private static BitmapDescriptor tutorIcon;

	static ACache aCache;

	/** 店名文字颜色 */
	private static int textColor;

	/**
	 * 设置地图属性
	 * 
	 * @param inputMap
	 *            map对象
	 * @param context
	 *            上下文对象
	 * @param compassFlag
	 *            指南针开关
	 * @param isZoom
	 *            地图拖动缩放手势开关
	 */
	public static void setMap(BaiduMap inputMap, Context context, boolean compassFlag, boolean isZoom) {
		aCache = ACache.get(context);

		map = inputMap;
		// Read once here and used for every shop-name label that setMarkers adds.
		textColor = context.getResources().getColor(R.color.maptext);

		UiSettings mUiSettings = map.getUiSettings();

		// Zoom level 19 is set at once, without animation; setCenter later animates back to this
		// same level.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(MAP_LEVEL);
		map.setMapStatus(msu);

		// 绑定监听器
		mapListener.bind(map, context);
		// The one static MapListener handles map taps, marker taps, location fixes and headings,
		// so all of them act on the map last passed to bind.
		map.setOnMapClickListener(mapListener);
		map.setOnMarkerClickListener(mapListener);

		// 设置缩放手势和指南针
		mUiSettings.setZoomGesturesEnabled(isZoom);
		mUiSettings.setCompassEnabled(compassFlag);

		// New lists on each setMap call, so markers and names added before it are no longer
		// reached by removeMarkers.
		markerList = new ArrayList<Marker>();
		textList = new ArrayList<Overlay>();
	}


	/**
	 * 开启定位服务
	 * 
	 * @param context
	 *            上下文对象
	 */
	public static void startLocation(Context context) {
		aCache = ACache.get(context);
			// 设置定位图层
			map.setMyLocationEnabled(true);
			// 定位初始化
			locClient = new LocationClient(context);
			locClient.registerLocationListener(mapListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType(COOR_TYPE);// 设置坐标类型
			// Asks for a new fix every 60000 ms, that is once a minute, and each one is delivered
			// to mapListener.
			option.setScanSpan(60000);
			locClient.setLocOption(option);
			if (!locClient.isStarted()) {
				Log.e("Wren-----startLocation--------->", "========star========");
				locClient.start();
			}
	}


	/**
	 * 开启定向服务
	 * 
	 * @param context
	 *            上下文对象
	 */
	public static void startOrientation(Context context) {
		myOriListener = new MyOrientationListener(context);
		myOriListener.setOnOrientationListener(mapListener);
		myOriListener.start();
	}

	/**
	 * 停止定位服务
	 */
	public static void stopLocation() {
		// 关闭定位图层
		map.setMyLocationEnabled(false);
		locClient.stop();

	}

	/**
	 * 停止定向服务
	 */
	public static void stopOrientation() {
		myOriListener.stop();
	}

	/**
	 * 释放图片资源
	 */
	public static void releaseBitmap() {
		// Setting the icon to null lets the next setMarkers call load it again from the resource
		// rather than reuse the recycled one.
		if (tutorIcon != null) {
			tutorIcon.recycle();
			tutorIcon = null;
		}
	}

	/**
	 * 设置地图中心点
	 * 
	 * @param lat
	 *            latitude
	 * @param lng
	 *            longitude
	 */
	public static void setCenter(double lat, double lng) {
		// A coordinate of exactly 0 is treated as no data, so (0, 116.4) or (39.9, 0) leaves the
		// map where it is.
		if (lat != 0 && lng != 0) {
			LatLng ptCenter = new LatLng(lat, lng);
			map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ptCenter, MAP_LEVEL));
		}
	}

	/* 
	 *  设置地图标注
	 * 
	 * @param points 点坐标列表
	 */
	public static void setMarkers(List<Coffee> points) {
		// Needs setMap first, because markerList and textList are created there; an empty list
		// adds nothing.
		for (Coffee loc : points) {
			if (tutorIcon == null) {
				tutorIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
			}
			// Latitude and longitude arrive as strings; a non-numeric one throws
			// NumberFormatException and ends the loop, and markers already added stay on the map.
			LatLng latLng = new LatLng(Double.parseDouble(loc.getLatitude()), Double.parseDouble(loc.getLongitude()));
			OverlayOptions overlayOptions = new MarkerOptions().position(latLng) 
					.icon(tutorIcon).anchor(0.5f, 1) 
					.zIndex(7) 
					.draggable(false); 
			Marker marker = (Marker) map.addOverlay(overlayOptions);// 在地图上添加Marker，并显示

			Bundle bundle = new Bundle();// 添加浮泡数据
			// Only shops with at least one entry carry their Coffee; for a pin whose bundle lacks
			// tutorInfo, MapListener shows the empty-data popup.
			if (loc.getList().size() > 0) {// 非个人图标添加导师数据
				bundle.putSerializable("tutorInfo", loc);
			}
			if (tutorIcon == null) {
				Log.e("marlow", "********************");
			}
			marker.setExtraInfo(bundle);

			// 加入覆盖物列表
			markerList.add(marker);


			// 店的名字
			OverlayOptions ooText = new TextOptions().fontSize(26).fontColor(textColor)
					.text(loc.getShopname()).position(latLng);
			// The name label sits at the same point as the pin and is tracked separately, so
			// removeMarkers can take it off as well.
			textList.add((Overlay) map.addOverlay(ooText));
		}
	}

	/**
	 * 清除地图上覆盖物
	 */
	public static void removeMarkers() {
		// These lists hold only the overlays added since the last setMap.
		for (Marker marker : markerList) {
			marker.remove();
		}
		for (Overlay text : textList) {
			text.remove();
		}
	}

	static boolean checkBuid(List<Map<String, Object>> list) {
		return true;
	}

}
