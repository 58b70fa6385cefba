/*
 * Shows a tutor's introduction page in a WebView and decides whether the reserve button leads on
 * to booking. init reads the launching extras and loads the page with the cached user's id and
 * token plus the "id" and "dsid" extras. Unless "source" is "READONLY", it then posts to the ISYUE
 * endpoint, whose "error" field either wires the button to forward the same extras to
 * AppointmentTimeActivity_ or greys the button out. openProgerss and closeDlg share one proDialog
 * field, used by both page loading and that check.
 */
package com.quatatra.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ACache;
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

@SuppressLint("SetJavaScriptEnabled")
@EActivity(R.layout.activity_tutor_reserve)
public class TutorReserveActivity extends BaseActivity {

	/**
	 * Set in init, so it holds the most recently initialised instance.
	 */
	public static TutorReserveActivity instance = null;
	@ViewById
	WebView tutorReserveWeb;
	@ViewById
	TextView titleName, btnLeft, btnRight, btnReserve, talk_count;
	@ViewById
	LinearLayout bottom_title, layout_reserved, layout_reserving;

	protected ProgressDialog proDialog;
	private Bundle bundle;
	User user;

	@AfterViews
	void init() {
		// The extras are kept whole because btnReserve forwards this exact bundle to the booking
		// screen.
		bundle = getIntent().getExtras();
		instance = this;
		titleName.setText("导师简介");
		btnRight.setVisibility(View.GONE);
		// 获取配置缓存
		aCache = ACache.get(this);
		user = getUser(getApplicationContext());
		// With no user, neither the page nor the check runs, and the screen stays empty apart from
		// the title bar.
		if (user != null) {
			initWebView();
			// READONLY is what TutorReserveFailActivity sends, so rows opened from that list hide
			// the bottom bar and never call the endpoint.
			if (ADIWebUtils.nvl(bundle.getString("source")).equals("READONLY")) {
				bottom_title.setVisibility(View.GONE);
			} else {
				doCheckIsYue(); // 做查询，看是否是否可以预约
			}
		}
	}

	/**
	 * 初始化WEB
	 */
	void initWebView() {
		tutorReserveWeb.getSettings().setJavaScriptEnabled(true);
		// Reads the user from the cache under "USER" rather than the field set in init; if it is
		// missing, the activity toasts and closes.
		User user = (User) aCache.getAsObject("USER");
		if (user == null) {
			ADIWebUtils.showToast(getApplicationContext(), "请先登录会员...");
			finish();
		} else {
			StringBuffer url = new StringBuffer();
			talk_count.setText(String.valueOf(ADIWebUtils.toInt(bundle.getString("num"))));// 预约的人数

			url.append(NetworkConst.TUTOR_CPY_QUERY);
			url.append("?userid=" + user.getBuId());
			url.append("&token=" + user.getValue());
			url.append("&institutionid=" + ADIWebUtils.nvl(bundle.getString("id")));
			url.append("&dsid=" + ADIWebUtils.nvl(bundle.getString("dsid")));
			// 只记录地址，不记录令牌
			Log.i("---------", NetworkConst.TUTOR_CPY_QUERY + "<-----");
			tutorReserveWeb.loadUrl(url.toString());

			tutorReserveWeb.setWebViewClient(new WebViewClient() {

				@Override
		 		public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// openProgerss opens nothing while a dialog already exists, so page loads and
					// the reservation check share one dialog, and the first closeDlg dismisses it
					// for both.
					openProgerss("", getString(R.string.loaddialog_txt));

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					closeDlg();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);

					closeDlg();
				}

			});

		}
	}

	/**
	 * 预约，进入预约页面
	 * */
	void btnReserve() {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this, AppointmentTimeActivity_.class);
		startActivity(intent);
	}

	@Click
	void btnLeft() {
		finish();
	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null)
			proDialog = ProgressDialog.show(this, title, msg, true, false);
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}

	void showDialog(){
        // show() runs before setContentView so the window exists and its default content is
        // replaced by the custom layout.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.perfectdialog);
        LinearLayout ok = (LinearLayout) window.findViewById(R.id.ok);
        final TextView jtel =(TextView) window.findViewById(R.id.jtel);
        final TextView jurl =(TextView) window.findViewById(R.id.jurl);

        ok.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dlg.dismiss();
            }
        });
        jurl.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try{
                    // The link text itself becomes the VIEW URI; a failure such as no app able to
                    // open it is caught so the dialog stays open.
                    Intent it = new Intent("android.intent.action.VIEW", Uri.parse(ADIWebUtils.nvl(jurl.getText())));
                    startActivity(it);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        });
        jtel.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try {
                    // A CALL intent needs the call permission; a refusal or other exception is
                    // caught and printed.
                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + ADIWebUtils.nvl(jtel.getText())));
                    startActivity(phoneIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

	void doCheckIsYue() {
		openProgerss("", "项目验证中...");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userid", user.getBuId());
		param.put("token", user.getValue());
		
		NetworkComm.getInsatance(this).requestPost(NetworkConst.ISYUE_URL,param, new MyRequestCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d("----------------------", responseInfo.result);
						// A response without "error" yields "", which matches no code and falls
						// through to the final branch, greying the button.
						String error = JSONUtils.getString( responseInfo.result, "error", "");
						try {
							// Only code "0" attaches a click listener; every other outcome leaves
							// the button without one.
							if(error.equals("0")){
								btnReserve.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										btnReserve();
									}});
							}else if(!error.equals("4")){  //不是超时
								if(error.equals("1")) {
									disableBaom("暂时无法预约");
								}else if(error.equals("3")) {
									disableBaom("暂时无法预约");
								}else if(error.equals("5")){
									
									// Code "5" is the only case that also opens the contact dialog
									// before greying the button.
									showDialog();
									disableBaom("暂时无法预约");
								}else{
									disableBaom("暂时无法预约");
								}
							}else{
								// Code "4" shows the error99 text and logs the user out instead of
								// greying the button.
								ADIWebUtils.showToast(getApplicationContext(),getText(R.string.error99).toString());
								logout(getApplicationContext());
							}
						} catch (Exception e) {
							// Any exception while handling the response greys the button, and the
							// finally block still closes the dialog.
							disableBaom("暂时无法预约");
						}finally{
							closeDlg();
						}
					}


					@Override
					public void onFailure(HttpException error, String msg) {
						// On a network failure the button is greyed as well, so it is never left
						// looking active without a listener.
						ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
						closeDlg();
						disableBaom("暂时无法预约");
						closeDlg();
					}
				});
	}
	/**
	 * Relabels and greys the button and stretches it to fill its parent. It
	 * attaches or removes no listener.
	 */
	private void disableBaom(String text){
		btnReserve.setText(text);
		btnReserve.setBackgroundColor(getResources().getColor(R.color.jgray));
		btnReserve.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
