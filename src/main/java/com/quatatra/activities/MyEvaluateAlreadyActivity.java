/*
 * Shows the user's completed evaluations as a pull-to-refresh list loaded page by page from the
 * server. init wires the gestures and calls loadData, which opens a dialog and binds a
 * RatingBarViewListAdapter before doPost posts the page with the user's id and token. Rows from
 * the response are appended to dataList unchanged, and onResume requests page 1 again once the
 * adapter exists.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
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
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_tutor_confirm)
public class MyEvaluateAlreadyActivity extends BaseActivity {

	@ViewById
	TextView titleName,btnLeft, btnRight;

	@ViewById
	PullToRefreshLayout refreshLayout;
	@ViewById
	PullableListView tutorListView;
	protected ProgressDialog proDialog;
	private RatingBarViewListAdapter adapter;
	private List<Map<String, Object>> dataList = null;
	private int page;
	private int total=0;
	User user;
	boolean isPullRefresh=Boolean.FALSE;
	boolean isPullLoad=Boolean.FALSE;

	@AfterViews
	void init() {
		dataList = new ArrayList<Map<String, Object>>();
		page = 1;
		user = getUser(getApplicationContext());
		isPullRefresh=false;
		isPullLoad=false;
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				isPullRefresh=true;
				isPullLoad=false;
				page = 1;
				// Unlike load-more, a refresh goes through loadData, which reopens the dialog and
				// builds a new adapter before requesting page 1.
				loadData(page);
			}
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				isPullLoad=true;
				isPullRefresh=false;
				// total stays 0 until a parsed response sets it, so load-more before that ends at
				// once with the no-more message.
				if ((dataList != null)&&(dataList.size()<total)){
					page++;
					doPost(page);
				}else{
					page=total;
					ADIWebUtils.showToast(getApplicationContext(), "没有更多已评价的信息了！");
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
						
			}
		});
		// 默认加载第一页内容
		loadData(page);
	}

	void loadData(int page) {
		openProgerss("", this.getString(R.string.loaddialog_txt));
		loadUIList();

	}
	void loadUIList() {
		HashMap<String, String> datamap = ADIWebUtils.generateMaxTutorAdapterMap(
				"logo", "dsname", "content" ,"evaluationtime","","","","responsenum","servicenum","majornum");
		adapter = new RatingBarViewListAdapter(this, dataList, new int[] { R.layout.activity_my_evaluate_already_item }, datamap, 0);
		// 设置显示适配器
		tutorListView.setAdapter(adapter);
		tutorListView.setCacheColorHint(Color.TRANSPARENT);
		doPost(page);
	}
	
	
	void doPost(int currentPage) {
		// 定义参数列表
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		NetworkComm
				.getInsatance(this)
				.requestPost(NetworkConst.EVA_DONE_QUERY, inputMap, new MyRequestCallBack() {
					/**
					 * 请求失败--
					 * */
					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(),
								"" + getText(R.string.error100));
						if (isPullLoad) {
							// On a failed load-more, page drops back by one, so the next attempt
							// asks for the same page. For example, if 3 fails, page becomes 2 and
							// 3 is retried.
							page = page - 1;
							refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						} else if (isPullRefresh) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						// 隐藏进度条
						closeDlg();
					}

					/**
					 * 请求成功--
					 * */
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						Log.d("-------------------------", response.result);
						TstiList result = null;
						try {
							Gson gson = new Gson();
							// A null body shows the no-more message. This return, like the ones
							// below, still passes through finally, which redraws the list,
							// finishes the gesture and closes the dialog.
							if (response.result == null) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多已评价的信息了");
								return;
							}
							String error = JSONUtils.getString(
									response.result, "error", "");
							// Error 3 keeps existing rows except on page 1, where the list is
							// emptied. 4 shows a message and logs out, 1 undoes a load-more's page
							// increase, and anything else is parsed as a page.
							if (error.equals("3")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多已评价的信息了！");
								if (page == 1) {
									dataList.clear();
								}
							} else if (error.equals("4")) {
								ADIWebUtils
										.showToast(getApplicationContext(),
												getText(R.string.error99)
														.toString());
								logout(getApplicationContext());
								return;
							} else if(error.equals("1")){
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多已评价的信息了");
								if (isPullLoad)
									page = page - 1;
								return;
							} else {
							result = gson.fromJson(response.result,
								TstiList.class);
							if (page == 1) {
								dataList.clear();
							}
							// total is the count that load-more compares dataList.size() against.
							total=result.getTotal();
							// Rows are appended as returned. A missing or empty datas list adds
							// nothing, which leaves the list empty when this was page 1.
							if(result.getDatas() !=null && result.getDatas().size()>0){
								dataList.addAll(result.getDatas());
								adapter.refresh(dataList);
							}
							}
							adapter.refresh(dataList);
						} catch (Exception e) {
							// Parse failures, including a null result from Gson, end here with the
							// no-more message, and finally still reports the gesture as succeeded.
							e.printStackTrace();
							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多已评价的信息了");
						} finally {
							if (adapter != null)
								adapter.refresh(dataList);
							if(isPullLoad){
								refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
							}else if(isPullRefresh){
								refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
							// 隐藏进度条
							closeDlg();
						}
					}

				});
	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (null == proDialog)
			proDialog = ProgressDialog.show(this, title, msg, true, false);
	}

	@UiThread
	void closeDlg() {
		if (null != proDialog) {
			proDialog.dismiss();
			proDialog = null;
		}
	}
	@Override
	protected void onResume() {
		// adapter is null only before init has built it. After that, every resume re-requests page
		// 1, which clears and reloads the list on success. The gesture flags keep their last
		// values, so they decide which finish call that request makes.
		if(adapter != null){
			page =1;
			doPost(page);
		}
		super.onResume();
	}
	
}
