package com.quatatra.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quatatra.widget.SwipeMenuListView;

/**
 * List content of a PullToRefreshLayout: pulls down at the top, up at the bottom (both when empty).
 */
public class PullableListView extends SwipeMenuListView implements Pullable {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		View last = getChildAt(getChildCount() - 1);
		return last != null && getLastVisiblePosition() == getCount() - 1 && last.getBottom() <= getHeight();
	}
}
