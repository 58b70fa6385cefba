/*
 * Shows a push-notification switch set from the cached user's ispush value and sends each switch
 * change to the server. init wires the listener only when a user is cached, so rejectWs always has
 * a user to read. rejectWs opens the progress dialog, posts the user id and the new state, and on
 * a recognised reply writes the new ispush value back into the cached user before closing the
 * screen.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.quatatra.widget.SwitchView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_remind_layout)
public class MyStepRmindActivity extends BaseActivity {
	@ViewById
	TextView titleName, btnLeft, btnRight;
	@ViewById
	SwitchView switchremind;
	User user;
	
	protected ProgressDialog proDialog;
	@AfterViews
	void init() {
		titleName.setText("推送设置");
		btnRight.setVisibility(View.GONE);
		user = getUser(getApplicationContext());
		if(user!=null){
			
			// Only an ispush of 1 turns the switch on; any other value leaves it off.
			int ispush = ADIWebUtils.toInt(user.getIspush());
			// 设置监听器
			switchremind.setOnSwitchChangedListener(new SwitchView.OnSwitchChangedListener() {

				@Override
				public void onSwitchChanged(SwitchView obj, int status) {
					// Statuses other than 1 and 0 send nothing.
					if (status == 1) {// 开启
						rejectWs(1);
					} else if(status==0){// 关闭
						rejectWs(0);
					}
				}
			});
			
			if(ispush==1){
				switchremind.setStatus(true);
			}else{
				switchremind.setStatus(false);
			}
		}
	}

	@Click
	void btnLeft() {
		finish();
	}

	// 修改推送开关，state 1 开启，0 关闭
	void rejectWs(int state) {
		openProgerss("", getResources().getString(R.string.loaddialog_txt));
		Map<String, Object> inputMap = new HashMap<>();

		inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
		// Put as an Integer, 1 to enable or 0 to disable, as passed by the listener.
		inputMap.put("state", state);
		
		NetworkComm.getInsatance(this).requestPost(NetworkConst.CHANGEPUSH_URL, inputMap,

		new MyRequestCallBack() {
			@Override
			public void onFailure(HttpException ex, String text) {
				ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
				closeDlg();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				Log.d("----------------", response.result);
				try {
					String error = JSONUtils.getString(response.result, "error", "");
					// The stored flag comes from the reply's error code, not from the state sent:
					// "0" stores ispush "1" and "2" stores "0". For example, switching off and
					// getting error "2" caches ispush "0". Any other code leaves the cached user
					// unchanged and keeps the screen open.
					if (error.equals("0")) {
						user.setIspush("1");
						// Writing the user back into aCache under "USER" keeps the new flag after
						// this screen closes.
						aCache.put("USER", user);
						Log.d("----0000000------------", user.getIspush()+"<--");
						ADIWebUtils.showToast(getApplicationContext(), JSONUtils.getString(response.result, "infomation", ""));
						finish();
					} else if (error.equals("2")) {
						user.setIspush("0");
						aCache.put("USER", user);
						Log.d("---------22222-------", user.getIspush()+"<--");
						ADIWebUtils.showToast(getApplicationContext(), JSONUtils.getString(response.result, "infomation", ""));
						finish();
					} else {
						ADIWebUtils.showToast(getApplicationContext(), "设置失败，请稍后重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ADIWebUtils.showToast(getApplicationContext(), "设置失败，请稍后重试");
				} finally {
					// Runs for every received reply; onFailure closes the dialog on its own.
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
			proDialog = null;
		}
	}

}
