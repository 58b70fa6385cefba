package com.quatatra.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A coffee shop on the map with the tutors seated there (filled by JSONParser). */
public class Coffee implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oid;
	private String coffeeid;
	private String latitude;
	private String longitude;
	private String shopname;
	private String shopnumber;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	public void setOid(String oid) {
		this.oid = oid;
	}

	public void setCoffeeid(String coffeeid) {
		this.coffeeid = coffeeid;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public void setShopnumber(String shopnumber) {
		this.shopnumber = shopnumber;
	}

	public List<Map<String, Object>> getList() {
		return list;
	}
}
