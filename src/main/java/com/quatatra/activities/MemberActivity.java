/*
 * Shows the member center: after the views are injected it reads the cached user and fills in the
 * name, the mobile number and a head image loaded from the network, with a bundled picture shown
 * when that load fails. Each tappable row starts its own screen. Only the profile screen is
 * started for a result, under request code 1001, so that onActivityResult can redraw the name and
 * picture after an edit. The user field is read again through MenuBaseActivity.getUser in init, in
 * onActivityResult and on every resume, and getUser opens a re-login prompt when no user is
 * cached.
 */
package com.quatatra.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.yirongguan.AppDescriptionActivity;
import com.quatatra.zxing.activity.CaptureActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 父窗口个人中心
 * 
 */

@EActivity(R.layout.activity_member)
public class MemberActivity extends MenuBaseActivity {
	/**
	 * These TextView fields hide the ImageView fields of the same names in MenuBaseActivity, so
	 * injection and init work on these and not on the inherited ones.
	 */
	@ViewById
	TextView btnLeft, btnRight, titleName;
	@ViewById
	LinearLayout  mynotify, receive_project_btn,
			invite_project_btn,reservation_num,mysuggest,barcode,kafeilay,btn_mytime;
	@ViewById
	ImageView headimg;
	@ViewById
	TextView pername,positionadds,	kafeinum;
	@ViewById
	View btn_description;
	
	
	User user;
	/**
	 * Created anew in init and in onActivityResult, and only when a user is cached; otherwise it
	 * stays null.
	 */
	private BitmapUtils bitmapUtils = null;

	@AfterViews
	void init() {
		titleName.setText("会员中心");
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
		user = getUser(getApplicationContext());
		// Without a cached user, getUser has already opened the re-login prompt, and the screen
		// keeps whatever the layout shows.
		if (user != null) {
			bitmapUtils = new BitmapUtils(getApplicationContext());
			pername.setText(ADIWebUtils.nvl(user.getBuName()));
			positionadds.setText(ADIWebUtils.nvl(user.getBuMobile()));
			// The URL is the head-picture base URL followed by the user's header image name; if
			// the load fails, the bundled header drawable is shown instead.
			bitmapUtils.display(headimg, NetworkConst.PIC_BASE_URL_HEAD	+ user.getHeaderimage(),
					new DefaultBitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoadFailed(ImageView container,
								String uri, Drawable drawable) {
							headimg.setImageResource(R.drawable.header);
						}
					});
			bitmapUtils.clearMemoryCache();
			kafeinum.setVisibility(View.GONE);
			
		}

	}

	/**
	 * person info
	 */
	@Click
	void btn_person() {
	
		Intent intent = new Intent();
		intent.setClass(this, MyPersonInfoActivity_.class);
	    // 1001 is the request code that onActivityResult checks before it redraws the profile.
	    startActivityForResult(intent, 1001);
	}

	/**
	 * my suggest
	 */
	@Click
	void mysuggest() {
		Intent intent = new Intent();
		intent.setClass(this, MySuggestActivity_.class);
		startActivity(intent);
	}

	@Click
	void reservation_num() {
		Intent intent = new Intent();
		intent.setClass(this, MyEvaluateActivity_.class);
		startActivity(intent);
	}
	
	
	@Click
	void barcode() {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		startActivity(intent);
	}
	
	@Click
	void mynotify() {
		Intent intent = new Intent();
		intent.setClass(this, MyNotifyActivity_.class);
		startActivity(intent);
	}

	/**
	 * my send
	 */
	@Click
	void receive_project_btn() {
		Intent intent = new Intent();
		intent.setClass(this, MySendReserveActivity_.class);
		startActivity(intent);
	}

	/**
	 * my receive
	 */
	@Click
	void invite_project_btn() {
		Intent intent = new Intent();
		intent.setClass(this, MyReceiveReserveActivity_.class);
		startActivity(intent);
	}

	
	
	
	/**
	 * my coupon
	 */
	@Click
	void btn_mycoupon() {
		Intent intent = new Intent();
		intent.setClass(this, MyCouponActivity_.class);
		startActivity(intent);
	}

	/**
	 * my step
	 */
	@Click
	void btn_mystep() {
		Intent intent = new Intent();
		intent.setClass(this, MyStepActivity_.class);
		startActivity(intent);
	}

	/**
	 * description
	 */
	@Click
	void btn_description() {
		Intent intent = new Intent();
		intent.setClass(this, AppDescriptionActivity.class);
		startActivity(intent);
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the profile screen returning RESULT_OK refreshes the view. The mobile number is not
		// re-read here. With no user cached, getUser shows the re-login dialog and the view stays.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			user = getUser(getApplicationContext());
			if (user == null)
				return;
			bitmapUtils = new BitmapUtils(getApplicationContext());
			pername.setText(ADIWebUtils.nvl(user.getBuName()));
			bitmapUtils.display(headimg, NetworkConst.PIC_BASE_URL_HEAD	+ user.getHeaderimage(),
					new DefaultBitmapLoadCallBack<ImageView>() {
				@Override
				public void onLoadFailed(ImageView container,
						String uri, Drawable drawable) {
					// On failure this first tries a picture stored locally, named after the user
					// id under the head-picture folder, and uses the bundled drawable only when
					// that file is missing.
					String path = AdvtekConst.PICTURE_HEAD_PATH+user.getBuId()+".png";
					File userimg = new File(path);
					if (userimg.exists()) {
						Bitmap bmp = BitmapFactory
								.decodeFile(path);
						headimg.setImageBitmap(bmp);
					} else {
						headimg.setImageResource(R.drawable.header);
					}
				
				}
			});
			bitmapUtils.clearMemoryCache();
		}
	}
	
	@Override
	protected void onResume() {
		// Putting super.onResume in finally means MenuBaseActivity's analytics resume and the
		// super call the framework requires happen on every path.
		try {
			user = getUser(getApplicationContext());
		} catch (Exception e) {
			// a failed user lookup still resumes below
		} finally {
			super.onResume();
		}	
	}
	

}
