/*
 * Shows a Baidu map with markers for the places returned by a coffee query, for logged-in users
 * only. initView hides the header buttons, sets up the map through MapController and fetches the
 * places. The response is parsed into Coffee objects and handed to MapController.setMarkers, after
 * which the map is centred on the static lat and lng. Each lifecycle override forwards to the
 * MapView and MapController only when user is set. Each one wraps that work in try/finally so that
 * the matching super call runs even on the early return. onResume reloads user, clears the markers
 * and fetches the places again.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.MapView;
import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.Coffee;
import com.quatatra.model.JSONParser;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.threepart.ditu.MapController;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_map)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class PositionActivity extends MenuBaseActivity {
    @ViewById
    TextView titleName;

    @ViewById
    TextView btnLeft;
    @ViewById
    TextView btnRight;

    @ViewById
    ImageView compass;

    @ViewById
    ImageView close;
    @ViewById
    LinearLayout layout_notice;

    @ViewById(R.id.bmapView)
    protected MapView mapView;

    private SensorManager sm;
    private float currentDegree = 0;
    /**
     * The default map centre, used after every successful query and by the compass button.
     */
    public static double lng = 121.517084;
    public static double lat = 31.310088;

    protected ProgressDialog proDialog = null;

    User user = null;

    /**
     * Turns the accelerometer's X reading into a rotation of the compass image. currentDegree
     * keeps the last end angle so each animation starts where the previous one stopped.
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float degree = event.values[SensorManager.DATA_X];
                // For example, with currentDegree 0 and an X reading of 3.5, the image turns from
                // 0 to -3.5 degrees about its centre over 200 ms. fillAfter keeps it at the end
                // angle.
                RotateAnimation rotate = new RotateAnimation(currentDegree, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(200);
                rotate.setFillAfter(true);
                compass.startAnimation(rotate);
                currentDegree = -degree;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    @AfterViews
    void initView() {
        user = getUser(getApplicationContext());
        if (user != null) {
            btnRight.setVisibility(View.GONE);
            btnLeft.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
            layout_notice.setVisibility(View.VISIBLE);
            titleName.setText("地图");
            user = getUser(getApplicationContext());
            if(null != user){
                initMapView();
                // The map child at index 1 is hidden only when it is an image or zoom control, so
                // any other child at that index stays visible.
                View zoomchild = mapView.getChildAt(1);
                if (zoomchild != null &&
                        (zoomchild instanceof ImageView || zoomchild instanceof ZoomControls)) {
                    zoomchild.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    void initCompass() {
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // sm is set only here, which is why onPause checks it for null before unregistering.
        sm.registerListener(myAccelerometerListener,
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    void initMapView() {
        // The map must be handed to MapController before doPost, because the callback places
        // markers and sets the centre through MapController.
        MapController.setMap(mapView.getMap(), PositionActivity.this, false, false);

        doPost();
    }

    @Click
    void compass() {
        MapController.setCenter(lat, lng, R.drawable.ic_map_location);
    }

    void doPost() {
        // 加载进度框
        openProgerss("", getString(R.string.loaddialog_txt));

        Log.i("Kai-------------->", "============initView===========");
        // The query is sent with no parameters.
        NetworkComm.getInsatance(this).requestPost(
                NetworkConst.COFFE_QUERY,
                null,
                new MyRequestCallBack() {
                    @Override
                    public void onFailure(HttpException ex,
                                          String text) {
                        ADIWebUtils.showToast(
                                getApplicationContext(),
                                "" + getText(R.string.error100));
                        closeDlg();
                    }

                    @Override
                    public void onSuccess(
                            ResponseInfo<String> response) {
                        // The dialog is dismissed before parsing, so a parse exception cannot
                        // leave it showing.
                        closeDlg();

                        try {
                            Log.d("COFFE_QUERY--->", response.result);

                            String error = ADIWebUtils.nvl(
                                    JSONUtils.getString(
                                            response.result,
                                            "error",
                                            ""));

                            // An empty error value is the success case, and the whole response
                            // body is parsed as a list of Coffee entries.
                            if(error.equals("")){
                                List<Coffee> list = JSONParser.parseJSONArray(response.result);
                                Log.d("解析后size--->", "" + list);
                                MapController.setMarkers(list);
                            }else if (error.equals("4")) {
                                ADIWebUtils
                                        .showToast(
                                                getApplicationContext(),
                                                getText(
                                                        R.string.error99)
                                                        .toString());
                                logout(getApplicationContext());
                                return;
                            }
                        } finally {
                            // This runs on success, error "4" and parse exceptions alike, so the
                            // map becomes visible and centred once any response arrives. onFailure
                            // does not reach this code.
                            MapController.setCenter(lat, lng, R.drawable.ic_map_location);
                            mapView.setVisibility(View.VISIBLE);
                            mapView.showZoomControls(false);
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        // Android requires super.onStart to be called, so it sits in finally and runs even when
        // the early return is taken without a user.
        try{
            Log.i("Kai-------------->", "============onStart===========");
            if(null != user){
                MapController.startOrientation(getApplicationContext());
            }else{
                return;
            }
        }finally{
            super.onStart();
        }
    }

    @Override
    protected void onStop() {
        try{
            Log.i("Kai-------------->", "============onStop===========");
            if(null != user){
                MapController.stopOrientation();
            }else{
                return;
            }
        }finally{
            super.onStop();
        }
    }

    @Override
    protected void onPause() {
        try{
            Log.i("Kai-------------->", "============onPause===========");
            if(null != user){
                mapView.onPause();

                if (sm != null)
                    sm.unregisterListener(myAccelerometerListener);

                // Any marker info window that is open is closed before the activity leaves the
                // foreground.
                mapView.getMap().hideInfoWindow();

                // 清除图片缓存
                BitmapUtils bitmapUtils = new BitmapUtils(this);
                // The bitmap memory cache is emptied on every pause.
                bitmapUtils.clearMemoryCache();
            }else{
                return;
            }
        }finally{
            super.onPause();
        }
    }

    @Override
    protected void onResume() {
        try {
            Log.i("Kai-------------->", "============onResume===========");
            // user is read again on each resume, so a login made elsewhere enables the map from
            // this point.
            user = getUser(getApplicationContext());
            if(null != user){
                mapView.onResume();

                // Old markers are removed before the re-fetch so that setMarkers does not stack a
                // second set on top of them.
                MapController.removeMarkers();

                doPost();
            }else{
                return;
            }
        }finally{
            super.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        try{
            Log.i("Kai-------------->", "============onDestroy===========");
            if(null != user){
                MapController.releaseBitmap();

                mapView.onDestroy();

                // The field is cleared after destruction, so no later call can reach the destroyed
                // MapView through it.
                mapView = null;
            }else{
                return;
            }
        }finally{
            super.onDestroy();
        }
    }

    /**
     * The map is opened over the home tabs, so back closes it and shows the coffee tab again instead
     * of the exit dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Click
    void close() {
        // The notice bar and its close button stay hidden only for this activity instance;
        // initView shows them again on the next launch.
        close.setVisibility(View.GONE);
        layout_notice.setVisibility(View.GONE);
    }

    /**
     * 打开进度条
     *
     * @param title
     * @param message
     */
    @UiThread
    void openProgerss(String title, String message) {
        if (proDialog == null) {
            proDialog = ProgressDialog.show(this, title, message, true,
                    false);
        }
    }

    /**
     * 关闭进度条
     */
    @UiThread
    void closeDlg() {
        if (proDialog != null) {
            proDialog.dismiss();
            proDialog = null;
        }
    }
}
