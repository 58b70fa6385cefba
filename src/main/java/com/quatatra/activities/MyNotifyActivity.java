/*
 * Shows the signed-in user's notices as a paged list, with pull-to-refresh and load-more, and
 * opens a screen chosen by the notice type when an item is tapped. `init` wires the refresh
 * listener and calls `loadData`, which shows the progress dialog and builds the adapter;
 * `loadUIList` then requests the current page through `doPost`. Every request path shares `page`,
 * `total`, `dataList` and the two pull flags, and every callback ends by finishing the refresh
 * animation and closing the single `proDialog`. A tap marks the notice through `doUpdate` and
 * starts the target screen at the same time.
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
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_list_tmp)
public class MyNotifyActivity extends BaseActivity {
	/**
	 * Set in `init` and cleared in `onDestroy` only while it still points at this activity, so
	 * destroying an older instance never wipes a newer one.
	 */
	public static MyNotifyActivity instance = null;

	@ViewById
	PullToRefreshLayout refreshLayout;
	@ViewById
	PullableListView listView;

	@ViewById
	TextView titleName;
	@ViewById
	TextView btnLeft;
	@ViewById
	TextView btnRight;

	private NormalListAdapter listAdapter;
	/**
	 * Backing list shared with the adapter. It is cleared only when a page-1 response arrives;
	 * every other page is appended.
	 */
	private List<Map<String, Object>> dataList = null;

	/**
	 * Item count reported by the server. Load-more compares it with `dataList.size()` to decide
	 * whether another page exists.
	 */
	private int total = 0;
	/**
	 * 1-based page to request. Load-more advances it before the request, and a failed or error-"1"
	 * load-more steps it back so the next pull retries the same page.
	 */
	private int page;

	ProgressDialog proDialog;
	/**
	 * These flags record which gesture started the current request, so the callbacks finish the
	 * matching animation. On the first load both are false, and only the dialog is closed.
	 */
	boolean isPullRefresh = false;
	boolean isPullLoad = false;
	User user;

	@AfterViews
	void init() {
		titleName.setText("通知");
		btnRight.setVisibility(View.GONE);
		instance = this;
		dataList = new ArrayList<Map<String, Object>>();
		page = 1;
		user = getUser(getApplicationContext());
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
				// Example: with total 25 and 20 items loaded, page goes from 2 to 3 and is
				// requested. Once all 25 are loaded, no request is sent and load-more ends with
				// FAIL.
				if (dataList != null && dataList.size() < total) {
					page++;
					doPost(page);
				} else {
					page = total;
					ADIWebUtils.showToast(getApplicationContext(), "没有更多通知了！");
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}
		});

		loadData(page);
	}

	@Click
	void btnLeft() {
		this.finish();
	}

	void loadData(int page) {
		// The dialog opened here is closed by the callbacks of the `doPost` call at the end of
		// `loadUIList`.
		openProgerss("", getString(R.string.loaddialog_txt));
		loadUIList();
	}

	void loadUIList() {
		// The keys and view ids pair up by position: icon, title and content go to the three
		// notice views.
		this.listAdapter = new NormalListAdapter(getApplicationContext(),
				dataList, R.layout.activity_my_notify_item, new String[] {
						"icon", "title", "content" }, new int[] {
						R.id.notice_icon, R.id.notice_name, R.id.notice_value });

		listView.setAdapter(this.listAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> item = (Map<String, Object>) parent
						.getItemAtPosition(position);
				// `doUpdate`'s callbacks close this dialog. Navigation below starts straight away,
				// without waiting for the update response.
				openProgerss("",
						getResources().getString(R.string.loaddialog_txt));
				doUpdate(item);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// `noticetype` picks the screen. Types 1, 2 and 4 also pass `yuyuestat`, converted
				// to an int and back to a string. Any other type only sends the update.
				if (ADIWebUtils.toInt(item.get("noticetype")) == 1) {
					intent.setClass(MyNotifyActivity.this,
							MyReceiveReserveActivity_.class);
					bundle.putString("yuyuestat", ADIWebUtils.nvl(ADIWebUtils.toInt(item
							.get("yuyuestat"))));
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (ADIWebUtils.toInt(item.get("noticetype")) == 2) {
					intent.setClass(MyNotifyActivity.this,
							MySendReserveActivity_.class);
					bundle.putString("yuyuestat", ADIWebUtils.nvl(ADIWebUtils.toInt(item
							.get("yuyuestat"))));
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (ADIWebUtils.toInt(item.get("noticetype")) == 3) {
					intent.setClass(MyNotifyActivity.this,
							MyEvaluateActivity_.class);
					startActivity(intent);
				} else if (ADIWebUtils.toInt(item.get("noticetype")) == 4) {
					intent.setClass(MyNotifyActivity.this,
							MyCouponActivity_.class);
					bundle.putString("yuyuestat", ADIWebUtils.nvl(ADIWebUtils.toInt(item
							.get("yuyuestat"))));
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (ADIWebUtils.toInt(item.get("noticetype")) == 5) {
					intent.setClass(MyNotifyActivity.this,
							MySuggestActivity_.class);
					startActivity(intent);
				} else if (ADIWebUtils.toInt(item.get("noticetype")) == 6) {
					intent.setClass(MyNotifyActivity.this,
							MyStepFeedbackActivity_.class);
					startActivity(intent);
				}
			}
		});

		doPost(page);
	}

	/** dopost 获取数据源： */
	void doPost(int currentPage) {
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
		// The user id and token come from the user loaded in `init`, so this must not run before
		// `init`.
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.NOTICE_GETALL, inputMap,
				new MyRequestCallBack() {
					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						// Only a load-more failure rolls back `page`. A refresh failure keeps page
						// 1.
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
							Gson gson = new Gson();

							Log.d("-------------------------", response.result + "<-------");
							// Returning here still runs the `finally` block, so the list is
							// redrawn, the animation finished and the dialog closed.
							if(response.result == null){
								ADIWebUtils.showToast(getApplicationContext(),
										"当前没有通知信息");
								return;
							}
							String error = JSONUtils.getString(response.result,
									"error", "");
							// The `error` field decides the branch. "3" clears the list only on
							// page 1, "4" logs the user out, "1" keeps the data, and any other
							// value is parsed as a `TstiList`.
							if (error.equals("3")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多通知了");
								if (page == 1) {
									dataList.clear();
								}
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
								return;
							} else if (error.equals("1")) {
								ADIWebUtils.showToast(getApplicationContext(),
										"没有更多通知了");
								// Rolls back the advance made in `onLoadMore`, so the same page is
								// asked for again next time.
								if (isPullLoad)
									page = page - 1;
								return;
							} else {
								TstiList tstiList = gson.fromJson(response.result,
										TstiList.class);
								if (page == 1) {
									dataList.clear();
								}
								total = tstiList.getTotal();
								for (Map<String, Object> item : tstiList
										.getDatas()) {
									// Adds an icon drawable chosen by `noticetype`. Items of other
									// types get no "icon" entry.
									if(ADIWebUtils.toInt(item.get("noticetype")) == 1)
										item.put("icon", R.drawable.ep_bespeak_icon);
									else if(ADIWebUtils.toInt(item.get("noticetype")) == 2)
										item.put("icon", R.drawable.bespeak_icon);
									else if(ADIWebUtils.toInt(item.get("noticetype")) == 3)
										item.put("icon", R.drawable.evaluate_icon);
									else if(ADIWebUtils.toInt(item.get("noticetype")) == 4)
										item.put("icon", R.drawable.coupon_icon);
									else if(ADIWebUtils.toInt(item.get("noticetype")) == 5)
										item.put("icon", R.drawable.apply_icon);
									else if(ADIWebUtils.toInt(item.get("noticetype")) == 6)
										item.put("icon", R.drawable.feedback_icon);
									dataList.add(item);
								}
							}

							listAdapter.refresh(dataList);
						} catch (Exception e) {
							e.printStackTrace();

							ADIWebUtils.showToast(getApplicationContext(),
									"没有更多通知了");
						} finally {
							// Runs on every outcome, including the early returns and parse
							// exceptions, so the animation and dialog never stay open.
							if (listAdapter != null) {
								listAdapter.refresh(dataList);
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

	/** doUpdate 修改通知的状态： */
	void doUpdate(final Map<String, Object> item) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("stat", ADIWebUtils.nvl(item.get("stat")));
		inputMap.put("id", ADIWebUtils.nvl(item.get("id")));
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.NOTICE_UPDATENOTICE, inputMap,
				new MyRequestCallBack() {
					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Errors "3" and "1" do nothing here. Only a response without a matching
						// error code marks the item.
						Log.d("------error-----", response.result);
						try {
							String error = JSONUtils.getString(response.result,
									"error", "");
							if (error.equals("3")) {
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
							} else if (error.equals("1")) {

							} else {
								// Sets `stat` to "1" on the map that was tapped and redraws the
								// adapter from `dataList`.
								item.put("stat", "1");
								listAdapter.refresh(dataList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							closeDlg();
						}
					}
				});
	}

	void getData() {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("icon", R.drawable.ep_bespeak_icon);
		item.put("name", "企业预约状态");
		item.put("value", "企业预约待确认，待付款，预约成功，预约失败");
		dataList.add(item);
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.bespeak_icon);
		item.put("name", "机构预约状态");
		item.put("value", "机构预约待确认，待付款，预约成功，预约失败");
		dataList.add(item);
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.evaluate_icon);
		item.put("name", "待评价");
		dataList.add(item);
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.coupon_icon);
		item.put("name", "咖啡券");
		item.put("value", "咖啡券使用，已过期");
		dataList.add(item);
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.apply_icon);
		item.put("name", "活动申请");
		item.put("value", "活动申请成功，申请失败");
		dataList.add(item);
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.feedback_icon);
		item.put("name", "意见反馈");
		item.put("value", "意见反馈消息，消息回复");
		dataList.add(item);
	}

	@UiThread
	void refreshListView() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	@UiThread
	void openProgerss(String title, String content) {
		// A dialog is created only when none is open, so overlapping requests share one dialog,
		// and the first `closeDlg` hides it.
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, content, true, false);
		}
	}

	@UiThread
	void closeDlg() {
		if (this.proDialog != null) {
			this.proDialog.dismiss();
			// Nulling the field lets the next `openProgerss` create a fresh dialog.
			this.proDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
