package com.quatatra.zxing.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quatatra.R;
import com.quatatra.utils.Log;

import java.io.IOException;

/**
 * Barcode/QR scanner: shows the camera preview, decodes preview frames (NV21) one at a time on a
 * worker thread, and on the first hit stops the preview and shows the decoded text.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private TextView resultText;
	private boolean hasSurface, done, decoding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		((TextView) findViewById(R.id.titleName)).setText("扫一扫");
		findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		resultText = (TextView) findViewById(R.id.result_text);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (done) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			resultText.setText("无法打开相机");
			return;
		}
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CaptureActivity", "preview: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null && !done) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || done) {
			return;
		}
		decoding = true;
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int w = size.width, h = size.height;
		new Thread() {
			@Override
			public void run() {
				String text = null;
				try {
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
					text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
				} catch (Exception e) {
					// no code in this frame (or a frame of another size): wait for the next one
				}
				final String result = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						decoding = false;
						if (result != null) {
							showResult(result);
						}
					}
				});
			}
		}.start();
	}

	private void showResult(String text) {
		done = true;
		resultText.setText(text);
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}
}
