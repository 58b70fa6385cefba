/*
 * Binds a list of tutor maps into rows of a caller-chosen layout, reusing each row's views through
 * a Component holder. datamap says which map key feeds each view role; a default map is built when
 * none is given. The constructor's type picks the picture base URL for head images, which load
 * through BitmapUtils with a default head on failure. The view id position carries the row's dsid
 * and the caller's click listener, except in the reserve-success layout. There, that holder slot
 * holds the phone-number view, which shows the row's mobile and places a call when tapped.
 */
package com.quatatra.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.Log;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.util.List;
import java.util.Map;

public class TutorReserveListAdapter extends BaseAdapter{

	private LayoutInflater inflater = null;
	private Context context;
	private List<Map<String, Object>> data;

	private int layoutID;
	private Map<String, String> datamap;
	private View.OnClickListener listener;
	private String picPath = "";
	private BitmapUtils bitmapUtils = null;

	public TutorReserveListAdapter(Context context,
			List<Map<String, Object>> data, int layoutID,
			Map<String, String> datamap, View.OnClickListener listener,int type) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
		this.layoutID = layoutID;
		this.listener = listener;
		this.datamap = datamap;
		// A null datamap falls back to the default role-to-key map, so binding below always has a
		// map to read.
		if(datamap==null){
			this.datamap = ADIWebUtils.generateTutorAdapterMap("reserveTxt", "tutorName", "tutorCompany", "tutorCity", "tutorIndustry", "position", "");
		}else{
			this.datamap = datamap;
		}
		bitmapUtils = new BitmapUtils(context);
		picPath = NetworkConst.PIC_BASE_URL;
		// Type 2 loads head images from the second base URL; any other value uses the first.
		if(type==2) 
			picPath = NetworkConst.PIC_BASE_URL2;
	}

	public TutorReserveListAdapter(Context context,
			List<Map<String, Object>> data, int layoutID,
			Map<String, String> datamap,int type) {
		// With no click listener, position views get a null listener and taps on them do nothing.
		this(context, data, layoutID, datamap, null,type);
	}
	
	public void refresh(List<Map<String, Object>> data) {
		this.data = data;
		Log.i("WsLoginCallback--dataList-->", "refresh=============");
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Null data counts as an empty list rather than failing.
		return (data != null) ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Component componentHolder = null;
		if (convertView == null) {
			// 读取布局
			componentHolder = new Component();

			convertView = inflater.inflate(layoutID, null);

			// Each view is looked up and kept only when the layout has it, so one holder type
			// serves layouts with different subsets of views; missing ones stay null.
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.imagehead))) {
				// 初始化导师头像
				componentHolder.imagehead = (ImageView) convertView
						.findViewById(R.id.imagehead);
			}
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.reserveTxt))) {
				// 初始化导师预约状态
				componentHolder.reserveTxt = (TextView) convertView
						.findViewById(R.id.reserveTxt);
			}
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorName))) {
				// 初始化导师姓名
				componentHolder.tutorName = (TextView) convertView
						.findViewById(R.id.tutorName);
			}
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorCompany))) {
				// 初始化导师公司
				componentHolder.tutorCompany = (TextView) convertView
						.findViewById(R.id.tutorCompany);
			}
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorCity))) {
				// 初始化导师城市
				componentHolder.tutorCity = (TextView) convertView
						.findViewById(R.id.tutorCity);
			}
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.tutorIndustry))) {
				// 初始化导师行业
				componentHolder.tutorIndustry = (TextView) convertView
						.findViewById(R.id.tutorIndustry);
			}
			if (!ADIWebUtils.isNvl(convertView.findViewById(R.id.position))) {
				// 初始化导师位置
				componentHolder.position = (TextView) convertView
						.findViewById(R.id.position);
				// The tag lets the shared listener tell which tutor's row was tapped. It is set
				// here for a new view, and the reuse branch below refreshes it.
				componentHolder.position.setTag(ADIWebUtils.nvl(data
						.get(position).get("dsid")));
				componentHolder.position.setOnClickListener(listener);
			}
			
			// For this layout, the holder's position slot is repointed at phone_number, so later
			// code treating position as the phone view depends on this step.
			if(layoutID == R.layout.activity_tutor_reservesuccess_item)
			{
				Log.e("DevTag", ADIWebUtils.nvl(data.get(position).get("mobile")));
				componentHolder.position = (TextView) convertView.findViewById(R.id.phone_number);
				
				componentHolder.position
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    	String telephoneNumber = (String) v.getTag();
                    	// The number comes from the tag set on each bind, so a recycled row dials
                    	// the number it currently shows; no tag means no call.
                    	if(telephoneNumber != null)
                    	{
                    		Uri uri = Uri.parse("tel:" + telephoneNumber); 
                    		Intent it = new Intent();
                    		it.setAction(Intent.ACTION_CALL);
                    		it.setData(uri);
                    		context.startActivity(it);
                    	}
                    	
                    }
                });
				
			}

			convertView.setTag(componentHolder);
		} else {
			componentHolder = (Component) convertView.getTag();
			// 复用的视图需要更新当前行的导师id
			if (layoutID != R.layout.activity_tutor_reservesuccess_item && componentHolder.position != null) {
				componentHolder.position.setTag(ADIWebUtils.nvl(data.get(position).get("dsid")));
			}
		}
		
		 
		
		if(layoutID == R.layout.activity_tutor_reservesuccess_item){
			// The mobile value must be a String or this cast throws; setting it as both tag and
			// text keeps the dialled number matching the visible one.
			String phone = (String) data.get(position).get("mobile");
			componentHolder.position.setTag(phone);
			componentHolder.position.setText(phone);
		}
		
		// 填充数据
		if (data.get(position).get(
				datamap.get("imagehead")) != null) {
			// The anonymous callback needs a final reference to reach the holder's image view.
			final Component holder = componentHolder;
    		bitmapUtils.display(componentHolder.imagehead, picPath
					+ data.get(position).get(datamap.get("imagehead")),new DefaultBitmapLoadCallBack<ImageView>() {
        		@Override
        		public void onLoadFailed(ImageView container,
        				String uri, Drawable drawable) {
        			holder.imagehead.setImageResource(R.drawable.tutor_head);
        		}
        	});
    		// The bitmap memory cache is emptied after every image request, so no decoded head
    		// stays in memory between binds.
    		bitmapUtils.clearMemoryCache();
		} else {
			componentHolder.imagehead.setImageResource(R.drawable.tutor_head);
		}
		// Each mapped field the layout has is set on every bind, empty when the row lacks it, so a
		// recycled view keeps no text of the previous row.
		if (componentHolder.reserveTxt != null && !ADIWebUtils.isNvl(datamap.get("reserveTxt"))) {
			componentHolder.reserveTxt.setText(ADIWebUtils.nvl(data.get(
					position).get(datamap.get("reserveTxt"))));
		}
		if (componentHolder.tutorName != null && !ADIWebUtils.isNvl(datamap.get("tutorName"))) {
			componentHolder.tutorName.setText(ADIWebUtils.nvl(data.get(
					position).get(datamap.get("tutorName"))));
		}
		if (componentHolder.tutorCompany != null && !ADIWebUtils.isNvl(datamap.get("tutorCompany"))) {
			componentHolder.tutorCompany.setText(ADIWebUtils.nvl(data.get(
					position).get(datamap.get("tutorCompany"))));
		}
		if (componentHolder.tutorCity != null && !ADIWebUtils.isNvl(datamap.get("tutorCity"))) {
			componentHolder.tutorCity.setText(ADIWebUtils.nvl(data.get(
					position).get(datamap.get("tutorCity"))));
		}
		if (componentHolder.tutorIndustry != null && !ADIWebUtils.isNvl(datamap.get("tutorIndustry"))) {
			componentHolder.tutorIndustry.setText(ADIWebUtils.nvl(data.get(
					position).get(datamap.get("tutorIndustry"))));
		}
		return convertView;
	}
	
	/**
	 * Caches a row's views so a recycled row skips findViewById; a field stays null when its
	 * layout lacks that view.
	 */
	public final class Component {
		public ImageView imagehead;
		public TextView reserveTxt;
		public TextView tutorName;
		public TextView tutorCompany;
		public TextView tutorCity;
		public TextView tutorIndustry;
		public TextView position;
	}

}
