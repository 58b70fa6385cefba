/*
 * Popup-style activity that offers to save the image named by the PIC_NAME extra. The save button
 * downloads the image from the base URL into a local folder, registers it with the media store,
 * asks the media scanner to index the file, and then closes. The second button is relabeled as
 * cancel and only closes, and the third button is hidden. Touches that reach the activity outside
 * the popup layout close it as well.
 */
package com.quatatra.yirongguan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatatra.R;
import com.quatatra.activities.BaseActivity;
import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.ADIWebUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileNotFoundException;

public class SavePicPopupWindow extends BaseActivity implements View.OnClickListener {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private LinearLayout layout;
	Uri imageUri;
	/**
	 * Static, so every instance shares one HttpUtils configured with the network timeout.
	 */
	private static HttpUtils http = new HttpUtils(NetworkConst.TIME_OUT);
	String picName;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_popup_pic);
		
		intent = getIntent();
		picName = intent.getStringExtra("PIC_NAME");

		btn_take_photo = (Button) this.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) this.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		btn_cancel.setVisibility(View.GONE);
		btn_pick_photo.setText("取消");
		btn_take_photo.setText("保存到手机");

		// 添加选择窗口范围监听可以优先获取触点，即不再执行onTouchEvent()函数，点击其他地方时执行onTouchEvent()函数销毁Activity
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：可点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
			}
		});

		// 添加按钮监听
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}

	// 实现onTouchEvent触屏函数但点击屏幕时销毁本Activity
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// The local target path is the download folder plus the same name used in the URL, so
			// the saved file keeps the server's file name.
			http.download(NetworkConst.PIC_BASE_URL3+picName, AdvtekConst.EASYRONG_DOWN_PATH+picName, new RequestCallBack<File>() {
				
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					ADIWebUtils.showToast(getApplicationContext(), "文件已保存："+AdvtekConst.EASYRONG_DOWN_PATH+picName);
					try {
						// Adds the file to the system gallery. A missing file is only logged here,
						// and by then the success toast above has already been shown.
						MediaStore.Images.Media.insertImage(getContentResolver(),AdvtekConst.EASYRONG_DOWN_PATH+picName, picName, null);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// The scan broadcast uses a file URI built from the saved path, so the picture
					// shows up in media apps.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+AdvtekConst.EASYRONG_DOWN_PATH+picName)));
					finish();
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// On failure, shows the error99 string and closes without saving.
					ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
					finish();
				}
			});
			break;

		case R.id.btn_pick_photo:
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}
}
