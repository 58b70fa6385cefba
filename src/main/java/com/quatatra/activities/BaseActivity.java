/*
 * Base for portrait-only activities that registers each instance with the application's activity
 * list, reports resume and pause to the analytics agent, and gates screens on a cached login.
 * getUser reads the "USER" object from ACache and, when it is absent, shows one modal prompt that
 * either opens the login screen or closes this activity. logout shows a similar prompt whose
 * second button exits the application. Both prompts share the builder field, so only one prompt
 * can be pending per activity until one of its buttons clears the field.
 */
package com.quatatra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.model.User;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

	protected ACache aCache; 
	protected TextView titleName;
	protected ImageView btnLeft,btnRight;
	/**
	 * Non-null while a prompt is showing; getUser and logout return early on it, so repeated calls
	 * do not stack dialogs.
	 */
	AlertDialog.Builder builder=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the superclass runs, so every subclass is locked to portrait from the start.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		EasyRongApplication.addActivity(this);
		aCache = ACache.get(this);
	}

	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}




	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}




	/**
	 *	获取用户信息
	 */
	protected User getUser(final Context context){
		aCache = ACache.get(this);
		User user = (User)aCache.getAsObject("USER");
		if (user==null||ADIWebUtils.nvl(aCache.getAsObject("USER")).equals("")) { 
			// While a prompt is already open this returns null without a second dialog, so callers
			// must always handle a null user.
			if(builder!=null)
				return null;
			builder = new AlertDialog.Builder(this);
			builder.setMessage("是否登录？").setCancelable(false)
					.setPositiveButton("登录", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				        	// Asks the application to close the other activities, keeping
				        	// LoginActivity.instance, then opens the login screen and finishes
				        	// this activity.
				        	EasyRongApplication.closeOther(LoginActivity.instance);  
				        	Intent intent = new Intent();
							intent.setClass(context, LoginActivity_.class);
							startActivity(intent);  
							finish();
							builder=null;
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							builder=null;
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show(); 
			return null;
		} 
		return user;
	}
	
	protected void logout(final  Context context){
		if(builder!=null)
			return ;
		builder = new AlertDialog.Builder(this);
		builder.setMessage("是否重新登录？").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			        	EasyRongApplication.closeOther(LoginActivity.instance);  
			        	Intent intent = new Intent();
						intent.setClass(context, LoginActivity_.class);
						startActivity(intent);  
						finish();
						builder=null;
					}
				}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						builder=null;
						EasyRongApplication.exit();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
}
