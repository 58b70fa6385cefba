// Stand-in for the Baidu push SDK (a push service): binds at once and reports to the app's own receiver.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intent extras, all Strings unless noted. RECEIVE: "method" = "method_bind", "error_code" (int, 0 = bound),
 * "app_id", "user_id", "channel_id", "request_id". notification.CLICK: "title", "description", "custom_content".
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only bind results and notification taps are dispatched; the Baidu receiver also reports
		// messages, unbinding and tag calls, which this stub has no callbacks for.
		if (ACTION_RECEIVE.equals(intent.getAction()) && "method_bind".equals(intent.getStringExtra("method"))) {
			onBind(context, intent.getIntExtra("error_code", 0), intent.getStringExtra("app_id"),
					intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"),
					intent.getStringExtra("request_id"));
		} else if (ACTION_CLICK.equals(intent.getAction())) {
			onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
					intent.getStringExtra("custom_content"));
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
