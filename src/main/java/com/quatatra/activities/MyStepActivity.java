package com.quatatra.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.AdvtekConst;
import com.quatatra.utils.ADIWebUtils;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Settings screen. It shows the size of the download folder plus the cache folder, clears both on
 * request (but for the cache folder's ACache, the saved login and push binding), and logs out while
 * keeping the push binding keys.
 */
@EActivity(R.layout.activity_my_step_layout)
public class MyStepActivity extends BaseActivity {
	@ViewById
	TextView titleName, btnLeft, btnRight,chsize;
	@ViewById
	ImageView header_img;
	@ViewById
	Button btnlogout;
	
	Intent intent;
	File file = null;
	double sizeall = 0.0d;
	
	@AfterViews
	void init() {
		titleName.setText("设置");
		btnRight.setVisibility(View.GONE);
		intent = new Intent();
		file = new File(AdvtekConst.TSTI_DOWN_PATH);// 获取路径
		// A folder that did not exist is created here and reported as empty without being
		// measured.
		if (!file.exists()) {
			file.mkdirs();
			chsize.setText("0.0KB");
		}else{
			
			// getlist measures a folder's files in hundredths of a KB; the cache folder's ACache is
			// left out, as clearing keeps it. The sum is rounded, then divided by 100.0, so a sum of
			// 1234.0 becomes 1234 and is shown as 12.34KB.
			File cache = getApplicationContext().getCacheDir();
			sizeall = Math.round(ADIWebUtils.getlist(file)+ADIWebUtils.getlist(cache)-ADIWebUtils.getlist(new File(cache, "ACache")))/100.0;
			chsize.setText(sizeall+"KB");
		}
	}

	@Click
	void btnLeft() {
		finish();
	}
	
	
	@Click
	void layout_clear(){
		// This uses the folder set up in init(), so init() must have run first.
		ADIWebUtils.dellist(file);
		for (File c : getApplicationContext().getCacheDir().listFiles()) {
			if (!c.getName().equals("ACache")) {
				ADIWebUtils.dellist(c);
				c.delete();
			}
		}
		// The figure shown is the one measured in init(), not a fresh measurement.
		ADIWebUtils.showToast(getApplicationContext(), "清除了"+sizeall+"KB");
		chsize.setText("0KB");
		
	}
	@Click
	void layout_about(){
		Intent intent = new Intent();
		intent.setClass(this, MyStepAboutActivity_.class);startActivity(intent);
	}
	
	
	
	
	@Click
	void layout_feedback(){
		Intent intent = new Intent();
		intent.setClass(this, MyStepFeedbackActivity_.class);startActivity(intent);
		
	}
	@Click
	void layout_remind(){
		Intent intent = new Intent();
		intent.setClass(this, MyStepRmindActivity_.class);startActivity(intent);
	}
	
	@Click
	void btnlogout(){
		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你确定退出登录吗？")
		       .setCancelable(false)
		       .setPositiveButton("确定",  
		    		   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog,final int id) {
		        	   // These three values must be read before clear() wipes the cache; they are
		        	   // written back afterwards so they survive logout.
		        	   String userIdcs = ADIWebUtils.nvl(aCache.getAsString("userId"));
		        	   String channelIdcs = ADIWebUtils.nvl(aCache.getAsString("channelId"));
		        	   String flagcs = ADIWebUtils.nvl(aCache.getAsString("bind_flag"));
		        	   aCache.clear();
		        	   aCache.put("userId", userIdcs);
		        	   aCache.put("channelId", channelIdcs);
		        	   aCache.put("bind_flag", flagcs);
		        	   EasyRongApplication.closeOther(LoginActivity.instance);
		        		Intent intent = new Intent();
		    			intent.setClass(MyStepActivity.this, LoginActivity_.class);startActivity(intent);
		    			// The login screen is started before this screen is finished, so a screen
		    			// stays visible during the switch.
		    			finish();
		           }
		       })
		       .setNegativeButton("返回", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, final int id) {
		        	   dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
		
		
		
		
	}
}
