/*
 * Serves as the base for the menu screens: it fixes portrait orientation, registers each instance
 * with EasyRongApplication, and gives subclasses a cache-backed user lookup and two re-login
 * prompts. getUser and logout share the builder field as a guard. While it is non-null a prompt is
 * already pending and no second one is built, and every button of either prompt sets it back to
 * null. The back key asks for confirmation before shutting the app down, and onResume and onPause
 * report sessions to Umeng analytics.
 */
package com.quatatra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.model.User;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.umeng.analytics.MobclickAgent;

public class MenuBaseActivity extends Activity {

	protected   TextView titleName;
	protected ImageView  btnLeft ;
	protected ImageView  btnRight;
	protected String param = null;
	protected ACache aCache;
	
	
	
	/**
	 * Set while a re-login prompt from getUser or logout waits for a button; the prompts cannot be
	 * cancelled, so only their buttons clear it.
	 */
	AlertDialog.Builder builder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate so that the screen starts in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		EasyRongApplication.addActivity(this);
		aCache = ACache.get(this);
	}
	/*
	 * 获取用户信息
	 */
	
	protected User getUser(final Context context) {
		aCache = ACache.get(this);
		User user = (User) aCache.getAsObject("USER");
		// A null object and one that nvl turns into an empty string both count as logged out.
		if (user == null || ADIWebUtils.nvl(aCache.getAsObject("USER")).equals("")) {
			// A prompt is already open, so the method returns null without stacking a second
			// dialog.
			if (builder != null) {
				return null;
			} else {
				builder = new AlertDialog.Builder(this);
				builder.setMessage("是否重新登录？").setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Confirm calls closeOther with the login instance, opens the
								// login screen and finishes this screen.
								EasyRongApplication.closeOther(LoginActivity.instance);
								Intent intent = new Intent();
								intent.setClass(context, LoginActivity_.class);
								startActivity(intent);
								finish();
								builder = null;
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								builder = null;
								// Cancel leaves no user cached and checks main_tab_0 in
								// HomeActivity's tab group, so that group must exist by then.
								HomeActivity.main_tab_group.check(R.id.main_tab_0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return null;
			}
		}
		return user;
	}
	/*
	 * 强制退出
	 */
	
	protected void logout(final Context context) {
		// Uses the same guard as getUser: when a prompt is already pending, nothing happens.
		if(builder!=null){
		}else{
			builder = new AlertDialog.Builder(this);
			builder.setMessage("是否重新登录？").setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EasyRongApplication.closeOther(LoginActivity.instance);
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity_.class);
							startActivity(intent);
							finish();
							builder = null;
						}
					}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							builder = null;
							// Unlike the prompt in getUser, the negative choice here calls
							// EasyRongApplication.exit rather than switching tabs.
							EasyRongApplication.exit();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	
	/*
	 * 监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This builder is local and separate from the field, so this prompt ignores the
			// re-login guard and can appear alongside a re-login prompt.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("你确定退出吗？")
					.setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try {
										dialog.cancel();
										MenuBaseActivity.this.finish();
										LoginActivity.instance.finish();
										EasyRongApplication.exit();
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// System.exit in finally ends the process even if
										// finishing the login screen or exit throws.
										System.exit(0);
									}
								}
							})
					.setNegativeButton("返回", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

			// Returning true consumes the back key, so the default handling does not finish the
			// activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	 
		// Paired with the call in onPause so that Umeng analytics can measure each visible
		// session.
		MobclickAgent.onResume(this);
	  
	}

	@Override
	protected void onPause() {
		super.onPause();
	 
		MobclickAgent.onPause(this);
	  
	}

	
	
}
