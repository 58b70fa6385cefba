/*
 * Shows the registration agreement page from NetworkConst.MENT_WEB in a WebView. A progress dialog
 * stays open from each page start until that page finishes or fails. Both the listener set on
 * btnLeft and the btnLeft click method simply finish the activity.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.Log;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(value=R.layout.activity_register_serviceweb_layout)
public class RegisterServiceWebActivity extends BaseActivity{

	@ViewById WebView mwebview;
	@ViewById TextView titleName,btnLeft,btnRight;
	ProgressDialog proDialog;
	
	/**
	 * 初始化控件
	 */
	@AfterViews 
	void init(){
		btnRight.setVisibility(View.GONE);
		titleName.setText("注册协议");
		mwebview.loadUrl( NetworkConst.MENT_WEB );
		Log.d("initWebView---url---------->",NetworkConst.MENT_WEB+"");
		mwebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Every page start, redirects included, calls openProgerss; its null check keeps
				// this to one dialog.
				openProgerss("",getString(R.string.loaddialog_txt));
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				closeDlg();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("--------description----",description.toString());
				super.onReceivedError(view, errorCode, description, failingUrl);
				// An error also closes the dialog, so it is not left covering a failed page.
				closeDlg();
			}
		});
		this.btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RegisterServiceWebActivity.this.finish();
			}
		});
	}
	
	@UiThread void openProgerss(String title, String msg){
		if(proDialog==null)
			proDialog = ProgressDialog.show(RegisterServiceWebActivity.this, title, msg, true, false);
    }
    /**
     * Nulling the field lets the next page start open a fresh dialog.
     */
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
}
