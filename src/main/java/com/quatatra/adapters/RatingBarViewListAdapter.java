/*
 * Binds a list of string-keyed maps to a ListView whose rows use up to three layouts, chosen by
 * each row's "type" entry, and shows three mapped values as ratings. datamap turns each view name
 * into the row-map key holding its value, and the head image comes from a base URL picked by the
 * num constructor argument. getView looks views up only for a newly inflated row and keeps them in
 * a Component stored as the view's tag. Each later call rebinds texts, ratings, image and the
 * position view's tag. The two shorter constructors feed the last one, which does all setup.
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
 * @description 自定义ListView适配器，支持多种布局，reserve字段显示为评分条
 */

public class RatingBarViewListAdapter extends BaseAdapter
{
	private List<Map<String, Object>> data;

	private LayoutInflater inflater = null;

	/**
	 * Layout ids indexed by row type; its length is the view-type count reported to the ListView.
	 */
	private int[] layoutID;
	
	private Context context;
	
	/**
	 * Optional listener shared by every row's position view, which carries its row map as tag.
	 */
	private View.OnClickListener listener;

	private String picPath="";
	
	private BitmapUtils bitmapUtils = null;
	
	/**
	 * Turns a view name such as "reserve1" into the row-map key holding its value; a null argument
	 * becomes an empty map, so this is never null.
	 */
	private Map<String, String> datamap;
	/**
	 * @param context 视图上下文
	 * @param data 适配器中的数据源
	 * @param layoutID 适配器的布局文件ID
	 * @param datamap 数据集合中的key与Component中key的mapping
	 */
	public RatingBarViewListAdapter(Context context, List<Map<String, Object>> data, int layoutID,Map<String, String> datamap,int num){
		// Wraps the single layout id in a one-element array, so the adapter reports one view type.
		this(context,data,new int[]{layoutID},datamap,num);
	}
	
	public RatingBarViewListAdapter(Context context, List<Map<String, Object>> data, int[] layoutID,Map<String, String> datamap,int num){
		this(context,data,layoutID,datamap,null,num);
	}
	
	/**
	 * @param context 视图上下文
	 * @param data 适配器中的数据源
	 * @param layoutID 适配器的布局文件ID
	 * @param datamap 数据集合中的key与Component中key的mapping
	 */
	public RatingBarViewListAdapter(Context context, List<Map<String, Object>> data, int[] layoutID,Map<String, String> datamap,View.OnClickListener listener,int num)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
		this.layoutID = layoutID;
		this.listener = listener;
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
		
		// num picks the image base: 2 gives PIC_BASE_URL2, 3 gives PIC_BASE_URL3, any other value,
		// e.g. 1, keeps PIC_BASE_URL.
		picPath = NetworkConst.PIC_BASE_URL;
		if(num==2){
			picPath = NetworkConst.PIC_BASE_URL2;
		}else if(num==3){
			picPath = NetworkConst.PIC_BASE_URL3;
		}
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

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return data!=null?data.size():0;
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
	public int getViewTypeCount()
	{
		return layoutID.length;
	}

