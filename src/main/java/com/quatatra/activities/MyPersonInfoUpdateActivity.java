/*
 * Edits one field of the cached user (name, password or mobile number), chosen by the TYPE extra
 * "2", "4" or "1", which also picks the layout that init shows. btncommit sends the matching
 * checker through a chain of input checks that each stop with a toast. If all pass, registerWS or
 * registerWSPass posts to the server, and on error "0" the User is updated, stored in aCache under
 * "USER", and the activity finishes with RESULT_OK. A phone change needs btnchecknum first:
 * getSMSws records mobilestr and startTime and starts the countdown runnable, and checkWsPhone
 * later checks against them. openProgerss and closeDlg share one progress dialog between requests.
 */
package com.quatatra.activities;

import static com.quatatra.utils.ADIWebUtils.nvl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.quatatra.utils.Md5Encrypt;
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

/**
 * 个人信息修改界面
 */
@EActivity(R.layout.activity_person_update_layout)
public class MyPersonInfoUpdateActivity extends BaseActivity
{
	
	/**
	 * Intent extras read in init; when absent, init shows a toast and finishes before any layout
	 * is chosen.
	 */
	private Bundle bundle = null;
	@ViewById
	TextView titleName, btnRight, btnLeft;
	@ViewById
	LinearLayout layout_phone, layout_code, layout_pwd, layout_name;

	@ViewById
	AdiEditText name, pwdold, pwd, pwd2, phonenum, checknum;

	/**
	 * Loaded once in init. The checks compare input against it, and the success callbacks change
	 * it and write it back to aCache.
	 */
	User user;
	// 类型，修改姓名密码手机
	String type = "";
	/**
	 * Set only after a successful SMS fetch. checkWsPhone accepts only this exact number, so
	 * editing the number after fetching makes the user request a new code.
	 */
	String mobilestr;
	long startTime = 0;
	/**
	 * 1000 * 60 * 4 = 240000 ms, four minutes from startTime. While startTime is still 0 (no code
	 * fetched), now minus 0 always exceeds it, so checkWsPhone rejects a typed code as timed out.
	 */
	long OUTTIME = 1000 * 60 * 4;
	// 获取验证码按钮是否禁用
	boolean isDisable = false;

	@ViewById
	ImageView header_img;

	@ViewById
	Button btnchecknum;
	/**
	 * Seconds left on the resend countdown. It goes back to 60 when the countdown ends.
	 */
	int count = 60;
	Handler handler = new Handler();
	Runnable runnable = new Runnable()
	{
		// Runs once per second: the label reads 59, 58 … 1, then at 0 the button is restored and
		// isDisable is cleared so a new code can be requested. It reposts itself only while count
		// is above zero.
		public void run()
		{
			count--;
			if (count == 0)
			{
				btnchecknum.setBackgroundResource(R.drawable.check_bg_icon);
				btnchecknum.setText("获取验证码");
				isDisable = false;
				count = 60;
			}
			else
			{
				btnchecknum.setText(count + "秒后重发");
				handler.postDelayed(this, 1000);
			}
		}
	};

