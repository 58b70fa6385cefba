package com.quatatra.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.quatatra.R;
import com.quatatra.context.AdvtekConst;

import java.io.File;

/**
 * Bottom panel for choosing a head picture. Answers result code 1 when a photo was taken into
 * AdvtekConst.PICTURE_TMP_PATH, 2 with the picked image's Uri as data; a tap outside cancels.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	private static final int TAKE_PHOTO = 1, PICK_PHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_popup_pic);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		// The panel takes its own touches, so only taps outside it reach onTouchEvent.
		findViewById(R.id.pop_layout).setClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			File temp = new File(AdvtekConst.PICTURE_TMP_PATH);
			temp.getParentFile().mkdirs();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
			startActivityForResult(camera, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			Intent gallery = new Intent(Intent.ACTION_PICK, null);
			gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(gallery, PICK_PHOTO);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == TAKE_PHOTO) {
				setResult(1, new Intent());
			} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
				setResult(2, new Intent().setData(data.getData()));
			}
		}
		finish();
	}
}
