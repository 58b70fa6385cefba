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
import com.quatatra.model.User;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 
* @ClassName: MapController 
* @Description: 百度地图第三方插件 
*/ 
public class MapController {

	/** 百度地图对象 */
	private static BaiduMap map;

	/** 地图坐标类型string */
	private static final String COOR_TYPE = "bd09ll";

	/** 监听器对象 */
	private static MapListener mapListener = new MapListener();

	/** 方向监听器 */
	private static MyOrientationListener myOriListener;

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

	static User user = null;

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
		// The map, label colour and lists are set with or without a cached "USER" object, so the
		// other methods can use them; the rest of the setup depends on that user. The lists are
		// recreated on each setMap, so markers added before it are no longer reached by removeMarkers.
		map = inputMap;
		textColor = context.getResources().getColor(R.color.maptext);
		markerList = new ArrayList<Marker>();
		textList = new ArrayList<Overlay>();
		user = (User) aCache.getAsObject("USER");
		if (user != null) {
			UiSettings mUiSettings = map.getUiSettings();

			MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(MAP_LEVEL);
			map.setMapStatus(msu);

			// 绑定监听器
			mapListener.bind(map, context);
			map.setOnMapClickListener(mapListener);
			map.setOnMarkerClickListener(mapListener);

			// 设置缩放手势和指南针
			mUiSettings.setZoomGesturesEnabled(isZoom);
			mUiSettings.setCompassEnabled(compassFlag);
		}
	}


	/**
	 * 开启定位服务
	 * 
	 * @param context
	 *            上下文对象
	 */
	public static void startLocation(Context context) {
		aCache = ACache.get(context);
		user = (User) aCache.getAsObject("USER");
		// Location starts only when a user is cached; the user is read again here because
		// checkBuid depends on it.
		if (user != null) {
			// 设置定位图层
			map.setMyLocationEnabled(true);
			// 定位初始化
			locClient = new LocationClient(context);
			locClient.registerLocationListener(mapListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType(COOR_TYPE);// 设置坐标类型
			// Scan span is in milliseconds: a fix every 60 seconds.
			option.setScanSpan(60000);
			locClient.setLocOption(option);
			if (!locClient.isStarted()) {
				Log.e("Wren-----startLocation--------->", "========star========");
				locClient.start();
			}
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
		// No client exists when startLocation found no cached user.
		if (locClient != null) {
			locClient.stop();
		}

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
		if (tutorIcon != null) {
			tutorIcon.recycle();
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
		// Zero in either coordinate counts as "no position", so nothing moves.
		if (lat != 0 && lng != 0) {
			LatLng ptCenter = new LatLng(lat, lng);
			map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ptCenter, MAP_LEVEL));
		}
	}

	/**
	 * 设置地图中心点和覆盖物图标
	 * 
	 * @param lat
	 *            latitude
	 * @param lng
	 *            longitude
	 * @param res
	 *            图标资源id
	 */
	public static void setCenter(double lat, double lng, int res) {
		// Replaces tutorIcon. This marker has no extra info and is not in markerList, so a tap on
		// it returns false in MapListener and removeMarkers leaves it in place.
		tutorIcon = BitmapDescriptorFactory.fromResource(res);
		LatLng latLng = new LatLng(lat, lng);
		OverlayOptions myLay = new MarkerOptions().position(latLng)
				.icon(tutorIcon).zIndex(8).draggable(false); 
		map.addOverlay(myLay);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		// Moves without animation and keeps the current zoom, unlike the two-argument setCenter,
		// which animates to MAP_LEVEL.
		map.setMapStatus(u);
	}

	/* 设置地图标注
	 * 
	 * @param points 点坐标列表
	 */
	public static void setMarkers(List<Coffee> points) {
		for (Coffee loc : points) {
			// Three or more list entries select the full icon, and fewer select the open icon; a
			// match in checkBuid overrides both with the flag icon.
			if (loc.getList().size() >= 3) {
				tutorIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_full_mark);
			}else {
				tutorIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
			}
			if (checkBuid(loc.getList())) {
				tutorIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_mark);
			}
			// A null or non-numeric coordinate string throws here and ends the loop, leaving
			// earlier markers on the map.
			LatLng latLng = new LatLng(Double.parseDouble(loc.getLatitude()), Double.parseDouble(loc.getLongitude()));
			OverlayOptions overlayOptions = new MarkerOptions().position(latLng) // 必传参数
					.icon(tutorIcon).anchor(0.5f, 1) // 图层位图图标
					.zIndex(7) 
					.draggable(false); // 标注不可拖动
			Marker marker = (Marker) map.addOverlay(overlayOptions);// 在地图上添加Marker，并显示
			Bundle bundle = new Bundle();// 添加浮泡数据
			if (loc.getList().size() > 0) {// 非个人图标添加导师数据
				bundle.putSerializable("tutorInfo", loc);
			}
			marker.setExtraInfo(bundle);

			// 加入覆盖物列表
			markerList.add(marker);

			// 店的名字
			OverlayOptions ooText = new TextOptions().fontSize(26).fontColor(textColor)
					.text(loc.getShopname()).position(latLng);
			textList.add((Overlay) map.addOverlay(ooText));

		}
	}

	/**
	 * 清除地图上覆盖物
	 */
	public static void removeMarkers() {
		for (Marker marker : markerList) {
			marker.remove();
		}
		for (Overlay text : textList) {
			text.remove();
		}
	}

	static boolean checkBuid(List<Map<String, Object>> list) {
		boolean flag = false;
		try {
			for (Map<String, Object> tutor : list) {
				// The first entry whose buid equals the cached user's id, compared through
				// ADIWebUtils.nvl, returns true. Any exception during the scan, such as user being
				// null, leaves the result false.
				if (ADIWebUtils.nvl(tutor.get("buid")).equals(ADIWebUtils.nvl(user.getBuId()))) {
					flag = true;
					break;
				}
			}
		}catch (Exception e) {
		}
		return flag;
	}

}
