/*
 * Screen that shows a number and one image fetched by name from the base URL. Both values come in
 * the launching intent under PIC_NUMBER and PIC_NAME. Tapping the image opens SavePicPopupWindow
 * with the same name, and the left title button closes the screen.
 */
package com.quatatra.yirongguan;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.activities.BaseActivity;
import com.quatatra.context.NetworkConst;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.quick_response_code_layout)
public class QuickResponseCode extends BaseActivity{

	@ViewById TextView picNumber;
	@ViewById TextView btnLeft;
	@ViewById TextView btnRight;
	@ViewById TextView titleName;
	@ViewById ImageView quickReponseCodeImg;
	
	
	private BitmapUtils bitmapUtils=null;
	private String picName;
	private String number;
	public static final String PIC_NUMBER = "PIC_NUMBER";
	public static final String PIC_NAME = "PIC_NAME";
	
	@AfterViews
	void init(){
		// Either extra may be absent. Without a name the image load is skipped and the view stays
		// as laid out.
		picName = getIntent().getStringExtra(PIC_NAME);
		number = getIntent().getStringExtra(PIC_NUMBER);
		picNumber.setText(number);
		btnRight.setVisibility(View.GONE);
		titleName.setText("我的入场券");
		bitmapUtils = new BitmapUtils(getApplicationContext());
		if(picName!=null){
			bitmapUtils.display(quickReponseCodeImg, NetworkConst.PIC_BASE_URL3+picName,new DefaultBitmapLoadCallBack<ImageView>(){
				public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					// If loading fails, the header drawable is shown in place of the requested
					// image.
					quickReponseCodeImg.setImageResource(R.drawable.header);
				}
			});
		}
	}
	
	@Click
	void btnLeft(){
		finish();
	}
	
	@Click
	void quickReponseCodeImg(){
		// Passes the same name on so the popup downloads the file that is shown here.
		startActivity(new Intent(QuickResponseCode.this, SavePicPopupWindow.class).putExtra(PIC_NAME, picName));	
	}
}
