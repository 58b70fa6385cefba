/*
 * Shows the user's coupons as a pull-to-refresh list fetched page by page from the server. init
 * wires the refresh and load-more gestures and starts the first load, which opens a progress
 * dialog, binds the adapter and calls doPost. doPost sends the page with the user's id and token.
 * Its callback either rolls the page back or turns each returned row into display fields appended
 * to dataList. The gesture flags, page and total are shared between the gesture handlers and that
 * callback.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.NormalListAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_tutor_confirm)
public class MyCouponUseActivity extends BaseActivity {

	@ViewById
	TextView titleName, btnLeft, btnRight;

	@ViewById
	PullToRefreshLayout refreshLayout;
	@ViewById
	PullableListView tutorListView;
	/**
	 * At most one dialog exists: openProgerss creates it only while this is null, and closeDlg
	 * dismisses it and resets it to null.
	 */
	protected ProgressDialog proDialog;
	private NormalListAdapter adapter;
	private List<Map<String, Object>> dataList = null;
	/**
	 * The last requested page, starting at 1. Load-more raises it before sending, and a failed
	 * load-more lowers it again.
	 */
	private int page;
	private int total = 0;// 总条数
	User user;
	/**
	 * These flags record which gesture started the current request, and the callbacks read them to
	 * pick refreshFinish or loadmoreFinish. The first load leaves both false, so no gesture is
	 * finished for it.
	 */
	boolean isPullRefresh=Boolean.FALSE;
	boolean isPullLoad=Boolean.FALSE;

	@AfterViews
	void init() {
		Log.i("Todd confirm page------------>", "");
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
				// Going back to page 1 makes the success handler clear dataList before appending,
				// so a refresh replaces the rows instead of duplicating them.
				page = 1;
				doPost(page);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				isPullLoad=true;
				isPullRefresh=false;
				// total is set only by a parsed response, so it stays 0 until the first success
				// and load-more takes the else branch, which ends the gesture without a request.
				if ((dataList != null)&&(dataList.size()<total)){
					// For example, after two pages showing 20 of 35 rows, page becomes 3 and page
					// 3 is requested.
					page++;
					doPost(page);
				}else{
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
		// Row maps are shown through these pairs: coffeeimg into useimg, activetime into
		// validdate, usetype into usetype and expired into expired. The success handler fills
		// these keys.
		adapter = new NormalListAdapter(getApplicationContext(), dataList,
				R.layout.activity_my_coupon_item, new String[] { "coffeeimg",
						"activetime", "usetype", "expired" }, new int[] { R.id.useimg,
						R.id.validdate, R.id.usetype, R.id.expired });
	

		// 设置显示适配器
		tutorListView.setAdapter(adapter);
		tutorListView.setCacheColorHint(Color.TRANSPARENT);

		// 使用软件渲染
		tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// item 侦听事件
		tutorListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						@SuppressWarnings("unchecked")
						Map<String, Object> clickItem = (Map<String, Object>) parent
								.getItemAtPosition(position);
						// Clicking a row only logs its data map.
						Log.d("onItemClick--->", "2222222222222" + clickItem);
					}
				});
		doPost(page);

	}
	void doPost(int currentPage) {
		// 定义参数列表
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		Log.d("---------input----------", inputMap.toString());
		NetworkComm
				.getInsatance(this)
				.requestPost(NetworkConst.COFFE_ID_QUERY_FALSE, inputMap,
						new MyRequestCallBack() {
							/**
							 * 请求失败--
							 * */
							@Override
							public void onFailure(HttpException ex, String text) {
								ADIWebUtils.showToast(MyCouponUseActivity.this,
										"" + getText(R.string.error100));
								if (isPullLoad) {
									// Rolling back keeps page equal to the last page actually
									// loaded. If page 3 fails, page returns to 2 and the next
									// load-more asks for 3 again.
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
								TstiList result = null;
								try {
									Gson gson = new Gson();
									String error = JSONUtils.getString(
											response.result, "error", "");
									// The error field picks the path. 3 clears the list on page 1,
									// 4 logs the user out, 1 undoes a load-more's page increase,
									// and any other value is parsed as a page of coupons.
									if (error.equals("3")) {
										if (page == 1) {
											dataList.clear();
										}
									} else if (error.equals("4")) {
										ADIWebUtils
												.showToast(
														getApplicationContext(),
														getText(R.string.error99)
																.toString());
										logout(getApplicationContext());
									} else if (error.equals("1")) {
										if (isPullLoad)
											page = page - 1;
									} else {
										// If parsing fails or yields null, the exception lands in
										// the catch below, which only prints it.
										result = gson.fromJson(
												response.result, TstiList.class);

										if (page == 1) {
											dataList.clear();
										}
										total = result.getTotal();
										// 解析数据
										for (Map<String, Object> map : result
												.getDatas()) {
											// type picks the label and icon: 0 unused, 1 used, 2
											// expired. Only expired rows get the extra badge, and
											// any other type gets neither label nor icon.
											if (ADIWebUtils.toInt(map
													.get("type")) == 0) {
												map.put("usetype", "未使用");
												map.put("coffeeimg",
														R.drawable.coupon_unused_icon);
											} else if (ADIWebUtils.toInt(map
													.get("type")) == 1) {
												map.put("usetype", "已使用");
												map.put("coffeeimg",
														R.drawable.coupon_used_icon);
											} else if (ADIWebUtils.toInt(map
													.get("type")) == 2) {
												map.put("usetype", "已过期");
												map.put("coffeeimg",
														R.drawable.coupon_used_icon);
												map.put("expired",
														R.drawable.expired_icon);
											}
											// A 19-character activetime keeps only its first 10
											// characters. A shorter value makes subSequence throw,
											// the catch ends the loop, and later rows of this page
											// are not added.
											map.put("activetime", ADIWebUtils.nvl(
													map.get("activetime")).subSequence(0, 10));
											dataList.add(map);
										}
										adapter.refresh(dataList);
									}

								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// finally runs on every success path, including the logout and
									// error 1 branches. The list is redrawn, the active gesture is
									// reported as succeeded and the dialog is closed.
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

}
