package com.quatatra.model;

import java.util.List;
import java.util.Map;

/** One page of a list reply, filled by Gson: total rows and this page's rows. */
public class TstiList {

	private int total;
	private List<Map<String, Object>> datas;

	public int getTotal() {
		return total;
	}

	public List<Map<String, Object>> getDatas() {
		return datas;
	}
}
