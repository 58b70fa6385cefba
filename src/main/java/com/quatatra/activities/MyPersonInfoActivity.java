/*
 * Shows the cached user's account, name, mobile number and remote avatar, and lets the user change
 * the avatar or open an editor for the name or the password. The avatar path runs from
 * layout_header to a picker under request 1001. The picker's result code selects a camera file or
 * a gallery URI for crop, which starts the system cropper under CROP_PIC. The crop result is
 * decoded, saved as a PNG named by user id, shown, and sent through callWsUpload. The upload
 * callback stores the returned image name in the cached user. The user field, the reused intent
 * field and the single progress dialog are shared across these callbacks.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.SelectPicPopupWindow;
import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.NetworkComm;
import com.quatatra.threepart.pay.Base64;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_myperson_layout)
public class MyPersonInfoActivity extends BaseActivity {
	
	@ViewById
	TextView btnLeft, btnRight, titleName,account,name,phone;
	@ViewById
	ImageView header_img;
	/**
	 * Loaded in init and reloaded after the name editor returns; the upload callback also writes
	 * the new avatar name into it.
	 */
	User user;
	/**
	 * One Intent reused by both editor launches, so extras put by an earlier launch stay on it for
	 * the next one.
	 */
	Intent intent;
	private BitmapUtils bitmapUtils = null;
	/**
	 * The single upload progress dialog; null means none is showing, which openProgerss and
	 * closeDlg both rely on.
	 */
	protected ProgressDialog proDialog;
	@AfterViews
	void init () {
		titleName.setText("个人资料");
		btnRight.setVisibility(View.GONE);
		user = getUser(getApplicationContext());
		account.setText(user.getBuAccount());
		name.setText(user.getBuName());
		phone.setText(user.getBuMobile());
		
		bitmapUtils = new BitmapUtils(getApplicationContext());
		// The avatar URL is the fixed base URL followed by the user's stored image name; if
		// loading fails, the bundled default header drawable is shown instead.
		bitmapUtils.display(header_img, NetworkConst.PIC_BASE_URL_HEAD+user.getHeaderimage(), new DefaultBitmapLoadCallBack<ImageView>(){
            @Override
            public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
                header_img.setImageResource(R.drawable.header);
            }
		});
		bitmapUtils.clearMemoryCache();
		intent = new Intent();
	}
	@Click
	void btnLeft(){
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	@Click
	void layout_header(){
		// The picker and cropper both work through files under the SD card paths, so the flow does
		// not start without a card.
		if(!ADIWebUtils.ExistSDCard()){
			ADIWebUtils.showToast(getApplicationContext(), "内存卡不存在");
		}else{
			Intent selectPic = new Intent(this, SelectPicPopupWindow.class);
			startActivityForResult(selectPic, 1001);
		}
	}
	@Click
	void layout_code(){
	}
	@Click
	void layout_name(){
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", "修改姓名");
		// TYPE tells the shared update screen which field it edits: "2" is the name here, and "4"
		// is the password below.
		bundle.putString("TYPE", "2");
		// The stored name goes through Base64.decode before it is passed, so the editor starts
		// from the decoded text.
		bundle.putString("VALUE", ADIWebUtils.nvl(Base64.decode(user.getBuName())));
		intent.setClass(this, MyPersonInfoUpdateActivity_.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1001);
	}
	
	@Click
	void layout_phonenum(){
	}
	
	@Click
	void layout_pwd(){
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", "修改密码");
		bundle.putString("TYPE", "4");
		intent.setClass(this, MyPersonInfoUpdateActivity_.class);
		intent.putExtras(bundle);
		// Started without a result request, so finishing the password editor never reaches
		// onActivityResult.
		startActivity(intent);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == 1001 && data != null){
			
			switch (resultCode) {
			// Result code 1 comes back for a camera shot, which is read from the fixed temporary
			// picture file rather than from the returned intent.
			case 1:
				if(data != null){
					File temp = new File(AdvtekConst.PICTURE_TMP_PATH);
					if(temp.exists()){
						crop(Uri.fromFile(temp));
					}else{
						ADIWebUtils.showToast(getApplicationContext(), "图片信息获取失败,请重新选择");
					}
				}
				
				break;
			// Result code 2 carries the chosen gallery image as the data URI, which is cropped
			// directly.
			case 2:
				if(data != null){
					Uri uri = data.getData();
					crop(uri);
				}
				
				break;
			default:
				break;
			}
		}
		// Crop result. If no URI (or no result intent) is returned, read the crop output file first,
		// then fall back to the uncropped camera file, which is shrunk with a limit of 500 to match
		// the crop size.
		if (requestCode == AdvtekConst.CROP_PIC && resultCode == RESULT_OK) {
			Bitmap bm = null;
			try {
				Uri uri = null;
				uri = data == null ? null : data.getData();
				if(uri!=null){
					bm = decodeUriAsBitmap(uri);
				}else{
					File temp = new File(AdvtekConst.PICTURE_TMP_PATH_LIT);
					
					if(!temp.exists()){
						temp = new File(AdvtekConst.PICTURE_TMP_PATH);
						
						if(!temp.exists()){
							ADIWebUtils.showToast(getApplicationContext(), "图片信息获取失败,请重新选择");
							return;
						}else{
							bm = decodeUriAsBitmap(Uri.fromFile(temp));
							bm = ADIWebUtils.comprePicBitmap(bm, 500);
						}
					}else{
						bm = decodeUriAsBitmap(Uri.fromFile(temp));
					}
				}
				
				// The saved file name is the user id plus ".png"; for an id of 42 it is
				// PICTURE_HEAD_PATH followed by "42.png".
				String fn = AdvtekConst.PICTURE_HEAD_PATH+user.getBuId()+".png";
				try {
					// The dialog opens before saving, and the catch below closes it, because a
					// failed save never reaches the upload callback that normally closes it.
					openProgerss("", "上传中");
					ADIWebUtils.saveThePicture(bm, fn);
					header_img.setImageBitmap(bm);
					callWsUpload(fn);
				} catch (Exception e) {
					ADIWebUtils.showToast(getApplicationContext(), "图片保存失败!");
					closeDlg();
					return;
				}
				
			} catch (Exception e) {
				ADIWebUtils.showToast(getApplicationContext(), "请选择正确的图片!");
				return;
			}
		}
		// Only the name editor returns RESULT_OK under 1001. Reload the cached user to show the
		// edited values; with no user cached, getUser asks to log in and the views stay.
		if(requestCode==1001 && resultCode==RESULT_OK){
			user = getUser(getApplicationContext());
			if(user==null)
				return;
			account.setText(user.getBuAccount());
			name.setText(user.getBuName());
			phone.setText(user.getBuMobile());
		}
    }
	/**
	 * 上传头像
	 */
	void callWsUpload(String fn) {
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
		
		NetworkComm.getInsatance(this).requestPictureUpload(queryMap, fn,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						ADIWebUtils.showToast(MyPersonInfoActivity.this,
								"" + getText(R.string.error100));
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						Log.d("join------------", data.result);
						try {
							Gson gson = new Gson();
							String error = JSONUtils.getString(data.result, "error", "");
							// Error "3" and error "1" show the same failure toast; error "4" also
							// logs the user out. The early returns still pass through finally, so
							// every outcome closes the dialog.
							if (error.equals("3")) {
								ADIWebUtils.showToast(getApplicationContext(), "头像上传失败，请稍后重试");
								return;
							} else if (error.equals("4")) {
								ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
								logout(getApplicationContext());
								return;
							}else if (error.equals("1")) {
								ADIWebUtils.showToast(getApplicationContext(), "头像上传失败，请稍后重试");
								return;
							}else if (error.equals("0")) {
								ADIWebUtils.showToast(getApplicationContext(), "上传完成");
								// Only on success is the server's "infomation" value kept as the
								// new image name and the user saved back to the cache under
								// "USER".
								user.setHeaderimage(JSONUtils.getString(data.result, "infomation", ""));
								aCache.put("USER", user);
							} 
						} catch (Exception e) {
							e.printStackTrace();
							ADIWebUtils.showToast(getApplicationContext(), "头像上传失败，请稍后重试");
							return;
						}finally {
							closeDlg();
						}
					}
				});
	}

	/**
	 * This method is used to fetch the bitmap behind the given uri
	 * 
	 * @param uri
	 *            - The image uri.
	 * @return The decoded bitmap, or null if the file is not found.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}
	/*******************************************************************
	 * Starts the system crop activity for a square image
	 ******************************************************************/
	public void crop(Uri uri) {
		// The 1:1 aspect ratio and the 500 by 500 output match the 500 limit used when the
		// uncropped camera file is shrunk on return.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		try {
			File temp = new File(AdvtekConst.PICTURE_TMP_PATH_LIT);
			if(!temp.exists()){
				// mkdirs creates the output path and all its parents as directories, delete then
				// removes only the last one, and createNewFile leaves an empty file there with its
				// parent folders in place.
				temp.mkdirs();
				temp.delete();
				temp.createNewFile();
			}
			// If the file setup throws, EXTRA_OUTPUT is left unset and the cropper still starts;
			// the result handler then falls back to the camera file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
		} catch (IOException e) {
			e.printStackTrace();
		}
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", false);
		startActivityForResult(intent, AdvtekConst.CROP_PIC);
	}
	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}
	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			proDialog.dismiss();
			// Clearing the field lets the next upload open a fresh dialog and makes a second close
			// call do nothing.
			proDialog = null;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through btnLeft, so the caller always gets RESULT_OK, as it would from the
			// title bar button.
			btnLeft();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
