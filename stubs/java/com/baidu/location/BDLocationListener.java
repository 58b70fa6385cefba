// Stand-in for the Baidu location SDK (a device): every start() reports one fixed fix in Shanghai.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
