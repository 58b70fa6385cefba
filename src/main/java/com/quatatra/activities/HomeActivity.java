/*
 * Hosts the four main screens as tabs driven by a radio group. After the views are injected, init
 * builds one tab per entry in tabClasss, tagging each with the title at the same index of the
 * tabTitles string array, then maps each radio button to a tab tag. The activity and its TabHost
 * are published through static fields for other screens to use.
 */
package com.quatatra.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.quatatra.R;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.yirongguan.CoffeeListActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_home)
public class HomeActivity  extends TabActivity{
	public static HomeActivity instance = null;
	public static TabHost tabHost;
	@ViewById
	public static RadioGroup main_tab_group; 
	private String[] tabTitles = null; 
	@AfterViews
	void init(){
		ACache aCache = ACache.get(HomeActivity.this);
		tabHost = getTabHost(); 
		instance = this;
		tabTitles = getResources().getStringArray(R.array.tabTitles);
		// Loops over tabClasss, so the tabTitles array must have at least as many entries as there
		// are classes, or the title lookup throws.
		for (int i = 0; i < tabClasss.length; i++) {
			Intent intent = new Intent().setClass(HomeActivity.this, tabClasss[i]);
			TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitles[i]).setContent(intent);
			tabHost.addTab(spec);
		}
		tabHost.setCurrentTabByTag(tabTitles[0]);
		main_tab_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				switch (checkedId) {
				case R.id.main_tab_0:
					tabHost.setCurrentTabByTag(tabTitles[0]);
					break;
				case R.id.main_tab_1:
					tabHost.setCurrentTabByTag(tabTitles[1]);
					break;
				case R.id.main_tab_2:
					tabHost.setCurrentTabByTag(tabTitles[2]);
					break;
				case R.id.main_tab_3:
					tabHost.setCurrentTabByTag(tabTitles[3]);
					break;
				}
			}
		});
		//当点击通知的时候跳转在主页面跳转到我的
		String click = ADIWebUtils.nvl(aCache.getAsString("NOTICE_CLICK"));
		// The flag is removed once used, so a later init opens on the first tab again.
		if(click.equals("TRUE")){
			main_tab_group.check(R.id.main_tab_3);
			aCache.remove("NOTICE_CLICK"); 
		}
	} 
	
	private Class<?>[] tabClasss = { TutorActivity_.class,
			 CoffeeListActivity.class, RongSuggestActivity_.class,
			 MemberActivity_.class};
 
}
