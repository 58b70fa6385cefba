/*
 * Hosts three tab activities under one TabHost and switches between them from a RadioGroup. init
 * builds one tab per class in tabClasss, using the matching string of the inviteProjecttab array
 * as both tag and label, then maps each radio button id to one of those tags.
 */
package com.quatatra.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.quatatra.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_suggest)
public class MySuggestActivity extends TabActivity {
	@ViewById
	TextView titleName,btnLeft,btnRight;
	@ViewById
	RadioGroup tab_title_group;
	
	private String[] tabTitles = null;
	/**
	 * The order here must match the inviteProjecttab strings and the ids tab01 to tab03; the
	 * string array needs at least three entries or init throws an index error.
	 */
	private Class<?>[] tabClasss = { MySuggestConfirmActivity_.class,
			MySuggestSuccessActivity_.class, MySuggestFailActivity_.class };
	/**
	 * Static, so it is reachable from other classes without this instance.
	 */
	public static TabHost tabHost;

	@AfterViews
	void init() {
		btnRight.setVisibility(View.GONE);
		tabHost = getTabHost();
		tabTitles = getResources().getStringArray(R.array.inviteProjecttab);

		titleName.setText("活动申请");

		for (int i = 0; i < tabClasss.length; i++) {

			Intent intent = new Intent().setClass(MySuggestActivity.this,
					tabClasss[i]);
			TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i])
					.setIndicator(tabTitles[i]).setContent(intent);
			tabHost.addTab(spec);
		}
		// The screen opens on the first tab.
		tabHost.setCurrentTabByTag(tabTitles[0]);
		tab_title_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						switch (checkedId) {
						case R.id.tab01:
							tabHost.setCurrentTabByTag(tabTitles[0]);
							break;
						case R.id.tab02:
							tabHost.setCurrentTabByTag(tabTitles[1]);
							break;
						case R.id.tab03:
							tabHost.setCurrentTabByTag(tabTitles[2]);
							break;

						// Any other id leaves the current tab as it is.
						default:
							break;
						}
					}

				});
	}

	@Click
	void btnLeft() {
        finish();
	}
	
}
