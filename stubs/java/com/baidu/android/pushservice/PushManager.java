// Stand-in for the Baidu push SDK (a push service): binds at once and reports to the app's own receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PushManager {
	private static final Random RANDOM = new Random();
	/** Ids of this install for the life of the process. */
	private static final String USER_ID = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
	private static final String CHANNEL_ID = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
	private static final Map<Integer, CustomPushNotificationBuilder> BUILDERS = new HashMap<Integer, CustomPushNotificationBuilder>();

	/** Binds at once: the app's receiver gets the bind result (error 30602 when the api key is missing). */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra("method", "method_bind").putExtra("request_id", Long.toHexString(RANDOM.nextLong()));
		if (apiKey == null || apiKey.length() == 0) {
			intent.putExtra("error_code", 30602);
		} else {
			// The app id comes from the api key's hash rather than from the push service, and the
			// user and channel ids are random per process.
			intent.putExtra("error_code", 0).putExtra("app_id", String.valueOf(apiKey.hashCode() & Integer.MAX_VALUE))
					.putExtra("user_id", USER_ID).putExtra("channel_id", CHANNEL_ID);
		}
		context.sendBroadcast(intent);
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		synchronized (BUILDERS) {
			BUILDERS.put(id, builder);
		}
	}

	/** Test hook: a tap on a push notification, delivered to the app's receiver as the service would. */
	public static void deliverNotificationClick(Context context, String title, String description,
			String customContent) {
		context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICK).setPackage(context.getPackageName())
				.putExtra("title", title).putExtra("description", description)
				.putExtra("custom_content", customContent));
	}
}
