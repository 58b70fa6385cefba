/*
 * Shows an activity's detail page in a WebView, the count passed in as projectnum, and an enrol
 * button that opens the sign-up form. When the user came from the "mysuggest" list, the button is
 * just greyed and marked as signed up. Otherwise, the code posts to ACTIVITY_VALIDATE, and the
 * reply decides whether the button gets a click listener or is greyed with a message. The page
 * load and the validation request share one progress dialog. The static instance lets the sign-up
 * screen finish this one after a successful submit.
 */
package com.quatatra.activities;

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
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_suggest_info)
public class RongSuggestInfoActivity extends BaseActivity {
	/**
	 * Holds the most recent instance, set in init, so the apply screen can finish this screen
	 * after a successful sign-up; cleared when that instance is destroyed.
	 */
	public static RongSuggestInfoActivity instance = null;
	@ViewById
	TextView titleName, btnLeft, btnRight, btnenroll, suggestCount;
	@ViewById
	WebView tutorReserveWeb;
	@ViewById
	LinearLayout layotenroll;

	ProgressDialog proDialog;
	private Bundle bundle;
	/**
	 * Logged-in user looked up in init; when it is null, init loads nothing and the screen stays
	 * empty.
	 */
	User user;

	@AfterViews
	void init() {
		bundle = getIntent().getExtras();
		titleName.setText("一融推荐-活动详情");
		btnRight.setVisibility(View.GONE);
		aCache = ACache.get(this);
		user = getUser(getApplicationContext());
		instance = this;
		aCache = ACache.get(this);
		if (user != null) {
			// A missing or empty projectnum extra is shown as "0".
			String projectnum = ADIWebUtils.nvl(bundle.getString("projectnum"));
			if (projectnum.equals("")) {
				projectnum = "0";
			}
			suggestCount.setText(projectnum);

			initWebView();
			// No validation request is sent and no click listener is set on this path, so the
			// button only changes its label.
			if (ADIWebUtils.nvl(bundle.getString("source")).equals("mysuggest")) {
				disableBaom("已报名");
			} else {
				// This dialog and the page-load dialog share proDialog. Because openProgerss only
				// creates one when none exists, the first of page finish, page error or validation
				// reply closes it.
				openProgerss("", "验证是否已报名");
				initBtnenroll();
			}
		}
	}

	/**
	 * Only changes the button's text and colour. Every caller reaches it on a path where
	 * initBtnenroll attached no listener.
	 */
	private void disableBaom(String text) {
		btnenroll.setText(text);
		btnenroll.setBackgroundColor(getResources().getColor(R.color.jgray));
	}

	void initWebView() {
		tutorReserveWeb.getSettings().setJavaScriptEnabled(true);
		Log.i("initWebView------------->", "" + bundle);
		// Reads the user again from the cache. With no cached login, it shows a toast and finishes
		// the screen.
		User user = (User) aCache.getAsObject("USER");
		StringBuffer sBuffer = new StringBuffer();
		if (user == null) {
			ADIWebUtils.showToast(getApplicationContext(), "请先登录会员...");
			finish();
		} else {
			// The page URL carries userid, token and activityid as query parameters built from the
			// cached user and the "id" extra.
			sBuffer.append(NetworkConst.ACTIVITY_CPY_QUERY);
			sBuffer.append("?userid=" + user.getBuId());
			sBuffer.append("&token=" + user.getValue());
			sBuffer.append("&activityid="
					+ ADIWebUtils.nvl(bundle.getString("id")));
			// the full url carries the session token, so only the base is logged
			Log.i("initWebView---url---------->", "" + NetworkConst.ACTIVITY_CPY_QUERY);
			tutorReserveWeb.loadUrl(sBuffer.toString());
			// These hooks open the progress dialog when a page starts loading and close it when
			// the page finishes or fails.
			tutorReserveWeb.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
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
					Log.e("--------description----", description.toString());
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					closeDlg();
				}

			});

		}
	}

	/**
	 * Asks the server whether this user may join the activity with this id. Only the reply code
	 * "0" gives the enrol button a click listener.
	 */
	void initBtnenroll() {

		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		inputMap.put("activityid", ADIWebUtils.nvl(bundle.getString("id")));
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.ACTIVITY_VALIDATE, inputMap,
				new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Log.e("----msg--11-----", msg.toString() + "---e---"
								+ e.toString());
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("----responseInfo-------", responseInfo.result);
						Gson gson = new Gson();
						try {
							// Codes: "0" enables enrolment, "5" shows the server's infomation text
							// and marks the user as signed up, "4" disables the button and logs
							// out, and anything else disables it with a generic toast.
							String error = JSONUtils.getString(
									responseInfo.result, "error", "");

							if (error.equals("0")) {
								btnenroll
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												onBtnenroll();
											}
										});
							} else if (error.equals("5")) {
								ADIWebUtils
										.showToast(
												getApplicationContext(),
												JSONUtils.getString(
														responseInfo.result,
														"infomation", ""));
								disableBaom("已报名");
							} else if (error.equals("4")) {
								disableBaom("暂时不可以报名");
								ADIWebUtils.showToast(getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
							} else {
								ADIWebUtils.showToast(getApplicationContext(),
										"暂时不可以报名");
								disableBaom("暂时不可以报名");
							}
						} catch (Exception e) {
							// the dialog is closed in finally
						} finally {
							closeDlg();
						}
					}

				});
	}

	/**
	 * Forwards the whole incoming bundle, so the sign-up screen reads the same "id" extra as its
	 * activityid.
	 */
	void onBtnenroll() {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(RongSuggestInfoActivity.this,
				RongSuggestApplyActivity_.class);
		startActivity(intent);
	}

	@UiThread
	void openProgerss(String title, String text) {
		if (proDialog == null)
			proDialog = ProgressDialog.show(this, title, text, true, false);
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}

	@Click
	void btnLeft() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Comparing first means that destroying an older instance cannot clear the reference to a
		// newer one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
