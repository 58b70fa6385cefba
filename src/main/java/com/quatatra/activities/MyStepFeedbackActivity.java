/*
 * Collects a feedback text and a contact email, checks them, and posts them with the user's id to
 * the feedback endpoint. btnRight validates the input and, once every check passes, opens the
 * progress dialog and hands the parameter map to doSend. doSend's callback reads the reply's error
 * code and ends by closing the dialog. The proDialog field is shared between openProgerss and
 * closeDlg, so one request shows one dialog.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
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

@EActivity(R.layout.activity_feedback_layout)
public class MyStepFeedbackActivity extends BaseActivity {
	@ViewById
	TextView titleName, btnLeft, btnRight;
	@ViewById
	AdiEditText remind,contact_mail;

	/**
	 * Loaded in init from getUser; btnRight reads the id sent with the feedback from it.
	 */
	User user;
	
	protected ProgressDialog proDialog;
	@AfterViews
	void init() {
		titleName.setText("意见反馈");
		btnRight.setText("提交");
		user = getUser(getApplicationContext());
	}

	@Click
	void btnLeft() {
		finish();
	}

	// 提交反馈
	@Click
	void btnRight() {
		String sremind = ADIWebUtils.nvl(remind.getText());
		String scontact_mail = ADIWebUtils.nvl(contact_mail.getText());
		// 检查是否输入内容
		if(sremind.equals("")){
			ADIWebUtils.showToast(getApplicationContext(), "请为输入意见");
		}
		// 检查是否输入邮箱
		else if(scontact_mail.equals("")){
			ADIWebUtils.showToast(getApplicationContext(), "请为输入您的联系邮箱，方便咨询");
		}
		else if(!ADIWebUtils.nvl(scontact_mail).equals("")&&!ADIWebUtils.regexMail(scontact_mail)){
			ADIWebUtils.showToast(getApplicationContext(), "请填写正确的邮箱格式");
		}
		else {
			openProgerss("", getString(R.string.loaddialog_txt));
			Map<String, Object> inputMap = new HashMap<>();
			inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));//用户ID
			try {
				// The feedback is sent as Base64 of its UTF-8 bytes; if that encoding threw, the
				// content key would be absent but the request would still go out.
				inputMap.put("content", ADIWebUtils.nvl(Base64.encode(sremind.getBytes("UTF-8"))));//反馈内容
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			inputMap.put("email", scontact_mail);//  联系邮箱
			doSend(inputMap);
		}
	}

	// 发送请求，返回评价结果
	void doSend(Map<String, Object> param) {
		Log.d("----responseInfo-------", param.toString());
		NetworkComm.getInsatance(this).requestPost(NetworkConst.ADDFEEDBAK_URL, param, new MyRequestCallBack() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					Log.d("----responseInfo-------", response.result);
					// Error "0" shows the server's infomation text, returns RESULT_OK to the
					// caller and closes the screen; "4" shows error99 and logs the user out; any
					// other code, or a parse exception, shows a retry message.
					String error = JSONUtils.getString(response.result, "error", "");
					// 评价失败或者成功，提醒评价返回值
					if (error.equals("0")) {
						ADIWebUtils.showToast(getApplicationContext(), JSONUtils.getString(response.result, "infomation", ""));
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					} else if (error.equals("4")) {
						ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
						logout(getApplicationContext());
					} else {
						ADIWebUtils.showToast(getApplicationContext(), "评价发表失败，请稍后重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ADIWebUtils.showToast(getApplicationContext(), "评价发表失败，请稍后重试");
				}finally{
					// In finally, so the dialog closes on every outcome of a received reply,
					// exceptions included; onFailure closes it itself.
					closeDlg();
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.e("----msg-------", msg.toString() + "---e---" + e.toString());
				ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
				closeDlg();
			}
		});
	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			// Not cancelable, so the back key can't dismiss it; the null check keeps a second tap
			// from stacking another dialog.
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			// Clearing the field lets the next openProgerss create a fresh dialog.
			proDialog = null;
		}
	}

}
