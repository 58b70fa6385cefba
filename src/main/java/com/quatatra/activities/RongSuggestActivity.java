/*
 * Paged list of recommendation items with pull-to-refresh and load-more. init wires the gesture
 * listener, then loadData opens the progress dialog and loadUIList binds an adapter to dataList
 * and requests page 1. doPost posts the page number and merges the reply into dataList: page 1
 * replaces the rows, later pages append. The isPullRefresh and isPullLoad flags record which
 * gesture started a request, so the callback finishes the right indicator and can roll page back.
 * onResume also reloads page 1.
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

@EActivity(R.layout.activity_rong_suggest)
public class RongSuggestActivity extends MenuBaseActivity {
	@ViewById
	TextView btnLeft, btnRight, titleName;
	@ViewById
	PullableListView suggestistView;
	@ViewById
	PullToRefreshLayout refreshLayout;

	/**
	 * Single list shared with the adapter; it is cleared and refilled rather than replaced, so the
	 * adapter keeps the same instance.
	 */
	private List<Map<String, Object>> dataList = null;
	private MultiViewListAdapter adapter;
	/**
	 * Last page requested; total is the item count from the last successful reply, compared
	 * against dataList.size().
	 */
	private int page;
	private int total = 0;

	boolean isPullRefresh = Boolean.FALSE,
			isPullLoad = Boolean.FALSE;
	protected ProgressDialog proDialog;

	// /////////////初始化//////////////////////////
	@AfterViews
	void init() {
		btnLeft.setVisibility(View.GONE);
		titleName.setText("一融推荐");
		btnRight.setVisibility(View.GONE);
		dataList = new ArrayList<Map<String, Object>>();
		page = 1;
		isPullRefresh = false;
		isPullLoad = false;
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Only one flag is true at a time, so the callback knows which indicator to
				// finish.
				RongSuggestActivity.this.isPullRefresh = true;
				RongSuggestActivity.this.isPullLoad = false;
				page = 1;
				doPost(page);// 下拉刷新
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				RongSuggestActivity.this.isPullLoad = true;
				RongSuggestActivity.this.isPullRefresh = false;
				// Loads more only while fewer rows are held than total. For example, with total 25
				// and 20 rows, page 2 is requested; with 25 rows, a toast is shown and load-more
				// finishes as FAIL without a request.
				if (dataList != null && dataList.size() < total) {
					page++;
					doPost(page);// 加载更多(自增一页)
				} else {
					page = total;
					ADIWebUtils.showToast(getApplicationContext(),
							"没有更多推荐信息！");
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}
		});
		loadData(page);
	}

	void loadData(int currentPage) {
		openProgerss("", getString(R.string.loaddialog_txt));
		loadUIList();
	}

	void loadUIList() {
		HashMap<String, String> datamap = ADIWebUtils.generateMaxTutorAdapterMap(
				"minimg", "title", "", "endtime", "", "", "", "acttime",
				"region", "");
		adapter = new MultiViewListAdapter(RongSuggestActivity.this,
				dataList, R.layout.activity_suggest_item, datamap,3);
		suggestistView.setAdapter(adapter);
		suggestistView.setCacheColorHint(Color.TRANSPARENT);
		suggestistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Extras come from dataList at the clicked position: "id" from activityid and
				// "projectnum" from the endtime field.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) parent
						.getItemAtPosition(position);
				Bundle bundle = new Bundle();
				bundle.putString("id",
						ADIWebUtils.nvl(dataList.get(position).get("activityid")));
				bundle.putString("projectnum",
						ADIWebUtils.nvl(dataList.get(position).get("endtime")));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(
						RongSuggestActivity.this,
						RongSuggestInfoActivity_.class);
				startActivity(intent);
			}
		});
		doPost(page);
	}

	void doPost(int currentPage) {
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
		NetworkComm.getInsatance(RongSuggestActivity.this).requestPost(
				NetworkConst.ACTIVITY_QUERY, inputMap, new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(),
								getText(R.string.error100) + "");
						// A failed load-more rolls page back by one, so the next load-more retries
						// the same page.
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
							Gson gson;
							gson = new Gson();
							String error = JSONUtils.getString(response.result,"error","");
							// Error "3" shows a toast; on page 1 the list is emptied so stale rows
							// disappear.
							if (error.equals("3")) {
								ADIWebUtils
										.showToast(getApplicationContext(),
												"没有更多的信息了");
								if (page == 1)
									dataList.clear();
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(
										getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
								return;
							} else if (error.equals("1")) {
								ADIWebUtils.showToast(
										getApplicationContext(),
										"没有更多的信息了");
								if (isPullLoad)
									page = page - 1;
								return;
							} else {
								TstiList result = gson.fromJson(
										response.result,
										TstiList.class);
								Log.i("-------------------------",
										result.getDatas() + "<-------");
								// Reply is parsed as TstiList; acttime and endtime are converted
								// with one SimpleDateFormat each before the rows are added.
								total = result.getTotal();
								if (page == 1) {
									dataList.clear();
								}
								dataList.addAll(ADIWebUtils.date2List(result.getDatas(), new String[]{"acttime","endtime"}, new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm"), new SimpleDateFormat("yyyy年MM月dd日")}));
							}
							adapter.refresh(dataList);
						} catch (Exception e) {
							e.printStackTrace();
							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多的信息了");
							return;
						} finally {
							// Runs on every path, including the returns above: it refreshes the
							// adapter, finishes whichever gesture is active as SUCCEED even for
							// error replies, and closes the dialog.
							if (adapter != null)
								adapter.refresh(dataList);
							if (isPullLoad)
								refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
							else if (isPullRefresh) {
								refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
							closeDlg();
						}
					}
				});
	}

	@Override
	protected void onResume() {
		// Returning to the screen reloads page 1, which replaces the list contents.
		page = 1;
		doPost(page);
		super.onResume();
	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null)
			proDialog = ProgressDialog.show(this, title, msg, true, false);
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}
}