	@AfterViews
	void init()
	{
		btnRight.setVisibility(View.GONE);
		bundle = this.getIntent().getExtras();
		user = getUser(getApplicationContext());
		if (bundle == null)
		{
			ADIWebUtils.showToast(getApplicationContext(), "获取信息失败！请重试");
			this.finish();
		}
		else
		{
			// A missing or empty TITLE falls back to the default title.
			titleName.setText(nvl(bundle.get("TITLE")).equals("") ? "修改资料" : nvl(bundle.get("TITLE")));
			type = nvl(bundle.get("TYPE"));
			if (type.equals("2"))
			{
				layout_name.setVisibility(View.VISIBLE);
			}
			else if (type.equals("4"))
			{
				layout_pwd.setVisibility(View.VISIBLE);
			}
			else if (type.equals("1"))
			{
				layout_phone.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Drops a pending countdown tick so it cannot touch btnchecknum after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Click
	void btnLeft()
	{
		Intent intent = new Intent();
		// RESULT_OK is returned even when the user leaves without saving, so the caller cannot
		// tell a save from a back press.
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	@Click
	void btncommit()
	{
		if (type.equals("2"))
		{
			checkWsName();
		}
		else if (type.equals("4"))
		{
			checkWsPwd();
		}
		else if (type.equals("1"))
		{
			checkWsPhone();
		}
	}

	/**
	 * 检查名字是否符合规范
	 */
	void checkWsName()
	{
		if (nvl(name.getText()).trim().equals(""))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请输入要修改的姓名");
		}
		else if (!ADIWebUtils.regexName(nvl(name.getText()).trim()))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请输入2~24位字母+中文的姓名");
		}
		else
		{
			// An unchanged name finishes without a request and without setResult, so the caller
			// gets Android's default RESULT_CANCELED.
			if (nvl(name.getText()).trim().equals(nvl(user.getBuName())))
			{
				this.finish();
			}
			else
			{
				String newName = nvl(name.getText()).trim();
				try
				{
					// The name is sent as Base64 of its UTF-8 bytes. UTF-8 is always supported by
					// Java, so the catch only prints.
					registerWS(nvl(Base64.encode(newName.getBytes("UTF-8"))), "2");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 检查密码是否合法并提交服务端
	 */
	void checkWsPwd()
	{
		if (nvl(pwdold.getText()).equals(""))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请输入旧密码");
		}
		else if (!nvl(user.getPassword()).equals(nvl(Md5Encrypt.md5(nvl(pwdold.getText())))))
		{
			ADIWebUtils.showToast(getApplicationContext(), "原密码验证失败,请重新输入");
		}
		else if (nvl(pwd.getText()).equals("") || nvl(pwd2.getText()).equals(""))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请输入新密码并确认密码");
		}
		else if (!nvl(pwd.getText()).equals(nvl(pwd2.getText())))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请确认两次输入的新密码一致");
		}
		else if (nvl(pwd2.getText()).length() < 6)
		{
			ADIWebUtils.showToast(getApplicationContext(), "密码长度应不小于六位");
		}
		else if (nvl(pwdold.getText()).equals(nvl(pwd2.getText())))
		{
			ADIWebUtils.showToast(getApplicationContext(), "新密码和旧密码不能一样");
		}
		else if (!ADIWebUtils.regexPwd(nvl(pwd2.getText())))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请输入长度为6~20的密码");
		}
		else
		{
			// Both passwords go out as Md5Encrypt.md5 hashes, matching the form kept in the cached
			// User.
			registerWSPass(nvl(Md5Encrypt.md5(nvl(pwdold.getText()))), Md5Encrypt.md5(nvl(pwd2.getText())));
		}
	}

	/**
	 * 向服务端提交修改密码
	 */
	void registerWSPass(String oldpass, String pass)
	{
		// Opened before the post. Both callbacks close it, so no path leaves it showing.
		openProgerss("", getString(R.string.loaddialog_txt));
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userid", user.getBuId());
		param.put("oldpass", oldpass);
		param.put("token", user.getValue());
		param.put("pass", pass);
		// Only the parameter names are logged, not their values.
		Log.d("----responseInfo-------", param.keySet().toString());
		NetworkComm.getInsatance(this).requestPost(NetworkConst.USER_EDIT_PWD, param, new MyRequestCallBack()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				try
				{
					Log.d("----responseInfo-------", responseInfo.result);
					Gson gson = new Gson();
					Map<String, Object> result = gson.fromJson(responseInfo.result, Map.class);
					if (nvl(result.get("error")).equals("0"))
					{
						ADIWebUtils.showToast(getApplicationContext(), "修改成功");
						// pwd equals pwd2 at this point, so either gives the new stored hash.
						user.setPassword(nvl(Md5Encrypt.md5(nvl(pwd.getText()))));
						aCache.put("USER", user);
						Intent intent = new Intent();
						MyPersonInfoUpdateActivity.this.setResult(Activity.RESULT_OK, intent);
						finish();
					}
					else if (nvl(result.get("error")).equals("3"))
					{
						ADIWebUtils.showToast(getApplicationContext(), "请添加完整信息");
					}
					else if (nvl(result.get("error")).equals("2"))
					{
						ADIWebUtils.showToast(getApplicationContext(), "初始密码错误");
					}
					else if (nvl(result.get("error")).equals("4"))
					{
						ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
						// Error "4" shows error99 and also logs the user out.
						logout(getApplicationContext());
					}
					else
					{
						ADIWebUtils.showToast(getApplicationContext(), "修改失败，请退出重试");
					}
				}
				catch (Exception e)
				{
					ADIWebUtils.showToast(getApplicationContext(), "修改失败，请退出重试");
				}
				finally
				{
					// Runs after every branch, including parse exceptions, so the dialog always
					// closes.
					closeDlg();
				}
			}

			@Override
			public void onFailure(HttpException e, String msg)
			{
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
				closeDlg();
			}
		});
	}

