/*
 * Binds CoffeeInfo rows to coffee_list_item_layout for the shop list. setData copies the given
 * entries into the adapter's own list and notifies the view. getView reuses row views through a
 * ViewHolder tag and loads each shop picture through setTitleImg, falling back to the pic
 * drawable.
 */
package com.quatatra.yirongguan;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.util.ArrayList;
import java.util.List;

public class CoffeeListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Owned copy filled by setData; null until the first non-null setData, and getCount reports 0
	 * meanwhile.
	 */
	private ArrayList<CoffeeInfo> mSourceData;
	private BitmapUtils mBitmapUtils;
	
	private boolean testFlag = true;

	/**
	 * A null inflater stays null, and getView then returns null for any row it would have to
	 * inflate.
	 */
	public CoffeeListAdapter(LayoutInflater layoutInflater) {
		if (layoutInflater != null) {
			mLayoutInflater = layoutInflater;
		}
	}

	public CoffeeListAdapter(LayoutInflater layoutInflater, ArrayList<CoffeeInfo> data) {
		this(layoutInflater);
		mSourceData = data;
	}

	@Override
	public int getCount() {
		return (mSourceData == null ? 0 : mSourceData.size());
	}

	/**
	 * A null list is ignored and keeps the current rows; an empty list clears them. Since entries
	 * are copied, later changes to the caller's list show only after setData runs again.
	 */
	public void setData(List<CoffeeInfo> data) {
		if (data != null) {
			if (mSourceData == null) {
				mSourceData = new ArrayList<CoffeeInfo>();
			}
			mSourceData.clear();
			mSourceData.addAll(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public CoffeeInfo getItem(int position) {
		// Returns null before any data, but throws IndexOutOfBoundsException for a position past
		// the end.
		return (mSourceData == null) ? null : mSourceData.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// New rows are inflated once and their child views cached in a ViewHolder; recycled rows
		// reuse that tag.
		if (convertView == null) {
			if(mLayoutInflater == null) return null;
			
			convertView = mLayoutInflater.inflate(R.layout.coffee_list_item_layout, null);
			ViewHolder holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.coffee_name_text);
			holder.iconImg = (ImageView) convertView.findViewById(R.id.coffee_title_img);
			holder.addTv = (TextView) convertView.findViewById(R.id.coffee_address_text);
			holder.telTv = (TextView) convertView.findViewById(R.id.coffee_phone_text);
			holder.locationView = convertView.findViewById(R.id.location_layout);
			
			convertView.setTag(holder);
		}
		
		final ViewHolder holder = (ViewHolder) convertView.getTag();

		// The size check leaves a row unbound instead of failing when the position is beyond the
		// data.
		if (mSourceData != null && mSourceData.size() > position) {
			CoffeeInfo info = mSourceData.get(position);
			holder.addTv.setText(info.coffeeAddress);
			holder.telTv.setText(info.coffeeTel);
			holder.nameTv.setText(info.coffeeName);
			
			if (info.coffeeIconUrl != null) {
				// The image path rides on the ImageView tag, which setTitleImg reads to build the
				// address.
				holder.iconImg.setTag(info.coffeeIconUrl);
				setTitleImg(holder.iconImg);
			} else {
				// A reused row would keep the previous shop's picture, so the placeholder goes in.
				holder.iconImg.setImageResource(R.drawable.pic);
			}
		}
		return convertView;
	}

	private void setTitleImg(final ImageView iv) {
		mBitmapUtils = new BitmapUtils(iv.getContext());
		mBitmapUtils.configDefaultLoadingImage(R.drawable.pic); // 加载时的图片
		// The address is PIC_BASE_URL3 plus the tag; pic shows while loading and replaces the
		// image if loading fails.
		mBitmapUtils.display(iv, NetworkConst.PIC_BASE_URL3 + (String) iv.getTag(), new DefaultBitmapLoadCallBack<View>() {

			@Override
			public void onLoadFailed(View container, String uri, Drawable drawable) {
				super.onLoadFailed(container, uri, drawable);
				iv.setImageResource(R.drawable.pic);
			}

		});
	}
	
	private static class ViewHolder {
		ImageView iconImg;
		TextView nameTv;
		TextView addTv;
		TextView telTv;
		View locationView;
	}
	
}
