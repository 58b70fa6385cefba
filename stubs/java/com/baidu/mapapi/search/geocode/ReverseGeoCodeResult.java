// Stand-in for the Baidu map SDK (a renderer): keeps what the app gives it; draws nothing.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}
