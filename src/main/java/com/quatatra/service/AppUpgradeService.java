/*
 * Downloads a new APK in the background and opens the installer once it arrives. onStartCommand
 * reads the file name and version from the intent extras, checks the version, posts a progress
 * notification and starts AppUpgradeThread. When external storage is mounted, that thread asks
 * NetworkComm for the download. WsCallback then updates the same Notification object: ticker on
 * start, bar and percentage while loading, and an install intent on success. Success and failure
 * both stop the service, and the name and version fields set in onStartCommand are read later by
 * the thread and the callback.
 */
package com.quatatra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.quatatra.R;
import com.quatatra.context.AdvtekConst;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;

public class AppUpgradeService extends Service {
	/**
	 * Fixed id, so every update, cancel and repost acts on the same single notification.
	 */
	public static final int mNotificationId = 100;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private PendingIntent mPendingIntent = null;
	
	String name = "";
	String version = "";

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		name = ADIWebUtils.nvl(intent.getStringExtra("URL"));
		version = ADIWebUtils.nvl(intent.getStringExtra("VERSION"));
		Log.e("--------------------",name+"><"+version);
		// Proceeds only when both extras are non-empty after nvl and the version keeps the target
		// file inside the download folder; otherwise it shows a toast and stops at once.
		if(!name.equals("") && !version.equals("") && isInDownloadFolder(version)) {
			ADIWebUtils.showToast(getApplicationContext(), "开始下载");
			
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotification = new Notification();
			mNotification.contentView = new RemoteViews(getApplication()
					.getPackageName(), R.layout.download_notification);
			Intent completingIntent = new Intent();
			completingIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			completingIntent.setClass(getApplication()
					.getApplicationContext(), AppUpgradeService.class);
			mPendingIntent = PendingIntent.getActivity(this,
					R.string.app_name, completingIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setProgressBar(
					R.id.app_upgrade_progressbar, 100, 0, false);
			mNotification.contentView.setTextViewText(
					R.id.app_upgrade_progresstext, "0%");
			// Cancels any earlier notification with this id before posting the fresh one at 0%.
			mNotificationManager.cancel(mNotificationId);
			mNotificationManager.notify(mNotificationId, mNotification);
			// The download request is issued from a separate thread; its progress and result come
			// back through WsCallback.
			new AppUpgradeThread().start();

			return super.onStartCommand(intent, flags, startId);
		}else{
			ADIWebUtils.showToast(getApplicationContext(), "版本信息获取失败,请重试");
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
	}

	// 线程
	class AppUpgradeThread extends Thread {
		@Override
		public void run() {
			// 判断是否存在sd卡
			boolean isSDCardExist = Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED);

			// Without mounted external storage no download starts and the service stops.
			if (isSDCardExist) {
				
				// 连接网络下载
				NetworkComm.getInsatance(getApplicationContext())
						.requestOrderDownLoad(name,version, new WsCallback());
			} else {
				// 退出
				stopSelf();
			}
		}
	}

	// 网络请求
	private class WsCallback extends RequestCallBack<File> {
		@Override
		public void onStart() {
			mNotification.tickerText = "开始下载";
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Percent from bytes: current 2,500,000 of total 10,000,000 gives 100*2500000/10000000
			// = 25. The multiplication is done in long before the int cast, so large sizes do not
			// overflow.
			int size = (int) (100 * current / total);
			mNotification.contentView.setProgressBar(
					R.id.app_upgrade_progressbar, 100, size, false);
			mNotification.contentView.setTextViewText(
					R.id.app_upgrade_progresstext, size + "%");
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			// Hides the progress block so the text view can show the completion message instead of
			// a bar.
			mNotification.contentView.setViewVisibility(R.id.app_upgrade_progressblock,
					View.GONE);
			// 安装文件
			String path = AdvtekConst.TSTI_DOWN_PATH + "EasyRong_V" +
					version + ".apk";
			/** 更新文件 */
			File updateFile = new File(path);
			Uri uri = Uri.fromFile(updateFile);
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			// Tapping the notification now opens the installer for the downloaded APK; the same
			// request code and FLAG_UPDATE_CURRENT replace the earlier pending intent.
			mPendingIntent = PendingIntent.getActivity(
					AppUpgradeService.this, R.string.app_name, installIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification.defaults = Notification.DEFAULT_SOUND;
			mNotification.contentIntent = mPendingIntent;
			mNotification.tickerText = "下载完成";
			mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext,
					"下载完成。路径为文件管理下 TSTI/EasyRong/DOWN/EasyRong_V" + version+ ".apk");
			mNotificationManager.notify(mNotificationId, mNotification);
			ADIWebUtils.showToast(getApplicationContext(), "下载完成");
			// Also opens the installer directly, then stops the service; the notification stays
			// for later taps.
			install(updateFile);
			stopSelf();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			ADIWebUtils.showToast(getApplicationContext(), "暂时无法下载");
			// Removes the progress notification so no stale bar remains after a failed download.
			mNotificationManager.cancel(mNotificationId);
			stopSelf();
		}
	}

	/**
	 * Resolves the bare file name and the versioned one to canonical paths and requires that they
	 * share the same parent. For example, version "2.1" keeps EasyRong_V2.1.apk in the folder and
	 * passes, while "/sub" puts the file under a subfolder and returns false. An IOException
	 * during resolution also returns false.
	 */
	private boolean isInDownloadFolder(String version) {
		try {
			File base = new File(AdvtekConst.TSTI_DOWN_PATH + "EasyRong_V" + ".apk")
					.getCanonicalFile().getParentFile();
			File target = new File(AdvtekConst.TSTI_DOWN_PATH + "EasyRong_V" +
					version + ".apk").getCanonicalFile();
			return base != null && base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 安装
	 * 
	 * @param apkFile
	 */
	private void install(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because startActivity is called from a Service rather than from an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);

	}
}
