package com.quatatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.utils.ADIWebUtils;

import java.util.List;
import java.util.Map;

/**
 * Binds each row's values: text to TextViews, drawable resource ids to ImageViews (an ImageView
 * whose value is empty is hidden).
 */
public class NormalListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> list;
	private int layoutID;
	private String[] flag;
	private int[] ItemIDs;

	public NormalListAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layoutID = layoutID;
		this.flag = flag;
		this.ItemIDs = ItemIDs;
	}

	public void refresh(List<Map<String, Object>> list) {
		this.list = list;
		notifyDataSetChanged();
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
			Object value = list.get(position).get(flag[i]);
			if (v instanceof ImageView) {
				if (ADIWebUtils.nvl(value).equals("")) {
					v.setVisibility(View.GONE);
				} else {
					((ImageView) v).setImageResource(ADIWebUtils.toInt(value));
				}
			} else if (v instanceof TextView) {
				((TextView) v).setText(ADIWebUtils.nvl(value));
			}
		}
		return view;
	}
}
