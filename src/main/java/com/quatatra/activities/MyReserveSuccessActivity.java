/*
 * Shows a paged, pull-to-refresh list of the user's reservations fetched from the server with
 * status 1, and opens a read-only TutorReserveActivity_ page for a tapped row. init wires the
 * refresh layout and calls loadData, which opens the progress dialog and builds the adapter before
 * loadUIList sends the first doPost. All requests share page, total, dataList and the
 * isPullRefresh/isPullLoad flags: the flags pick which refresh-layout animation the callback
 * finishes, page is stepped back when a load-more fails, and total limits further load-more
 * requests.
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
public class MyReserveSuccessActivity extends BaseActivity {

	@ViewById
	TextView titleName,btnLeft,btnRight;
	
	@ViewById
	PullableListView tutorListView;
	
	private TutorReserveListAdapter adapter;

	/**
	 * Backing list shared with the adapter: page 1 responses replace its contents and later pages
	 * append to it.
	 */
	private List<Map<String, Object>> dataList=null;
	/**
	 * Row total reported by the last parsed response; it starts at 0, so load-more is refused
	 * until one page has arrived.
	 */
	private int total=0;

	boolean isPullRefresh=Boolean.FALSE;
	

	boolean isPullLoad=Boolean.FALSE;
	
	protected ProgressDialog proDialog;

	@ViewById
	PullToRefreshLayout refreshLayout;
	
	
	private int page;
	
	@AfterViews 
	void init() {
		
	    
		Log.i("Todd confirm page------------>","TutorReserveSuccessActivity");
		
		dataList = new ArrayList<Map<String,Object>>();
		
		page = 1;
		isPullRefresh=false;
		isPullLoad=false;
		
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Pull-down always restarts from page 1, and the flags tell the callback to finish
				// the refresh animation rather than the load-more one.
				isPullRefresh=true;
				isPullLoad = false;
				page = 1;
				doPost(page);
			}

		           @Override
		           public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
		        	   isPullLoad=true;
		        	   isPullRefresh=false;
		        	   // Stops once every reported row is loaded: with total 20 and 20 rows it
		        	   // shows the toast and fails the load-more, while with 10 of 25 rows page
		        	   // becomes 2 and that page is requested.
		        	   if (dataList==null || dataList.size()>=total) {

		           			ADIWebUtils.showToast(getApplicationContext(), "没有更多数据！");
		           			pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
		           			return ;
						}else {
							page ++;
							doPost(page);
						}
		        	   
		           }

		       });		   
		
	    loadData(page);
	}
	
	
	void loadData(int index) {
		// The dialog stays up until closeDlg runs in the response callback.
		openProgerss("",getString(R.string.loaddialog_txt));
		loadUIList();	
	}
	private View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d("Tod click map--->",""+v.getTag());
		    // A click on a tagged view stores that tag under mapId in aCache, closes this screen
		    // and switches the home tabs to the first tab.
		    aCache.put("mapId",ADIWebUtils.nvl(v.getTag()));
			finish();
			HomeActivity.main_tab_group.check(R.id.main_tab_1);
		}
	};
	
	
	
	
	void loadUIList(){

		HashMap<String, String> datamap = ADIWebUtils.generateTutorAdapterMap("timesplit", "dsname", "createtime", "", "yuema", "", "logo");
		adapter = new TutorReserveListAdapter(this, dataList, R.layout.activity_tutor_reservesuccess_item, datamap,
				listener, 0);
		tutorListView.setAdapter(adapter);
		tutorListView.setCacheColorHint(Color.TRANSPARENT);
		
		tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				
				@SuppressWarnings("unchecked")
				Map<String,Object> clickItem = (Map<String,Object>)(parent.getItemAtPosition(position));
				Log.d("onItemClick--->","2222222222222"+clickItem);
				Bundle bundle=new Bundle();

				// id and dsid are read from dataList at the clicked position, and source READONLY
				// is passed to the opened page.
				bundle.putString("id",ADIWebUtils.nvl(dataList.get(position).get("id")));
				bundle.putString("dsid",ADIWebUtils.nvl(dataList.get(position).get("dsid")));
				bundle.putString("source", "READONLY");
				
				Intent intent =new Intent();
				intent.putExtras(bundle);
				intent.setClass(MyReserveSuccessActivity.this, TutorReserveActivity_.class);
				startActivity(intent);
				
			}
		});
		
		doPost(page);
	}
	
    void doPost(int currentPage) {
		
		
		 User user = getUser(this);
		
		
		if (user != null) {
			
			String URL =NetworkConst.YUETAN_BYUSER;
			
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("userid",ADIWebUtils.nvl( user.getBuId()));

			inputMap.put("token",  user.getValue());
			
			inputMap.put("status","1");
			inputMap.put("page",ADIWebUtils.nvl(currentPage, "1"));	
			
			NetworkComm.getInsatance(this).requestPost(URL,inputMap,new MyRequestCallBack() {
				
				public void onFailure(HttpException ex, String text) {
					
					ADIWebUtils.showToast(getApplicationContext(),
							""+getText(R.string.error100));
					// A failed load-more steps page back, so the next pull asks for the same page
					// again.
					if (isPullLoad) {
						page = page - 1;
						refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
					}else if (isPullRefresh) {
						refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					}
					closeDlg();
				}
				@SuppressWarnings("unused")
				public void onSuccess(ResponseInfo<String> response) {
					try {
					Gson gson = new Gson();
					
					Log.d("query  onSuccess-->",response.result);
					                      
					if (response.result==null) {
						
						ADIWebUtils.showToast(getApplicationContext(), "没有预约成功的信息了");
						return ;
					}
					// Error codes 3, 4 and 1 end handling early. Because these returns sit inside
					// try, the finally block still refreshes the adapter, finishes the animation
					// and closes the dialog.
					String error = JSONUtils.getString(response.result, "error", "");
					if (error.equals("3")) {

						ADIWebUtils.showToast(getApplicationContext(),
								"没有更多预约成功的信息了");
						// Clears only on a first-page request, so an empty first page leaves no
						// stale rows while a load-more keeps the rows already shown.
						if (page==1) {
							dataList.clear();
						}
						
						return ;
					}else if(error.equals("4")){
						
						ADIWebUtils.showToast(getApplicationContext(),
								getText(R.string.error99).toString());
						logout(getApplicationContext());
						return ;
						
						
						
					}else if (error.equals("1")) {
						
						ADIWebUtils.showToast(getApplicationContext(),
								"没有预约成功的信息了");
						
						if (isPullLoad) {
							page = page - 1;
						}
						return ;

					}


                    // Any other response is parsed as TstiList, and its total replaces the
                    // previous one on every successful page.
                    TstiList result = gson.fromJson(response.result, TstiList.class);

                    total = result.getTotal();
					if (page == 1)
						dataList.clear();

                    if (result.getDatas()!=null && result.getDatas().size()>0){
                        // createtime values are formatted with the yyyy-MM-dd HH:mm pattern by
                        // BeanParser.date2List before the rows are appended.
                        dataList.addAll(BeanParser.date2List(result.getDatas(),new String[]{"createtime"},
                                new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm")}));
                        adapter.refresh(dataList);
                    }

					} catch (Exception e) {
						e.printStackTrace();
						ADIWebUtils.showToast(getApplicationContext(),
								"没有预约成功的信息了");
						return;
					}finally{
						
						// Runs on every exit from onSuccess, including the early returns and the
						// catch, so the list, the animation and the dialog are always settled
						// after a response.
						if (adapter != null) {
							adapter.refresh(dataList);
						}
						
						if (isPullLoad) {
							refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
							
						}else if (isPullRefresh) {
							refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
						}
						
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
			test.put("oid", "1001");
			test.put("tutorName", "张三");
			test.put("reserveTxt", "2015/05/12 10:00 ~ 12:00");
			test.put("tutorIndustry", "5540");
			test.put("tutorCompany", "2015/05/11 15:00");
			testList.add(test);
		}
		dataList = testList;
	}
	
	
	
	@UiThread
	void openProgerss(String title ,String msg){
		// Only one dialog exists at a time, and @UiThread posts the call to the main thread.
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, msg,true,false);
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
	public void onResume() {
		Log.i("-------111111----->",ADIWebUtils.nvl(aCache.getAsString("RE_PAY"))+"<---------------------");
		
		if (aCache != null) {
			// A RE_PAY value of TRUE forces a reload from page 1 and is then removed so it acts
			// once. Otherwise, once the adapter exists, returning to the screen also reloads page
			// 1.
			if (ADIWebUtils.nvl(aCache.getAsString("RE_PAY")).equals("TRUE")) {
				
				if (dataList==null) {
					return;
				}
				
			    page = 1;
			    doPost(page);
			    
				aCache.remove("RE_PAY");
			}else if (adapter != null)
	        {  
				 
	            page = 1;
	            doPost(page);
	        }
			super.onResume();
		}
	}

}
