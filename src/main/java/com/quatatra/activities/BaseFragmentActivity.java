/*
 * Portrait-locked base for fragment activities, with shared title and button fields for
 * subclasses; unlike BaseActivity it does not register with the application or report to
 * analytics.
 */
package com.quatatra.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseFragmentActivity extends FragmentActivity { 
	
	protected ImageView btnLeft,btnRight; 
	protected TextView titleName;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
	}
	
}
