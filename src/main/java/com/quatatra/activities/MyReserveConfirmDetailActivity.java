/*
 * Shows a tutor detail page in a WebView and lets the logged-in user reject or accept a
 * reservation. The page URL carries the user's id and token plus the "id" and "dsid" extras from
 * the caller. Reject posts straight to the reject endpoint. Accept first opens
 * AppointmentTimeActivity_ with request code 1001, and when that returns OK it posts the returned
 * "timesplit" to the accept endpoint. Both posts go through rejectWs, which sets RESULT_OK and
 * finishes on error code "0". A single proDialog is opened before each page load or request and
 * closed by closeDlg on each exit path.
 */
package com.quatatra.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Needed because initWebView turns JavaScript on for the loaded page.
 */
@SuppressLint("SetJavaScriptEnabled")
@EActivity(R.layout.activity_my_receive_reserve)
public class MyReserveConfirmDetailActivity extends BaseActivity {
	
	@ViewById
	WebView tutorReserveWeb;
	@ViewById
	TextView titleName,btnLeft,btnRight;
	@ViewById
	LinearLayout reject,accept;
	/**
	 * Non-null only while a dialog is showing, so openProgerss never stacks a second one.
	 */
	protected ProgressDialog proDialog;	
	User user;
	/**
	 * The caller's extras; reject and onActivityResult read "yuetanid" from it, and accept
	 * forwards this same Bundle.
	 */
	private Bundle bundle;
	@AfterViews
	void init(){
		titleName.setText("导师简介");		
		btnRight.setVisibility(View.GONE);
		user = getUser(getApplicationContext());
		// Returning here means initWebView and the click handlers only run with a non-null user.
		if (user == null) {
			ADIWebUtils.showToast(getApplicationContext(), "请先登录会员...");
			finish();
			return;
		}
		
		 bundle = getIntent().getExtras();
		if(bundle == null){
			ADIWebUtils.showToast(this.getApplicationContext(), "信息获取失败");
			finish();
		}else{
			// Runs only when extras exist, so the URL build can read "id" and "dsid" from bundle.
			initWebView();			
		}		
	}
	void initWebView() {
		tutorReserveWeb.getSettings().setJavaScriptEnabled(true);
		StringBuffer url = new StringBuffer();
		url.append(NetworkConst.TUTOR_CPY_QUERY);
		// Values are appended as query parameters without URL encoding.
		url.append("?userid=" + user.getBuId());
		url.append("&token=" + user.getValue());
		url.append("&institutionid=" + ADIWebUtils.nvl(bundle.getString("id"))); 
		url.append("&dsid="+ADIWebUtils.nvl(bundle.getString("dsid")));
		tutorReserveWeb.loadUrl(url.toString());
		
		// Each page start opens the dialog, and its finish or error closes it; openProgerss
		// ignores repeat starts while a dialog is up.
		tutorReserveWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				openProgerss("", getString(R.string.loaddialog_txt));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				closeDlg();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				closeDlg();
			}

		});
	}
	@Click
	void reject(){
		// This dialog is closed by rejectWs on every path, including the early return for an empty
		// yuetanid.
		openProgerss("", getResources().getString(R.string.loaddialog_txt));
		Map<String, String> inputMap = new HashMap<String, String>();
		// The empty map carries no "timesplit", so a successful reject returns no "RE" extra.
		rejectWs(ADIWebUtils.nvl(bundle.get("yuetanid")),NetworkConst.YUETANFALSE_URL,inputMap);
	}
	@Click
	void accept(){
		Intent intent  = new Intent();
		// Tags the forwarded extras; the chosen time comes back through onActivityResult.
		bundle.putString("source", "confirmaccept");
		intent.putExtras(bundle);
		intent.setClass(this, AppointmentTimeActivity_.class);
		startActivityForResult(intent, 1001);
	}
	@Click
	void btnLeft(){
		finish();
	}
	/**
	 * Serves both reject and accept: URL picks the endpoint, and inputMap may already hold extra
	 * fields such as "timesplit" before userid, token and yuetanid are added.
	 */
	void rejectWs(String yuetanid,String URL, Map<String, String> inputMap) {
		if(yuetanid.equals("")){
			ADIWebUtils.showToast(MyReserveConfirmDetailActivity.this.getApplicationContext(), "操作失败，请稍后重试");
			closeDlg();
			return;
		}
			inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
			inputMap.put("token", user.getValue());
			inputMap.put("yuetanid",yuetanid);
			NetworkComm.getInsatance(MyReserveConfirmDetailActivity.this).requestPost(URL, inputMap,new MyRequestCallBack() {
						@Override
						public void onFailure(HttpException ex, String text) {
							ADIWebUtils.showToast(MyReserveConfirmDetailActivity.this.getApplicationContext(), getText(R.string.error100) + "");
							closeDlg();
						}
						@Override
						public void onSuccess(ResponseInfo<String> response) {

							Log.d("----------------",response.result );
							String pars;
							String error;
							try {
								error = JSONUtils.getString(response.result, "error", "");
								// Code "0" is success: the "infomation" text is shown, and the
								// result carries "RE" only when a non-empty timesplit was sent,
								// which happens only on the accept path.
								if (error.equals("0")) {
									pars = JSONUtils.getString(response.result, "infomation",	"");
									ADIWebUtils.showToast(MyReserveConfirmDetailActivity.this.getApplicationContext(), pars);

									Intent intent = new Intent();
									if(!ADIWebUtils.nvl(inputMap.get("timesplit")).equals("")){
										Bundle bundle = new Bundle();
										bundle.putString("RE", "RE");
										intent.putExtras(bundle);
									}
									MyReserveConfirmDetailActivity.this.setResult(Activity.RESULT_OK, intent);
									finish();
								}else{
									// Code "4" logs the user out; the finally block still closes
									// the dialog after this return.
									if (ADIWebUtils.nvl(error).equals("4")) {
										ADIWebUtils.showToast(MyReserveConfirmDetailActivity.this.getApplicationContext(), getText(R.string.error99) + "");
										logout(getApplicationContext());
										return;
									};
									ADIWebUtils.showToast(MyReserveConfirmDetailActivity.this.getApplicationContext(), "操作失败，请稍后重试");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ADIWebUtils.showToast(MyReserveConfirmDetailActivity.this.getApplicationContext(), "操作失败，请稍后重试");
							}finally{
								closeDlg();
							}
						}
					});
		
	}
	
	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			// Resetting to null lets the next openProgerss show a fresh dialog.
			proDialog = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled time picker, or any other request code, sends nothing.
		if(requestCode == 1001 && resultCode == Activity.RESULT_OK ){
			String timesplit = ADIWebUtils.nvl(data.getStringExtra("timesplit"));
			openProgerss("", getResources().getString(R.string.loaddialog_txt));
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("timesplit",ADIWebUtils.nvl(timesplit));
			rejectWs(ADIWebUtils.nvl(bundle.get("yuetanid")),NetworkConst.YUETANTRUE_URL,inputMap);
		}
		
	}
}
