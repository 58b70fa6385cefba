/*
 * Shows the installed version on an about screen, offers a store rating link and checks the server
 * for a newer build. getVersion runs in the background, compares the server's vnum with the local
 * version, and calls updateDialog when vnum is higher and a download address is given. Choosing
 * update installs an already downloaded APK if it belongs to this package. Otherwise it starts
 * AppUpgradeService with the address and version.
 */
package com.quatatra.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.service.AppUpgradeService;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about_layout)
public class MyStepAboutActivity extends BaseActivity{


	@ViewById
	TextView titleName,btnLeft,btnRight,versionnum;
	@ViewById
	LinearLayout sharingapp,storeScore;
	/**
	 * The local version name is parsed as a number, so a name of 1.2 becomes 1.2, and compared
	 * against the server's vnum.
	 */
	public Double version = 0.0;

	@AfterViews
	void init(){
		titleName.setText("关于我们");
		btnRight.setVisibility(View.GONE);
		version =  ADIWebUtils.toDouble(ADIWebUtils.getVerName(getApplicationContext()));

		versionnum.setText(ADIWebUtils.nvl(ADIWebUtils.getVerName(getApplicationContext())));
		getVersion();

	}
	@Click
	void storeScore(){
		// Opens this package's page in whatever app handles market URIs.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	@Click
	void btnLeft() {

		finish();

	}
	@Click
	void sharingapp() {


	}
	@Background
	void getVersion(){
		// Creates the download folder before asking the server, so the later update path has a
		// folder to land in.
		File temp = new File(AdvtekConst.TSTI_DOWN_PATH);

		if (!temp.exists())
			temp.mkdirs();

		Map<String, Object> inputMap = new HashMap<String, Object>();

		inputMap.put("whichway", "1");
		inputMap.put("whichver", "1");
		inputMap.put("dostat", "1");

		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.GET_VERSION_URL, inputMap,
				new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {

						Log.d("------------",response.result+"<---");
						try {

							// vnum defaults to -1.00 when absent, so a missing value never exceeds
							// the local version and no dialog appears. A server 1.3 against a
							// local 1.2 opens the dialog, as long as downaddress is not empty.
							Double vs = JSONUtils.getDouble(
									response.result, "vnum", -1.00);

							if (vs>version) {
								String name = JSONUtils.getString(
										response.result, "downaddress", "");

								if (!name.equals("")) {
									updateDialog(name,vs);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});


	}

	void  updateDialog(final String name,final Double version ) {
		new AlertDialog.Builder(this)

		.setIcon(R.drawable.ic_launcher).setTitle("一融网")

		.setMessage("有新版本V" + version + " 是否更新?")

		.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Uses the dialog's version argument, which shadows the field, so version 1.3
				// looks for a file ending in _V1.3.apk in the download folder.
				String path=AdvtekConst.TSTI_DOWN_PATH+"EasyRong_"+"V"+version+".apk";
				File destFile = new File(path);
				  // A file already present is installed only if its archive reports this app's
				  // package name. Otherwise the service is asked to download it.
				  if (destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())) {
					  ADIWebUtils.showToast(getApplicationContext(), "已经下载,开始安装");
					  install(destFile);
				  }else {

					  Intent updateIntent = new Intent(
							  MyStepAboutActivity.this,
							  AppUpgradeService.class);

					  Bundle bundle = new Bundle();
					  bundle.putString("URL", name);
					  bundle.putString("VERSION", ADIWebUtils.nvl(version));
					  updateIntent.putExtras(bundle);
					  startService(updateIntent);
				  }

			}

		}).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			}

		}).show();

	}
	
    public boolean checkApkFile(String apkFilePath) {
        boolean result = false;
        try {
            PackageManager pManager = this.getPackageManager();
            // getPackageArchiveInfo returns null for a file it cannot read as an APK, which counts
            // as no match, and any exception also yields false.
            PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            if (pInfo == null) {
                result = false;
            } else {
                result = getPackageName().equals(pInfo.packageName);
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    public void install(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW );

		// The NEW_TASK flag and the APK MIME type hand the file Uri to the system's package
		// installer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		startActivity(intent);
    }
}
