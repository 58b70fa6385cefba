/*
 * Shows a paged, pull-to-refresh list of rows, where each page is built from two POST requests in
 * sequence whose rows are appended to the one shared dataList that the adapter displays. The total
 * from the latest reply decides whether load-more fetches another page, and the isPullRefresh and
 * isPullLoad flags decide which spinner is finished once the requests end. A tap on a row opens
 * MyEvaluateInfoActivity_ with that row's ids, using request code 1001. A RESULT_OK from that
 * screen switches MyEvaluateActivity's tab group after a delay, and onResume, which runs on every
 * return to this screen, reloads the list from page 1.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.adapters.PullableListView;
import com.quatatra.adapters.RatingBarViewListAdapter;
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
public class MyEvaluateWaitActivity extends BaseActivity {
	@ViewById
	PullToRefreshLayout refreshLayout;
	@ViewById
	PullableListView tutorListView;
	@ViewById
	TextView btnLeft;
	@ViewById
	TextView btnRight;
	@ViewById
	TextView titleName;
	private RatingBarViewListAdapter adapter;
	/**
	 * Single list shared with the adapter. Both requests append to it, and only doPost clears it,
	 * when page is 1 and the reply has rows or code "3".
	 */
	private List<Map<String, Object>> dataList = null;
	/**
	 * Overwritten by each parsed reply of either request. For example, with total 25 and 20 rows
	 * held, load-more fetches the next page; with 25 rows held it stops.
	 */
	private int total = 0;
	/**
	 * Number of the last page requested. If the first request of a load-more fails, its onFailure
	 * steps this back.
	 */
	private int page;
	/**
	 * Both are false for the first load and for loads started by onResume, so no pull spinner is
	 * finished then unless a flag is still set by an earlier gesture.
	 */
	boolean isPullRefresh = false;
	boolean isPullLoad = false;
	protected ProgressDialog proDialog;
	User user;

	@AfterViews
	void init() {
		dataList = new ArrayList<Map<String, Object>>();
		page = 1;
		user = super.getUser(this.getApplicationContext());
		isPullRefresh = false;
		isPullLoad = false;
		// Refresh restarts at page 1, and load more moves page forward only when it fetches. The
		// flags decide which spinner is finished in doPost2, or in either request's onFailure.
		refreshLayout
				.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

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
						// A new page is fetched only while fewer rows are held than the last
						// reported total. Otherwise page is set to total and loadmoreFinish(FAIL)
						// ends the gesture with no request.
						if (dataList != null && dataList.size() < total) {
							page = page + 1;
							doPost(page);
						} else {
							page = total;
							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多待评价信息了！");
							pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						}
					}
				});
		// This only shows the dialog and builds the adapter; the first fetch comes from onResume,
		// which runs after @AfterViews has set adapter.
		loadData(page);
	}

	void loadData(int page) {
		openProgerss("", getString(R.string.loaddialog_txt));
		loadUIList();
	}

	void loadUIList() {
		// Keys of each row map for the adapter to bind; empty strings fill the remaining
		// parameters.
		HashMap<String, String> datamap = ADIWebUtils
				.generateMaxTutorAdapterMap("logo", "dsname", "timedot",
						"createname", "finishtime", "", "", "", "", "");
		// Built over dataList itself, so later addAll calls show after refresh; listener handles
		// taps on rows.
		adapter = new RatingBarViewListAdapter(this, dataList,
				new int[] { R.layout.activity_my_evaluate_wait_item }, datamap,
				listener, 0);
		tutorListView.setAdapter(adapter);
		tutorListView.setCacheColorHint(Color.TRANSPARENT);
	}

	/**
	 * Each page is loaded in two steps. This request reads UNSTAR_QUERY_BYUSER1, then its finally
	 * always chains doPost2 for the same page on UNSTAR_QUERY_BYUSER2. If this request fails,
	 * doPost2 is not called: onFailure ends the gesture, and a load-more steps the page back since
	 * nothing of it was added.
	 */
	void doPost(int currentPage) {
		Map<String, String> inputMap = new HashMap<String, String>();
		// The page number is sent as a string, with "1" as the nvl default.
		inputMap.put("page", ADIWebUtils.nvl(currentPage + "", "1"));
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.UNSTAR_QUERY_BYUSER1, inputMap,
				new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(),
								"" + getText(R.string.error100));
						if (isPullLoad) {
							page = page - 1;
							refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						} else if (isPullRefresh) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d("-------------------------", responseInfo.result);
						try {
							Gson gson = new Gson();
							// The early return still runs the finally below, so doPost2 is still
							// requested.
							if (responseInfo.result == null) {
								return;
							}
							String error = JSONUtils.getString(
									responseInfo.result, "error", "");
							// Code "3" means no rows; on page 1 the list is emptied so a refresh
							// does not keep stale rows, and total is left as it was.
							if (error.equals("3")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多待评价信息了！");
								if (page == 1)
									dataList.clear();
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
							} else if (error.equals("1")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多待评价信息了！");
							} else {
								// Any other code is parsed as TstiList; on page 1 the list is
								// cleared first, so a refresh replaces the rows instead of
								// appending to them.
								TstiList result = gson.fromJson(
										responseInfo.result, TstiList.class);
								if (page == 1)
									dataList.clear();
								total = result.getTotal();
								if (result.getDatas() != null
										&& result.getDatas().size() > 0) {
									// Rows are converted by BeanParser.date2List, with the field
									// createname passed with a yyyy-MM-dd format.
									dataList.addAll(BeanParser.date2List(result
											.getDatas(),
											new String[] { "createname" },
											new SimpleDateFormat[] { new SimpleDateFormat(
													"yyyy-MM-dd") }));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多待评价信息了！");
						} finally {
							if (adapter != null)
								adapter.refresh(dataList);
							// Reached after every reply, whether it had rows, an error code or a
							// parse exception, so the second request for the same page always
							// follows a reply to the first.
							doPost2(currentPage);
						}
					}
				});
	}

	void doPost2(int currentPage) {
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("page", ADIWebUtils.nvl(currentPage + "", "1"));
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.UNSTAR_QUERY_BYUSER2, inputMap,
				new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(),
								"" + getText(R.string.error100));
						// The page stays: the first request has already added its rows of this
						// page, and asking for the page again would add them twice.
						if (isPullLoad) {
							refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						} else if (isPullRefresh) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d("-------------------------", responseInfo.result);
						try {
							Gson gson = new Gson();
							// The return still runs the finally, so spinners are finished and the
							// dialog is closed.
							if (responseInfo.result == null) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有待评价的信息了");
								return;
							}
							String error = JSONUtils.getString(
									responseInfo.result, "error", "");
							if (error.equals("3")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多待评价信息了！");
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
							} else if (error.equals("1")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多待评价的信息了");
							} else {
								TstiList result = gson.fromJson(
										responseInfo.result, TstiList.class);
								// The list is never cleared here, so this request's rows for a
								// page follow the rows the first request added, and total now
								// comes from this reply.
								total = result.getTotal();
								if (result.getDatas() != null
										&& result.getDatas().size() > 0 ) {
									dataList.addAll(BeanParser.date2List(result
											.getDatas(),
											new String[] { "createname" },
											new SimpleDateFormat[] { new SimpleDateFormat(
													"yyyy-MM-dd") }));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多待评价的信息了");
						} finally {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								adapter.refresh(dataList);
							}
							// After a reply the pull spinners are finished here, after the second
							// request, and only for the gesture that started the load.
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

	
	/**
	 * Replaces the dataList reference with ten rows holding only a drawable id under header; an
	 * adapter built earlier keeps the old list.
	 */
	void testData() {
		List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 10; i++) {
			Map<String, Object> test = new HashMap<String, Object>();
			test.put("header", R.drawable.header);
			testList.add(test);
		}
		dataList = testList;
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Log.d("Tod click map--->", v.getTag() + "");
			// The tapped view's tag is read as its row map.
			Map<String, Object> map = (Map<String, Object>) v.getTag();
			// A row without yaoyueid opens nothing; the keys put into the bundle below are the
			// ones MyEvaluateInfoActivity copies into its request.
			if (ADIWebUtils.nvl(map.get("yaoyueid")).equals("")) {
				ADIWebUtils.showToast(getApplicationContext(), "操作失败，请稍后重试");
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("dsid", ADIWebUtils.nvl(map.get("dsid")));
				bundle.putString("id",ADIWebUtils.nvl(map.get("id")));
				bundle.putString("yaoyueid",
						ADIWebUtils.nvl(map.get("yaoyueid")));
				bundle.putString("thetype",
						ADIWebUtils.nvl(map.get("thetype")));
				intent.putExtras(bundle);
				intent.setClass(MyEvaluateWaitActivity.this,
						MyEvaluateInfoActivity_.class);
				// The 1001 request code is matched in onActivityResult.
				MyEvaluateWaitActivity.this.startActivityForResult(intent, 1001);
			}
		}
	};

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			proDialog = ProgressDialog.show(MyEvaluateWaitActivity.this, title,
					msg, true, false);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful evaluation, the list reloads from page 1 in onResume, which Android
		// calls after this.
		if (requestCode == 1001 && resultCode == RESULT_OK){
			// The page is reset to 1 here; onResume does the same before it fetches.
			page = 1;
			jumpNext();
		}
	}
	
	/**
	 * After a 1000 ms delay, the static tab group on MyEvaluateActivity is switched to tab02,
	 * unless that screen has been closed meanwhile.
	 */
	@UiThread(delay=1000)
	void jumpNext(){
		if (MyEvaluateActivity.tab_title_group != null)
			MyEvaluateActivity.tab_title_group.check(R.id.tab02);
	}
	
	@Override
	protected void onResume() {
		// adapter is set by init before the first resume, so each resume, including the first,
		// fetches page 1 and the first request clears the list.
		if (adapter != null) {
			page = 1;
			doPost(page);
		}
		super.onResume();
	}
	
}
