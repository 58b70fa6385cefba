/*
 * Password-recovery screen in two steps: the user first asks for an SMS code for a mobile number,
 * then submits that code with a new password. getSMSws posts the number and, only on success,
 * starts a one-second countdown runnable and records startTime and mobilestr. btnretrieve reads
 * those fields to refuse stale codes and codes sent to another number. If every check passes, it
 * calls registerWS, which posts the code with an MD5 of the new password. A code must be requested
 * first, since the initial startTime of 0 always fails the timeout check.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.BeanParser;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.quatatra.utils.Md5Encrypt;
import com.quatatra.widget.AdiEditText;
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

@EActivity(R.layout.activity_retrievepwd_layout)
public class RetrievePwdActivity extends BaseActivity {
	@ViewById
	TextView btnLeft, btnRight, titleName;

	@ViewById
	Button btnchecknum;

	@ViewById
	AdiEditText buMobile, checknum, buPassword, buPassword2;

	/**
	 * Non-null only while a dialog is shown; openProgerss and closeDlg both test it, so repeated
	 * calls never stack or double-dismiss dialogs.
	 */
	ProgressDialog proDialog;
	/**
	 * Number the last successful code went to; editing the mobile field afterwards makes
	 * btnretrieve reject the attempt until a new code is requested.
	 */
	String mobilestr = "";
	/**
	 * Time the last code was sent, 0 before any; with 0, now minus startTime always exceeds
	 * OUTTIME.
	 */
	long startTime = 0;
	/**
	 * 240 × 1000 = 240000 ms, so a code is accepted for four minutes after it was sent.
	 */
	long OUTTIME = 240 * 1000;

	/**
	 * True from the moment a code request starts until the request fails or the countdown ends;
	 * btnchecknum ignores taps while it is set.
	 */
	boolean isDisable = false;

	int count = 60;
	Handler handler=new Handler();
	/**
	 * Each run decrements count and reposts itself one second later. First posted with a
	 * one-second delay, so the button shows 59 first. After 60 runs (about 60 s) count hits 0, the
	 * button is restored, isDisable cleared and count reset to 60, and no further run is posted.
	 */
	Runnable runnable=new  Runnable(){  
        public void run() {  
        	count--;
        	if(count==0){
        		btnchecknum.setBackgroundResource(R.drawable.check_bg_icon);
            	btnchecknum.setText("获取验证码");
            	isDisable = false;
            	count = 60;
        	}else{
        		btnchecknum.setText(count+"秒后重发");
                handler.postDelayed(this, 1000); 
        	}
        }
    };

	@AfterViews
	void init() {
		titleName.setText("找回密码");
		btnRight.setVisibility(View.GONE);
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
			proDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending countdown tick so the runnable never touches the button after the
		// activity is destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Click
	void btnLeft() {
		finish();
	}

	@Click
	void btnretrieve() {
		// Checks run in order and the first failure shows a toast and stops; only when all pass is
		// the dialog opened and the request sent.
		if (!ADIWebUtils.isConnect(getApplicationContext())) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
		} else if (ADIWebUtils.nvl(buMobile.getText()).equals("")) {
			ADIWebUtils.showToast(getApplicationContext(),
					"请先输入手机号");
		} else if (ADIWebUtils.nvl(checknum.getText()).equals("")) {
			ADIWebUtils.showToast(getApplicationContext(),
					"请点击获取并输入验证码");
		} else if (ADIWebUtils.nvl(buPassword.getText()).length() < 6 || ADIWebUtils.nvl(buPassword2.getText()).length() < 6) {
			ADIWebUtils.showToast(getApplicationContext(),
					"密码长度应不小于六位");
		} else  if (!ADIWebUtils.nvl(buPassword.getText()).equals(ADIWebUtils.nvl(buPassword2.getText()))) {
			ADIWebUtils.showToast(getApplicationContext(),
					"请保持确实确认密码一致");
		}else if(!ADIWebUtils.regexPwd(ADIWebUtils
				.nvl(buPassword2.getText()))) {
					ADIWebUtils.showToast(getApplicationContext(),
					"请输入长度为6~20的密码");
				} else if (System.currentTimeMillis() - startTime > OUTTIME) {
			ADIWebUtils.showToast(getApplicationContext(),
					"验证码已经超时，请重新获取");
		} else if (ADIWebUtils.nvl(buMobile.getText()).equals(mobilestr)) {
			// the code itself is checked by the server, with the new password
			if (ADIWebUtils.nvl(buPassword.getText()).equals("")
					|| ADIWebUtils.nvl(buPassword2.getText()).equals("")) {
				ADIWebUtils.showToast(getApplicationContext(),
						"请输入密码并输入确认密码");
			} else {
				// The dialog is closed by every callback of registerWS.
				openProgerss("", getString(R.string.loaddialog_txt));
				registerWS();
			}
		} else {
			ADIWebUtils.showToast(
					getApplicationContext(),
					"手机号或验证码不匹配，请重新获取");
		}
	}

	@Click
	void btnchecknum() {
		if (!ADIWebUtils.isConnect(getApplicationContext())) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
		} else {
			String mobile = ADIWebUtils.nvl(buMobile.getText());
			if (mobile.equals("")) {
				ADIWebUtils.showToast(getApplicationContext(), "请先输入手机号");
			} else {
				// Prevents a second SMS request while one is pending or the countdown runs.
				if(!isDisable){
					btnchecknum.setText("获取验证中...");
					getSMSws(mobile);
				}
			}
		}
	}

	private void getSMSws(final String mobile) {
		// Set before the request so a tap before the response arrives is ignored.
		isDisable = true;
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("mobile",mobile);
		param.put("type","1");
		NetworkComm.getInsatance(RetrievePwdActivity.this).requestPost(NetworkConst.PWD_EDIT, param, new MyRequestCallBack() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.d("----responseInfo-------",responseInfo.result);
				Gson gson = new Gson();
				String error = JSONUtils.getString(responseInfo.result,"error","");
				Map<String,Object> result = gson.fromJson(responseInfo.result,Map.class);
				// An empty error field is success; startTime and mobilestr are recorded only here,
				// so a failed request leaves the previous code's state intact.
				if("".equals(error)){
					btnchecknum.setBackgroundColor(getResources().getColor(R.color.jgray));
					handler.postDelayed(runnable, 1000); 
					startTime = System.currentTimeMillis();
					mobilestr = mobile;
				}else if("4".equals(error)){
					ADIWebUtils.showToast(getApplicationContext(),
							"手机号码尚未注册");
					btnchecknum.setText("获取验证码");
					isDisable = false;
				} else {
					ADIWebUtils.showToast(getApplicationContext(),
							"验证码获取失败");
					isDisable = false;
					btnchecknum.setText("获取验证码");
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.e("----msg-------",msg.toString()+"---e---"+e.toString());
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
				isDisable = false;
				btnchecknum.setText("获取验证码");
			}
		});
	}

	void registerWS() {
		Map<String,Object> inputMap = new HashMap<String,Object>();
		String [] properties = new String[] { "condition", "pass" };
		Object [] views = new Object[] { buMobile, buPassword2};
		// Builds the parameters from the names paired with the views; the put of "pass" below
		// replaces any value copied for that key with the MD5 of the confirmation field, which
		// btnretrieve required to equal the first password field.
		Map<String,String> param = BeanParser.copyProperties(inputMap, properties, views);
		param.put("pass", ADIWebUtils.nvl(Md5Encrypt.md5(ADIWebUtils
				.nvl(buPassword2.getText()))));
		param.put("type","1");
		param.put("checknum", ADIWebUtils.nvl(checknum.getText()));
		// only the parameter names are logged, the values include the password hash
		Log.d("----responseInfo-------",param.keySet().toString());
		NetworkComm.getInsatance(RetrievePwdActivity.this).requestPost(NetworkConst.FORGETPASS, param, new MyRequestCallBack() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson = new Gson();
				User user = gson.fromJson(responseInfo.result, User.class);
				Log.d("WsLoginCallback--->", gson.toJson(user) + "");
				// The response is read as a User; an empty error means the password was changed,
				// and the activity finishes.
				if ("".equals(ADIWebUtils.nvl(user.getError()))) {
					ADIWebUtils.showToast(getApplicationContext(),
							"修改成功");
					finish();
					closeDlg();
				} else {
					ADIWebUtils.showToast(getApplicationContext(),
							"修改失败,请重试");
					closeDlg();
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.e("----msg-------",msg.toString()+"---e---"+e.toString());
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
				closeDlg();
			}
		});
	}
}
