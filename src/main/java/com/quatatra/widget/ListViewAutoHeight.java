/*
 * Sizes a ListView from its first row, measured with no constraints (measure spec 0).
 * setAutoHeight sets the view's layout height to that row height times the item count, for example
 * 48 px × 5 rows = 240 px, so every row is assumed to be as tall as the first. getWidth returns
 * the first row's measured width, or 0 when there is no adapter or no items.
 */
package com.quatatra.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewAutoHeight {
	/**
	 * 自动更新ListView高度
	 * @param listView
	 */
	public static void setAutoHeight(ListView listView){
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null || listAdapter.getCount() == 0) {
			return;
		}
		// 固定列表高度
		int itemNum = listAdapter.getCount();
		View listItem = listAdapter.getView(0, null, listView);
		listItem.measure(0, 0);
		int thisHeight = listItem.getMeasuredHeight();
		int maxHeight = thisHeight * itemNum;
		// params.height最后得到整个ListView完整显示需要的高度
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = maxHeight;
		listView.setLayoutParams(params);
	}
	
	/**
	 * 直接获取宽度
	 * @param listView
	 */
	public static int getWidth(ListView listView){
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null || listAdapter.getCount() == 0) {
			return 0;
		}
		listAdapter.getCount();
		View listItem = listAdapter.getView(0, null, listView);
		listItem.measure(0, 0);
		return listItem.getMeasuredWidth();
		
	}
}
