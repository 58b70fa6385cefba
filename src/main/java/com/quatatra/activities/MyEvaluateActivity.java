/*
 * Builds a tab screen with one tab per activity class in tabClasss, tagged and labelled by the
 * evaluatetab string array. A radio group switches between the tabs and copies the chosen title
 * into the header. The tab host and radio group sit in static fields, which onDestroy clears.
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

@EActivity(R.layout.activity_my_evaluate)
public class MyEvaluateActivity extends TabActivity {

	@ViewById
	TextView titleName,btnLeft,btnRight;
	@ViewById
	static RadioGroup tab_title_group;
	public static TabHost tabHost;

	// 总共两个tab
	private String[] tabTitles = null;
	private Class<?>[] tabClasss = { MyEvaluateWaitActivity_.class, MyEvaluateAlreadyActivity_.class };

	@AfterViews
	void init() {
		btnRight.setVisibility(View.GONE);
		tabHost = getTabHost();
		tabTitles = getResources().getStringArray(R.array.evaluatetab);
		titleName.setText("我的评价");
		// Classes and titles are matched by index, so the string array needs at least as many
		// entries as tabClasss.
		for (int i = 0; i < tabClasss.length; i++) {
			Intent intent = new Intent().setClass(this, tabClasss[i]);
			@SuppressWarnings("deprecation")
			TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitles[i])
					.setContent(intent);
			tabHost.addTab(spec);
		}
		// 默认显示第一个切换卡
		tabHost.setCurrentTabByTag(tabTitles[0]);
		tab_title_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Only the two known button ids switch tabs; any other id leaves the
						// current tab as it is.
						switch (checkedId) {
						case R.id.tab01:
							tabHost.setCurrentTabByTag(tabTitles[0]);
							titleName.setText(tabTitles[0]);
							break;
						case R.id.tab02:
							tabHost.setCurrentTabByTag(tabTitles[1]);
							titleName.setText(tabTitles[1]);
							break;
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

	@Override
	protected void onDestroy() {
		// The static views would keep this finished screen alive.
		if (tabHost == getTabHost()) {
			tab_title_group = null;
			tabHost = null;
		}
		super.onDestroy();
	}

}
