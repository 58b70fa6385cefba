/*
 * Confirmation screen shown after a successful activity sign-up: it sets its title, hides the
 * right-hand button, and its left button only finishes it.
 */
package com.quatatra.activities;

import android.view.View;
import android.widget.TextView;

import com.quatatra.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_suggest_success)
public class RongSuggestApplySuccessActivity extends BaseActivity {

	@ViewById
	TextView btnLeft, btnRight, titleName;

	@AfterViews
	void init() {
		titleName.setText("活动报名");
		btnRight.setVisibility(View.GONE);
	}

	@Click
	void btnLeft() {
		finish();
	}
}
