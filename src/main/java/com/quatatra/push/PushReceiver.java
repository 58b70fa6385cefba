package com.quatatra.push;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.quatatra.context.CacheConst;
import com.quatatra.loading.LoadingActivity;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;

/** Keeps the push binding for login/registration and opens the app on a notification tap. */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		if (errorCode == 0) {
			ACache aCache = ACache.get(context);
			aCache.put("userId", ADIWebUtils.nvl(userId));
			aCache.put("channelId", ADIWebUtils.nvl(channelId));
			aCache.put("bind_flag", "TRUE");
		}
	}

	/** HomeActivity opens the "mine" tab when it finds NOTICE_CLICK after the usual start and login. */
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		ACache.get(context).put(CacheConst.NOTICE_CLICK, "TRUE");
		Intent intent = new Intent(context.getApplicationContext(), LoadingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}
}