	/**
	 * 检查手机号和验证码并提交服务端
	 */
	void checkWsPhone()
	{
		if (nvl(phonenum.getText()).equals(""))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请输入要更换的手机号");
		}
		else if (nvl(phonenum.getText()).equals(nvl(user.getBuMobile())))
		{
			ADIWebUtils.showToast(getApplicationContext(), "手机号号码没有改变");
		}
		else if (nvl(checknum.getText()).equals(""))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请点击获取并输入验证码");
		}
		else if (System.currentTimeMillis() - startTime > OUTTIME)
		{
			ADIWebUtils.showToast(getApplicationContext(), "验证码已经超时，请重新获取");
		}
		else if (nvl(phonenum.getText()).equals(mobilestr))
		{
			// the code itself is checked by the server, with the change
			openProgerss("", getString(R.string.loaddialog_txt));
			registerWS(nvl(phonenum.getText()), "1");
		}
		else
		{
			ADIWebUtils.showToast(getApplicationContext(), "手机号或验证码不匹配，请重新获取");
		}
	}

	/**
	 * 向服务端提交修改的资料
	 */
	void registerWS(String condition, final String type)
	{
		openProgerss("", getString(R.string.loaddialog_txt));
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userid", user.getBuId());
		param.put("condition", condition);
		param.put("token", user.getValue());
		param.put("type", type);
		// The checknum field value goes out for every type.
		param.put("checknum", nvl(checknum.getText()));
		Log.d("----responseInfo-------", param.keySet().toString());
		NetworkComm.getInsatance(this).requestPost(NetworkConst.USER_EDIT, param, new MyRequestCallBack()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				try
				{
					Log.d("----responseInfo-------", responseInfo.result);
					Gson gson = new Gson();
					Map<String, Object> result = gson.fromJson(responseInfo.result, Map.class);
					if (nvl(result.get("error")).equals("0"))
					{
						ADIWebUtils.showToast(getApplicationContext(), "修改成功");
						// This type is the method parameter, not the field. It picks which User
						// field to copy from the current input before caching.
						if (type.equals("2"))
						{
							user.setBuName(nvl(name.getText()).trim());
						}
						else if (type.equals("1"))
						{
							user.setBuMobile(nvl(phonenum.getText()));
						}
						if (type.equals("4"))
						{
							user.setPassword(nvl(Md5Encrypt.md5(nvl(pwd.getText()))));
						}
						aCache.put("USER", user);
						Intent intent = new Intent();
						MyPersonInfoUpdateActivity.this.setResult(Activity.RESULT_OK, intent);
						finish();
					}
					else if (nvl(result.get("error")).equals("3"))
					{
						ADIWebUtils.showToast(getApplicationContext(), "修改失败，请退出重试");
					}
					else if (nvl(result.get("error")).equals("4"))
					{
						ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
						logout(getApplicationContext());
					}
					else
					{
						ADIWebUtils.showToast(getApplicationContext(), "修改失败，请退出重试");
					}
				}
				catch (Exception e)
				{
					ADIWebUtils.showToast(getApplicationContext(), "修改失败，请退出重试");
				}
				finally
				{
					closeDlg();
				}
			}

			@Override
			public void onFailure(HttpException e, String msg)
			{
				Log.e("----msg-------", msg.toString() + "---e---" + e.toString());
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
				closeDlg();
			}
		});
	}

	@Click
	void btnchecknum()
	{
		// Both empty and unchanged numbers are refused here before any SMS request is made.
		String mobile = nvl(phonenum.getText());
		if (mobile.equals(""))
		{
			ADIWebUtils.showToast(getApplicationContext(), "请先输入手机号");
		}
		else if (nvl(phonenum.getText()).equals(nvl(user.getBuMobile())))
		{
			ADIWebUtils.showToast(getApplicationContext(), "手机号号码没有改变");
		}
		else if (!isDisable)
		{
			btnchecknum.setText("获取验证码中...");
			getSMSws(mobile);
		}
	}

	// 发送短信
	private void getSMSws(final String mobile)
	{
		// Set before the request so repeated taps send nothing. Every failure path below clears
		// it, and only the countdown clears it after success.
		isDisable = true;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", mobile);
		param.put("type", user.getBuUserType());

		NetworkComm.getInsatance(this).requestPost(NetworkConst.SMS_FETCH, param, new MyRequestCallBack()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				try
				{
					Log.d("----responseInfo-------", responseInfo.result);
					Gson gson = new Gson();
					// This call treats an empty or missing error value as success, unlike the
					// other requests, which expect "0".
					String error = JSONUtils.getString(responseInfo.result, "error", "");
					Map<String, Object> result = gson.fromJson(responseInfo.result, Map.class);

					if ("".equals(error))
					{
						btnchecknum.setBackgroundColor(getResources().getColor(R.color.jgray));
						// The first tick comes a second later, and startTime and mobilestr are set
						// only on this branch.
						handler.postDelayed(runnable, 1000);
						startTime = System.currentTimeMillis();
						mobilestr = mobile;
					}
					else if ("4".equals(error))
					{
						// Error "4" gets its own message. Other errors fall to the generic one
						// below.
						ADIWebUtils.showToast(getApplicationContext(), "手机号码尚未注册");
						btnchecknum.setText("获取验证码");
						isDisable = false;
					}
					else
					{
						ADIWebUtils.showToast(getApplicationContext(), "验证码获取失败");
						isDisable = false;
						btnchecknum.setText("获取验证码");
					}
				}
				catch (Exception e)
				{
					ADIWebUtils.showToast(getApplicationContext(), "验证获取失败");
					btnchecknum.setText("获取验证码");
					isDisable = false;
				}
			}

			@Override
			public void onFailure(HttpException e, String msg)
			{
				Log.e("----msg-------", msg.toString() + "---e---" + e.toString());
				ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
				btnchecknum.setText("获取验证码");
				isDisable = false;
			}
		});
	}

	ProgressDialog proDialog;

	@UiThread
	void openProgerss(String title, String msg)
	{
		// Only one dialog at a time: further calls do nothing until closeDlg clears proDialog.
		if (proDialog == null)
		{
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}

	@UiThread
	void closeDlg()
	{
		if (proDialog != null)
		{
			proDialog.dismiss();
			// Cleared so that the next openProgerss creates a new dialog.
			proDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Back goes through btnLeft, so it also sets RESULT_OK and finishes. handled stays false
		// for it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			btnLeft();
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
