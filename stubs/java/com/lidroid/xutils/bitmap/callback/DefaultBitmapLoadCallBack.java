// Replacement for xUtils 2's DefaultBitmapLoadCallBack: puts a loaded bitmap on an ImageView.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class DefaultBitmapLoadCallBack<T extends View> {
	public void onLoadCompleted(T container, String uri, Bitmap bitmap) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		}
	}

	/** No failure image is ever configured, so there is nothing to show here. */
	public void onLoadFailed(T container, String uri, Drawable drawable) {
	}
}
