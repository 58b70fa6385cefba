/*
 * Shows a paged list of tutors fetched from the server, filtered by industry, region and a day
 * within a 15-day window, with pull-to-refresh and load-more. On start, init resets the filters to
 * "-1", builds the industry and region options from cached JSON, builds the calendar grids from
 * today's date, and loads page 1. Header taps open popups, and their pick callbacks store a value
 * in param and use typep to decide which filter slot queryList hands it to. doPost merges that
 * value into the shared inputMap and posts it. The reply replaces dataList on page 1 and appends
 * to it on later pages. Because inputMap keeps every earlier filter, each request carries all the
 * filters still set.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.adapters.PullableListView;
import com.quatatra.adapters.SpinerDateGridviewPopWindow;
import com.quatatra.adapters.SpinerGridviewPopWindow;
import com.quatatra.adapters.SpinerPopWindow;
import com.quatatra.adapters.TutorReserveListAdapter;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.TstiList;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.BeanParser;
import com.quatatra.utils.Log;
import com.quatatra.widget.PopWindowCallBack;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * onItemClick, onDateItemClick and onTxtItemClick receive picks from the three popup kinds;
 * dismissCallback restores the layout when a popup closes.
 */
@EActivity(R.layout.activity_tutor)
public class TutorActivity extends MenuBaseActivity implements
		SpinerGridviewPopWindow.IOnItemSpinerListener,
		SpinerDateGridviewPopWindow.IOnItemDateSpinerListener,
		SpinerPopWindow.IOnItemTxtSpinerListener,PopWindowCallBack{
	/**
	 * Rows shown by the adapter and indexed by position in the item click handler.
	 */
	private List<Map<String, Object>> dataList = null;

	@ViewById
	TextView btnLeft, btnRight;

	@ViewById
	TextView titleName;

	@ViewById
	TextView txt_address_select, txt_time_select, timetitle,
			txt_industry_select;

	@ViewById
	LinearLayout select_all_layout, layout_address_select, layout_time_select,
			layout_industry_select;

	@ViewById
	PullableListView tutorListView;

	@ViewById
	PullToRefreshLayout refreshLayout;

	private TutorReserveListAdapter adapter;

	private SpinerGridviewPopWindow mSpinerPopWindow;
	private SpinerDateGridviewPopWindow mDateSpinerPopWindow;
	private SpinerPopWindow mTxtSpinerPopWindow;

	/**
	 * 1-based page number sent as "page". It is reset to 1 for every new filter, refresh or
	 * resume, raised by load-more, and lowered again if that load fails.
	 */
	private int page;

	/**
	 * Row count reported by the last response; load-more asks for another page only while dataList
	 * holds fewer rows.
	 */
	private int total = 0;

	/**
	 * Records which pull gesture started the current request, so the callbacks finish that
	 * gesture; both stay false for loads started by taps or resume, and then no gesture is
	 * finished.
	 */
	boolean isPullRefresh = Boolean.FALSE, isPullLoad = Boolean.FALSE;

	/**
	 * Industry options, headed by an "all" entry whose code 999999 doPost turns back into "-1".
	 */
	private List<Map<String, Object>> inDataList = null;
	private List<Map<String, Object>> rgDataList = null;
	/**
	 * Day grids for the current month and, when the window crosses a month end, the next month;
	 * tmpDataList is the grid the date popup currently shows.
	 */
	private List<Map<String, Object>> timeDataList1 = null;
	private List<Map<String, Object>> timeDataList2 = null;
	private List<Map<String, Object>> tmpDataList = null;
	/**
	 * One "year-month" title per month in the window, so it has one or two entries.
	 */
	private List<Map<String, Object>> titleDataList = null;

	/**
	 * Number of selectable days, counted from today inclusive.
	 */
	int countDays = 15;
	/**
	 * Top margin in pixels that addSpace gives refreshLayout while a popup is open: 10 dp at
	 * start, then the popup's list height.
	 */
	int space = 0;
	float scale;

	/**
	 * Request parameters shared by every doPost call; a filter stays set until it is overwritten
	 * or reset to "-1", so a region pick keeps an earlier industry pick.
	 */
	Map<String, String> inputMap = new HashMap<String, String>();

	/**
	 * isShow is true while a filter popup is open; typep says which: 0 industry, 1 region, 2 date,
	 * -1 none. queryList also uses typep to choose the doPost argument.
	 */
	boolean isShow = false;
	int typep = -1;

	/**
	 * Single loading dialog: openProgerss shows it only when none exists, and closeDlg dismisses
	 * it and sets it to null so the next load can show it again.
	 */
	protected ProgressDialog proDialog;

	/**
	 * Resets all three filters to "-1", the labels and header colours to their defaults, and the
	 * cached selection keys, so the next query starts unfiltered from page 1.
	 */
	void clearCache() {
		page = 1;
		timepos = -1;
		txt_industry_select.setText("行业");
		txt_address_select.setText("地区");
		
		layout_industry_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_address_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_time_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		inputMap.put("regionid","-1");
		inputMap.put("industrycode","-1");
		inputMap.put("time","-1");
		
		aCache.remove("CK");
		aCache.remove("IDS_S");
		aCache.remove("AREA_S");
		aCache.remove("TIM_S");
		
		typep = -1;
		param = null;
	}

	/**
	 * Drops only the time filter; industry and region stay in inputMap.
	 */
	void clearCache2() {
		page = 1;
		timepos = -1;
		layout_time_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		inputMap.put("time","-1");
		
		aCache.remove("CK");
		aCache.remove("TIM_S");
		
		typep = -1;
		param = null;
	}

	@AfterViews
	void init() {
		
		
		inputMap.put("regionid","-1");
		inputMap.put("industrycode","-1");
		inputMap.put("time","-1");
		
		timepos = -1;
		
		// aCache must be assigned before clearCache, which calls remove on it.
		aCache = ACache.get(this);
		clearCache();

		titleName.setText("一融导师库");
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);

		// The start margin is 10 dp in pixels; for example, a density of 2.0 gives 20.
		scale = this.getResources().getDisplayMetrics().density;
		space = (int) (10.0f * scale);

		dataList = new ArrayList<Map<String, Object>>();

		// These lists must exist before the getters below, which call isEmpty and add on them.
		inDataList = new ArrayList<Map<String, Object>>();
		rgDataList = new ArrayList<Map<String, Object>>();
		timeDataList1 = new ArrayList<Map<String, Object>>();
		timeDataList2 = new ArrayList<Map<String, Object>>();
		titleDataList = new ArrayList<Map<String, Object>>();
		tmpDataList = new ArrayList<Map<String, Object>>();

		getInDataList();
		getRgDataList();
		getTimeDataList();

		if (dataList == null) {
			dataList = new ArrayList<Map<String, Object>>();
		} else {
			dataList.clear();
		}

		page = 1;
		isPullRefresh = false;
		isPullLoad = false;

		// Refresh passes a null param, so whatever typep is, doPost gets no new value and resends
		// the filters already stored in inputMap.
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
				// 下拉刷新操作
				isPullRefresh = true;
				isPullLoad = false;
				page = 1;// 点击下拉刷新，把页数变为1

				Log.i("---------", typep + "<------------");
				param = null;

				queryList(param);

			}

			@Override
			public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
				// 加载操作
				isPullLoad = true;
				isPullRefresh = false;

				// The page advances only when a request is sent; a failed load rolls it back.
				if (dataList != null && dataList.size() < total) {

					page++;// 点击加载更多，分页变更
					doPost(null, null, null, page);

				} else {

					// Once dataList holds total rows (for example 25 of 25), no request is sent
					// and the gesture ends as FAIL.
					ADIWebUtils.showToast(getApplicationContext(),
							"没有更多数据！");
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);

				}
			}
		});

		// The first post happens here; onResume, which Android runs after creation, also posts
		// page 1.
		loadData(page);
	}

	/**
	 * Opens the loading dialog, then builds the adapter and sends the request through loadUIList.
	 */
	void loadData(int page) {

		openProgerss("", getString(R.string.loaddialog_txt));

		loadUIList();
	}

	void loadUIList() {

		initViewUI();

		doPost(null, null, null, page);
	}

	/**
	 * Builds a fresh adapter over dataList itself, so later changes to dataList reach the screen
	 * through adapter.refresh.
	 */
	private void initViewUI() {

		HashMap<String, String> datamap = ADIWebUtils.generateTutorAdapterMap(
				"hits", "dsname", "jgname", "regionname", "industryname", "",
				"logo");

		adapter = new TutorReserveListAdapter(this, dataList, R.layout.activity_tutor_item, datamap, 0);
		tutorListView.setAdapter(adapter);
		
		tutorListView.setCacheColorHint(Color.TRANSPARENT);
		tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
						// 每个对象是封装好的一行数据
						Map<String, Object> clickItem = (Map<String, Object>) parent.getItemAtPosition(position);
						Log.i("onItemClick--->", "2222222222222"+clickItem);
						Bundle bundle = new Bundle();
						// The id, dsid, cuserid and hits ("num") of the tapped row are passed as
						// strings to the detail screen; TutorReserveActivity_ is the class
						// AndroidAnnotations generates.
						bundle.putString("id",ADIWebUtils.nvl(dataList.get(position).get("id")));
						bundle.putString("dsid", ADIWebUtils.nvl(dataList.get(position).get("dsid")));
						bundle.putString("cuserid",ADIWebUtils.nvl(dataList.get(position).get("cuserid")));
						bundle.putString("num",ADIWebUtils.nvl(dataList.get(position).get("hits")));
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(TutorActivity.this,TutorReserveActivity_.class);
						TutorActivity.this.startActivity(intent);
					}
				});
	}

	/**
	 * A non-null argument overwrites the matching inputMap entry, and null keeps the previous
	 * value. For example, doPost("999999", null, null, 1) sends industrycode "-1" and page 1,
	 * resets the industry label, and keeps the region and time filters.
	 */
	void doPost(String industrycode, String regionid, String time, int currentPage) {
		
		String URL = NetworkConst.TUTOR_QUERY;
		inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
		
		if (industrycode != null) {
			inputMap.put("industrycode", industrycode);
			if(industrycode.equals("999999")){
				inputMap.put("industrycode", "-1");
				txt_industry_select.setText("行业");
			}
		}
		if (regionid != null) {
			inputMap.put("regionid", regionid);
			if(regionid.equals("999999")){
				inputMap.put("regionid", "-1");
				URL = NetworkConst.TUTOR_QUERY;
				txt_address_select.setText("地区");
			}
		}
		if (time != null) {
			inputMap.put("time", time);
		}
		
		NetworkComm.getInsatance(this).requestPost(URL, inputMap,
				new MyRequestCallBack() {
					@Override
					public void onFailure(HttpException ex, String text) {

						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						if (isPullLoad) {
							page = page - 1;
							refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						} else if (isPullRefresh) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {

						try {

							// page is read when the reply arrives. Page 1 replaces the old rows
							// and later pages append to them.
							if (page == 1) {
								dataList.clear();
							}

							Gson gson = new Gson();
							TstiList result = gson.fromJson(response.result,
									TstiList.class);
							// Updated on each reply; onLoadMore compares dataList against it.
							total = result.getTotal();
							Log.d("query onSuccess-->", response.result);

							if (result.getDatas() != null	&& result.getDatas().size() > 0) {

								dataList.addAll(BeanParser.formatJSON(result.getDatas()));
							
							}

						} catch (Exception e) {
							// On page 1 the rows were cleared before parsing, so a parse failure
							// leaves the list empty, and the empty-list toast below then follows
							// this one.
							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多的导师了");
						} finally {
							// This runs even when parsing failed, so the list, the pull state
							// (SUCCEED here, FAIL in onFailure) and the dialog are always settled.
							adapter.refresh(dataList);
							
							if (dataList.size() == 0) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有相关的导师");
							}
							if (isPullLoad) {
								refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
							} else if (isPullRefresh) {
								refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
							closeDlg();
						}
					}
				});
	}

	void testData() {
		List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
		Map<String, Object> test;

		for (int i = 0; i < 10; i++) {
			test = new HashMap<String, Object>();
			test.put("reserveTxt", "6");
			test.put("tutorName", "张三");
			test.put("tutorCompany", "TCL创投1");
			test.put("tutorCity", "上海");
			test.put("tutorIndustry", "生物医药");

			testList.add(test);
		}

		dataList = testList;
	}

	@UiThread
	void openProgerss(String title, String msg) {
		// @UiThread makes AndroidAnnotations run this on the UI thread; while a dialog is already
		// showing, further calls do nothing.
		if (proDialog == null)
			proDialog = ProgressDialog.show(this, title, msg, true, false);
	}

	@UiThread
	void closeDlg() {
		// Errors from dismiss are swallowed, and proDialog is set to null only when dismiss
		// returns.
		try {
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * An open date or region popup is closed first. After that, a tap while the industry popup is
	 * open closes it; otherwise a new industry popup opens and this header turns orange.
	 */
	@Click
	void layout_industry_select() {

		if (isShow && typep == 2) {
			if (mDateSpinerPopWindow != null) {
				mDateSpinerPopWindow.dismiss();
			}
			isShow = false;
			typep = -1;
		}

		if (isShow && typep==1) {
			if (mSpinerPopWindow != null) {
				mSpinerPopWindow.dismiss();
			}
			isShow = false;
			typep = -1;
		}
		
		layout_industry_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_address_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_time_select.setBackgroundColor(getResources().getColor(
				R.color.white));

		if (mSpinerPopWindow != null && isShow) {
			 if (isShow && typep != 0) {
					mSpinerPopWindow.refreshListView(inDataList);
					typep = 0;
					layout_industry_select.setBackgroundColor(getResources()
							.getColor(R.color.jorange));
				} else {
					mSpinerPopWindow.dismiss();
					isShow = false;
					typep = -1;
				}
			
		} else {
			// Stores which filter popup was opened last, "1", "2" or "3", under CK; clearCache
			// removes it.
			aCache.put("CK", "1");
			
			showSpinWindowIDS(inDataList);
			typep = 0;
			layout_industry_select.setBackgroundColor(getResources().getColor(
					R.color.jorange));
		}

	}

	/**
	 * Same toggle as the industry header, with the roles reversed: date and industry popups are
	 * closed first, and region uses typep 1 and rgDataList.
	 */
	@Click
	void layout_address_select() {

		if (isShow && typep == 2) {
			if (mDateSpinerPopWindow != null) {
				mDateSpinerPopWindow.dismiss();
			}
			isShow = false;
			typep = -1;
		}

		if (isShow && typep==0) {
			if (mSpinerPopWindow != null) {
				mSpinerPopWindow.dismiss();
			}
			isShow = false;
			typep = -1;
		}

		layout_industry_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_address_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_time_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		if (mSpinerPopWindow != null && isShow) {
				if (isShow && typep != 1) {
					mSpinerPopWindow.refreshListView(rgDataList);
					typep = 1;
					layout_address_select.setBackgroundColor(getResources()
							.getColor(R.color.jorange));
				} else {
					mSpinerPopWindow.dismiss();
					isShow = false;
					typep = -1;
				}
		} else {
			aCache.put("CK", "2");
			
			showSpinWindow(rgDataList);
			typep = 1;
			layout_address_select.setBackgroundColor(getResources().getColor(
					R.color.jorange));
		}
	}

	/**
	 * A second tap while the date popup is open closes it. Otherwise the grid popup is closed with
	 * myDismiss and the date popup opens with typep 2.
	 */
	@Click
	void layout_time_select() {

		layout_industry_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_address_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		layout_time_select.setBackgroundColor(getResources().getColor(
				R.color.white));
		if (isShow && typep == 2) {
			mDateSpinerPopWindow.dismiss();
			isShow = false;
			typep = -1;
		} else {

			if (mSpinerPopWindow != null) {
				mSpinerPopWindow.myDismiss();
			}

			typep = 2;
			aCache.put("CK", "3");
			
			showDateSpinWindow(tmpDataList);
			layout_time_select.setBackgroundColor(getResources().getColor(
					R.color.jorange));
		}

	}

	/**
	 * 显示PopupWindow
	 * 
	 * @param list
	 */
	private void showSpinWindow(List<Map<String, Object>> list) {
		// Region popup: cells map the "id" and "name" keys. It is as wide as the filter bar and
		// sits under it, and its list height becomes the list's top margin.
		isShow = true;
		mSpinerPopWindow = new SpinerGridviewPopWindow(this, list,
				R.layout.activity_spiner_gridview_item, new String[] { "id",
						"name" }, new int[] { R.id.grid_item_id,
						R.id.grid_item_name });
		mSpinerPopWindow.setItemSpinerListener(this);

		mSpinerPopWindow
				.setWidth(select_all_layout
						.getWidth());
		mSpinerPopWindow.showAsDropDown(select_all_layout);

		space = mSpinerPopWindow.getListHeight();

		ADIWebUtils.setPopupWindowTouchModal(mSpinerPopWindow, false);
		addSpace();

	}

	/**
	 * Industry variant of showSpinWindow, reading the "industrycode" and "industryname" keys.
	 */
	private void showSpinWindowIDS(List<Map<String, Object>> list) {
		isShow = true;
		mSpinerPopWindow = new SpinerGridviewPopWindow(this, list,
				R.layout.activity_spiner_gridview_item, new String[] { "industrycode",
						"industryname" }, new int[] { R.id.grid_item_id,
						R.id.grid_item_name });
		mSpinerPopWindow.setItemSpinerListener(this);

		mSpinerPopWindow
				.setWidth(select_all_layout
						.getWidth());
		mSpinerPopWindow.showAsDropDown(select_all_layout);

		space = mSpinerPopWindow.getListHeight();

		ADIWebUtils.setPopupWindowTouchModal(mSpinerPopWindow, false);
		addSpace();

	}
	
	/**
	 * 选择行业或地区
	 * 
	 * @param position
	 */
	@Override
	public void onItemClick(int position) {
		mSpinerPopWindow.dismiss();
		isShow = false;

		// typep says which list the position indexes. Gson reads untyped JSON numbers as Double,
		// and region ids go through toIntString, while industry codes use nvl.
		if(typep == 0){
			aCache.put("IDS_S", position+"");
			param = ADIWebUtils.nvl(inDataList.get(position).get("industrycode"));
			txt_industry_select.setText(ADIWebUtils.nvl(inDataList.get(position).get("industryname")));
		}else if (typep == 1){
			aCache.put("AREA_S", position+"");
			param = ADIWebUtils.toIntString(rgDataList.get(position).get("id"));
			txt_address_select.setText(ADIWebUtils.nvl(rgDataList.get(position).get("name")));
		}
		
		openProgerss("", getString(R.string.loaddialog_txt));
		
		// A new adapter and page 1 come before the query, so onSuccess clears the old rows.
		initViewUI();
		
		page = 1;
		queryList(param);
		
	}

	 /**
	  * For example, with typep 1 and value "12" this calls doPost(null, "12", null, page); typep
	  * -1 sends no new value and leaves only the filters in inputMap.
	  */
	 void queryList(String value){
		Log.i("-----------------", value + "<-------------------->" + typep);
		if (typep == 0) {
			doPost(value, null, null, page);
		} else if (typep == 1) {
			doPost(null, value, null, page);
		} else if (typep == 2) {
			doPost(null, null, value, page);
		} else {
			doPost(null, null, null, page);
		}
	}
	
	private void showDateSpinWindow(List<Map<String, Object>> list) {
		isShow = true;
		// timetitle is made visible before the popup is anchored to it.
		timetitle.setVisibility(View.VISIBLE);
		// The popup opens on the current month, its title and grid alike.
		timetitle.setText(ADIWebUtils.nvl(titleDataList.get(0).get("TITLE")));
		tmpDataList.clear();
		tmpDataList.addAll(timeDataList1);
		mDateSpinerPopWindow = new SpinerDateGridviewPopWindow(this, list,
				R.layout.activity_spiner_gridview_item,
				new String[] { "NAME" }, new int[] { R.id.grid_item_name },
				"TYPE");
		mDateSpinerPopWindow.setItemSpinerListener(this);

		mDateSpinerPopWindow
				.setWidth(select_all_layout
						.getWidth());
		mDateSpinerPopWindow.showAsDropDown(timetitle);
		space = mDateSpinerPopWindow.getListHeight();

		ADIWebUtils.setPopupWindowTouchModal(mDateSpinerPopWindow, false);
		addSpace();
	}

	/**
	 * Day of the month of the last date filter applied, or -1 for none; clearCache and clearCache2
	 * reset it.
	 */
	int timepos = -1;

	@Override
	public void onDateItemClick(int pos) {
		// Only cells marked "true", which are inside the window, react; blank cells and days
		// outside the window are ignored.
		if (ADIWebUtils.nvl(tmpDataList.get(pos).get("TYPE")).equals("true")) {
			mDateSpinerPopWindow.dismiss();
			isShow = false;
			
			aCache.put("TIM_S", pos+"");
			
			int day = ADIWebUtils.toInt(tmpDataList.get(pos).get("NAME"));
			// The date sent is the shown month title, a "-", and the day formatted by getDay.
			String selectedDt = timetitle.getText().toString() + "-"
					+ ADIWebUtils.getDay(day);
			Log.i("select date--->", selectedDt + "<------------------");

			openProgerss("", getString(R.string.loaddialog_txt));

			// Picking the same day again runs onRef, which clears the time filter instead of
			// applying it. timepos holds the day of the month, which the 15-day window never
			// holds twice, so a day of the other month is no repeat.
			if (timepos == day) {
				onRef();
			} else {
				timepos = day;
				initViewUI();
				page = 1;
				queryList(selectedDt);
			}

		}
	}

	/**
	 * Tapping the month title opens a list of the one or two month titles.
	 */
	@Click
	void timetitle() {
		showTxtSpinWindow(titleDataList);
	}

	private void showTxtSpinWindow(List<Map<String, Object>> list) {

		mTxtSpinerPopWindow = new SpinerPopWindow(getApplicationContext(),
				list, R.layout.activity_spiner_gridview_item,
				new String[] { "TITLE" }, new int[] { R.id.grid_item_name });
		mTxtSpinerPopWindow.setItemSpinerListener(this);

		mTxtSpinerPopWindow
				.setWidth(timetitle.getWidth());
		mTxtSpinerPopWindow.showAsDropDown(timetitle);
	}

	@Override
	public void onTxtItemClick(int pos) {
		// Position 0 is the current month and anything higher is the next month. tmpDataList is
		// refilled in place, so the open date popup shows the other grid after refreshListView.
		if (pos > 0){
			tmpDataList.clear();
			tmpDataList.addAll(timeDataList2);
		}else{
			tmpDataList.clear();
			tmpDataList.addAll(timeDataList1);
		}
		
		mDateSpinerPopWindow.refreshListView(tmpDataList);
		timetitle.setText(ADIWebUtils.nvl(titleDataList.get(pos).get("TITLE")));
	}

	/**
	 * Pushes the list down by space so its rows stay visible below the open popup.
	 */
	private void addSpace() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) refreshLayout
				.getLayoutParams();
		params.setMargins(0, space, 0, 0);
		refreshLayout.setLayoutParams(params);
	}

	/**
	 * Undoes addSpace and hides the month title; dismissCallback calls it.
	 */
	private void restSpace() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) refreshLayout
				.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		timetitle.setVisibility(View.GONE);

		refreshLayout.setLayoutParams(params);
	}

	/**
	 * 获取行业数据
	 */
	void getInDataList() {
		// Runs only while the list is empty, so repeated calls add nothing twice. If the IDS cache
		// entry is missing, Gson returns null and only the "all" entry remains.
		try {
			if (inDataList.isEmpty()) {
				String inData = aCache.getAsString("IDS");
				Gson gson = new Gson();
				List<Map<String, Object>> datas = gson.fromJson(inData,
						List.class);

				Log.i("getInDataList--->",""+datas);

				Map<String, Object> _data = new HashMap<String, Object>();
				_data.put("industrycode", "999999");
				_data.put("industryname", "全部");
				inDataList.add(_data);

				if (datas != null) {
					for (Map<String, Object> data : datas) {
						inDataList.add(data);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取地区
	 */
	void getRgDataList() {
		// Same as getInDataList for the AREA cache entry, using "id" and "name" with 999999 as the
		// "all" id.
		try {
			if (rgDataList.isEmpty()) {
				String inData = aCache.getAsString("AREA");
				
				Gson gson = new Gson();
				List<Map<String, Object>> datas = gson.fromJson(inData, List.class);
				
				Map<String, Object> _data = new HashMap<String, Object>();
				_data.put("id", "999999");
				_data.put("name", "全部");
				rgDataList.add(_data);

				Log.i("getRgDataList--->",""+datas);

				if (datas != null) {
					for (Map<String, Object> data : datas) {
						rgDataList.add(data);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取时间
	 */
	void getTimeDataList() {
		// Each grid cell has TYPE "" for a blank before the first weekday, "false" for a day that
		// cannot be picked, and "true" for a day in the window; NAME holds the day number.
		Calendar cn = Calendar.getInstance();
		cn.setTime(new Date());

		int today = cn.get(Calendar.DAY_OF_MONTH);
		int thisMonth = cn.get(Calendar.MONTH);

		Map<String, Object> tmap = new HashMap<String, Object>();
		tmap.put("TITLE", cn.get(Calendar.YEAR) + "-"
				+ ADIWebUtils.getMonth(cn.get(Calendar.MONTH)));
		titleDataList.add(tmap);

		int maxDays = cn.getActualMaximum(Calendar.DAY_OF_MONTH);

		// 可选日期的最后一天
		cn.add(Calendar.DAY_OF_YEAR, countDays - 1);

		int lastDay = cn.get(Calendar.DAY_OF_MONTH);
		// A second title is added only when that last day falls in another month.
		if (cn.get(Calendar.MONTH) != thisMonth) {
			Map<String, Object> tmap1 = new HashMap<String, Object>();
			tmap1.put("TITLE", cn.get(Calendar.YEAR) + "-"
					+ ADIWebUtils.getMonth(cn.get(Calendar.MONTH)));
			titleDataList.add(tmap1);
		}

		Calendar c = Calendar.getInstance();

		c.setTime(new Date());
		c.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK is 1 on Sunday, so a month starting on a Wednesday (4) gets 3 blank cells.
		int tempdays = c.get(Calendar.DAY_OF_WEEK) - 1;

		while (tempdays > 0) {
			tempdays--;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TYPE", "");
			map.put("NAME", "");
			timeDataList1.add(map);
		}

		tempdays = today - 1;
		int i = 1;
		while (tempdays > 0) {
			tempdays--;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TYPE", "false");
			map.put("NAME", i++);
			timeDataList1.add(map);
		}

		// Example for the 10th of a 31-day month: 31 - 10 + 1 = 22 is at least 15, so days 1-9 are
		// "false", days 10-24 are "true" and days 25-31 are "false".
		if (maxDays - today + 1 >= countDays) {
			tempdays = countDays;
			while (tempdays > 0) {
				tempdays--;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TYPE", "true");
				map.put("NAME", i++);
				timeDataList1.add(map);
			}

			tempdays = maxDays - i + 1;
			while (tempdays > 0) {
				tempdays--;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TYPE", "false");
				map.put("NAME", i++);
				timeDataList1.add(map);
			}
		} else {
			// Example for the 25th of a 30-day month: days 25-30 are "true" here, and cn is the
			// 9th of next month, so timeDataList2 marks days 1-9 "true" and the rest "false".
			tempdays = maxDays - today + 1;
			while (tempdays > 0) {
				tempdays--;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TYPE", "true");
				map.put("NAME", i++);
				timeDataList1.add(map);
			}

			// second month initialize
			cn.set(Calendar.DAY_OF_MONTH, 1);
			tempdays = cn.get(Calendar.DAY_OF_WEEK) - 1;
			while (tempdays > 0) {
				tempdays--;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TYPE", "");
				map.put("NAME", "");
				timeDataList2.add(map);
			}

			i = 1;
			tempdays = lastDay;
			while (tempdays > 0) {
				tempdays--;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TYPE", "true");
				map.put("NAME", i++);
				timeDataList2.add(map);
			}
			
			// The days after lastDay in the next month are outside the window.
			tempdays = cn.getActualMaximum(Calendar.DAY_OF_MONTH) - lastDay;
			while (tempdays > 0) {
				tempdays--;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TYPE", "false");
				map.put("NAME", i++);
				timeDataList2.add(map);
			}
			
		}
		// The date popup starts on the current month's grid.
		tmpDataList.clear();
		tmpDataList.addAll(timeDataList1);
	}
	
	protected void onRef(){
		Log.i("Kim-------------->", "============onResume===========");

		// This does nothing until the adapter exists. It clears only the time filter, then reloads
		// page 1; typep is -1 after clearCache2, so the industry and region filters stay in
		// inputMap.
		if (adapter != null) {
			clearCache2();
			
			page = 1;
			openProgerss("", getString(R.string.loaddialog_txt));
			queryList(param);
		}

		super.onResume();
	}
	
	@Override
	protected void onResume() {
		
		page = 1;
		Log.i("---------", typep + "<------------");
		queryList(param);

		super.onResume();
	}
	
	@Override
	protected void onPause() {

		if (mSpinerPopWindow != null) {
			mSpinerPopWindow.dismiss();
		}
		if (mDateSpinerPopWindow != null) {
			mDateSpinerPopWindow.dismiss();
		}
		isShow = false;
		typep = -1;

		super.onPause();
	}

	@Override
	public void dismissCallback() {
		restSpace();
		isShow = false;
		layout_industry_select.setBackgroundColor(getResources().getColor(R.color.white));
		layout_address_select.setBackgroundColor(getResources().getColor(R.color.white));
		layout_time_select.setBackgroundColor(getResources().getColor(R.color.white));
	
	}
	
	
}
