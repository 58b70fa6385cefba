/*
 * Shared string key constants that name the city, province and area-selection values and their
 * ids.
 */
package com.quatatra.yirongguan;

public class Util {

	public static final String CITY_KEY = "city_key";
	public static final String PROVINCE_KEY = "province_key";

	public static final String CITY_ID = "city_id";
	public static final String PROVICE_ID = "province_id";

	public static final String AREA_SELECT = "area_select";

}
