/*
 * Binds row maps to a grid of date cells, copying each flag key into the TextView whose id sits at
 * the same index in ItemIDs. A cell whose type key holds false is greyed, and the cell whose
 * position matches the selection stored in the inherited aCache gets a red background with white
 * text. refresh replaces the list and redraws.
 */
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

public class DateGridListAdapter extends BasicAdapter {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> list;
    private int layoutID;
    private String[] flag;
    private int[] ItemIDs;
    private String type;
    private Context mContext;
    /**
     * Null until CK is first found holding 3; after that it is the TIM_S string read at that time.
     */
    private String clickPosition;

    public DateGridListAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs,
            String type) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.type = type;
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
        // convertView is not reused; each call inflates a new cell.
        View view = inflater.inflate(layoutID, null);
        for (int i = 0; i < flag.length; i++) {

            if (view.findViewById(ItemIDs[i]) instanceof TextView) {
                TextView tv = (TextView) view.findViewById(ItemIDs[i]);
                tv.setText(ADIWebUtils.nvl(list.get(position).get(flag[i])));
                // type names the row key, and only the exact string false greys the cell.
                if (ADIWebUtils.nvl(list.get(position).get(type)).equals("false")) {
                    tv.setBackgroundColor(mContext.getResources().getColor(R.color.jgray2));
                }
                String clickItem = aCache.getAsString("CK");
                if ("3".equals(clickItem)) {
                    clickPosition = aCache.getAsString("TIM_S");
                }
                // the last selected position is kept across calls
                if (position == ADIWebUtils.toInt(clickPosition, -1)) {
                    // Example: with CK 3 and TIM_S 4, cell 4 turns red with white text, replacing
                    // any grey set above. toInt falls back to -1, which no position matches, so a
                    // null or non-numeric selection highlights nothing.
                    tv.setBackgroundColor(mContext.getResources().getColor(R.color.jred));
                    tv.setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }
        }
        return view;
    }

}
