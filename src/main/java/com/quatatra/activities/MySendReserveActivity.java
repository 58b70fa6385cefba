/*
 * Hosts four reservation-list activities as tabs in a TabHost, driven by a radio group of four
 * buttons, and opens on the tab named by the yuyuestat extra. Each tab is tagged with its title
 * from the inviteProjecttab string array, so that array, tabClasss and the radio ids tab01 to
 * tab04 must stay in the same order. Leaving by the back key or the left button closes related
 * reservation screens and returns the home screen to its third tab.
 */
package com.quatatra.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
public class MySendReserveActivity extends TabActivity{

	@ViewById
	TextView titleName,btnLeft,btnRight;
	
	
	@ViewById
	static RadioGroup tab_title_group;

	private String[] tabTitles = null;
	public static TabHost tabHost;
	
	/**
	 * Tab content in display order, where index i pairs with tabTitles[i].
	 */
	private Class<?>[] tabClasss = new Class<?>[] { 
			TutorConfirmActivity_.class, 
			TutorPaymentActivity_.class,
			TutorReserveSuccessActivity_.class,
			TutorReserveFailActivity_.class
	};
	
	Bundle bundle = new Bundle();

	
	@AfterViews
	void init(){
		btnRight.setVisibility(View.GONE);
		tabHost = getTabHost();
		
		bundle = this.getIntent().getExtras();
		
		tabTitles = this.getResources().getStringArray(R.array.inviteProjecttab);
	
		titleName.setText(tabTitles[0]);
		for (int i = 0; i < tabClasss.length; i++) {
			Intent intent = new Intent().setClass(this, tabClasss[i]);
			
			
			
			TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitles[i]).setContent(intent);
			tabHost.addTab(spec);
		}	
		
		int id=0;
		if (bundle!=null) {
			 // yuyuestat is 1-based: a value of 3 gives id 2, the third tab. A missing bundle or a
			 // value of 0 or less falls back to the first tab.
			 id=ADIWebUtils.toInt(bundle.get("yuyuestat"))-1;
			 if (id<0) {
				 id=0;
			 }
			 
		}
		tabHost.setCurrentTabByTag(tabTitles[id]);
		titleName.setText(tabTitles[id]);
		
		tab_title_group
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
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
				default:
					break;
				}
			}
		});
		
		// Runs after the listener is set, so the radio group is brought into step with the tab
		// chosen above.
		switch (id) {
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
		default:
			break;
		}
		
	}
	
	@Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		// Back is handled on key-down by btnLeft, and the event is not passed to super, so the
		// default back handling does not run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			btnLeft();
		
			flag=false;
		}else {
			flag=super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	@Click
	void btnLeft(){
		
		try{
			if(AppointmentTimeActivity.instance!=null){
				AppointmentTimeActivity.instance.finish();
			}
			if(TutorReserveActivity.instance!=null){
				TutorReserveActivity.instance.finish();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				HomeActivity.main_tab_group.check(R.id.main_tab_3);
			}catch(Exception err){
				err.printStackTrace();
			}finally{
				// Nested finally blocks make finish run even if closing the other screens or
				// switching the home tab throws.
				finish();
			}
		}
		
		
	}
}
