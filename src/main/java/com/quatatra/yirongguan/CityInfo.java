/*
 * One city's numeric id and name, both saved when chosen.
 */
package com.quatatra.yirongguan;

public class CityInfo {
	public int id;
	public String cityName;
}
