/*
 * Shows the user's reservations awaiting confirmation as a paged list loaded from the server.
 * doPost posts the user id, token and page number. Its callback replaces the shared row list on
 * page 1 or appends to it on later pages, stores the server total that gates load-more, and
 * finishes whichever pull gesture the isPullRefresh and isPullLoad flags name. A swipe menu
 * deletes a row through rejectWs, which reloads page 1 on success. Tapping a row opens a detail
 * screen, and a RESULT_OK return reloads page 1 and can switch the parent tab host to its second
 * tab.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.quatatra.widget.SwipeMenu;
import com.quatatra.widget.SwipeMenuCreator;
import com.quatatra.widget.SwipeMenuItem;
import com.quatatra.widget.SwipeMenuListView;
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
public class MyReserveConfirmActivity extends BaseActivity {
	@ViewById TextView titleName;
	@ViewById TextView btnLeft;
	@ViewById TextView btnRight;
	@ViewById PullableListView tutorListView;
	@ViewById PullToRefreshLayout refreshLayout;

	private TutorReserveListAdapter adapter;
	/**
	 * Rows held by the adapter; page 1 results replace them and later pages append to them.
	 */
	private List<Map<String, Object>> dataList=null;

	/**
	 * Row count reported by the last successful response, compared against dataList.size() before
	 * loading more.
	 */
	private int total=0;
	/**
	 * Page last requested; a failed load-more steps it back by one.
	 */
	private int page;
	
	/**
	 * Null whenever no dialog is showing; openProgerss only creates one while it is null, so
	 * repeated calls do not stack dialogs.
	 */
	protected ProgressDialog proDialog;
	
	User user;
	
	/**
	 * Mark which gesture started the current request so the callbacks end the right indicator;
	 * when both are false, no finish call is made.
	 */
	boolean isPullRefresh = Boolean.FALSE;
	boolean isPullLoad = Boolean.FALSE;
	
	@AfterViews
	void init() {
		Log.i("Devon confirm page------------>", "");
		dataList = new ArrayList<Map<String,Object>>() ;
		page = 1;
		user = getUser(getApplicationContext());
		isPullRefresh = false;
		isPullLoad = false;
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {            
            	isPullRefresh = true;
            	isPullLoad = false;
            	// A refresh always restarts from the first page, which makes the success callback
            	// clear the list before adding rows.
            	page=1;
            	doPost(page);//load data
            }
            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            	isPullLoad = true;
        		isPullRefresh = false;
        		// More is requested only while fewer rows are held than the server's total. With
        		// total 25 and 20 rows loaded, the next page is fetched; with 25 loaded, the pull
        		// ends with loadmoreFinish(FAIL) and the page stays.
        		if( dataList!=null && dataList.size() < total  ){
        			page ++;
        			doPost(page);
        		}
        		else {
        			ADIWebUtils.showToast(getApplicationContext(),"没有更多的待确认信息！");            			
        			pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
        		}
            }
        }); 
		loadData(page);
	}
	
	void loadData(int page) {
		// The dialog opened here is closed by closeDlg in the doPost callbacks.
		openProgerss("",getString(R.string.loaddialog_txt));
		loadUIList();
	}

	void loadUIList(){
		HashMap<String,String> datamap = ADIWebUtils.generateTutorAdapterMap("timesplit","dsname","jgname","regionname","createtime","","logo");
		adapter = new TutorReserveListAdapter(this, dataList, R.layout.activity_my_reserve_confirm_item, datamap,0);
		tutorListView.setAdapter(adapter);
		
		//滑动删除
		SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // The width is given in pixels, so 90dp is converted first.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        tutorListView.setMenuCreator(creator);
        
        tutorListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
            	Map item = dataList.get(position);
            	ADIWebUtils.showToast(getApplicationContext(), "click this-->"+item);
                // Index 0 is the only menu item, the delete button added by the creator above.
                switch (index) {
                    case 0:
                    	//delete
                    	openProgerss("",getResources().getString(R.string.loaddialog_txt));
                    	rejectWs( ADIWebUtils.nvl(dataList.get(position).get("yuetanid"))  , position );
                        break;
                }
            }
        });
        
        tutorListView.setCacheColorHint(Color.TRANSPARENT);
        tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Map<String,Object> clickItem = (Map<String, Object>) adapter.getItemAtPosition(pos);
				Log.d("onItemClick--->", "2222222222222"+clickItem);
				Intent intent = new Intent();
				
				// Passes the row's ids with source "confirm" to the detail screen; request code
				// 1001 is matched in onActivityResult.
				Bundle b = new Bundle();
				b.putString("source", "confirm");
				b.putString("yuetanid", ADIWebUtils.nvl(clickItem.get("yuetanid")));
				b.putString("timesplit",ADIWebUtils.nvl(clickItem.get("timesplit")));
	            b.putString("id", ADIWebUtils.nvl(dataList.get(pos).get("id")));
	            b.putString("dsid", ADIWebUtils.nvl(dataList.get(pos).get("dsid")));
	            b.putString("cuserid", ADIWebUtils.nvl(dataList.get(pos).get("cuserid")));
	            
	                        
	            intent.putExtras(b);
				intent.setClass(MyReserveConfirmActivity.this, 
						MyReserveConfirmDetailActivity_.class);
				startActivityForResult(intent, 1001);
			}
        });
        
        // First load uses the current page field, which init set to 1.
        doPost(page);
	}
	
	void rejectWs(String yuetanid, final int position) {
		// An empty id sends no request and only shows a failure toast.
		if (yuetanid.equals("")){
			ADIWebUtils.showToast(getApplicationContext(), "操作失败，请稍后重试");
			return;
		}
		
		
		String URL = NetworkConst.YUETANFALSE_URL;
		Map<String,String> inputMap = new HashMap<String,String>();
		inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
		inputMap.put("token", user.getValue());
		inputMap.put("yuetanid", yuetanid);
		
		NetworkComm.getInsatance(MyReserveConfirmActivity.this).requestPost(URL, inputMap, new MyRequestCallBack(){
			@Override
			public void onFailure(HttpException ex, String text) {
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100)+"");
				closeDlg();
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				Log.d("----------------",response.result);
				try{		
					String errcode = JSONUtils.getString(response.result, "error", "");
					// Only error "0" counts as success. The row at the given position is dropped,
					// then the list reloads from page 1.
					if( errcode.equals("0")){
						ADIWebUtils.showToast(getApplicationContext(), JSONUtils.getString(response.result, "infomation", ""));
						dataList.remove(position);
						adapter.notifyDataSetChanged();
						
						adapter.refresh(dataList);	
						doPost(page = 1);
					}
					else{
						ADIWebUtils.showToast(getApplicationContext(), "操作失败，请稍后重试");
					}	
				}catch(Exception e){
					e.printStackTrace();
					ADIWebUtils.showToast(getApplicationContext(), "操作失败，请稍后重试");
				}
				finally{
					// Runs on every path through onSuccess, including the exception path, so the
					// dialog is closed either way.
					closeDlg();
				}
			}
		});
	
	}

	
	void doPost(int currentPage) {
		User user = getUser(this);
		// With no user available, nothing is posted and the callbacks never run.
		if(user == null){
			return;
		}

		String URL = NetworkConst.YUETAN_BYUSER;

		Map<String,String> inputMap = new HashMap<String,String>();
		inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
		inputMap.put("token", user.getValue());
		inputMap.put("status", "-1");
		
		inputMap.put("page", ADIWebUtils.nvl(currentPage,"1"));
		
		NetworkComm.getInsatance(MyReserveConfirmActivity.this).requestPost(URL, inputMap, new MyRequestCallBack(){
			@Override
			public void onFailure(HttpException ex, String text) {
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100)+"");
				// Stepping back keeps the next pull on the same page: if page went from 2 to 3 and
				// the request fails, page is 2 again.
				if(isPullLoad){
					page = page - 1;
					refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
				else if(isPullRefresh){
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				}
				closeDlg();
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				Log.d("----------------",response.result);
				try{
					Gson gson = new Gson();
					// An empty body counts as no more data; the finally block below still
					// refreshes the list and ends the gesture.
					if( ADIWebUtils.nvl(response.result).equals("") ){
						ADIWebUtils.showToast(getApplicationContext(), "没有更多的待确认信息");
						return;
					}
					String errcode = JSONUtils.getString(response.result, "error", "");
					// When the server returns error 3, the list is emptied only on page 1, so a
					// load-more that finds nothing keeps the rows already shown.
					if(errcode.equals("3")){
						ADIWebUtils.showToast(getApplicationContext(), "没有更多的待确认信息");
						if (page  == 1){
							dataList.clear();
						}
						return; 
					}
					// Error 4 shows the error99 message and logs the user out.
					if(errcode.equals("4")){
						ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
						logout(getApplicationContext());
						return;
					}			
					if(errcode.equals("1")){
						ADIWebUtils.showToast(getApplicationContext(), "没有更多的待确认信息");
						return;
					}
					TstiList result = gson.fromJson(response.result, TstiList.class);
					// The total is updated on every successful page, so load-more always checks
					// against the latest count.
					total = result.getTotal();
					// Page 1 replaces the rows and later pages append: 20 held rows plus a page of
					// 5 gives 25.
					if( page == 1) dataList.clear();
					if ( result.getDatas()!=null && result.getDatas().size()>0 ) {
						// The createtime field is converted with a yyyy-MM-dd HH:mm formatter
						// before the rows are added.
						dataList.addAll( BeanParser.date2List( result.getDatas(),new String[]{"createtime"},new SimpleDateFormat[]{ new SimpleDateFormat("yyyy-MM-dd HH:mm") }) );
						adapter.refresh(dataList);	
					}

				}catch(Exception e){
					e.printStackTrace();
					ADIWebUtils.showToast(getApplicationContext(), "没有更多的待确认信息");
				}
				finally{
					// Runs after each early return above as well, so the adapter is refreshed, the
					// gesture indicator stops and the dialog closes on every outcome.
					if ( adapter != null ) adapter.refresh(dataList);
					if(isPullLoad){
						refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					}
					else if(isPullRefresh){
						refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					}
					closeDlg();
				}
			}
		});
	
	}
	
	@UiThread
	void openProgerss(String title,String msg) {
		if(proDialog==null)
			proDialog = ProgressDialog.show(this,title, msg,true,false);
	}
	
	@UiThread
	void closeDlg() {
		// Reset to null so that the next openProgerss call creates a new dialog.
		if(proDialog != null ){
			proDialog.dismiss();
			proDialog=null;
		}
	}
	
	void testData() {
		List<Map<String,Object>> testList = new ArrayList<Map<String,Object>>();
		Map<String,Object> test = null;
		for(int i=0; i<10; i++) {
			test = new HashMap<String,Object>();
			test.put("tutorName", "张三");
			test.put("tutorCity", "上海");
			test.put("tutorCompany", "TCL创投");
			test.put("reserve1", "2015-05-12 10:00 ~ 12:00");
			testList.add(test);
		}
		dataList = testList;
	}
	
	private int dp2px(int dp) {  
        // applyDimension scales by screen density and the cast drops any fraction: 90dp at density
        // 1.5 gives 135 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  
                getResources().getDisplayMetrics());  
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    // Result from the detail screen opened by a row tap; RESULT_OK clears the rows and reloads
	    // page 1.
	    case 1001:
	        if (resultCode == RESULT_OK) {
	        	dataList.clear();
	        	page = 1;
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        		adapter.refresh(dataList);	
	        	}
	        	doPost(page);
	        	// Stores RE_KEY as TRUE in the shared cache after every confirmed return from the
	        	// detail screen.
	        	aCache.put("RE_KEY", "TRUE" );
	        	
	        	// A non-empty RE extra checks the parent's second radio button, whose listener
	        	// switches the tab host to the second tab.
	        	if(	!ADIWebUtils.nvl(data.getStringExtra("RE")).equals("") ){
	        		MyReceiveReserveActivity.tab_title_group.check(R.id.tab02);
	        	}      	
	        }
	        break;
	    }
	}
	
	@Override
	protected void onResume() {
		Log.i("Devon-------------->", "============onResume===========");
		// Once the list has been built, each resume reloads page 1, so changes made elsewhere show
		// when the user returns.
		if ( adapter != null ) {
			page=1;	
			if ( adapter != null ) doPost(page);
		}		
		super.onResume();
	}
	
}
