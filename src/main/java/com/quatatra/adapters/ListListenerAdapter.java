/*
 * Binds row maps to a newly inflated layout, filling each view listed in ItemIDs from the row key
 * at the same index in flag, chosen by the view's class: images, plain text, EditText numbers and
 * ratings. After binding, the optional IAdapterListener receives the row view and its position so
 * the caller can attach its own handlers. The constructor used decides how image values are read:
 * the short one leaves type 0, so values are drawable resource ids, while the long one with type 1
 * loads them from a picture base URL through BitmapUtils.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.ADIWebUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.util.List;
import java.util.Map;

@Deprecated
public class ListListenerAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<Map<String, Object>> list;
    private int layoutID;
    private String[] flag;
    private int[] ItemIDs;
    private Context contexts;

    /**
     * Called on each row after its views are filled; cView is the newly inflated row.
     */
    public interface IAdapterListener {
        void addListener(View cView, int position);
    }

    /**
     * 1 means image values are URL paths; any other value treats them as drawable resource ids.
     */
    private int type;
    private IAdapterListener mListViewListener;

    /**
     * Prefix put before image paths: PIC_BASE_URL, or PIC_BASE_URL2 when local is 2.
     */
    private String picPath = "";

    /**
     * Created only by the second constructor; the first leaves type 0, so the bitmap branch that
     * uses this field is not reached.
     */
    private BitmapUtils bitmapUtils = null;

    public ListListenerAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.contexts = context;
    }

    public ListListenerAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs,
            int type, int local) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.layoutID = layoutID;
        this.flag = flag;
        this.ItemIDs = ItemIDs;
        this.contexts = context;
        this.type = type;
        bitmapUtils = new BitmapUtils(context);
        picPath = NetworkConst.PIC_BASE_URL;
        if (local == 2) {
            picPath = NetworkConst.PIC_BASE_URL2;
        }
    }

    public IAdapterListener getmListViewListener() {
        return mListViewListener;
    }

    public void setmListViewListener(IAdapterListener mListViewListener) {
        this.mListViewListener = mListViewListener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored; each call inflates a new row.
        View view = inflater.inflate(layoutID, null);

        for (int i = 0; i < flag.length; i++) {
            if (view.findViewById(ItemIDs[i]) instanceof ImageView) {
                final ImageView iv = (ImageView) view.findViewById(ItemIDs[i]);
                // An empty image value shows the tutor_head drawable instead.
                if (!ADIWebUtils.nvl(list.get(position).get(flag[i])).equals("")) {

                    if (type == 1) {
                        // Loads picPath plus the row value, so with local 2 and value a.jpg the
                        // request is PIC_BASE_URL2 followed by a.jpg; a failed load falls back to
                        // tutor_head. The memory cache is cleared after every display request.
                        bitmapUtils.display(iv,
                                picPath + list.get(position).get(flag[i]),
                                new DefaultBitmapLoadCallBack<ImageView>() {

                                    @Override
                                    public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
                                        iv.setImageResource(R.drawable.tutor_head);
                                    }
                                });
                        bitmapUtils.clearMemoryCache();

                    }
                    else {
                        // The value is parsed to an int resource id and set as the view
                        // background, not its image.
                        iv.setBackgroundResource(ADIWebUtils.toInt(list.get(position).get(flag[i])));
                    }
                }
                else {
                    iv.setImageResource(R.drawable.tutor_head);

                }
            }
            else
                if (view.findViewById(ItemIDs[i]) instanceof TextView && !(view.findViewById(ItemIDs[i]) instanceof EditText)) {
                    TextView tv = (TextView) view.findViewById(ItemIDs[i]);
                    tv.setText(ADIWebUtils.nvl(list.get(position).get(flag[i])));
                }
                else
                    if (view.findViewById(ItemIDs[i]) instanceof EditText) {
                        TextView tv = (TextView) view.findViewById(ItemIDs[i]);
                        tv.setText(ADIWebUtils.toIntString(list.get(position).get(flag[i])));
                    }
                    else
                        if (view.findViewById(ItemIDs[i]) instanceof RatingBar) {
                            // The value is converted with toFloat and set as the star rating.
                            RatingBar ratingBar = (RatingBar) view.findViewById(ItemIDs[i]);
                            ratingBar.setRating(ADIWebUtils.toFloat(list.get(position).get(flag[i])));
                        }
        }

        // Runs after every view is bound, so the listener can read or replace their contents.
        if (mListViewListener != null) {
            mListViewListener.addListener(view, position);
        }

        return view;
    }
}
