/*
 * Shows text choices as a focusable popup list sized to its content, bound through a
 * NormalListAdapter from the given item maps, key array and view-id array. A tap closes the popup
 * and then reports the tapped position to the registered listener, if there is one. Unlike the
 * grid popups, it needs no particular host activity and makes no dismiss callback.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quatatra.R;

import java.util.List;
import java.util.Map;

public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener{

	private Context mContext;
	private List<Map<String, Object>> list;
	private ListView mListView;
	private NormalListAdapter mAdapter;
	private int layoutID;
	private String[] flag;
	private int[] ItemIDs;
	
	private IOnItemTxtSpinerListener itemSpinerListener;
	
	
	
	public IOnItemTxtSpinerListener getItemSpinerListener() {
		return itemSpinerListener;
	}


	public void setItemSpinerListener(IOnItemTxtSpinerListener itemSpinerListener) {
		this.itemSpinerListener = itemSpinerListener;
	}


	public SpinerPopWindow(Context context,List<Map<String, Object>> list,int layoutID,String[] flag,int[] ItemIDs){
		super(context);
		this.mContext = context;
		this.list = list;
		this.layoutID =layoutID;
		this.flag =flag;
		this.ItemIDs = ItemIDs;
		init();
	}
	private void init(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.spiner_window_layout, null);

		setContentView(view);
		// Both dimensions wrap content, so the popup is as wide as its widest row.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);
		mListView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new NormalListAdapter(mContext,list,layoutID,flag,ItemIDs);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int pos, long id) {
		// Closing comes first, so the listener runs with the popup already gone and may open
		// another popup at once.
		dismiss();
		if (itemSpinerListener != null) {
			itemSpinerListener.onTxtItemClick(pos);
		}
	}
	
	
	public interface IOnItemTxtSpinerListener {
		void onTxtItemClick(int pos);
	}
}
