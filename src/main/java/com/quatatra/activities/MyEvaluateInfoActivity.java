/*
 * Lets the user give three ratings and a text remark for an item chosen on the previous screen,
 * then posts them to the COMMENT_ADD endpoint. init must run first: it fills bundle from the
 * launching intent's extras and user from the stored login, and btnRight reads both. btnRight
 * checks the input, builds the parameter map and shows the progress dialog; doSend posts the map,
 * and its callbacks close that dialog. On a reply with error code "0" the screen finishes with
 * RESULT_OK.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.threepart.pay.Base64;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.quatatra.widget.AdiEditText;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_evaluate_info_layout)
public class MyEvaluateInfoActivity extends BaseActivity {
	@ViewById
	TextView btnLeft;
	@ViewById
	TextView btnRight;
	@ViewById
	TextView titleName;
	@ViewById
	RatingBar speed;
	@ViewById
	RatingBar titude;
	@ViewById
	RatingBar professional;
	@ViewById
	AdiEditText remind;
	/**
	 * Extras of the launching intent; the dsid, id, yaoyueid and thetype values are copied
	 * unchanged into the request.
	 */
	private Bundle bundle;
	/**
	 * Non-null only while a dialog is on screen; openProgerss creates one only when none exists,
	 * and closeDlg dismisses it and clears the field.
	 */
	protected ProgressDialog proDialog;
	User user;

	@AfterViews
	void init() {
		titleName.setText("评价");
		btnRight.setText("发表");
		bundle = this.getIntent().getExtras();
		// Without extras the screen closes at once and user stays null, so no request can be
		// built.
		if (bundle == null) {
			ADIWebUtils.showToast(getApplicationContext(), "信息获取失败");
			finish();
		} else {
			user = getUser(this.getApplicationContext());
		}
	}

	@Click
	void btnLeft() {
		finish();
	}

	@Click
	void btnRight() {
		// Ratings are floats converted to int; a bar left at 0 gives 0 and fails the check below,
		// so every bar needs at least one star.
		int ispeed = ADIWebUtils.toInt(speed.getRating());
		int ititude = ADIWebUtils.toInt(titude.getRating());
		int iprofessional = ADIWebUtils.toInt(professional.getRating());
		String sremind = ADIWebUtils.nvl(remind.getText());
		if (ispeed < 1 || ititude < 1 || iprofessional < 1) {
			ADIWebUtils
					.showToast(getApplicationContext(), "请为该导师的响应速度，服务态度，专业程度打分");
		}else if(sremind.equals("")){
			ADIWebUtils.showToast(getApplicationContext(), "请为输入评价");
		} else {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("userid", user.getBuId());
			param.put("token", user.getValue());
			param.put("dsid", ADIWebUtils.nvl(bundle.get("dsid")));
			param.put("id", ADIWebUtils.nvl(bundle.get("id")));
			param.put("yaoyueid", ADIWebUtils.nvl(bundle.get("yaoyueid")));
			param.put("thetype", ADIWebUtils.nvl(bundle.get("thetype")));
			param.put("responsenum", ispeed);
			param.put("servicenum", ititude);
			param.put("majornum", iprofessional);
			try {
				// The remark is sent as Base64 of its UTF-8 bytes, so non-ASCII text reaches the
				// server as plain ASCII; Java always supports UTF-8, so the catch is not reached
				// in practice.
				param.put("content",
						ADIWebUtils.nvl(Base64.encode(sremind
								.getBytes("UTF-8"))));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The dialog opened here is closed on every path of doSend's callbacks: in onFailure,
			// and in the finally of onSuccess.
			openProgerss("", getString(R.string.loaddialog_txt));
			doSend(param);
		}
	}

	void doSend(Map<String, Object> param) {
		Log.d("----responseInfo-------", param.toString());
		NetworkComm.getInsatance(this).requestPost(NetworkConst.COMMENT_ADD,
				param, new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Log.e("----msg-------", msg.toString() + "---e---"
								+ e.toString());
						ADIWebUtils.showToast(getApplicationContext(),
								"" + getText(R.string.error100));
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							Log.d("----responseInfo-------", responseInfo.result);
							String error = JSONUtils.getString(
									responseInfo.result, "error", "");
							// Code "0" is success: the server's "infomation" text is shown, and
							// RESULT_OK lets the caller reload its list.
							if (error.equals("0")) {
								ADIWebUtils.showToast(getApplicationContext(),
										JSONUtils.getString(responseInfo.result,
												"infomation", ""));
								Intent intent = new Intent();
								MyEvaluateInfoActivity.this.setResult(RESULT_OK, intent);
								finish();
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
							} else {
								ADIWebUtils.showToast(getApplicationContext(),
										"评论失败,请稍后重试");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ADIWebUtils.showToast(getApplicationContext(),
									"评论失败，请稍等后重试");
						} finally {
							// Runs after every branch and after a parse exception, so the dialog
							// never stays open once a reply arrives.
							closeDlg();
						}
					}
				});

	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			proDialog = ProgressDialog.show(MyEvaluateInfoActivity.this, title,
					msg, true, false);
		}
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}
}
