/*
 * Lists the user's rejected reservations page by page in a pull-to-refresh list. init resets
 * paging, installs the refresh and load-more listeners, and loadData opens the dialog before
 * loadUIList builds an adapter bound to dataList and requests the current page. Each doPost
 * response either replaces dataList (page 1) or appends to it and updates total. It then finishes
 * whichever pull gesture the isPullRefresh and isPullLoad flags record. onResume reloads page 1
 * once the adapter exists. Tapping a row opens TutorReserveActivity_ in read-only mode for that
 * row.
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
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.adapters.PullableListView;
import com.quatatra.adapters.TutorReserveListAdapter;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.TstiList;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.BeanParser;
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

@EActivity(R.layout.activity_tutor_confirm)
public class MyReserveFailActivity extends BaseActivity {
	@ViewById
	PullableListView tutorListView;
	@ViewById
	PullToRefreshLayout refreshLayout;
	@ViewById
	TextView titleName, btnLeft, btnRight;
	protected ProgressDialog proDialog;
	/**
	 * The adapter is built over this list; page 1 responses clear it and later pages append to it.
	 */
	private List<Map<String, Object>> dataList = null;
	/**
	 * Server-reported row count, compared in onLoadMore with dataList.size(): with total 25 and 20
	 * rows loaded, page 2 is requested; with 25 rows loaded, the "no more" toast shows instead.
	 */
	private int total = 0;
	// 约谈列表Adapter
	private TutorReserveListAdapter adapter;
	/**
	 * The page most recently requested; a failed load-more steps it back.
	 */
	private int page;
	/**
	 * These flags tell the response callbacks which gesture to finish; init clears both, so its
	 * first load finishes neither.
	 */
	boolean isPullRefresh = Boolean.FALSE;
	boolean isPullLoad = Boolean.FALSE;

	@AfterViews
	void init() {
		Log.i("Todd confirm page------------>", "");
		dataList = new ArrayList<Map<String, Object>>();
		this.page = 1;
		isPullRefresh = false;
		isPullLoad = false;
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				isPullRefresh = true;
				isPullLoad = false;
				page = 1;
				doPost(page);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				isPullLoad = true;
				isPullRefresh = false;
				// The page number is advanced only when the next page is requested.
				if (dataList != null && dataList.size() < total) {
					page = page + 1;
					doPost(page);
				} else {
					ADIWebUtils.showToast(getApplicationContext(), "没有更多数据！");
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}
		});
		// Passes this.page, which is 1 here.
		loadData(this.page);
	}

	void loadData(int page) {
		openProgerss("", getString(R.string.loaddialog_txt));
		loadUIList();
	}

	void loadUIList() {
		// The keys include createtime, which doPost reformats before rows reach the adapter.
		HashMap<String, String> datamap = ADIWebUtils.generateTutorAdapterMap("timesplit", "dsname", "createtime", "", "", "",
				"logo");

		adapter = new TutorReserveListAdapter(MyReserveFailActivity.this, dataList, R.layout.activity_tutor_reservefail_item,
				datamap, 0);
		tutorListView.setAdapter(adapter);
		tutorListView.setCacheColorHint(Color.TRANSPARENT);
		tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> clickItem = (Map<String, Object>) parent.getItemAtPosition(position);
				Log.d("onItemClick--->", "2222222222222" + clickItem);
				Bundle bundle = new Bundle();
				// Extras come from dataList at the tapped position; READONLY opens the reservation
				// screen in view-only mode.
				bundle.putString("id", ADIWebUtils.nvl(dataList.get(position).get("id")));
				bundle.putString("dsid", ADIWebUtils.nvl(dataList.get(position).get("dsid")));
				bundle.putString("source", "READONLY");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(MyReserveFailActivity.this, TutorReserveActivity_.class);
				startActivity(intent);
			}
		});
		// The first request is sent here, after the adapter is attached, so the response can call
		// adapter.refresh.
		doPost(page);
	}

	void doPost(int currentPage) {
		User user = getUser(MyReserveFailActivity.this);
		if (user != null) {
			String URL = NetworkConst.YUETAN_BYUSER;
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
			inputMap.put("token", user.getValue());
			inputMap.put("status", "2"); // rejected reservations
			// The page number is sent as a string.
			inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
			NetworkComm.getInsatance(MyReserveFailActivity.this).requestPost(URL, inputMap, new MyRequestCallBack() {

				@Override
				public void onFailure(HttpException ex, String text) {
					ADIWebUtils.showToast(MyReserveFailActivity.this.getApplicationContext(), getText(R.string.error100) + "");
					if (isPullLoad) {
						// Undoes onLoadMore's increment so the next pull retries the same page:
						// page 2 fails, page becomes 1, and the next pull requests 2 again.
						page = page - 1;
						refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
					} else if (isPullRefresh) {
						refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					}
					closeDlg();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String error;
					try {
						Gson gson = new Gson();
						if (response.result == null) {
							ADIWebUtils.showToast(MyReserveFailActivity.this.getApplicationContext(), "没有更多的拒绝信息");
							// Even on this early return the finally block refreshes the adapter,
							// finishes the gesture and closes the dialog.
							return;
						}
						error = JSONUtils.getString(response.result, "error", "");
						if (error.equals("3")) {
							ADIWebUtils.showToast(MyReserveFailActivity.this.getApplicationContext(), "没有更多的拒绝信息");
							// clear adapter
							if (page == 1)
								dataList.clear();
							return;
						} else if (error.equals("4")) {
							ADIWebUtils.showToast(MyReserveFailActivity.this.getApplicationContext(), getText(R.string.error99) + "");
							logout(getApplicationContext());
							return;
						} else if (!error.equals("1")) {
							Log.e("query  onSuccess-->", response.result);
							TstiList result = gson.fromJson(response.result, TstiList.class);
							total = result.getTotal();
							if (page == 1)
								dataList.clear();
							if (result.getDatas() != null && result.getDatas().size() > 0) {
								String[] dateFields = { "createtime" };
								SimpleDateFormat[] dateFormats = { new SimpleDateFormat("yyyy-MM-dd HH:mm") };
								dataList.addAll(BeanParser.date2List(result.getDatas(), dateFields, dateFormats));
								adapter.refresh(dataList);
							}
						} else {
							ADIWebUtils.showToast(MyReserveFailActivity.this.getApplicationContext(), "没有更多的拒绝信息");
						}

					} catch (Exception e) {
						e.printStackTrace();
						ADIWebUtils.showToast(MyReserveFailActivity.this.getApplicationContext(), "没有更多的拒绝信息");
					} finally {
						// Runs on every outcome, including the early returns above.
						if (adapter != null)
							adapter.refresh(dataList);
						if (isPullLoad)
							refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
						else if (isPullRefresh)
							refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
						closeDlg();
					}
				}
			});
		}

	}

	void testData() {
		List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 10; i++) {
			Map<String, Object> test = new HashMap<String, Object>();
			test.put("tutorName", "张三");
			test.put("reserveTxt", "2015/05/12 10:00 ~ 12:00");
			test.put("tutorCompany", "2015/05/11 15:00");

			testList.add(test);
		}
		dataList = testList;
	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}

	@Override
	protected void onResume() {
		Log.i("Todd-------------->", "============onResume===========");
		if (adapter != null) {
			// Each return to the foreground reloads from page 1 with whatever pull flags the last
			// gesture left.
			page = 1;
			doPost(page);
		}
		super.onResume();
	}

}
