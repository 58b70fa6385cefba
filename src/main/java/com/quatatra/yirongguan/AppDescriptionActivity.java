/*
 * Shows a fixed usage-instructions image under a title bar. It uses the coffee_description layout,
 * hides the right button and finishes when the left button is tapped.
 */
package com.quatatra.yirongguan;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.activities.BaseActivity;

public class AppDescriptionActivity extends BaseActivity {
	TextView btnLeft,btnRight,titleName;
	ImageView description_img;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coffee_description);
		
		btnLeft=(TextView) findViewById(R.id.btnLeft);
		btnRight=(TextView) findViewById(R.id.btnRight);
		titleName=(TextView) findViewById(R.id.titleName);
		description_img=(ImageView) findViewById(R.id.description_img);
		// init uses the fields just looked up, so it must run after them or it fails with null
		// views.
		init();
	}
	void init(){
		btnRight.setVisibility(View.GONE);
		titleName.setText("使用说明");
		// The image is set in code, so this screen differs from others that share the same layout.
		description_img.setImageResource(R.drawable.quatatra_description);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnLeft();
			}
		});
	}
	void btnLeft(){
		finish();
	}
}
