/*
 * Lists the user's coffee coupons in a pull-to-refresh list, fetching one page per POST to
 * NetworkConst.COFFE_ID_QUERY_TRUE. init resets the state, fetches the cached user and calls
 * loadData, which shows a progress dialog, builds the adapter over dataList and posts page 1.
 * Pull-down and pull-up go through MyOnRefreshListener, which sets isPullRefresh or isPullLoad and
 * the page before calling doPost. The response callback reads those flags to roll the page back on
 * failure and to tell refreshLayout which gesture finished. Each returned row is labelled by its
 * type field, appended to dataList and passed to the adapter's refresh.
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
public class MyCouponUnUseActivity extends BaseActivity {
	@ViewById
	TextView btnLeft, btnRight, titleName;
	@ViewById
	PullToRefreshLayout refreshLayout;

	@ViewById
	PullableListView tutorListView;

	private NormalListAdapter adapter; 
	private List<Map<String, Object>> dataList = null;
	/**
	 * The 1-based page last requested: it is raised before a load-more request and lowered when
	 * that request fails or returns error 1.
	 */
	private int page ;
	/**
	 * The item count from the last parsed response; load-more sends a request only while dataList
	 * holds fewer items than this.
	 */
	private int total = 0;
	/**
	 * Both flags are false for the first load, so that load's callback closes the dialog but
	 * finishes no pull gesture.
	 */
	boolean isPullRefresh =false,isPullLoad = false;
	User user;
	/**
	 * Non-null while a progress dialog is on screen; openProgerss and closeDlg keep at most one at
	 * a time.
	 */
	protected ProgressDialog proDialog;

	@AfterViews
	void init() {
		Log.i("Robin confirm page------------>", "");
		dataList = new ArrayList<Map<String, Object>>();
		page = 1;
		user =  getUser(getApplicationContext());
		isPullRefresh =false;
		isPullLoad = false;
		refreshLayout.setOnRefreshListener(new MyOnRefreshListener());
		loadData(page);
	}	
	void loadData(int page) {
		openProgerss("",getString(R.string.loaddialog_txt));
		loadUIList();
	}
	void loadUIList() {
		// The row keys and view ids are paired by position, so coffeeimg fills useimg, activetime
		// fills validdate, and so on.
		adapter = new NormalListAdapter(getApplicationContext(), 
				dataList, R.layout.activity_my_coupon_item, new String[] {
						"coffeeimg", "activetime", "usetype","expired" }, new int[] {
						R.id.useimg, R.id.validdate, R.id.usetype,R.id.expired });
		
		tutorListView.setAdapter(adapter);
		tutorListView.setCacheColorHint(Color.TRANSPARENT);
		tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE , null);
		tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Map<String, Object> clickItem = (Map<String, Object>) parent
						.getItemAtPosition(position);
				Log.i("onItemClick--->", "2222222222222" + clickItem);
		
			}
		});
		// Only the first page is posted from here; later pages are requested by
		// MyOnRefreshListener.
		doPost(page);
	}
	
	void doPost(int currentPage) {
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
		// Needs a non-null user from init, because every request carries its id and token.
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		Log.d("---------input----------",inputMap.toString());

		// 网络连接实例化
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.COFFE_ID_QUERY_TRUE, inputMap,
				new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException ex, String text) {						
						ADIWebUtils.showToast(MyCouponUnUseActivity.this, getText(R.string.error100) + "");
						if (isPullLoad) {
							// A failed load-more steps the page back, so the next pull-up asks for
							// the same page again.
							page = page - 1;
							refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						} else if (isPullRefresh) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Every return below still runs the finally block, which refreshes the
						// adapter, finishes any pull gesture as SUCCEED and closes the dialog.
						try {
							Log.d("=====================", response.result);
							Gson gson = new Gson();
							String error = JSONUtils.getString(response.result,"error", "");		
							// Error 3 on page 1 empties the list; on a later page the rows already
							// shown are kept.
							if (error.equals("3")) {
								if (page == 1) {
									dataList.clear();
								}
								return;
							}

							if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(),getText(R.string.error99).toString());
								// Error 4 shows a message and opens the re-login prompt from
								// MenuBaseActivity.
								logout(getApplicationContext());
								return;
							} else if (error.equals("1")) {
								// Error 1 undoes a load-more page step, as a network failure does.
								if (isPullLoad)
									page = page - 1;
								return;
							}
							
							
							
							TstiList result = gson.fromJson(response.result,TstiList.class);
							// A first page replaces the list; later pages are appended to it.
							if (page == 1) {
								dataList.clear();
							}
							
							total = result.getTotal();
							 
							for (Map<String, Object> data : result.getDatas()) {
								 
							  // Types 0, 1 and 2 each get a label and an icon, and type 2 also
							  // gets the expired marker; any other type gets no label and no icon.
							  if(ADIWebUtils.toInt(data.get("type"))== 0){
								  data.put("usetype", "未使用");
								  data.put("coffeeimg", R.drawable.coupon_unused_icon);
							  }else if(ADIWebUtils.toInt(data.get("type"))== 1){
								  data.put("usetype", "已使用");
								  data.put("coffeeimg", R.drawable.coupon_used_icon);
							  }else if(ADIWebUtils.toInt(data.get("type"))== 2){
								  data.put("usetype", "已过期");
								  data.put("coffeeimg", R.drawable.coupon_used_icon);
								  data.put("expired", R.drawable.expired_icon);
							  }
							  // Keeps the first ten characters of activetime; subSequence throws
							  // on a shorter value, the catch then stops the loop, and finally
							  // shows the rows added so far.
							  data.put("activetime", ADIWebUtils.nvl(data.get("activetime")).subSequence(0, 10));
							  dataList.add(data);
							}
						 
							adapter.refresh(dataList);
						
						} catch (Exception e) {
							e.printStackTrace(); 
						} finally {
							if (adapter != null) {
								adapter.refresh(dataList);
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

	/**
	 * Runs on the UI thread. A dialog that is already showing is left in place, and a new one
	 * cannot be cancelled by the user.
	 */
	@UiThread void openProgerss(String title, String msg) {
		if (proDialog == null){
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}

	/**
	 * Setting the field to null lets the next openProgerss show a new dialog.
	 */
	@UiThread void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}

	class MyOnRefreshListener implements PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// Resetting to page 1 makes onSuccess clear the list before it adds the fresh rows.
			isPullRefresh = true;
			isPullLoad  = false;
			page = 1;
			doPost(page);
		}
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			isPullLoad = true;
			isPullRefresh = false;
			// The page is advanced only when a request is sent. Once the list holds total items,
			// no request is sent and load-more finishes with FAIL.
			if (dataList != null && dataList.size() < total) {
				// Example: with total 25 and the first 10 rows shown, this requests page 2; once
				// 25 rows are shown, nothing is sent.
				page++;
				doPost(page);
			} else {
				page = total; 
				pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
			}
		}
	}
}
