/*
 * Acts as the single callback object for one Baidu map: it handles map and marker taps, location
 * fixes and compass headings. A marker tap reads the "tutorInfo" entry in the pin's bundle and
 * chooses between two popups. With a Coffee, it shows a popup listing that shop's tutors, and
 * tapping a row opens the reservation screen for that tutor. Without one, it shows an empty-data
 * popup. Location fixes and headings are merged into MyLocationData. The last fix is kept in
 * fields so that a heading change alone can redraw the location dot. bind must run before any
 * callback, since it supplies the map and context.
 */
package com.quatatra.threepart.ditu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quatatra.R;
import com.quatatra.activities.TutorReserveActivity_;
import com.quatatra.adapters.MapListAdapter;
import com.quatatra.model.Coffee;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.widget.ListViewAutoHeight;

import java.util.HashMap;
import java.util.Map;

/** 
* @ClassName: MapListener 
* @Description: 百度地图第三方插件辅助功能 
*/ 
public class MapListener implements OnGetGeoCoderResultListener, BaiduMap.OnMapClickListener,
		BaiduMap.OnMarkerClickListener, BDLocationListener, MyOrientationListener.OnOrientationListener,
		BaiduMap.OnMapStatusChangeListener {

	/**
	 * Set by bind; every callback draws on this map, so a callback that arrives before bind has no
	 * map to use.
	 */
	private BaiduMap map;

	// 当前经纬度
	private double currentLat;
	/**
	 * Stays at 0.0 until the first fix arrives, and onOrientationChanged uses that 0,0 pair to
	 * tell that no fix exists yet.
	 */
	private double currentLng;

	// 当前方向和定位精度
	private int mXDirection;
	/**
	 * Radius of the last fix, reused when only the heading changes so the accuracy circle keeps
	 * its size.
	 */
	private float mCurrentAccracy;
	
	//泡泡窗口
	private InfoWindow mInfoWindow;

	private Context context;
	/**
	 * Reset by bind, so the first fix after each bind pans the map to the user once; later fixes
	 * move only the dot.
	 */
	private Boolean isFristLocation = true;

	private LinearLayout popupLinear = null; 

	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;


	private View popupView = null;

	/**
	 * 浮泡数据Map
	 */
	private HashMap<String, String> datamap;

	/**
	 * 浮泡适配器
	 */
	private MapListAdapter adapter = null;

	private ListView popListview;
	
	/**
	 * Vertical offset from the pin's position, shared by both popup kinds.
	 */
	private final int offsetY = -110;
	/**
	 * 绑定监听器对象
	 * 
	 * @param map
	 * @param context
	 */
	public void bind(BaiduMap map, Context context) {
		this.map = map;
		this.context = context;
		// Re-arms the one-time pan for the newly bound map.
		isFristLocation = true;
	}

	@Override
	public void onMapClick(LatLng position) {
		map.hideInfoWindow();
		
		// Drops the popup's adapter along with the hidden window; the next marker tap builds a new
		// one.
		if (adapter!=null) {
			adapter = null;
		}
	}

	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		return false;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		// Stays false when the pin carries no bundle; it becomes true once a popup has been shown.
		boolean result = false;
		Bundle extraInfo = marker.getExtraInfo();
		if (extraInfo == null) { // 覆盖物没有附加数据

		} else {
			// setMarkers stores a Coffee only for shops with entries, so a null here means a shop
			// without tutors.
			if (extraInfo.getSerializable("tutorInfo") == null) {
				final Component component = new Component();
				if (createBlankPopupView()) {
					component.name = (TextView) popupView.findViewById(R.id.name);
					component.company = (TextView) popupView.findViewById(R.id.company);
					component.name.setText("暂无数据");
					component.company.setText("还没有导师哦");
					LatLng ll = marker.getPosition();
					InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick() {
							map.hideInfoWindow();

						}
					};
					// The blank popup is rendered to a bitmap, so the whole window acts as one tap
					// target and its listener just hides it.
					mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(popupView), ll, offsetY , listener);
					map.showInfoWindow(mInfoWindow);
					result = true;
				}
			} else {

				if (createPopupView()) {
					popListview = (ListView) popupView.findViewById(R.id.mapListView);
					final Coffee markCoffee = (Coffee) extraInfo.getSerializable("tutorInfo");
					// listeners
					AdapterView.OnItemClickListener listener = new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							@SuppressWarnings("unchecked")
							Map<String, Object> tutor = (Map<String, Object>) parent.getItemAtPosition(position);
							Bundle bundle = new Bundle();
							// The row position indexes markCoffee's list, the same list the
							// adapter shows, so row n maps to entry n; its "id", "bcId", "buid"
							// and "pnumber" values are passed as id, dsid, cuserid and num.
							bundle.putString("id", ADIWebUtils.nvl(markCoffee.getList().get(position).get("id")));
							bundle.putString("dsid", ADIWebUtils.nvl(markCoffee.getList().get(position).get("bcId")));
							bundle.putString("cuserid", ADIWebUtils.nvl(markCoffee.getList().get(position).get("buid")));
							bundle.putString("num", ADIWebUtils.nvl(markCoffee.getList().get(position).get("pnumber")));
							Intent intent = new Intent();
							intent.putExtras(bundle);
							intent.setClass(context, TutorReserveActivity_.class);
							context.startActivity(intent);
						}
					};

					// Built on the first list popup and reused for all later ones, since the field
					// mapping never changes.
					if (datamap == null) {
						datamap = ADIWebUtils.generateMaxTutorAdapterMap("headerimage", "", "bcname",
								"name", "", "", "", "state", "score", "");
					}
					adapter = new MapListAdapter(context, markCoffee.getList(), R.layout.popup_content_item,
							datamap);
					popListview.setAdapter(adapter);
					popListview.setCacheColorHint(Color.TRANSPARENT);
					// Draws the list with a software layer.
					popListview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					// Sizes the list to its rows, so the window's height follows the tutor count.
					ListViewAutoHeight.setAutoHeight(popListview);

					popListview.setOnItemClickListener(listener);

					LatLng ll = marker.getPosition();
					// The pin's position goes to a screen point and back, and the result anchors
					// the window.
					Point p = map.getProjection().toScreenLocation(ll);
					LatLng llInfo = map.getProjection().fromScreenLocation(p);
					
					
					if (popListview != null) {
						// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
						mInfoWindow = new InfoWindow(popupView, llInfo, offsetY);
						// 显示InfoWindow
						map.showInfoWindow(mInfoWindow);
						
						
					}

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * 定位SDK监听函数
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {

		// A null fix is ignored, which leaves the last position and accuracy unchanged.
		if (location != null) {
			Log.e("BDLocation", location.getLatitude() + "," + location.getLongitude());

			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(mXDirection)
					.latitude(location.getLatitude()).longitude(location.getLongitude()).build();

			mCurrentAccracy = location.getRadius();

			// 设置定位数据
			map.setMyLocationData(locData);

			currentLat = location.getLatitude();
			currentLng = location.getLongitude();

			// 自定义图标
			BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_location);

			// 设置自定义图标
			MyLocationConfiguration config = new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker);
			map.setMyLocationConfigeration(config);

			// Only the first fix after bind moves the camera, so later fixes do not pull the map
			// away from where the user has scrolled.
			if (isFristLocation) {

				isFristLocation = false;

				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				// 移动地图到某经纬度
				map.animateMapStatus(u);
			}
		}

	}

	/**
	 * 方向变化监听回调
	 */
	@Override
	public void onOrientationChanged(float x) {

		// Truncation drops fractions, so 359.7 becomes 359. Before the first fix, currentLat and
		// currentLng are 0.0, so the heading is only kept for that fix and no dot is placed.
		mXDirection = (int) x;
		// Truncation drops the fraction, so 359.7 becomes 359. Before any fix the heading is only
		// stored, to be used by the next fix.
		if (currentLat == 0 && currentLng == 0) {
			return;
		}

		// 构造定位数据
		MyLocationData locData = new MyLocationData.Builder().accuracy(mCurrentAccracy).direction(mXDirection)
				.latitude(currentLat).longitude(currentLng).build();

		// 设置定位数据
		map.setMyLocationData(locData);

		// 自定义图标
		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_location);

		// 设置自定义图标
		MyLocationConfiguration config = new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker);
		map.setMyLocationConfigeration(config);
	}

	/**
	 * 浮泡初始化
	 */
	private boolean createPopupView() {
		// A fresh view is inflated on every tap, so no popup view is shared between markers.
		popupView = LayoutInflater.from(context).inflate(R.layout.popup_list_content, null);
		return true;
	}

	/**
	 * 无数据浮泡初始化
	 */
	private boolean createBlankPopupView() {
		popupView = LayoutInflater.from(context).inflate(R.layout.popup_content, null);
		return true;
	}

	@Override
	public void onMapStatusChange(MapStatus arg0) {
		Log.e("onMapStatusChange---->", ""+ arg0);
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus arg0) {
		Log.e("onMapStatusChangeFinish---->", ""+ arg0);
	}

	@Override
	public void onMapStatusChangeStart(MapStatus arg0) {
		Log.e("onMapStatusChangeStart---->", ""+ arg0);
		// Closes any open popup as soon as the map starts to move.
		map.hideInfoWindow();
	}

	/**
	 * Holds the two text views of the blank popup while they are filled in.
	 */
	public final class Component {
		/** 浮泡中名字 */
		public TextView name;
		/** 浮泡中机构 */
		public TextView company;
	}

}
