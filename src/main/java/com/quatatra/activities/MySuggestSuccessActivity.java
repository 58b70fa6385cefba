/*
 * Fetches the logged-in user's records from a paged server query and shows them in a
 * pull-to-refresh list. On start, init wires up the pull gestures, and loadData opens a progress
 * dialog and binds the adapter over the shared dataList. It then fetches page 1 through doPost.
 * Each response either replaces dataList (page 1) or appends to it, stores the server total, and
 * redraws the adapter. The two pull flags tell the callback which gesture to finish. Tapping a row
 * opens RongSuggestInfoActivity_ with that row's values, and returning to the screen reloads page
 * 1.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.MultiViewListAdapter;
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.adapters.PullableListView;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.TstiList;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_suggest_confirm)
public class MySuggestSuccessActivity extends BaseActivity{

	/** 列表 */
	@ViewById
	PullableListView suggestistView;

	@ViewById
	TextView titleName;

	@ViewById
	TextView btnLeft;
	@ViewById
	TextView btnRight;

	@ViewById
	PullToRefreshLayout refreshLayout;

	/**
	 * The 1-based number of the last requested page. It is raised before a load-more request and
	 * lowered again when that request fails or the server answers error "1".
	 */
	private int page;

	private MultiViewListAdapter adapter;
	/**
	 * 数据存储容器
	 */
	private List<Map<String, Object>> dataList = null;
	/** 列表总条目 */
	private int total = 0;

	protected ProgressDialog proDialog = null;
	/**
	 * Both flags are false on the first load, so the callback then finishes neither the refresh
	 * nor the load-more indicator.
	 */
	boolean isPullRefresh = Boolean.FALSE; // 当前是否是下拉刷新
	boolean isPullLoad = Boolean.FALSE; // 当前是否是上啦加载

	@AfterViews
	void init() {

		Log.i("Kai confirm page------------>", "");
		dataList = new ArrayList<Map<String, Object>>();

		page = 1;
		isPullRefresh = false;
		isPullLoad = false;

		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Resetting page to 1 makes the response replace dataList rather than append to
				// it.
				isPullRefresh = true;
				isPullLoad = false;
				page = 1;
				// 下拉刷新操作
				doPost(page);

			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				isPullLoad = true;
				isPullRefresh = false;
				// More is requested only while fewer rows are held than the server total. With
				// total 25 and 20 rows held, the next page is fetched. With 25 held, or before any
				// response has set total, only the toast is shown and the page stays.
				if (dataList != null && dataList.size() < total) {
					// 加载操作
					page++;
					doPost(page);
				} else {
					ADIWebUtils.showToast(
							getApplicationContext(),
							"没有更多数据！");
					// No request is sent on this path, so the load-more indicator has to be
					// finished here or it keeps spinning.
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}
		});

		//加载显示列表
		loadData(page);

	}

	/**
	 * The progress dialog opened here stays up until doPost's callback, or its no-user branch,
	 * calls closeDlg.
	 */
	void loadData(int page) {
		// 加载进度框
		openProgerss("", getString(R.string.loaddialog_txt));

		loadUIList();

	}

	void loadUIList() {
		// The row keys given here are read from each dataList map. acttime and givetime reach the
		// list already reformatted by doPost.
		HashMap<String, String> datamap = ADIWebUtils.generateMaxTutorAdapterMap("minimg", "title", "", "givetime","","", "", "acttime", "region", "");
		//给转化手列表列表添加适配器
		adapter = new MultiViewListAdapter(this, dataList, R.layout.activity_suggest_success_item, datamap,3);
		suggestistView.setAdapter(adapter);
		// A transparent cache colour hint keeps the list from painting a solid colour behind rows
		// while it scrolls.
		suggestistView.setCacheColorHint(Color.TRANSPARENT);
		suggestistView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		suggestistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Map<?,?> clickItem = (Map<?,?>)parent.getItemAtPosition(position);
				Log.e("onItemClick--->", "MySuggestConfirmActivity click->" + clickItem);
				//传递点击的数据
				String id1 = ADIWebUtils.nvl(dataList.get(position).get("activityid"));
				Bundle bundle = new Bundle();

				bundle.putString("id", id1);
				bundle.putString("source", "mysuggest");
				// projectnum carries the endtime value, which doPost has already reformatted as a
				// day-only date.
				bundle.putString("projectnum", ADIWebUtils.nvl(dataList.get(position).get("endtime")));

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(MySuggestSuccessActivity.this, RongSuggestInfoActivity_.class);
				startActivity(intent);
			}
		});


		// 加载列表数据
		doPost(page);
	}

	void doPost(int currentPage) {
		User user = getUser(this);
		// Without a logged-in user nothing is sent, and the dialog is closed at the end.
		if (user != null) {
			String URL = NetworkConst.SUPPLY_SUCCESS_QUERY_BYUSER;

			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
			inputMap.put("token", user.getValue());
			// nvl falls back to "1" for the page value.
			inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
			NetworkComm.getInsatance(this).requestPost(URL, inputMap,
					new MyRequestCallBack() {

						@Override
						public void onFailure(HttpException ex, String text) {
							ADIWebUtils.showToast(
									getApplicationContext(),
									""+getText(R.string.error100));
							// A failed load-more steps the page back, so the next pull asks
							// for it again.
							if (isPullLoad) {
								page = page - 1;
								refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
							} else if (isPullRefresh) {
								refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
							}
							closeDlg();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> response) {
							try{
								Gson gson = new Gson();
								Log.d("query onSuccess-->", response.result); //返回的数据

								// A missing "error" field reads as "" and falls through to the
								// normal parse. Each return in these branches still passes through
								// the finally block, so the dialog closes and the gesture finishes
								// as SUCCEED.
								String error = JSONUtils.getString(
										response.result, "error", "");
								if (error.equals("3")) {
									// On error "3", old rows are cleared only when page 1 was
									// requested; a later page leaves the rows already shown.
									if (page == 1) {
										dataList.clear(); //清空了原来的数据
									}
									ADIWebUtils.showToast(
											getApplicationContext(),
											"没有更多的信息了");
									return;

								} else if (error.equals("4")) {
									ADIWebUtils
											.showToast(
													getApplicationContext(),
													getText(
															R.string.error99)
															.toString());
									logout(getApplicationContext());
									return;
								} else if (error.equals("1")) {
									ADIWebUtils.showToast(
											getApplicationContext(),
											"没有更多的信息了");
									// Only a load-more steps the page back, so the same page is
									// asked for again on the next pull.
									if (isPullLoad)
										page = page - 1;
									return;
								}
								TstiList result = gson.fromJson(
										response.result,
										TstiList.class);
								// total sets the upper bound that onLoadMore checks before asking
								// for another page.
								total = result.getTotal();

								// Page 1 replaces the list. For example, a refresh after 40 rows
								// were loaded leaves only the rows of the fresh first page.
								if (page == 1) {
									dataList.clear(); //清空了原来的数据
								}
								if (result.getDatas() != null
										&& result.getDatas().size() > 0) {
									// The field and format arrays are given in matching order:
									// acttime and givetime as "yyyy-MM-dd HH:mm", endtime as
									// "yyyy年MM月dd日".
									dataList.addAll(ADIWebUtils
											.date2List(
													result.getDatas(),
													new String[]{
															"acttime",
															"givetime",
															"endtime"
													}, // 日期格式化字段
													new SimpleDateFormat[]{
															new SimpleDateFormat(
																	"yyyy-MM-dd HH:mm"),
															new SimpleDateFormat(
																	"yyyy-MM-dd HH:mm"),
															new SimpleDateFormat(
																	"yyyy年MM月dd日")
													}));
								}

								if (adapter != null) {
									adapter.notifyDataSetChanged();
									adapter.refresh(dataList);
								}
								Log.e("query onSuccess-data->", ""+dataList);
							}catch (Exception e){
								// A parse failure shows the same toast as an empty result, and the
								// finally block still runs.
								e.printStackTrace();
								ADIWebUtils.showToast(
										getApplicationContext(),
										"没有更多的信息了");
								return;
							}finally {
								// This runs after every outcome of onSuccess, including the early
								// returns, so the dialog and the pull indicator are never left
								// open after a response.
								if (adapter != null) {
									adapter.refresh(dataList);
								}
								if (isPullLoad) {
									refreshLayout
											.loadmoreFinish(PullToRefreshLayout.SUCCEED);
								} else if (isPullRefresh) {
									refreshLayout
											.refreshFinish(PullToRefreshLayout.SUCCEED);
								}
								closeDlg();
							}
						}

					});

		} else {
			closeDlg();
		}

	}

	void testData() {
		List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 10; i++) {
			Map<String, Object> test = new HashMap<String, Object>();
			test.put("reserveTxt", "4月金山、嘉定政府科技金融平台上线");
			test.put("reserve1", "2015-06-01");
			test.put("reserve2", "上海");
			test.put("reserve3", "申请成功");
			test.put("tutorCompany", "2015/05/11 15:00");

			testList.add(test);
		}

		dataList = testList;
	}

	/**
	 * 打开进度条
	 *
	 * @param title
	 * @param message
	 */
	@UiThread
	void openProgerss(String title, String message) {
		// Only one dialog exists at a time; a second call while it is showing does nothing. The
		// dialog is indeterminate and cannot be cancelled by the user.
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, message, true, false);
		}
	}

	/**
	 * 关闭进度条
	 */
	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			// Clearing the field lets the next openProgerss create a fresh dialog.
			proDialog = null;
		}
	}

	@Override
	protected void onResume() {
		Log.i("Kai-------------->", "============onResume===========");
		// The adapter is created during init, so every resume after set-up re-fetches page 1,
		// which replaces the rows.
		if (adapter != null) {
			page=1;
			doPost(page);
		}
		super.onResume();
	}
}
