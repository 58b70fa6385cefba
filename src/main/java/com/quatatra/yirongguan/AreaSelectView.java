/*
 * Two-level area picker: a province list beside a city grid, filled by setData. When a province is
 * chosen, provinceCheck loads that province's cities into the grid. Tapping a city saves the
 * province and city names and ids to the "area_select" preferences and calls the outside listener.
 * The chosen names live in static fields, which CityGridAdapter reads to highlight the selected
 * city. setData must run before any item is tapped, because the click handlers read the province
 * data.
 */
package com.quatatra.yirongguan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quatatra.R;

import java.util.ArrayList;
import java.util.Map;

public class AreaSelectView extends LinearLayout implements ProvinceAdapter.ProvinceCheck {
	private SharedPreferences preferences;
	/**
	 * Static, so it is shared by every instance. CityGridAdapter compares city names against it.
	 */
	public static String cCheck;
	public static String pCheck;
	public int pCheckedID;
	public int cCheckedID;
	private ListView provinceListView;
	private GridView cityGridView;
	private ProvinceAdapter provinceAdapter;
	private CityGridAdapter cityGridAdapter;
	private LayoutInflater mInflater;

	private ArrayList<ProvinceInfo> mProvinceData;
	private Map<String, ArrayList<CityInfo>> mCityData;
	private View outView;
	private OutPopupWindowListener outPopupWindowListener;
	int old;
	/**
	 * Index of the last tapped province row, passed to changeCheck as the old position.
	 */
	int checkPosition = 0;
	public AreaSelectView(Context context) {
		super(context);
		initView();
	}

	public AreaSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	public AreaSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	@SuppressLint("NewApi")
	public AreaSelectView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	private void initView() {
		mInflater = LayoutInflater.from(getContext());
		mInflater.inflate(R.layout.area_select_layout, this);
		preferences = getContext().getSharedPreferences("area_select",
				Context.MODE_PRIVATE);
		// select looks up children of the layout, so the inflate above must come first.
		select();

	}

	private void select() {
		provinceListView = (ListView) findViewById(R.id.main_list_view);
		provinceAdapter = new ProvinceAdapter(mInflater);
		provinceAdapter.setCheckListener(this);
		provinceListView.setAdapter(provinceAdapter);
		provinceListView.setEmptyView(findViewById(R.id.empty_main));
		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid's cities are replaced only in provinceCheck, not in this handler.
				provinceAdapter.changeCheck(checkPosition, position);
				checkPosition = position;
				old = checkPosition;
				pCheckedID = mProvinceData.get(position).id;
				pCheck = mProvinceData.get(position).name;
				// Brings the city grid back to its top row after a province change.
				cityGridView.smoothScrollToPosition(0);
			}
		});

		cityGridView = (GridView) findViewById(R.id.second_grid_view);
		cityGridView.setEmptyView(findViewById(R.id.empty_second));
		cityGridAdapter = new CityGridAdapter(mInflater);
		cityGridView.setAdapter(cityGridAdapter);
		// Taps on this divider count as a tap outside the picker and go to the listener.
		outView = findViewById(R.id.divider_view);
		outView.setClickable(true);
		outView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (outPopupWindowListener != null) {
					outPopupWindowListener.onOutPopupWindowsClick();
				}

			}
		});

		cityGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityInfo cityInfo = (CityInfo) cityGridView
						.getItemAtPosition(position);
				cityCheckChange(cityInfo);
			}
		});
	}

	public void setOutTouch(OutPopupWindowListener listener) {
		outPopupWindowListener = listener;
	}

	@Override
	public void provinceCheck(ProvinceInfo info) {
		if (info != null) {
			// Cities are keyed by province name. A name with no entry gives null, and
			// CityGridAdapter.setData(null) then empties the grid.
			ArrayList<CityInfo> infoList = mCityData.get(info.name);
			cityGridAdapter.setData(infoList);
			pCheckedID = info.id;
			pCheck = info.name;
		}
	}

	private void cityCheckChange(CityInfo info) {
		if (info != null) {
			cCheckedID = info.id;
			SharedPreferences.Editor editor = preferences.edit();
			cCheck = info.cityName;
			// pCheck holds the last chosen province and stays null if none was picked. commit
			// writes the values before returning.
			editor.putString("province_key", pCheck);
			editor.putString("city_key", cCheck);
			editor.putInt("province_id", pCheckedID);
			editor.putInt("city_id", cCheckedID);
			editor.commit();

		}
		// The listener is called even when info is null.
		if (outPopupWindowListener != null) {
			outPopupWindowListener.onOutPopupWindowsClick();
		}
	}

	public void setData(ArrayList<ProvinceInfo> province,
			Map<String, ArrayList<CityInfo>> city) {
		// If either argument is null, the earlier data stays in place.
		if (province == null || city == null) {
			return;
		}
		mProvinceData = province;
		mCityData = city;
		provinceAdapter.setData(mProvinceData);
		provinceListView.setSelected(true);

	}
}
