/*
 * Public holder for a place's name, address, coordinates, phone and icon URL.
 */
package com.quatatra.yirongguan;

public class CoffeeInfo {
	public String coffeeName;
	public String coffeeAddress;
	public double addLng;
	public double addLat;
	public String coffeeTel;
	public String coffeeIconUrl;
}
