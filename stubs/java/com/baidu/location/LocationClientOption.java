// Stand-in for the Baidu location SDK (a device): every start() reports one fixed fix in Shanghai.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}
}
