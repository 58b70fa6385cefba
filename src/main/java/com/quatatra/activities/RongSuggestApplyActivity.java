/*
 * Lets a logged-in user sign up for an activity by entering name, phone, company and an optional
 * email, and choosing a join mode with two radio buttons. On submit, btnRight checks the fields
 * and builds a string map of the form values, the mode, the user id and token from the cached USER
 * object, and the activity id from the launching intent. It posts that map to JOIN_ADD. The
 * callbacks open the success screen or show an error, and they share the one progress dialog
 * through openProgerss and closeDlg.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.threepart.pay.Base64;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.BeanParser;
import com.quatatra.utils.Log;
import com.quatatra.widget.AdiEditText;
import com.google.gson.Gson;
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

@EActivity(R.layout.activity_suggest_apply)
public class RongSuggestApplyActivity extends BaseActivity {
	@ViewById
	TextView titleName, btnLeft, btnRight;
	@ViewById
	AdiEditText company, name, mobilePhone, email;
	@ViewById
	RadioGroup radioGroup;
	@ViewById
	RadioButton lineDown;
	ProgressDialog proDialog;
	/**
	 * Join mode sent as joinway: "0" when lineUp is checked and "1" for lineDown. It starts at "1"
	 * because init checks lineDown before the listener is attached, so that first check fires no
	 * callback.
	 */
	String joinway = "1";
	private Bundle bundle;

	@AfterViews
	void init() {
		bundle = getIntent().getExtras();
		titleName.setText("立即参与");
		btnRight.setText("提交");
		lineDown.setChecked(true);
		aCache = ACache.get(this);
		// Only checks made after this point reach the listener, and any checked id other than the
		// two radio ids leaves joinway unchanged.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				switch (checkedId) {
				case R.id.lineUp:
					joinway = "0";
					break;
				case R.id.lineDown:
					joinway = "1";
					break;
				}
			}
		});
	}

	@UiThread
	void openProgerss(String title, String text) {
		// Guarded on null so repeated calls reuse the one dialog; the final false makes it not
		// cancelable, so only closeDlg removes it.
		if (proDialog == null)
			proDialog = ProgressDialog.show(this, title, text, true, false);
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			// Nulling the field lets the next openProgerss create a fresh dialog.
			proDialog = null;
		}
	}

	@Click
	void btnLeft() {
		finish();
	}

	@Click
	void btnRight() {
		// Checks run in order and stop at the first failure, so only one toast shows: name, phone
		// and company must be non-empty, then name and phone must match their patterns. Email is
		// optional and is only format-checked when non-empty.
		if (ADIWebUtils.nvl(name.getText()).equals("")) {
			ADIWebUtils.showToast(getApplicationContext(), "请填写姓名");
			return;
		}
		if (ADIWebUtils.nvl(mobilePhone.getText()).equals("")) {
			ADIWebUtils.showToast(getApplicationContext(), "请填写手机号");
			return;
		}
		if (ADIWebUtils.nvl(company.getText()).equals("")) {
			ADIWebUtils.showToast(getApplicationContext(), "请填写公司名字");
			return;
		}
		if (!ADIWebUtils.regexName(ADIWebUtils.nvl(name.getText()))) {
			ADIWebUtils.showToast(getApplicationContext(),
					"请输入4~24位字母+中文的姓名");
			return;
		}
		if(!ADIWebUtils.regexPhone(ADIWebUtils.nvl(mobilePhone.getText()))){
			ADIWebUtils.showToast(getApplicationContext(), "请输入正确的11位手机号");
			return;
		}
		if (!ADIWebUtils.nvl(email.getText()).equals("") && !ADIWebUtils.regexMail(ADIWebUtils
				.nvl(email.getText()))) {
			ADIWebUtils.showToast(getApplicationContext(),
					"请填写正确的邮箱格式");
			return;
		}
		// The userid and token sent below both come from this cached USER object.
		User user = (User) aCache.getAsObject("USER");
		Map<String, Object> inputMap = new HashMap<String, Object>();
		// Seeds the parameter map from the four input widgets under the key names name, telephone,
		// companyname and eamil. The puts below add joinway, userid, activityid and token, and
		// replace name and companyname.
		Map<String, String> map = BeanParser.copyProperties(
				inputMap,
				new String[] { "name", "telephone","companyname",
						"eamil" },
				new Object[] { name, mobilePhone, company,
						email });
		map.put("joinway", joinway);
		map.put("userid", user.getBuId());
		// The activity id is the "id" extra the detail screen forwards in its bundle.
		map.put("activityid", ADIWebUtils.nvl(bundle.getString("id")));
		map.put("token", user.getValue());
		try {
			// Name and company are sent as Base64 of their UTF-8 bytes. If the encoding throws,
			// the values copied above stay in the map.
			map.put("name", ADIWebUtils.nvl(Base64.encode(ADIWebUtils.nvl(name.getText())
					.getBytes("UTF-8"))));
			map.put("companyname", ADIWebUtils.nvl(Base64.encode(ADIWebUtils.nvl(company.getText())
					.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// log the request without the session token
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.i("----responseInfo-------", logMap.toString());
		// This dialog is closed in every callback branch below.
		openProgerss("", getString(R.string.submiting_txt));
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.JOIN_ADD, map,
				new MyRequestCallBack() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d("----responseInfo-------", responseInfo.result);
						Gson gson = new Gson();
						Map<String, Object> result = gson.fromJson(
								responseInfo.result, Map.class);
						// The JSON reply is read as a generic map and nvl turns its error value
						// into a string for comparison. "0" means signed up: the success screen
						// opens, then the detail screen (if still alive) and this one finish, so
						// going back returns to neither.
						if (ADIWebUtils.nvl(result.get("error")).equals("0")) {
							Intent intent = new Intent();
							intent.setClass(RongSuggestApplyActivity.this,
									RongSuggestApplySuccessActivity_.class);
							startActivity(intent);
							try {
								if (RongSuggestInfoActivity.instance != null)
									RongSuggestInfoActivity.instance.finish();
								RongSuggestApplyActivity.this.finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Error "4" shows error99 and logs out. It must close the dialog
							// itself because the return skips the closeDlg at the end.
							if (ADIWebUtils.nvl(result.get("error")).equals(
									"4")) {
								ADIWebUtils.showToast(
										getApplicationContext(),
										getText(R.string.error99).toString());
								logout(getApplicationContext());
								closeDlg();
								return;
							}
							ADIWebUtils.showToast(getApplicationContext(),
									"活动报名失败，请退出刷新重试");
						}
						// Reached on success and on the generic failure branch.
						closeDlg();
					}

					@Override
					public void onFailure(HttpException e, String msg) {
						// On a network failure the form stays open with its entered values, so the
						// user can submit again.
						Log.e("----msg-------", msg.toString() + "---e---"
								+ e.toString());
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						closeDlg();
					}

				});
	}

}
