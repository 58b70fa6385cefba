/*
 * Shows a first-launch guide as three full-screen images in a ViewPager. onCreate asks
 * checkLoading whether the stored version name differs from the installed one. If it does not, the
 * activity goes straight to login; otherwise the user swipes through the images, and tapping the
 * last one opens login.
 */
package com.quatatra.loading;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.quatatra.R;
import com.quatatra.activities.BaseActivity;
import com.quatatra.activities.LoginActivity_;
import com.quatatra.utils.ADIWebUtils;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends BaseActivity {

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private List<ImageView> viewList;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.loading);

		// Calling finish() inside switchToLogin does not return from onCreate, so the pager below
		// is still built before the activity closes.
		if (!checkLoading()) {
			switchToLogin();
		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter reads viewList, which is filled after this point but before setAdapter, so
		// instantiateItem always finds three views.
		mPagerAdapter = new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(viewList.get(position));
				return viewList.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				// Fixed at 3 to match the three ImageViews created in the loop below.
				return 3;
			}
		};
		viewList = new ArrayList<ImageView>();
		for (int i = 0; i < 3; i++) {
			ImageView im = new ImageView(this);
			im.setScaleType(ScaleType.FIT_XY);
			viewList.add(im);
		}
		viewList.get(0).setImageResource(R.drawable.loading1);
		viewList.get(1).setImageResource(R.drawable.loading2);
		viewList.get(2).setImageResource(R.drawable.loading3);
		// Only the last page is clickable, so the user reaches login by swiping to the end.
		viewList.get(2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				switchToLogin();
			}
		});

		mViewPager.setAdapter(mPagerAdapter);
	}

	private void switchToLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity_.class);
		this.startActivity(intent);
		// Finishing removes the guide from the back stack, so pressing Back in login does not
		// return here.
		this.finish();
	}

	// Returns true when the stored version differs from the current one, i.e. the guide should be shown
	private boolean checkLoading() {

		boolean flag = false;
		String currentVer = ADIWebUtils.getVerName(this.getApplicationContext());
		SharedPreferences prefs = this.getSharedPreferences("area_select", MODE_PRIVATE);
		String ver = prefs.getString("ver", "");
		// For example, a stored "1.0" and an installed "1.1" save "1.1" and return true, and the
		// next launch finds them equal and returns false. commit() writes synchronously before the
		// result is returned.
		if (ver.equals("") || !ver.equals(currentVer)) {
			prefs.edit().putString("ver", currentVer).commit();
			flag = true;
		} 

		return flag;
	}
}
