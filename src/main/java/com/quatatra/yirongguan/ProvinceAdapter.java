/*
 * Supplies province rows to a list view. setData copies a caller's list into the adapter's own
 * list and refreshes the view. getView inflates or reuses a row holding one TextView. Each bind
 * compares the province name with the shared static AreaSelectView.pCheck to pick a gray or white
 * background. A matching row also reports its province to the registered ProvinceCheck listener,
 * so that callback fires during drawing, once for each bind of the matching row.
 */
package com.quatatra.yirongguan;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatatra.R;

import java.util.ArrayList;

public class ProvinceAdapter extends BaseAdapter {
	private ArrayList<ProvinceInfo> mSourceData;
	private LayoutInflater mLayoutInflater;
	private ProvinceCheck mCheck;
	public void setCheckListener(ProvinceCheck mCheck) {
		this.mCheck = mCheck;
	}
	public ProvinceAdapter(LayoutInflater layoutInflater) {
		if(layoutInflater!=null) this.mLayoutInflater = layoutInflater;
	}
	/**
	 * Copies entries instead of keeping the caller's list, so later changes to that list do not
	 * show here, unlike the two-argument constructor, which keeps the list it is given. A null
	 * argument empties the current list.
	 */
	public void setData(ArrayList<ProvinceInfo> data){
		if(data!=null){
			if(mSourceData == null){
				mSourceData = new ArrayList<ProvinceInfo>();
			}else{
				mSourceData.clear();
			}
			mSourceData.addAll(data);
		}else{
			if(mSourceData!=null){
				mSourceData.clear();
			}
		}
		this.notifyDataSetChanged();
	}
	public ProvinceAdapter(LayoutInflater layoutInflater,
			ArrayList<ProvinceInfo> results) {
		if(layoutInflater!=null) this.mLayoutInflater = layoutInflater;
		this.mSourceData = results;
	}
	
	@Override
	public int getCount() {
		// A list that was never set counts as zero rows.
		return (mSourceData==null? 0 : mSourceData.size());
	}

	@Override
	public Object getItem(int position) {
		if(mSourceData!=null&&mSourceData.size()>=position-1){
			if(mSourceData!=null){
				return mSourceData.get(position);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if(mSourceData!=null&&mSourceData.size()>=position-1){
			return position;
		}
		return -1;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.province_list_item_layout, null);
			ViewHolder holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.main_item_name_text);
			
			convertView.setTag(holder);
		}
		// The holder comes from the tag for freshly inflated views and for recycled ones alike.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		ProvinceInfo menuItem = mSourceData.get(position);
		holder.nameText.setText(menuItem.name);
		// The background is set on every bind, in both branches, because a recycled row may still
		// carry the color from a previous position.
		if(menuItem.name.equals(AreaSelectView.pCheck)){
			convertView.findViewById(R.id.main_item_layout).setBackgroundResource(R.color.coffee_gray);
			if(mCheck!=null) mCheck.provinceCheck(menuItem);
		}else{
			convertView.findViewById(R.id.main_item_layout).setBackgroundResource(android.R.color.white);
		}
		return convertView;
	}
	/**
	 * Redraws all rows so each one checks pCheck again and updates its highlight.
	 */
	public void changeCheck(int old,int pos){
		notifyDataSetChanged();
	}
	private static class ViewHolder {
		TextView nameText;
	}
	
	public interface ProvinceCheck{
		public void provinceCheck(ProvinceInfo info);
	}
}
