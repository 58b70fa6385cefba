/*
 * Shows the user's reservations that still await payment as a paged, pull-to-refresh list loaded
 * by POST requests. init sets the paging state and refresh listeners, then loadData opens a
 * progress dialog and loadUIList builds the adapter and calls doPost. doPost's callbacks merge
 * rows into dataList and then finish the pull gesture and the dialog. The fields page, total,
 * dataList and the two pull flags are shared between the listeners and these callbacks. A button
 * handed to the adapter runs doCheck, which asks the server whether payment is allowed before
 * opening the payment screen. onResume reloads page 1, guided by flags in aCache.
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

//待支付列表
@EActivity(R.layout.activity_tutor_confirm)
public class MyReservePaymentActivity extends BaseActivity {
	/**
	 * AndroidAnnotations injects these views after the layout is set, so they can be used from
	 * init onward.
	 */
	@ViewById
    TextView btnLeft;
	@ViewById
    TextView btnRight;
	@ViewById
    TextView titleName;
	@ViewById
	PullableListView tutorListView;
	@ViewById
	PullToRefreshLayout refreshLayout;
	/**
	 * The adapter is created in loadUIList, and onResume reloads only when it is non-null.
	 */
	private MultiViewListAdapter adapter;
	/**
	 * Stays null until init runs. After that the same list is cleared and appended in place and
	 * handed to the adapter.
	 */
	private List<Map<String, Object>> dataList = null;
	/**
	 * Holds the 1-based page sent to the server. It is reset to 1 on refresh and resume, raised on
	 * load more, and lowered again when a load-more request fails.
	 */
	private int page;
	/**
	 * Holds the row count from the last parsed response. It is compared with dataList.size() to
	 * decide whether another page exists.
	 */
	private int total = 0;
	User user;
	/**
	 * These flags record which gesture started the current request, so the callbacks finish the
	 * matching layout state. When both are false, only the dialog is closed.
	 */
	boolean isPullRefresh = Boolean.FALSE;
	boolean isPullLoad = Boolean.FALSE;
	
	/**
	 * dataList and page must be set before loadData, because doPost's callbacks read both.
	 */
	@AfterViews
	void  init(){
		Log.i("Alex confirm page------------>", "");	
		dataList = new ArrayList<Map<String, Object>>();
		page = 1;
		//加载支付人信息
		user = this.getUser(getApplicationContext());
		isPullRefresh = false;
		isPullLoad = false;
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				isPullRefresh = true;
				isPullLoad = false;
				// With page at 1, onSuccess clears dataList before adding rows, so a refresh
				// replaces the list instead of appending to it.
				page = 1;
				doPost(page);
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				isPullLoad = true;
				isPullRefresh = false;
				// Paging goes on only while fewer rows are held than the server's total; page
				// advances only then. For example, after pages 1 and 2 it becomes 3 only if
				// dataList.size() < total.
				if(dataList!= null && dataList.size() < total){
					page++;
					doPost(page);
				}else {
					ADIWebUtils.showToast(getApplicationContext(), "没有更多的待支付信息！");
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}
		});
		//加载数据
		loadData(page);
	}
	  /**
	   * The dialog opened here is closed by closeDlg in either doPost callback. The request itself
	   * reads the page field.
	   */
	  void loadData(int page){
	    	openProgerss("", getString(R.string.loaddialog_txt));
	    	loadUIList();
	    }
	   void loadUIList() {
	       
	        // 绑定数据
	        HashMap<String, String> datamap =ADIWebUtils.generateMaxTutorAdapterMap("logo", "", "dsname", "",             
	                "","price","","timesplit","","createtime");	       
	        // 生成适配器的View <==> Item
	    	    int[] layoutID = new int[] {
	        		R.layout.activity_tutor_paymenting_item,
	    	    	};
	    	 
	        // The adapter receives dataList itself and the listener that leads to doCheck.
	        adapter = new MultiViewListAdapter(this, dataList, layoutID, datamap, listener,0);
	            tutorListView.setAdapter(adapter);
	            tutorListView.setCacheColorHint(Color.TRANSPARENT); 
	            tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        
	        tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {	               
	            	Map<String, Object> clickItem =(Map<String, Object>) parent.getItemAtPosition(position);
	            	Log.d("onItemClick--->","2222222222222"+clickItem);               
					Bundle bundle = new Bundle();
					//约谈id
					bundle.putString("id",ADIWebUtils.nvl(dataList.get(position).get("id")));
					//导师ID
					bundle.putString("dsid", ADIWebUtils.nvl(dataList.get(position).get("dsid")));
					bundle.putString("source", "READONLY");
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(MyReservePaymentActivity.this,TutorReserveActivity_.class);
					startActivity(intent);
					
	            }
	        });
            
	        // The first fetch is sent only after the adapter exists, so onSuccess can refresh it.
	        doPost(page);
	    }
	   void doPost(int currentPage) { 	     	
	    	User user = getUser(this);
			if (user != null) {
				String URL = NetworkConst.YUETAN_PAY_BYUSER;
		        Map<String, String> inputMap = new HashMap<String, String>();
		        inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
		        inputMap.put("token", user.getValue());
		        // Each request carries the user id, the token, status -2 and the page number.
		        inputMap.put("status","-2");
		        inputMap.put("page", ADIWebUtils.nvl(currentPage,"1"));		        
				NetworkComm.getInsatance(this).requestPost(URL, inputMap, new MyRequestCallBack() {
					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
						// On a failed load more, the page number is rolled back: for example, if
						// page 3 fails, page returns to 2, so the next pull asks for page 3 again.
						if(isPullLoad){
							page = page - 1;
							refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
						}else if(isPullRefresh){
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						closeDlg();
					}
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						Log.d("----------------", response.result);
						try {
							Gson gson = new Gson();	
							// Every return inside this try still runs the finally block, which
							// refreshes the adapter, finishes the gesture with SUCCEED and closes
							// the dialog.
							if(ADIWebUtils.nvl(response.result).equals("")){
								ADIWebUtils.showToast(getApplicationContext(), "没有更多的待支付信息");
								return;
							}
							String error = JSONUtils.getString(response.result, "error", "");
							// Code 3 means there are no rows. On page 1 it empties the list, so a
							// refresh that finds nothing shows an empty list. Code 4 logs the user
							// out, and code 1 only shows a message.
							if (error.equals("3")) {
								ADIWebUtils.showToast(getApplicationContext(), "没有更多的待支付信息");
								if(page == 1){
									dataList.clear();
								}
								return;
							} else if(error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());		
								//账户异地登录，提示并清除寄存信息并退出
								MyReservePaymentActivity.this.logout(getApplicationContext());
								return ;
							} else if (error.equals("1")) {//error
								ADIWebUtils.showToast(getApplicationContext(), "没有更多的待支付信息");
								return ;
							}							
							//服务端接收和返回数据			
							TstiList result = gson.fromJson(response.result, TstiList.class);
							// total is set before rows are added. Page 1 clears the list first, so
							// a refresh or resume replaces the old rows.
							total = result.getTotal();
							if(page == 1){
								dataList.clear();
							}
							if (result.getDatas() != null && result.getDatas().size() > 0) {
								// Each row becomes a map, with createtime formatted as yyyy-MM-dd
								// HH:mm.
								dataList.addAll(BeanParser.date2List(result.getDatas(),
										new String[]{"createtime"}, new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm")}));
								adapter.refresh(dataList);
							}
						} catch (Exception e) {
							e.printStackTrace();						
							ADIWebUtils.showToast(getApplicationContext(), "没有更多的待支付信息");
						}finally{	
							if(adapter != null){
								adapter.refresh(dataList);
							}
							if(isPullLoad){
								refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
							}else if(isPullRefresh){
								refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
							closeDlg();
						}
					}
				});	
			}
	    }
	  
	    //生成测试数据
	    void testData(){
	 
	    	List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
	    	for(int i = 0;i < 10; i++){
	    		Map<String,Object> test = new HashMap<String,Object>();
	    		test.put("oid", "2001");
	    		test.put("tutorName", "张三");
	    		test.put("tutorCompany", "示例投资");
	    		test.put("tutorCity", "上海");
	    		test.put("tutorIndustry", "450.00");	    		
	    		test.put("reserve1", "2015/05/12");
	    		test.put("reserve2", "10:00 ~ 12:00");
	    		test.put("reserve3", "2015/05/11 15:00");
	    		test.put("type", "1");
	    		testList.add(test);
	    	}
	    	testList.get(0).put("type", "0");
	    	dataList = testList;
	    }
	    /**
	     * The adapter attaches this to row views. The view's tag must be the row map, and a
	     * missing yuetanid stops the handler before any dialog opens.
	     */
	    private View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) v.getTag();	
				Log.d("Alex click map--->",map.toString());
				if(ADIWebUtils.nvl(map.get("yuetanid")).equals("")){
					ADIWebUtils.showToast(getApplicationContext(), "邀约信息获取失败，请稍后重试");
					return ;
				}
				openProgerss("", "验证支付信息中...");
				doCheck(map);
			}
		};
		/**
		 * Runs on the UI thread and shows a dialog only when none is open, so calls that overlap
		 * share one dialog that cannot be cancelled.
		 */
		@UiThread
		void openProgerss(String title,String msg){
		 if (proDialog == null) {
				proDialog = ProgressDialog.show(this, title, msg, true, false);
			}
		}
		/**
		 * Clearing the field lets the next openProgerss show a fresh dialog.
		 */
		@UiThread
		void closeDlg(){
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}
		}
		protected ProgressDialog proDialog;
		/**
		 * Uses the user stored by init. Only error code 0 opens MyPaymentActivity_ with the order
		 * number, duration, price and tutor name. Code 4 only shows a message here, unlike in
		 * doPost. The finally block closes the dialog that the click handler opened.
		 */
		void doCheck(final Map<String,Object> map){	    	
	    	Map<String, Object> inputMap = new HashMap<String, Object>();
			inputMap.put("userid", user.getBuId());
			inputMap.put("token", user.getValue());
			inputMap.put("yuetanid",ADIWebUtils.nvl(map.get("yuetanid")));
			inputMap.put("status", 0);
			NetworkComm.getInsatance(this).requestPost(NetworkConst.YT_ISLOST,inputMap, new MyRequestCallBack() {
				@Override
				public void onFailure(HttpException ex, String response) {
					ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
					closeDlg();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Log.d("----responseInfo-------", responseInfo.result);
					Gson gson = new Gson();
					try {						
						String error = JSONUtils.getString(responseInfo.result, "error", "");
						if(error.equals("0")){//只有等于零的时候，表示支持支付
							//跳转到支付页面
							Intent intent = new Intent();
			        		Bundle bundle = new Bundle();
			        		bundle.putString("oedernum",ADIWebUtils.nvl(map.get("oedernum")));//订单号
			        		bundle.putString("timesplit",ADIWebUtils.nvl(map.get("timesplit")));//时长
			        		bundle.putString("price",ADIWebUtils.nvl(map.get("price")));//付款金额
			        		bundle.putString("dsname",ADIWebUtils.nvl(map.get("dsname")));//导师名称
			        		intent.putExtras(bundle);			
			        		intent.setClass(MyReservePaymentActivity.this, MyPaymentActivity_.class);
			        		startActivity(intent);
						}else if(error.equals("5")){
							ADIWebUtils.showToast(getApplicationContext(), "操作失败 暂时不能进行支付");
						}else if(error.equals("4")){
							//账户异地登录，提示退出
							ADIWebUtils.showToast(getApplicationContext(), "账号在其他设备登录，请退出");	
						}else{
							ADIWebUtils.showToast(getApplicationContext(), "操作失败 暂时不能进行支付");
						}
					} catch (Exception e) {
						ADIWebUtils.showToast(getApplicationContext(), "操作失败 暂时不能进行支付");
					}finally{
						closeDlg();
					}
				}
			});
	    }
	/**
	 * Other screens set flags in aCache. RE_KEY is checked before PAYMENT_KEY, and each flag is
	 * removed after a page-1 reload, so it triggers once. PAYMENT_KEY also selects tab03 in
	 * MyReceiveReserveActivity and sets RE_PAY. With neither flag set, the activity reloads only
	 * when an adapter exists.
	 */
	@Override  
     public void onResume() {
      Log.i("-------111111----->", ADIWebUtils.nvl(aCache.getAsString("PAYMENT_KEY"))+"<---------------------"+ADIWebUtils.nvl(aCache.getAsString("RE_KEY")));
       
		if (aCache != null) {
			if(ADIWebUtils.nvl(aCache.getAsString("RE_KEY")).equals("TRUE")){
				// A null dataList means init has not run, so there is nothing to reload yet.
				if(dataList == null)
					return;
				page = 1;
				doPost(page);
				aCache.remove("RE_KEY");
			}else if(ADIWebUtils.nvl(aCache.getAsString("PAYMENT_KEY")).equals("TRUE")){
				if(dataList == null)
					return;
				page = 1;
				doPost(page);
				aCache.remove("PAYMENT_KEY");
				//选择中已支付TAB栏目
				MyReceiveReserveActivity.tab_title_group.check(R.id.tab03);
				aCache.put("RE_PAY", "TRUE");
			}else{
				if(adapter != null){
					page = 1;
					doPost(page);
				}
			}
			super.onResume();
		}
	}
}
