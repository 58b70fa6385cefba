// Stand-in for the Baidu push SDK (a push service): binds at once and reports to the app's own receiver.
package com.baidu.android.pushservice;

public class PushConstants {
	public static final int LOGIN_TYPE_API_KEY = 0;
}
