/*
 * Success screen after registration: it shows the account of the user returned by getUser, and on
 * the continue button loads two data sets in turn before opening the home screen. loadIdsData
 * posts to TAB_MENU_IDS and caches the raw reply under "IDS", then calls loadAreaData. That posts
 * to TAB_MENU_AREA, caches the reply under "AREA" and starts HomeActivity_. A failure in either
 * request shows a network-error toast and ends the chain.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(value=R.layout.activity_register_succeed_layout)
public class RegisterSucceedActivity extends BaseActivity{

	@ViewById TextView namecode,titleName,btnLeft,btnRight;
	ProgressDialog proDialog;
	User user;

	/**
	 * 初始化控件
	 */
	@AfterViews 
	void init(){
		EasyRongApplication.addActivity(this);
		titleName.setText("注册成功");
		btnRight.setVisibility(View.GONE);
		user = getUser(getApplicationContext());
		// nvl turns a missing account into empty text.
		namecode.setText( ADIWebUtils.nvl( user.getBuAccount() ) );
	}
	@UiThread void openProgerss(String title, String msg){
		if(proDialog==null)
			proDialog = ProgressDialog.show(RegisterSucceedActivity.this, title, msg, true, false);
    }
    @UiThread void closeDlg(){
    	if(proDialog!=null){
    		proDialog.dismiss();
    		proDialog=null;
    	}
    }
    
    /**
   	 * 返回【按钮】的 点击事件
   	 */
   	@Click void btnLeft() {
   		finish();
   	}
   	
   	/**
   	 * 注册成功后进入首页
   	 */
  	@Click void registersucceed() {
  		// Each press starts a new chain that loads ids first, then areas.
  		loadIdsData();
	}
   	
  	void loadIdsData() 
    {
    	// Posts with no parameters; the area request starts only from this success callback, so
    	// the two never overlap.
    	Log.i("begin Load ids", "=================");
        //读取ids数据
        NetworkComm.getInsatance(this).requestPost(NetworkConst.TAB_MENU_IDS, null, new MyRequestCallBack() {
        	@Override
			public void onFailure(HttpException ex, String text) {
				// The chain stops here; pressing the button again restarts it from the ids
				// request.
				ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
				closeDlg();
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					Log.d("Load ids",response.result);
					// The reply string is cached as received, without parsing.
					aCache.put("IDS", response.result);
					
				} finally {
					// Placed in finally, so the area load follows even if caching the ids reply
					// throws.
					loadAreaData();
				}
			}
		});
    }
  	
  	//读取地区数据
    void loadAreaData() 
    {
    	NetworkComm.getInsatance(this).requestPost(NetworkConst.TAB_MENU_AREA, null, new MyRequestCallBack() {
        	@Override
			public void onFailure(HttpException ex, String text) {
				ADIWebUtils.showToast(getApplicationContext(), ""+getText(R.string.error100));
				closeDlg();
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					Gson gson = new Gson();
					Log.d("Load area",response.result);
					aCache.put("AREA", response.result);
					Intent intent = new Intent(RegisterSucceedActivity.this,HomeActivity_.class);
					// This screen is not finished, so it stays beneath the home screen.
					RegisterSucceedActivity.this.startActivity(intent);
				} finally {
					closeDlg();
				}
			}
		});
    }

}
