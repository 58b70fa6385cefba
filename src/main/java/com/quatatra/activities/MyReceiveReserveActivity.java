/*
 * Hosts four reservation list screens as tabs of one tab host, and keeps a radio group and the
 * title text in step with the selected tab. init adds one tab per activity class and tags each tab
 * with the matching title from a string array. It then picks the start tab from the launch extras
 * and wires the radio group so that each button selects its tab by tag and copies the title.
 */
package com.quatatra.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.utils.ADIWebUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_sendreserve)
public class MyReceiveReserveActivity extends TabActivity{
	public static TabHost tabHost;

	@ViewById TextView titleName;
	@ViewById TextView btnLeft;
	@ViewById TextView btnRight;
	/**
	 * Static so that a child screen can call check on it to switch tabs here;
	 * MyReserveConfirmActivity checks tab02 this way.
	 */
	@ViewById static RadioGroup tab_title_group;
	private String[] tabTitles = null;
	private Class<?>[] tabClasss =  {MyReserveConfirmActivity_.class,MyReservePaymentActivity_.class,MyReserveSuccessActivity_.class,MyReserveFailActivity_.class};
	Bundle bundle = new Bundle();
	@AfterViews
	void init() {
		btnRight.setVisibility(View.GONE);
		tabHost = getTabHost();
		
		bundle = getIntent().getExtras();
		 // 设置选项卡上的标题和内容
		tabTitles = getResources().getStringArray(R.array.inviteProjecttab);
		
		titleName.setText(tabTitles[0]);
        for (int i = 0; i < tabClasss.length; i++)
        {
            Intent intent = new Intent().setClass(this, tabClasss[i]); // 初始化一个显式Intent对象
            // The tag is the title text, so the later lookups by tag rely on the four titles being
            // distinct.
            TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitles[i]).setContent(intent);
            tabHost.addTab(spec);
        }
        int id=0;
        if(bundle != null){
   	        // The yuyuestat extra counts from one: 3 gives index 2, the third tab, while 1 or 0
   	        // give index 0.
   	        id = ADIWebUtils.toInt(bundle.get("yuyuestat"))-1>0?ADIWebUtils.toInt(bundle.get("yuyuestat"))-1:0;
        }
        
        tabHost.setCurrentTabByTag(tabTitles[id]);
        titleName.setText(tabTitles[id]);
		tab_title_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.tab01:
					tabHost.setCurrentTabByTag(tabTitles[0]);
					titleName.setText(tabTitles[0]);
					break;
				case R.id.tab02:
					tabHost.setCurrentTabByTag(tabTitles[1]);
					titleName.setText(tabTitles[1]);
					break;
				case R.id.tab03:
					tabHost.setCurrentTabByTag(tabTitles[2]);
					titleName.setText(tabTitles[2]);
					break;
				case R.id.tab04:
					tabHost.setCurrentTabByTag(tabTitles[3]);
					titleName.setText(tabTitles[3]);
					break;
				}
			}
		});
		// Runs after the listener is set, so checking a button also goes through the listener,
		// which selects the tab and sets the title.
		switch(id){
		case 0:
			tab_title_group.check(R.id.tab01);
			break;
		case 1:
			tab_title_group.check(R.id.tab02);
			break;
		case 2:
			tab_title_group.check(R.id.tab03);
			break;
		case 3:
			tab_title_group.check(R.id.tab04);
			break;
		}
	}

	@Click
	void btnLeft(){
		finish();
	}
}
