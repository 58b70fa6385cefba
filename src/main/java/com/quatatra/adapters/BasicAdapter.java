package com.quatatra.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.quatatra.utils.ACache;

/**
 * Base of the popup grid adapters: gives them the app cache, where the selected cell is kept.
 */
public abstract class BasicAdapter extends BaseAdapter {

	protected ACache aCache;

	public BasicAdapter(Context context) {
		aCache = ACache.get(context);
	}
}
