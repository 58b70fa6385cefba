// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {
	int fontSize;
	int fontColor;
	String text;
	LatLng position;

	public TextOptions fontSize(int size) {
		fontSize = size;
		return this;
	}

	public TextOptions fontColor(int color) {
		fontColor = color;
		return this;
	}

	public TextOptions text(String text) {
		this.text = text;
		return this;
	}

	public TextOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/** Test hook: the text shown. */
	public String getText() {
		return text;
	}

	/** Test hook: where the text is shown. */
	public LatLng getPosition() {
		return position;
	}

	/** Test hook: the ARGB colour of the text. */
	public int getFontColor() {
		return fontColor;
	}
}
