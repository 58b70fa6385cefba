/*
 * Binds a list of string-keyed maps to a ListView whose rows use up to three layouts, chosen by
 * each row's "type" entry. datamap turns each view name into the row-map key holding its value,
 * and the head image comes from a base URL picked by the num constructor argument. getView
 * inflates a row and looks its views up only when no view is recycled, keeping them in a Component
 * stored as the view's tag. Every call then rebinds texts, image and the row maps that click
 * handlers read from view tags. The two shorter constructors feed the last one, which does all
 * setup.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.yirongguan.QuickResponseCode_;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 自定义ListView适配器，支持多种布局
 */

public class MultiViewListAdapter extends BaseAdapter
{
	private List<Map<String, Object>> data;

	private LayoutInflater inflater = null;

	/**
	 * Layout ids indexed by row type; its length is the view-type count reported to the ListView.
	 */
	private int[] layoutID;
	
	private Context context;
	
	/**
	 * Optional listener shared by every row's position view; that view's tag holds its row map, so
	 * the listener can tell which row was tapped.
	 */
	private View.OnClickListener listener;

	private String picPath="";
	
	private BitmapUtils bitmapUtils = null;
	
	/**
	 * Turns a view name such as "tutorName" into the row-map key holding its value, e.g.
	 * {"tutorName" → "name"} reads row.get("name"); a null argument becomes an empty map, so this
	 * is never null.
	 */
	private Map<String, String> datamap;
	/**
	 * @param context 视图上下文
	 * @param data 适配器中的数据源
	 * @param layoutID 适配器的布局文件ID
	 * @param datamap 数据集合中的key与Component中key的mapping
	 */
	public MultiViewListAdapter(Context context, List<Map<String, Object>> data, int layoutID,Map<String, String> datamap,int num){
		// Wraps the single layout id in a one-element array, so the adapter reports one view type.
		this(context,data,new int[]{layoutID},datamap,num);
	}
	
	public MultiViewListAdapter(Context context, List<Map<String, Object>> data, int[] layoutID,Map<String, String> datamap,int num){
		// Same as the array form with no click listener, so position views get no handler.
		this(context,data,layoutID,datamap,null,num);
	}
	
	/**
	 * @param context 视图上下文
	 * @param data 适配器中的数据源
	 * @param layoutID 适配器的布局文件ID
	 * @param datamap 数据集合中的key与Component中key的mapping
	 */
	public MultiViewListAdapter(Context context, List<Map<String, Object>> data, int[] layoutID,Map<String, String> datamap,View.OnClickListener listener,int num)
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
		// e.g. 1 or 0, keeps PIC_BASE_URL.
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
			// The layout follows the row's type; the list hands a recycled convertView only to a row
			// of the same type (getItemViewType). Types outside 0 to 2 use layoutID[0].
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
			// The row map is tagged here for a new view and again below on every bind, because the
			// shared listener reads the tapped row from this tag and the view is reused for other
			// rows.
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.position))){
				component.position = (TextView)convertView.findViewById(R.id.position);
				component.position.setTag(data.get(position));
				if(listener!=null){
					component.position.setOnClickListener(listener);
				}
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve1))){
				component.reserve1 = (TextView)convertView.findViewById(R.id.reserve1);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve2))){
				component.reserve2 = (TextView)convertView
						.findViewById(R.id.reserve2);
			}
			if(!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserve3))){
				component.reserve3 = (TextView)convertView.findViewById(R.id.reserve3);
				// Only when the first layout is activity_suggest_success_item does reserve3 get a
				// handler: it takes the row map from the view's tag, puts its "codeimg" and
				// "codenumber" values into PIC_NAME and PIC_NUMBER extras, and starts
				// QuickResponseCode_ through the adapter's context. Both values are cast to
				// String, so those entries must be strings or null.
				if(layoutID[0]==R.layout.activity_suggest_success_item){
					component.reserve3.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Map<String,Object> map = (Map<String,Object>)v.getTag();
							Intent intent = new Intent();
							intent.putExtra("PIC_NAME", (String)map.get("codeimg"));
							intent.putExtra("PIC_NUMBER",(String)map.get("codenumber"));
							intent.setClass(context, QuickResponseCode_.class);
							context.startActivity(intent);
						}});
				}
			}
			
			convertView.setTag(component);
			
		} else
		{
			component = (Component) convertView.getTag();
		}
		// Re-tagged on every bind because the reserve3 handler is attached once at inflate and
		// reads whichever row map the tag holds when tapped.
		if(layoutID[0]==R.layout.activity_suggest_success_item){
			component.reserve3.setTag(data.get(position));
		}
		// 复用的视图也要指向当前行的数据
		if(component.position!=null){
			component.position.setTag(data.get(position));
		}
		// A non-empty image value is appended to picPath and loaded by BitmapUtils; an empty value
		// or a failed load shows tutor_head. holder is a final copy of component for the anonymous
		// callback. The memory cache is cleared after every image request.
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
		
		// Each mapped field the layout has is set on every bind, empty when the row lacks it, so a
		// recycled row keeps no text of the previous one.
		if(component.reserveTxt!=null && !ADIWebUtils.isNvl(datamap.get("reserveTxt")))
			component.reserveTxt.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("reserveTxt"))));
		
		if(component.tutorName!=null && !ADIWebUtils.isNvl(datamap.get("tutorName")))
			component.tutorName.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorName"))));
		
		if(component.tutorCompany!=null && !ADIWebUtils.isNvl(datamap.get("tutorCompany")))
			component.tutorCompany.setText(ADIWebUtils.nvl(data.get(position).get(
				datamap.get("tutorCompany"))));
		
		if(component.tutorCity!=null && !ADIWebUtils.isNvl(datamap.get("tutorCity")))
			component.tutorCity.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorCity"))));
		
		if(component.tutorIndustry!=null && !ADIWebUtils.isNvl(datamap.get("tutorIndustry")))
			component.tutorIndustry.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("tutorIndustry"))));
		
		if(component.reserve1!=null && !ADIWebUtils.isNvl(datamap.get("reserve1")))
			component.reserve1.setText(ADIWebUtils.nvl(data.get(position).get(datamap.get("reserve1"))));
		
		if(component.reserve2!=null && !ADIWebUtils.isNvl(datamap.get("reserve2")))
			component.reserve2.setText(ADIWebUtils.nvl(data.get(position).get(
				datamap.get("reserve2"))));
		
		if(component.reserve3!=null && !ADIWebUtils.isNvl(datamap.get("reserve3")))
			component.reserve3.setText(ADIWebUtils.nvl(data.get(position).get(
				datamap.get("reserve3"))));

		return convertView;
	}

	/**
	 * Cached view lookups for one inflated row; each text field is checked for null before use
	 * because layouts need not contain every view.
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
		public TextView reserve1;
		public TextView reserve2;
		public TextView reserve3;
	}

}
