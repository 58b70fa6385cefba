/*
 * Lists coffee shops for a chosen province and city, with a drop-down area selector in a popup.
 * onResume reads the choice stored in the area_select preferences (falling back to 上海), then
 * requests both the shop list and the province/city tree. parseCoffeeShop feeds CoffeeListAdapter
 * and the count label, and parseProvinceData builds the lists handed to AreaSelectView. Closing
 * the popup runs onDismiss, whose refreshData compares the stored choice with checkedProvince and
 * checkedCity and refetches only on a change. Tapping a row opens CoffeePositionActivity with that
 * shop's coordinates and name.
 */
package com.quatatra.yirongguan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.activities.MenuBaseActivity;
import com.quatatra.context.NetworkConst;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoffeeListActivity extends MenuBaseActivity implements PopupWindow.OnDismissListener {

	/**
	 * Created once by initPopupWindow and reused by every popup built later, so the province data
	 * given to it outlives each dismiss.
	 */
	private AreaSelectView mAreaSelectView;

	private final String DEFAULT_CITY = "上海";

	private ListView coffeeListView;
	private TextView coffeeNumTv;
	private View coffeeTipsView;
	private CoffeeListAdapter coffeeListAdapter;

	private NetworkComm mNetworkComm;

	private View areaSelectView;
	private TextView areaName;
	private SharedPreferences sharedPreferences;

	/**
	 * The province and city the shown list was fetched for; refreshData compares the stored
	 * preferences against these to decide whether to refetch.
	 */
	private String checkedCity;
	private String checkedProvince;


	/**
	 * JSON field names read by parseCityData from the area response; each province carries its
	 * cities in an array under JSON_CITY_KEY.
	 */
	private final String PROVINCE_KEY = "provincename";
	private final String CITY_KEY = "cityname";
	private final String PROVINCE_ID = "regionid";
	private final String CITY_ID = "cityid";
	private final String JSON_CITY_KEY = "citys";

	/**
	 * Set to null on each dismiss, so initPopupWindow builds a fresh window around the same
	 * mAreaSelectView next time.
	 */
	private PopupWindow popupWindow;
	private View titleView;
	private ImageView areaJiantou;
	/**
	 * City lists keyed by province name; if a name repeats in one response, only its last city
	 * list is kept here, while province holds both entries.
	 */
	private Map<String, ArrayList<CityInfo>> city;
	private ArrayList<ProvinceInfo> province;
	private List<CoffeeInfo> mCoffeeItemList;

	/**
	 * Gates the area button; it starts true and parseProvinceData sets it true again after each
	 * area response.
	 */
	private boolean initFlag = true;


	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.coffee_list_main);
		mNetworkComm = NetworkComm.getInsatance(this.getApplicationContext());

		coffeeListView = (ListView) findViewById(R.id.coffee_list_view);
		coffeeTipsView = findViewById(R.id.coffee_tips_layout);
		coffeeNumTv = (TextView) findViewById(R.id.coffee_num_tv);
		// The adapter starts empty; rows appear once parseCoffeeShop hands it data.
		coffeeListAdapter = new CoffeeListAdapter(getLayoutInflater());
		coffeeListView.setAdapter(coffeeListAdapter);
		coffeeTipsView.setVisibility(View.VISIBLE);


		areaSelectView = findViewById(R.id.coffee_area_name_layout);
		areaName = (TextView) findViewById(R.id.select_name_tv);
		titleView = findViewById(R.id.coffee_title_layout);
		areaJiantou = (ImageView) findViewById(R.id.select_jiantou_img);

		areaSelectView.setFocusable(true);
		areaSelectView.setClickable(true);

		//选择城市
		areaSelectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// initPopupWindow rebuilds the window if onDismiss cleared it, so the button
				// toggles: a tap shows it below the title bar with the highlighted arrow, and a
				// tap while it is showing dismisses it.
				if (initFlag) {
					initPopupWindow();
					if (!popupWindow.isShowing()) {
						popupWindow.showAsDropDown(titleView, 0, 0);
						areaJiantou.setImageResource(R.drawable.icon_topbar_jiantou_hover3x);
					} else {
						popupWindow.dismiss();
					}
				}
			}
		});
		
		coffeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent();
				// The shop is taken from the adapter, whose rows are shown: a parse that fails part
				// way leaves mCoffeeItemList cleared and partly refilled, but the adapter as it was.
				CoffeeInfo info = coffeeListAdapter.getItem(position);
				
				// The position screen reads these three extras and keeps its previous coordinates
				// for any that are absent.
				mIntent.putExtra(CoffeePositionActivity.COFFEE_LAT, info.addLat);
				mIntent.putExtra(CoffeePositionActivity.COFFEE_LNG, info.addLng);
				mIntent.putExtra(CoffeePositionActivity.COFFEE_NAME, info.coffeeName);
				mIntent.setClass(CoffeeListActivity.this, CoffeePositionActivity.class);
				CoffeeListActivity.this.startActivity(mIntent);
			}
			
		});
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void onResume() {
		super.onResume();
		// A success row's position view stores "mapId" and switches to this tab: open the tutors' map.
		if (aCache.getAsString("mapId") != null) {
			aCache.remove("mapId");
			startActivity(new Intent(this, com.quatatra.activities.PositionActivity_.class));
		}
		// The preferences are opened lazily and kept, so refreshData and the later check reuse
		// this instance.
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences("area_select",
					Context.MODE_PRIVATE);
		}
		checkedCity = sharedPreferences.getString("city_key", "");
		checkedProvince = sharedPreferences.getString("province_key", "");
		// With nothing stored, 上海 is shown and used as both checked province and city, without
		// being written back.
		if (checkedCity != null && !checkedCity.equals("")) {
			areaName.setText(checkedCity);
		} else {
			areaName.setText("上海");//默认上海，第一次打开
			checkedCity = "上海";
			checkedProvince = "上海";
		}
		// AreaSelectView's static fields get the current choice; parseCityData and refreshData
		// update them too.
		AreaSelectView.pCheck = checkedProvince;
		AreaSelectView.cCheck = checkedCity;
		initPopupWindow();
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences("area_select",
					Context.MODE_PRIVATE);
		}
		// Fetches shops for the stored ids, or 25 and 321 when none are stored; the area tree is
		// requested afterwards, and the two responses are handled independently.
		requestCoffeeInfo(
				sharedPreferences.getInt("province_id", 25),
				sharedPreferences.getInt("city_id", 321));

		requestAreaInfo();
	}

	//获取省份和城市信息
	private void requestAreaInfo() {
		// A JSONException only prints a stack trace and leaves the province and city data as they
		// were; a network failure shows the error100 toast.
		mNetworkComm.requestURL(NetworkConst.COFFEE_AREA, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONArray jsonArray = new JSONArray(responseInfo.result);
					parseProvinceData(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				ADIWebUtils.showToast(
						CoffeeListActivity.this, getText(R.string.error100)
								+ "");
			}
		});

	}

	private void requestCoffeeInfo(int pId, int cId) {
		// The path ends in the two ids joined by a comma, e.g. COFFEE_SHOP + "25,321" with the
		// defaults.
		mNetworkComm.requestURL(NetworkConst.COFFEE_SHOP
				+ pId + "," + cId,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONArray jsonArray = new JSONArray(responseInfo.result);
					Log.e("ricardo", jsonArray.toString());
					parseCoffeeShop(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				ADIWebUtils.showToast(
						CoffeeListActivity.this, getText(R.string.error100)
								+ "");
			}
		});
	}




	/**
	 * Runs on every dismiss, from the button or an outside touch: restores the plain arrow,
	 * applies any changed selection, and drops the window so the next open builds a new one.
	 */
	@Override
	public void onDismiss() {
		areaJiantou.setImageResource(R.drawable.icon_topbar_jiantou3x);
		refreshData();
		popupWindow = null;
	}

	/**
	 * Refetches only when the stored choice differs: with 上海/上海 checked and 江苏/南京 stored, the
	 * province differs, so both fields update and shops for the stored ids are requested; the same
	 * province with a new city also refetches; an unchanged pair does nothing. An empty stored
	 * province skips all of this and leaves the label.
	 */
	private void refreshData() {
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences("area_select",
					Context.MODE_PRIVATE);
		}
		String pString = sharedPreferences.getString("province_key", "");
		String cString = sharedPreferences.getString("city_key", "");
		int pId = sharedPreferences.getInt("province_id", 25);
		int cId = sharedPreferences.getInt("city_id", 321);

		if (pString != null && !pString.equals("")) {
			if (!checkedProvince.equals(pString)) {
				checkedProvince = pString;
				if (!checkedCity.equals(cString)) {
					checkedCity = cString;
				}
				requestCoffeeInfo(pId, cId);
			} else {
				if (!checkedCity.equals(cString)) {
					checkedCity = cString;
					requestCoffeeInfo(pId, cId);
				}
			}
			areaName.setText(checkedCity);
		}

		// Copied back in every case, including when no province is stored.
		AreaSelectView.cCheck = checkedCity;
		AreaSelectView.pCheck = checkedProvince;
	}

	/**
	 * Clears the old lists first so repeated onResume calls don't duplicate entries. setData is
	 * reached only if every entry parses; an empty array with no earlier data leaves province and
	 * city null, and null is passed on.
	 */
	private void parseProvinceData(JSONArray data) throws JSONException {
		if (province != null) {
			province.clear();
		}
		if (city != null) {
			city.clear();
		}
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject ob = data.getJSONObject(i);
				parseCityData(ob);
			}
		}
		initFlag = true;
		// initPopupWindow is what creates mAreaSelectView on first use, so it must run before
		// setData.
		initPopupWindow();
		mAreaSelectView.setData(province, city);
	}

	/**
	 * Adds one province and its cities. 上海 goes to index 0 and the others are appended in response
	 * order, so [江苏, 上海] becomes [上海, 江苏]. A missing field makes getString or getInt throw
	 * JSONException, which ends the whole parse.
	 */
	private void parseCityData(JSONObject data) throws JSONException {
		boolean flag = false;
		if (data != null) {
			String name = data.getString(PROVINCE_KEY);
			int pId = data.getInt(PROVINCE_ID);
			if (province == null) {
				province = new ArrayList<ProvinceInfo>();
			}

			//判断已选择的信息
			if (name.equals(checkedProvince)) {
				flag = true;
				AreaSelectView.pCheck = name;

			}
			ProvinceInfo info = new ProvinceInfo();
			info.name = name;
			info.id = pId;
			//上海排第一
			if (info.name.equals("上海")) {
				province.add(0, info);
			} else {
				province.add(info);
			}

			JSONArray array = data.getJSONArray(JSON_CITY_KEY);
			ArrayList<CityInfo> temp = new ArrayList<CityInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject cityObject = array.getJSONObject(i);
				CityInfo cInfo = new CityInfo();
				String cityName = cityObject.getString(CITY_KEY);
				int cId = cityObject.getInt(CITY_ID);
				// Only a city inside the checked province can set cCheck; a city of the same name
				// in another province is ignored.
				if (flag) {
					if (cityName.equals(checkedCity)) {
						AreaSelectView.cCheck = cityName;
					}
				}

				cInfo.cityName = cityName;
				cInfo.id = cId;
				temp.add(cInfo);
			}
			if (city == null) {
				city = new HashMap<String, ArrayList<CityInfo>>();
			}
			city.put(info.name, temp);
		}
	}

	private void initPopupWindow() {

		// Built only when absent, sized to the full current display, around the single selector
		// view.
		if (popupWindow == null) {
			int displayWidth = getWindowManager().getDefaultDisplay()
					.getWidth();
			int displayHeight = getWindowManager().getDefaultDisplay()
					.getHeight();
			if(mAreaSelectView == null) {
				mAreaSelectView = new AreaSelectView(
						getApplicationContext());
			}
			popupWindow = new SelectPopupWindow(
					mAreaSelectView, displayWidth, displayHeight);
			// 设置动画效果
			popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// A background drawable together with outside-touchable lets PopupWindow treat outside
			// touches and the back key as dismissals.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOnDismissListener(this);

			popupWindow.setTouchInterceptor(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_OUTSIDE is consumed after dismissing; every other touch passes on to
					// the window.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popupWindow.dismiss();
						return true;
					}
					return false;
				}
			});
		}

	}

	/**
	 * Rebuilds mCoffeeItemList in place from shopname, shopnumber (shown as the address),
	 * telephone, shopimg, latitude and longitude; each field must be present, and getDouble also
	 * throws on non-numeric text. The adapter copies the finished list and the label shows its
	 * size, e.g. three shops give "3", and an empty array clears the rows and shows "0".
	 */
	private void parseCoffeeShop(JSONArray data) throws JSONException {
		if (data != null) {
			
			if (mCoffeeItemList == null) {
				mCoffeeItemList = new ArrayList<CoffeeInfo>();
			}
			mCoffeeItemList.clear();
			
			for (int i = 0; i < data.length(); i++) {
				JSONObject jsonObject = data.getJSONObject(i);
				CoffeeInfo info = new CoffeeInfo();
				info.coffeeName = jsonObject.getString("shopname");
				info.coffeeAddress = jsonObject.getString("shopnumber");
				info.coffeeTel = jsonObject.getString("telephone");
				info.coffeeIconUrl = jsonObject.getString("shopimg");
				info.addLat = jsonObject.getDouble("latitude");
				info.addLng = jsonObject.getDouble("longitude");
				mCoffeeItemList.add(info);
			}
			coffeeListAdapter.setData(mCoffeeItemList);
			coffeeNumTv.setText(mCoffeeItemList.size() + "");
		}
	}

}
