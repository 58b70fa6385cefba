/*
 * Shows date items as a full-width, focusable popup grid and passes each tap's position to a
 * listener. The constructor stores the item maps, row layout, key array and view-id array, and
 * init() hands them to a DateGridListAdapter. Screen density is read after init(); only
 * getListHeight uses it. The context is cast to TutorActivity, so only that activity can host this
 * popup, and it is told through dismissCallback whenever dismiss() runs.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.quatatra.R;
import com.quatatra.activities.TutorActivity;
import com.quatatra.widget.PopWindowCallBack;

import java.util.List;
import java.util.Map;

public class SpinerDateGridviewPopWindow extends PopupWindow implements AdapterView.OnItemClickListener{

	private Context mContext;
	private List<Map<String, Object>> list;
	private GridView mGridView;
	private DateGridListAdapter mAdapter;
	private int layoutID;
	private String[] flag;
	private int[] ItemIDs;
	private String mtype;
	 PopWindowCallBack popWindowCallBack = null;
	private IOnItemDateSpinerListener itemSpinerListener;
	float scale ;

	
	
	public IOnItemDateSpinerListener getItemSpinerListener() {
		return itemSpinerListener;
	}


	public void setItemSpinerListener(IOnItemDateSpinerListener itemSpinerListener) {
		this.itemSpinerListener = itemSpinerListener;
	}


	public SpinerDateGridviewPopWindow(Context context,List<Map<String, Object>> list,int layoutID,String[] flag,int[] ItemIDs,String mtype){
		super(context);
		this.mContext = context;
		this.list = list;
		this.layoutID =layoutID;
		this.flag =flag;
		this.ItemIDs = ItemIDs;
		this.mtype = mtype;
		init();
		 scale = this.mContext.getResources().getDisplayMetrics().density;
		 // Any context that is not a TutorActivity throws ClassCastException here.
		 popWindowCallBack = (TutorActivity)context;
	}
	
	private void init(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.spiner_date_gridview_layout, null);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);
		mGridView = (GridView) view.findViewById(R.id.gridView1);
		
		mAdapter = new DateGridListAdapter(mContext,list,layoutID,flag,ItemIDs,mtype);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int pos, long id) {
		// A tap does not close this popup; the listener gets the adapter position and decides what
		// to do.
		if (itemSpinerListener != null) {
			itemSpinerListener.onDateItemClick(pos);
		}
	}
	
	
	/**
	 * 获取listItem的高度
	 */
	public int getListHeight(){
		// Estimates the height of a seven-column grid: one measured item per row, plus 4 dp per
		// row and 48 dp extra, scaled by density. Example: 10 items give 10 % 7 = 3, so two rows.
		// With items measuring 60 px at density 2.0, the result is 120 + 16 + 96 = 232. An empty
		// adapter gives zero rows, so only the 48 dp extra remains.
		int cellHeight=48;
		if(mAdapter!=null){

			int totalHeight=0;
			int count = 1;
			
			if(mAdapter.getCount()%7>0){
				count=mAdapter.getCount()/7+1;
			}else{
				count=mAdapter.getCount()/7;
			}
			
			// Measures the first count items with an unspecified spec (0), using each item's
			// height for its row.
			for(int i=0;i<count;i++){
				View listItem=mAdapter.getView(i, null, mGridView);
				listItem.measure(0, 0);   
				totalHeight+=listItem.getMeasuredHeight(); 
			}		
			// The cast to int truncates any fraction left by the density factor.
			totalHeight = (int) (totalHeight + 4*scale*count + cellHeight*scale);
			
			return totalHeight;
		}
		// This fallback is not scaled by density, unlike the value above.
		return 20;
	}
	
	@Override
	public void dismiss() {
		// The host activity is notified before the popup itself closes.
		popWindowCallBack.dismissCallback();
		super.dismiss();
	}
	
	
	public void refreshListView(List<Map<String, Object>> item) {
		if (mAdapter != null) {
			mAdapter.refresh(item);
		}
	}
	
	
	public interface IOnItemDateSpinerListener {
		void onDateItemClick(int pos);
	}
}
