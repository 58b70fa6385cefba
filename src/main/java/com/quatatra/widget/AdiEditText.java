package com.quatatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field, declared in layouts; behaves as a plain EditText.
 */
public class AdiEditText extends EditText {

	public AdiEditText(Context context) {
		super(context);
	}

	public AdiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
