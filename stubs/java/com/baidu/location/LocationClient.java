// Stand-in for the Baidu location SDK (a device): every start() reports one fixed fix in Shanghai.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	/** People's Square, Shanghai (bd09ll). */
	private static final BDLocation FIX = new BDLocation(31.2363, 121.4803, 30f);

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	/** Reports the fix once, on the main thread, unless stopped before. */
	public void start() {
		// Reports one fix and ignores the option's scan span, where Baidu repeats fixes at that
		// interval.
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
						l.onReceiveLocation(FIX);
					}
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
