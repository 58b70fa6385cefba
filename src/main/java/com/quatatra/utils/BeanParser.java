/*
 * Moves values between list-of-map data, a reflected bean and Android text views. formatJSON and
 * formatLinkedZero pass numeric-looking values through StringUtils.formatDotZero. date2List
 * reformats chosen keys as time strings. The copy methods map UI controls to property names by
 * array position. Every copy method does nothing when the control and property arrays differ in
 * length.
 */
package com.quatatra.utils;

import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JavaBean工具类，用于批量元素复制
 */
public class BeanParser {

	//JSON浮点型数组转换
	public static List<Map<String ,Object>> formatJSON(List<Map<String ,Object>> list){
		for(Map<String ,Object> m:list){
			for(String key:m.keySet()){
				// put only replaces the value of a key that already exists, so the key set does
				// not change while it is being iterated.
				Object obj=m.get(key);
				if(obj instanceof String){
					String s=(String) obj;
					// Only strings with up to 8 integer digits and an optional fraction of 1–2
					// digits are reformatted. For example, "1234.5" is reformatted, while
					// "123.456" and "abc" are left as they are.
					if(s.matches("^\\d{0,8}\\.{0,1}(\\d{1,2})?$"))
						m.put(key, StringUtils.formatDotZero(s));
				}else if(obj instanceof Double){
					m.put(key, StringUtils.formatDotZero(String.valueOf((Double)obj)));
				}else if(obj instanceof Float){
					m.put(key, StringUtils.formatDotZero(String.valueOf((Float)obj)));
				}
			}
		}
		return list;
	}
	
	//日期类型转换
	/**
	 * @param fromList 来源数据
	 * @param date 来源键值
	 * @param format 目标数据格式
	 */
	public static List<Map<String,Object>> date2List(List<Map<String ,Object>> fromList,String[] date,SimpleDateFormat[] format){
		List<Map<String ,Object>> list=new ArrayList<Map<String,Object>>();
		if(fromList!=null){
			for(Map<String ,Object> m:fromList){
				for(int i=0;i<date.length;i++){
					// date and format are parallel arrays, so format needs at least date.length
					// entries. A value that nvl turns into "" is written back in that form and is
					// not parsed.
					if(ADIWebUtils.nvl(m.get(date[i])).equals("")){
						m.put(date[i], ADIWebUtils.nvl(m.get(date[i])));
					}else{
						m.put(date[i], ADIWebUtils.getStrTime(ADIWebUtils.nvl(m.get(date[i])),format[i]));
					}
					
				}
				list.add(m);
			}
			// list holds the same map objects, so the caller's list object is refilled and
			// returned in place. A null fromList is returned as null.
			fromList.clear();
			fromList.addAll(list);
			return fromList;
		}else{
			return fromList;
		}
	}
	//浮点型数组转换（对于LinkedTreeMap类型取值）
	public static List<Map<String ,Object>> formatLinkedZero(List<LinkedTreeMap<String,Object>> list){
		List<Map<String,Object>> rtnList=new ArrayList<Map<String,Object>>();
		for(LinkedTreeMap<String ,Object> m:list){
			for(String key:m.keySet()){
				Object obj=m.get(key);
				if(obj instanceof String){
					String s=(String) obj;
					// Unlike formatJSON, every String value goes to formatDotZero without a
					// pattern check.
					m.put(key, StringUtils.formatDotZero(s));
				}else if(obj instanceof Double){
					m.put(key, StringUtils.formatDotZero(String.valueOf((Double)obj)));
				}else if(obj instanceof Float){
					m.put(key, StringUtils.formatDotZero(String.valueOf((Float)obj)));
				}
			}
			Map<String ,Object> rtn=new HashMap<String,Object>();
			// The source LinkedTreeMaps are changed in place as well. The returned HashMap copies
			// keep the values but not their key order.
			rtn.putAll(m);
			rtnList.add(rtn);
		}
		return rtnList;
	}
	
