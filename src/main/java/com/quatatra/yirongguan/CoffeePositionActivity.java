/*
 * Shows one coffee shop on a map: the coordinates and name passed by CoffeeListActivity become a
 * marker and a text label, and the camera animates to them at MAP_LEVEL on each resume. The map
 * view follows the activity lifecycle through onResume, onPause and onDestroy. An orientation
 * listener started in onStart and stopped in onStop feeds MapListener, which also handles map and
 * marker clicks. The accelerometer path turns the compass image only after initCompass registers
 * it.
 */
package com.quatatra.yirongguan;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.quatatra.R;
import com.quatatra.activities.BaseActivity;
import com.quatatra.model.Coffee;
import com.quatatra.threepart.ditu.MapListener;
import com.quatatra.threepart.ditu.MyOrientationListener;

public class CoffeePositionActivity extends BaseActivity {
	
	public static final String COFFEE_LAT = "COFFEE_LAT";
	public static final String COFFEE_LNG = "COFFEE_LNG";
	public static final String COFFEE_NAME = "COFFEE_NAME";
	
	/**
	 * Static, so the values persist across instances: onResume overwrites them from the intent and
	 * falls back to the previous values when an extra is missing.
	 */
	public static double lng = 121.517084;
	public static double lat = 31.310088;
	
	/**
	 * The map's zoom, also for onResume's camera move to the shop.
	 */
	private static final float MAP_LEVEL = 19;
	
	TextView btnLeft;
	TextView btnRight;
	TextView titleName;
	ImageView compass;
	ImageView close;
	LinearLayout layout_notice;

	protected MapView mapView;
	private MapListener mapListener = new MapListener();
	