	/** The index into layoutID that getView inflates for the row, so the list recycles views by layout. */
	@Override
	public int getItemViewType(int position)
	{
		// The "type" entry goes through toInt; results 1 and 2 pass through, every other result
		// becomes 0.
		int type = ADIWebUtils.toInt(data.get(position).get("type"));
		return type == 1 || type == 2 ? type : 0;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Component component;
		// Views are looked up only for a freshly inflated row; the Component is stored as its tag
		// and read back for a recycled one. A view the layout lacks leaves its field null.
		if (convertView == null)
		{
			component = new Component();
			// The layout follows the row's type; the list hands a recycled view only to a row of the
			// same type (getItemViewType). Unknown types use layoutID[0].
			switch(ADIWebUtils.toInt(data.get(position).get("type"))){
			case 0:
				convertView = inflater.inflate(layoutID[0], null);
				break;
			case 1:
				convertView = inflater.inflate(layoutID[1], null);
				break;
			case 2:
				convertView = inflater.inflate(layoutID[2], null);
				break;
			default:
				convertView = inflater.inflate(layoutID[0], null);
				break;
			}
			
			// 初始化
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.imagehead))){
				component.imagehead = (ImageView)convertView.findViewById(R.id.imagehead);
			}
			
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserveTxt))){
				component.reserveTxt = (TextView)convertView.findViewById(R.id.reserveTxt);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorName))){
				component.tutorName = (TextView)convertView.findViewById(R.id.tutorName);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorCompany))){
				component.tutorCompany = (TextView)convertView.findViewById(R.id.tutorCompany);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorCity))){
				component.tutorCity = (TextView)convertView.findViewById(R.id.tutorCity);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorIndustry))){
				component.tutorIndustry = (TextView)convertView.findViewById(R.id.tutorIndustry);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.position))){
				component.position = (TextView)convertView.findViewById(R.id.position);
				// Only the listener is attached here; the row map is tagged on the position view
				// during every bind below.
				if(listener!=null){
					component.position.setOnClickListener(listener);
				}
			}
			// The three reserve views are cast to RatingBar, so any layout that has these ids must
			// declare them as rating bars or the cast throws.
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve1))){
				component.reserve1 = (RatingBar)convertView
						.findViewById(R.id.reserve1);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve2))){
				component.reserve2 = (RatingBar)convertView.findViewById(R.id.reserve2);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve3))){
				component.reserve3 = (RatingBar)convertView.findViewById(R.id.reserve3);
			}
			
			convertView.setTag(component);
			
		} else
		{
			component = (Component) convertView.getTag();
		}
		
		// A non-empty image value is appended to picPath and loaded by BitmapUtils; an empty value
		// or a failed load shows tutor_head. holder is a final copy of component for the anonymous
		// callback, and the memory cache is cleared after each request.
		if(!ADIWebUtils.nvl(data.get(position).get(datamap.get("imagehead"))).equals("")){
			
			final Component holder = component;
			bitmapUtils.display(component.imagehead, 
					picPath+data.get(position).get(datamap.get("imagehead")),
					new DefaultBitmapLoadCallBack<android.widget.ImageView>(){

						@Override
						public void onLoadFailed(android.widget.ImageView container,
								String uri, Drawable drawable) {
							holder.imagehead.setImageResource(R.drawable.tutor_head);
						}});
			bitmapUtils.clearMemoryCache();
		}else{
			component.imagehead.setImageResource(R.drawable.tutor_head);
		}
		
		
		if(component.reserveTxt!=null && !ADIWebUtils.isNvl(datamap.get("reserveTxt")))
			component.reserveTxt.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("reserveTxt"))));
		
		// The position view is found again and tagged with the current row on every bind, fresh or
		// recycled, since the shared listener reads the tapped row from this tag.
		if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.position)))
			component.position.setTag(data.get(position));
		
		if(component.tutorName!=null && !ADIWebUtils.isNvl(datamap.get("tutorName")))
			component.tutorName.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorName"))));
		
		if(component.tutorCompany!=null && !ADIWebUtils.isNvl(datamap.get("tutorCompany")))
			component.tutorCompany.setText(ADIWebUtils.nvl(data.get(position).get(
				datamap.get("tutorCompany"))));
		
		if(component.tutorCity!=null && !ADIWebUtils.isNvl(datamap.get("tutorCity")))
			component.tutorCity.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorCity"))));
		
		if(component.tutorIndustry!=null && !ADIWebUtils.isNvl(datamap.get("tutorIndustry")))
			component.tutorIndustry.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorIndustry"))));
		
		// The mapped value is converted with toFloat; a row without it shows no rating, not the
		// previous row's.
		if(component.reserve1!=null && !ADIWebUtils.isNvl(datamap.get("reserve1")))
			component.reserve1.setRating(ADIWebUtils.toFloat(data.get(position).get(datamap.get("reserve1"))));
		
		if(component.reserve2!=null && !ADIWebUtils.isNvl(datamap.get("reserve2")))
			component.reserve2.setRating(ADIWebUtils.toFloat(data.get(position).get(
				datamap.get("reserve2"))));
		
		if(component.reserve3!=null && !ADIWebUtils.isNvl(datamap.get("reserve3")))
			component.reserve3.setRating(ADIWebUtils.toFloat(data.get(position).get(
				datamap.get("reserve3"))));

		return convertView;
	}

	/**
	 * Cached view lookups for one inflated row; reserve1 to reserve3 hold rating bars, and each
	 * field is null-checked before use because layouts need not contain every view.
	 */
	public final class Component
	{
		public ImageView imagehead;
		public TextView reserveTxt;
		public TextView tutorName;
		public TextView tutorCompany;
		public TextView tutorCity;
		public TextView tutorIndustry;
		public TextView position;
		public RatingBar reserve1;
		public RatingBar reserve2;
		public RatingBar reserve3;
	}

}