	/**
	 * 将不同的元素值绑定到统一实体类里
	 * 
	 * @param dest 需要绑定的属性对象
	 * @param properties 与UI控件对应的属性字符数组
	 * @param orig 与Bean对应的UI控件
	 */
	public static void copyProperties(Object dest, String[] properties,
			Object[] orig) {
		if (orig.length == properties.length) {
			PropertyMethodReflect pmr = new PropertyMethodReflect(dest);
			for (int i = 0; i < orig.length; i++) {
				if (orig[i] instanceof TextView) {
					// Only an input type exactly equal to TYPE_CLASS_NUMBER goes through
					// toIntString. A number type combined with flags is taken as plain text.
					if (((TextView) orig[i]).getInputType() == InputType.TYPE_CLASS_NUMBER) {
						pmr.setMethodValue(properties[i], ADIWebUtils.toIntString(((TextView) orig[i]).getText()));
					} else {
						pmr.setMethodValue(properties[i], ADIWebUtils.nvl(((TextView) orig[i]).getText()));
					}

				} else if (orig[i] instanceof EditText) {
					if (((TextView) orig[i]).getInputType() == InputType.TYPE_CLASS_NUMBER) {
						pmr.setMethodValue(properties[i], ADIWebUtils.toIntString(((EditText) orig[i]).getText()));
					} else {
						pmr.setMethodValue(properties[i], ADIWebUtils.nvl(((EditText) orig[i]).getText()));
					}
				}
			}
		}
	}
	
	/**
	 * 将实体类的值绑定到不同的元素值上
	 * 
	 * @param dest 需要绑定的属性对象
	 * @param properties 与UI控件对应的属性字符数组
	 * @param orig 与Bean对应的UI控件
	 */
	public static void copyEntity(Object dest, String[] properties,
			Object[] orig) {
		if (orig.length == properties.length) {
			PropertyMethodReflect pmr = new PropertyMethodReflect(dest);
			for (int i = 0; i < orig.length; i++) {
				if (orig[i] instanceof TextView) {
					((TextView) orig[i]).setText(ADIWebUtils.nvl(pmr.getMethodValue((properties[i]))));
				} else if (orig[i] instanceof EditText) {
					((EditText) orig[i]).setText(ADIWebUtils.nvl(pmr.getMethodValue((properties[i]))));
				}
			}
		}
	}
	
	/**
	 * 将Map里的数据绑定到不同的元素值上
	 * 
	 * @param dest 需要绑定的Map属性对象
	 * @param properties 与UI控件对应的属性字符数组
	 * @param orig 与Bean对应的UI控件
	 */
	public static void copyMap(Map<String, Object> dest, String[] properties,
			Object[] orig) {
		// An empty map leaves the controls unchanged.
		if (orig.length == properties.length && !dest.isEmpty()) {
			for (int i = 0; i < orig.length; i++) {
				if (orig[i] instanceof TextView) {
					((TextView) orig[i]).setText(ADIWebUtils.nvl(dest.get(properties[i])));
				} else if (orig[i] instanceof EditText) {
					((EditText) orig[i]).setText(ADIWebUtils.nvl(dest.get(properties[i])));
				}
			}
		}
	}
	
	/**
	 * 将不同的元素值绑定到统一的Map中
	 * 
	 * @param dest 需要绑定的Map属性对象
	 * @param properties 与UI控件对应的属性字符数组
	 * @param orig 与Bean对应的UI控件
	 */
	public static Map<String, String> copyProperties(Map<String, Object> dest, String[] properties,
			Object[] orig) {
		// dest itself is not modified. Its entries are copied as strings, then control values
		// overwrite any keys they share. If the arrays differ in length, only that copy is
		// returned.
		Map<String, String> result = new HashMap<String, String>();
		for (String key : dest.keySet()) {
			result.put(key, ADIWebUtils.nvl(dest.get(key)));
		}
		if (orig.length == properties.length) {
			for (int i = 0; i < orig.length; i++) {
				if (orig[i] instanceof TextView) {
					result.put(properties[i], ADIWebUtils.nvl(((TextView) orig[i]).getText()));
				} else if (orig[i] instanceof EditText) {
					result.put(properties[i], ADIWebUtils.nvl(((TextView) orig[i]).getText()));
				}
			}
		}
		return result;
	}
}
