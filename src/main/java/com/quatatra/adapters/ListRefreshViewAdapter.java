package com.quatatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatatra.utils.ADIWebUtils;

import java.util.List;
import java.util.Map;

/**
 * Binds each row's values as text, then hands the row to refreshPriceText. With the style flag set,
 * the title view (titleId) shows only on rows whose title differs from the row before, as a section
 * header.
 */
public class ListRefreshViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> list;
	private int layoutID;
	private String[] flag;
	private int[] ItemIDs;
	private int titleId;
	private boolean styleFlag;

	public ListRefreshViewAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag,
			int[] ItemIDs, int titleId) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layoutID = layoutID;
		this.flag = flag;
		this.ItemIDs = ItemIDs;
		this.titleId = titleId;
	}

	public void setStyleFlag(boolean styleFlag) {
		this.styleFlag = styleFlag;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(layoutID, null);
		for (int i = 0; i < flag.length; i++) {
			View v = view.findViewById(ItemIDs[i]);
			String value = ADIWebUtils.nvl(list.get(position).get(flag[i]));
			if (v instanceof TextView) {
				((TextView) v).setText(value);
			}
			if (v != null && styleFlag && ItemIDs[i] == titleId && position > 0
					&& value.equals(ADIWebUtils.nvl(list.get(position - 1).get(flag[i])))) {
				v.setVisibility(View.INVISIBLE);
			}
		}
		refreshPriceText(view, position);
		return view;
	}

	/** Called for every bound row; subclasses add their own styling and handlers. */
	public void refreshPriceText(View convertView, int position) {
	}
}
