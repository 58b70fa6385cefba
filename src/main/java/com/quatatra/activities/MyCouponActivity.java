/*
 * Hosts the coffee coupon screen as a TabActivity with two tabs, which embed
 * MyCouponUnUseActivity_ and MyCouponUseActivity_. The tab titles come from R.array.coupontab and
 * also serve as tab tags, so they must be distinct. A RadioGroup drives tab changes, and the
 * starting tab is chosen from an optional extra.
 */
package com.quatatra.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.yirongguan.CoffeeDescritionActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 咖啡id
 */
@EActivity(R.layout.activity_my_coupon)
public class MyCouponActivity extends TabActivity{
	@ViewById
	TextView btnLeft, btnRight, titleName;
	@ViewById
	RadioGroup tab_title_group;
	
	public static TabHost tabHost = null;
	private String[] tabTitles = null;
	/**
	 * Indexed in step with tabTitles, so the titles array needs at least as many entries as this
	 * array.
	 */
	private Class<?>[] tabClasss = { MyCouponUnUseActivity_.class,MyCouponUseActivity_.class};
	Bundle bundle = new  Bundle();
	
	@AfterViews
	void init() {
		btnRight.setText("说明");
		// Clears the button's drawables so that only the text shows.
		btnRight.setCompoundDrawables(null, null, null, null);
		tabHost = getTabHost();
		bundle = this.getIntent().getExtras();
		tabTitles = getResources().getStringArray(R.array.coupontab);
		titleName.setText("咖啡券");
		
		
		for (int i = 0; i < tabClasss.length; i++) {
			Intent intent = new Intent().setClass(this, tabClasss[i]);
			TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i])
					.setIndicator(tabTitles[i]).setContent(intent);
			tabHost.addTab(spec);
		}
		
		int curid = 0;
		if (bundle != null) {
			// Example: yuyuestat 6 gives tab 1, the MyCouponUseActivity_ tab, while 5 or less is
			// clamped to tab 0; with no extras the first tab stays.
			curid = ADIWebUtils.toInt(bundle.get("yuyuestat")) - 5;
			curid = curid < 0 ? 0 : curid;
		}
	
		tabHost.setCurrentTabByTag(tabTitles[curid]);
		tab_title_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.tab01:
							tabHost.setCurrentTabByTag(tabTitles[0]);
							break;
						case R.id.tab02:
							tabHost.setCurrentTabByTag(tabTitles[1]);
							break;

						}
					}
				});
	
		// Checking the matching radio button keeps the buttons in step with the tab; because the
		// listener is already set, this can also fire it, which selects the same tab again.
		switch (curid) {
		case 0:
			tab_title_group.check(R.id.tab01);
			break;
		case 1:
			tab_title_group.check(R.id.tab02);
			break;
		}
	}	
		@Click
		void btnLeft() {
			finish();
		}	
		@Click
		void btnRight() {
			Intent intent = new Intent();
			intent.setClass(this, CoffeeDescritionActivity.class);
			startActivity(intent);
		}	
	
	
}
