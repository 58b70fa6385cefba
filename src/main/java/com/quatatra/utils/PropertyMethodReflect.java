package com.quatatra.utils;

/** Calls a bean's setX/getX by property name; a missing accessor is ignored. */
public class PropertyMethodReflect {

	private final Object bean;

	public PropertyMethodReflect(Object bean) {
		this.bean = bean;
	}

	public void setMethodValue(String property, String value) {
		try {
			bean.getClass().getMethod("set" + cap(property), String.class).invoke(bean, value);
		} catch (Exception e) {
			// no such setter
		}
	}

	public Object getMethodValue(String property) {
		try {
			return bean.getClass().getMethod("get" + cap(property)).invoke(bean);
		} catch (Exception e) {
			return null;
		}
	}

	private static String cap(String p) {
		return Character.toUpperCase(p.charAt(0)) + p.substring(1);
	}
}
