package com.quatatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.utils.ADIWebUtils;

import java.util.List;
import java.util.Map;

/**
 * Grid cells of the industry/region filter popups. The cell last chosen in the open popup ("CK" 1 =
 * industry, position in "IDS_S"; "CK" 2 = region, position in "AREA_S") is highlighted.
 */
public class DownTabListAdapter extends BasicAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> list;
	private int layoutID;
	private String[] flag;
	private int[] ItemIDs;
	private Context mContext;

	public DownTabListAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs) {
		super(context);
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layoutID = layoutID;
		this.flag = flag;
		this.ItemIDs = ItemIDs;
		this.mContext = context;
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
		String ck = aCache.getAsString("CK");
		String selected = "1".equals(ck) ? aCache.getAsString("IDS_S") : "2".equals(ck) ? aCache.getAsString("AREA_S") : null;
		boolean highlight = position == ADIWebUtils.toInt(selected, -1);
		for (int i = 0; i < flag.length; i++) {
			if (view.findViewById(ItemIDs[i]) instanceof TextView) {
				TextView tv = (TextView) view.findViewById(ItemIDs[i]);
				tv.setText(ADIWebUtils.nvl(list.get(position).get(flag[i])));
				if (highlight) {
					tv.setBackgroundColor(mContext.getResources().getColor(R.color.jred));
					tv.setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
		}
		return view;
	}
}