	private MyOrientationListener myOriListener;
	private Intent mIntent;
	private BitmapDescriptor tutorIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, hence its place between super.onCreate and the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_map);
		btnLeft = (TextView) findViewById(R.id.btnLeft);
		btnRight = (TextView) findViewById(R.id.btnRight);
		titleName = (TextView) findViewById(R.id.titleName);
		mapView = (MapView) findViewById(R.id.bmapView);
		close = (ImageView) findViewById(R.id.close);
		layout_notice = (LinearLayout) findViewById(R.id.layout_notice);
		compass = (ImageView) findViewById(R.id.compass);
		initView();
	}

	void initView() {
		// 隐藏罗盘按钮 地图
		btnRight.setVisibility(View.GONE);
		compass.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		layout_notice.setVisibility(View.GONE);

		titleName.setText("地图");

		initMapView();
		// 隐藏百度的缩放控件
		View child = mapView.getChildAt(1);
		if (child != null
				&& (child instanceof ImageView || child instanceof ZoomControls)) {
			child.setVisibility(View.INVISIBLE);
		}
		// Kept for onResume, which reads the shop extras from it each time.
		mIntent = getIntent();

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoffeePositionActivity.this.finish();
			}
		});
	}

	/**
	 * Registers the accelerometer at the normal rate; sm stays null until this runs, which onPause
	 * checks before unregistering.
	 */
	void initCompass() {
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		int sensorType = Sensor.TYPE_ACCELEROMETER;
		sm.registerListener(myAccelerometerListener,
				sm.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
	}

	void initMapView() {

		UiSettings mUiSettings = mapView.getMap().getUiSettings();
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(MAP_LEVEL);
		mapView.getMap().setMapStatus(msu);
		// MapListener gets the map and this activity before it becomes the click and marker
		// listener; onStart also hands it orientation updates.
		mapListener.bind(mapView.getMap(), this);
		mapView.getMap().setOnMapClickListener(mapListener);
		mapView.getMap().setOnMarkerClickListener(mapListener);
		mUiSettings.setZoomGesturesEnabled(true);
		mUiSettings.setCompassEnabled(false);

	}

	/**
	 * Recenters on the static lat and lng at MAP_LEVEL.
	 */
	void compass() {
		LatLng ptCenter = new LatLng(lat, lng);
		mapView.getMap().animateMapStatus(
				MapStatusUpdateFactory.newLatLngZoom(ptCenter, MAP_LEVEL));
	}

	/**
	 * Angle the compass last turned to, so each animation starts where the previous one ended.
	 */
	private float currentDegree = 0f;
	private SensorManager sm;
	final SensorEventListener myAccelerometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(final SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// values[0] is the accelerometer's x axis, and the image turns to its negative
				// around its center: 3.0 rotates from 0 to -3.0, and currentDegree becomes -3.0.
				float degree = event.values[0];
				// 创建旋转动画（反向转过degree度）
				RotateAnimation ra = new RotateAnimation(currentDegree,
						-degree, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				// 动画持续时间200ms
				ra.setDuration(200);
				// 画动画执行后保持在结束状态
				ra.setFillAfter(true);
				// 执行动画
				compass.startAnimation(ra);
				currentDegree = -degree;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onStart() {
		// try/finally ensures the superclass lifecycle call still runs if the listener setup
		// throws; the other lifecycle methods use the same pattern.
		try {
			myOriListener = new MyOrientationListener(this);
			myOriListener.setOnOrientationListener(mapListener); // 方向监听器，当方向改变时就通知mapListener
			myOriListener.start(); // 开始方向监听
		} finally {
			super.onStart();
		}
	}

	@Override
	protected void onStop() {
		try {
			// Stops the listener created in onStart; each start creates a new one.
			myOriListener.stop();
		} finally {
			super.onStop();
		}
	}

	@Override
	protected void onPause() {
		try {
			mapView.onPause();
			if (sm != null)
				sm.unregisterListener(myAccelerometerListener);
			// Closes any open info window before the screen leaves the foreground.
			mapView.getMap().hideInfoWindow();
		} finally {
			super.onPause();
		}
	}

	@Override
	protected void onResume() {
		mapView.showZoomControls(false);
		try {
			mapView.onResume();
			mapView.setVisibility(View.VISIBLE);
		} finally {
			super.onResume();
		}
		
		Coffee coffee = new Coffee();
		// Extras take priority; otherwise the static values from the last shop, or the defaults,
		// are used.
		lat = mIntent.getDoubleExtra(COFFEE_LAT, lat);
		lng = mIntent.getDoubleExtra(COFFEE_LNG, lng);
		coffee.setShopname(mIntent.getStringExtra(COFFEE_NAME));
		// The coordinates pass through Coffee as strings and are parsed back in setMark.
		coffee.setLatitude(String.valueOf(lat));
		coffee.setLongitude(String.valueOf(lng));
		setMark(coffee);
		LatLng ptCenter = new LatLng(lat, lng);
		mapView.getMap().animateMapStatus(
				MapStatusUpdateFactory.newLatLngZoom(ptCenter, MAP_LEVEL));
	}

	/**
	 * The cached marker bitmap is recycled before the map view is destroyed.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (tutorIcon != null) {
	            tutorIcon.recycle();
	            tutorIcon = null;
	        }
			mapView.onDestroy();
			mapView = null;
		} finally {
			super.onDestroy();
		}
	}

	void btnLeft() {
		finish();
	}

	/**
	 * Hides the close button together with the notice bar.
	 */
	void close() {
		close.setVisibility(View.GONE);
		layout_notice.setVisibility(View.GONE);
	}
	
	/**
	 * Adds a marker whose bottom center sits on the point (anchor 0.5, 1.0), plus the shop name as
	 * text at the same point; the icon is loaded once and reused until onDestroy recycles it.
	 */
	private void setMark(Coffee coffee) {
    	if (tutorIcon == null) {
    		tutorIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
    	}
        LatLng latLng = new LatLng(Double.parseDouble(coffee.getLatitude()), Double.parseDouble(coffee.getLongitude()));
        // 标记覆盖物
        OverlayOptions overlayOptions = new MarkerOptions()
                .position(latLng).icon(tutorIcon).anchor(0.5f, 1.0f)
                .zIndex(7).draggable(false);
        Marker marker = (Marker) mapView.getMap().addOverlay(overlayOptions);
        
        OverlayOptions ooText = new TextOptions().fontSize(26)
                .fontColor(getResources().getColor(R.color.maptext)).text(coffee.getShopname()).position(latLng);
        mapView.getMap().addOverlay(ooText);
    }
}
