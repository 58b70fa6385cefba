/*
 * Fills one row layout of a ListView from each map in a list of string-keyed maps, showing a head
 * image loaded over the network, two texts, a status background and a rating. datamap turns each
 * view name into the row-map key that holds its value. getView looks the views up only when it
 * inflates a new row and keeps them in a Component stored as that row view's tag. Every call then
 * binds the current row into those views. refresh swaps the backing list and redraws, and getList
 * returns that same list.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.ADIWebUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 自定义ListView适配器，按键值映射填充单一布局
 */

public class MapListAdapter extends BaseAdapter
{
	/**
	 * The caller's list itself, not a copy; refresh replaces this reference.
	 */
	private List<Map<String, Object>> data;

	private LayoutInflater inflater = null;

	private int layoutID;
	
	private BitmapUtils bitmapUtils = null;
	
	/**
	 * Turns a view name such as "tutorName" into the row-map key that holds its value, e.g.
	 * {"tutorName" → "name"} fills tutorName from row.get("name"); a null argument becomes an
	 * empty map, so this is never null.
	 */
	private Map<String, String> datamap;
	/**
	 * @param context 视图上下文
	 * @param data 适配器中的数据源
	 * @param layoutID 适配器的布局文件ID
	 * @param datamap 数据集合中的key与Component中key的mapping
	 */
	public MapListAdapter(Context context, List<Map<String, Object>> data, int layoutID,Map<String, String> datamap)
	{
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.layoutID = layoutID;
		
		// 判断是否具备componentFields的mapping属性
		if (datamap == null)
		{
			this.datamap = new HashMap<String, String>();
		} else
		{
			this.datamap = datamap;
		}
		
		//bitmapUtils初始化
		bitmapUtils = new BitmapUtils(context);

	}
	
	/**
	 * Replaces the list, then notifyDataSetChanged makes the ListView call getCount and getView
	 * again.
	 */
	public void refresh(List<Map<String, Object>> data)
	{
		this.data = data;
		notifyDataSetChanged();
	}
	
	public List<Map<String, Object>> getList(){
		return data;
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Component component;
		// Only a freshly inflated row runs findViewById; its Component rides along as the view's
		// tag, so a recycled convertView skips the lookups. A view the layout lacks leaves its
		// Component field null.
		if (convertView == null)
		{
			component = new Component();
			convertView = inflater.inflate(layoutID, null);
			// 初始化
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.imagehead))){
				component.imagehead = (ImageView)convertView.findViewById(R.id.imagehead);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorName))){
				component.tutorName = (TextView)convertView.findViewById(R.id.tutorName);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorCompany))){
				component.tutorCompany = (TextView)convertView.findViewById(R.id.tutorCompany);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve1))){
				component.reserve1 = (TextView)convertView.findViewById(R.id.reserve1);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve2))){
				component.reserve2 = (RatingBar)convertView
						.findViewById(R.id.reserve2);
			}
			
			convertView.setTag(component);
			
		} else
		{
			component = (Component) convertView.getTag();
		}
		
		// A non-empty image value is appended to PIC_BASE_URL_HEAD and loaded by BitmapUtils; an
		// empty value or a failed load shows the header drawable. holder is a final copy of
		// component so the anonymous callback may use it.
		if(!ADIWebUtils.nvl(data.get(position).get(datamap.get("imagehead"))).equals("")){
			
			final Component holder = component;
			bitmapUtils.display(component.imagehead, 
					NetworkConst.PIC_BASE_URL_HEAD+data.get(position).get(datamap.get("imagehead")),
					new DefaultBitmapLoadCallBack<android.widget.ImageView>(){

						@Override
						public void onLoadFailed(android.widget.ImageView container,
								String uri, Drawable drawable) {
							holder.imagehead.setImageResource(R.drawable.header);
						}});
			
		}else{
			component.imagehead.setImageResource(R.drawable.header);
		}
		
		// Texts and the rating are set only for a non-null mapped value; a null value leaves
		// whatever the view already shows.
		if(data.get(position).get(datamap.get("tutorName"))!=null)
			component.tutorName.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorName"))));
		
		if(data.get(position).get(datamap.get("tutorCompany"))!=null)
			component.tutorCompany.setText(ADIWebUtils.nvl(data.get(position)
				.get(datamap.get("tutorCompany"))));
		
		if(data.get(position).get(datamap.get("reserve1"))!=null){
			
			String status = ADIWebUtils.nvl(data.get(position).get(datamap.get("reserve1")));
			// Status "1" gives the busy background; any other value, e.g. "0", gives free.
			if("1".equals(status))
				component.reserve1.setBackgroundResource(R.drawable.busy);
			else
				component.reserve1.setBackgroundResource(R.drawable.free);
		}
		
		if(data.get(position).get(datamap.get("reserve2"))!=null)
			component.reserve2.setRating(ADIWebUtils.toFloat(data.get(position).get(
				datamap.get("reserve2"))));

		return convertView;
	}

	public final class Component
	{
		public ImageView imagehead;
		public TextView tutorName;
		public TextView tutorCompany;
		public TextView reserve1;
		public RatingBar reserve2;
	}

}
