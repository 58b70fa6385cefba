/*
 * Plain holder for a province's numeric id and its display name.
 */
package com.quatatra.yirongguan;

public class ProvinceInfo {
	public int id;
	public String name;
}
