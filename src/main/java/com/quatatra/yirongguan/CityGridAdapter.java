/*
 * Grid adapter for city names. It keeps its own copy of the list, and getView draws the city whose
 * name equals AreaSelectView.cCheck in orange (255,162,0) and all others in dark grey (51,51,51).
 * Because the highlight comes from that static field, setCheckPosition and changeCheck ignore
 * their positions and only ask the grid to redraw.
 */
package com.quatatra.yirongguan;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatatra.R;

import java.util.ArrayList;

public class CityGridAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<CityInfo> mSourceData;

	public CityGridAdapter(LayoutInflater inflater) {
		if (inflater != null) {
			this.mLayoutInflater = inflater;
		}
	}

	public CityGridAdapter(LayoutInflater inflater, ArrayList<CityInfo> data) {
		this(inflater);
		this.mSourceData = data;
	}

	public void setData(ArrayList<CityInfo> data) {
		// Copies the entries into its own list, so later changes to the caller's list do not show
		// in the grid. null just clears it.
		if (mSourceData == null) {
			mSourceData = new ArrayList<CityInfo>();
		}
		mSourceData.clear();
		if (data != null) {
			mSourceData.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSourceData == null ? 0 : mSourceData.size();
	}

	@Override
	public CityInfo getItem(int position) {
		// A position outside the list makes ArrayList throw IndexOutOfBoundsException.
		return mSourceData == null ? null : mSourceData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Log.e("CityGridAdapter",String.valueOf(AreaSelectView.cCheck));
		if (convertView == null) {
			if (mLayoutInflater != null) {
				convertView = mLayoutInflater.inflate(
						R.layout.city_grid_item_view_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.city_name_text);
				convertView.setTag(viewHolder);
			} else {
				// Without an inflater there is nothing to build a row from, so null is returned.
				return null;
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows reuse the cached TextView. The colour is set on every call so that an old
		// highlight does not carry over.
		CityInfo cityInfo = mSourceData.get(position);
		viewHolder.nameTextView.setText(cityInfo.cityName);
		// 选中的城市高亮显示
		if (cityInfo.cityName.equals(AreaSelectView.cCheck)) {
			viewHolder.nameTextView.setTextColor(Color.rgb(255, 162, 0));
		} else {
			viewHolder.nameTextView.setTextColor(Color.rgb(51, 51, 51));
		}

		return convertView;
	}
	public void setCheckPosition(int position) {
		notifyDataSetChanged();
	}

	public void changeCheck(int oldPositon, int newPosition) {
		setCheckPosition(newPosition);
	}
	private static class ViewHolder {
		TextView nameTextView;
	}

}
