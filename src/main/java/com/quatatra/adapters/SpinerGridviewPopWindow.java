/*
 * Shows tab items as a full-width, focusable popup grid of four columns, bound through a
 * DownTabListAdapter, and passes each tap's position to a listener. The constructor casts the
 * context to TutorActivity, so only that activity can host it. Two ways to close it exist:
 * dismiss() notifies the host through dismissCallback first, while myDismiss() closes it with no
 * callback. getListHeight uses the density read after init().
 */
package com.quatatra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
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

public class SpinerGridviewPopWindow extends PopupWindow implements AdapterView.OnItemClickListener{

	private Context mContext;
	private List<Map<String, Object>> list;
	private GridView mGridView;
	private DownTabListAdapter mAdapter;
	private int layoutID;
	private String[] flag;
	private int[] ItemIDs;
	 PopWindowCallBack popWindowCallBack = null;
	private IOnItemSpinerListener itemSpinerListener;
	float scale ;

	
	
	public IOnItemSpinerListener getItemSpinerListener() {
		return itemSpinerListener;
	}


	public void setItemSpinerListener(IOnItemSpinerListener itemSpinerListener) {
		this.itemSpinerListener = itemSpinerListener;
	}


	public SpinerGridviewPopWindow(Context context,List<Map<String, Object>> list,int layoutID,String[] flag,int[] ItemIDs){
		super(context);
		this.mContext = context;
		this.list = list;
		this.layoutID =layoutID;
		this.flag =flag;
		this.ItemIDs = ItemIDs;
		init();
		 scale = this.mContext.getResources().getDisplayMetrics().density;
		 popWindowCallBack = (TutorActivity)context;
	}
	
	private void init(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.spiner_gridview_layout, null);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);
		mGridView = (GridView) view.findViewById(R.id.gridView1);
		
		mAdapter = new DownTabListAdapter(mContext,list,layoutID,flag,ItemIDs);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int pos, long id) {
		// A tap leaves the popup open; closing it is left to the listener or the host.
		if (itemSpinerListener != null) {
			itemSpinerListener.onItemClick(pos);
		}
	}
	
	
	/**
	 * 获取listItem的高度
	 */
	public int getListHeight(){
		// Estimates the grid height: rows = ceil(items / 4), one measured item per row, plus 8 dp
		// per row. Example: 6 items give 6 % 4 = 2, so two rows. With items measuring 50 px at
		// density 1.5, the result is 100 + 24 = 124.
		int cellHeight=8;
		if(mAdapter!=null){

			int totalHeight=0;
			int count = 1;
			
			if(mAdapter.getCount()%4>0){
				count=mAdapter.getCount()/4+1;
			}else{
				count=mAdapter.getCount()/4;
			}
			
			for(int i=0;i<count;i++){
				View listItem=mAdapter.getView(i, null, mGridView);
				listItem.measure(0, 0);   
				totalHeight+=listItem.getMeasuredHeight(); 
			}		
			// The compound assignment narrows the float sum back to int, truncating it.
			totalHeight+=cellHeight*scale*count;
			
			return totalHeight;
		}
		return 20;
	}
	
	@Override
	public void dismiss() {
		//类型的回调
		popWindowCallBack.dismissCallback();
		super.dismiss();
	}
	
	
	/**
	 * 类型按钮的关闭
	 */
	public void myDismiss(){
		Log.e("------type---", "---这个才会关闭--->");
		super.dismiss();
	}
	
	
	public void refreshListView(List<Map<String, Object>> item) {
		if (mAdapter != null) {
			mAdapter.refresh(item);
		}
	}
	
	
	public interface IOnItemSpinerListener {
		void onItemClick(int pos);
	}
}
