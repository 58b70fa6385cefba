/*
 * Binds a list of row maps to a newly inflated row layout, writing each value named in flag into
 * the TextView whose id sits at the same index in ItemIDs and colouring it by the row's status.
 * The status is read from the row key named by type, and for status 0 also from the key named by
 * check; refresh swaps in a new list and redraws.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.utils.ADIWebUtils;

import java.util.List;
import java.util.Map;

public class AppTimeListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> list;
    private int layoutID;
    /**
     * Row keys read for each view; ItemIDs gives the view id for the same index and must be at
     * least as long as this array.
     */
    private String[] flag;
    private int[] ItemIDs;
    /**
     * type and check hold key names, not values; getView looks them up in each row map.
     */
    private String type;
    private String check;
    private Context mContext;

    public AppTimeListAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs,
            String type, String check) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.type = type;
        this.check = check;
        this.mContext = context;
    }

    public void refresh(List<Map<String, Object>> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getList() {
        return list;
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
        // convertView is ignored, so every call inflates a new row view.
        View view = inflater.inflate(layoutID, null);
        for (int i = 0; i < flag.length; i++) {

            // Views that are not TextViews are skipped, and their keys are never read.
            if (view.findViewById(ItemIDs[i]) instanceof TextView) {
                TextView tv = (TextView) view.findViewById(ItemIDs[i]);
                tv.setText(ADIWebUtils.nvl(list.get(position).get(flag[i])));
                // Status 0 is green when check is true and white otherwise, statuses 1 and 2 are
                // red, and any other value is jgray2. For example, type 0 with check false gives
                // white, and type 5 gives gray.
                if (ADIWebUtils.nvl(list.get(position).get(type)).equals("0")) {
                    if (ADIWebUtils.nvl(list.get(position).get(check)).equals("true")) {
                        tv.setBackgroundColor(mContext.getResources().getColor(R.color.jgreen));
                    }
                    else {
                        tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                    }
                }
                else
                    if (ADIWebUtils.nvl(list.get(position).get(type)).equals("1")) {
                        tv.setBackgroundColor(mContext.getResources().getColor(R.color.jred));
                    }
                    else
                        if (ADIWebUtils.nvl(list.get(position).get(type)).equals("2")) {
                            tv.setBackgroundColor(mContext.getResources().getColor(R.color.jred));
                        }
                        else {
                            tv.setBackgroundColor(mContext.getResources().getColor(R.color.jgray2));
                        }
            }
        }
        return view;
    }
}
