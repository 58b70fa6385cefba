package com.quatatra.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;

import java.util.List;
import java.util.Map;

/**
 * Grid cells of the industry/region filter popups. The cell last chosen in the open popup ("CK" 1 =
 * industry, position in "IDS_S"; "CK" 2 = region, position in "AREA_S") is highlighted.
 */
public class DownTabListAdapter extends NormalListAdapter {

	private ACache aCache;
	private int[] ItemIDs;
	private Context mContext;

	public DownTabListAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs) {
		super(context, list, layoutID, flag, ItemIDs);
		this.aCache = ACache.get(context);
		this.ItemIDs = ItemIDs;
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		String ck = aCache.getAsString("CK");
		String selected = "1".equals(ck) ? aCache.getAsString("IDS_S") : "2".equals(ck) ? aCache.getAsString("AREA_S") : null;
		if (position == ADIWebUtils.toInt(selected, -1)) {
			for (int id : ItemIDs) {
				if (view.findViewById(id) instanceof TextView) {
					TextView tv = (TextView) view.findViewById(id);
					tv.setBackgroundColor(mContext.getResources().getColor(R.color.jred));
					tv.setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
		}
		return view;
	}
}
