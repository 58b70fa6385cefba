/*
 * Login screen that also drives startup: after the views are injected it restores the cached user,
 * starts push registration and checks the server's version, then either offers an update or logs
 * in automatically when both fields are filled. A login posts the Base64 user name, the hashed
 * password and the cached push channel id. On success the user is cached and two menu data
 * requests run in sequence, IDS then AREA, before HomeActivity opens. One static progress dialog
 * is shared by these steps and closed on each failure or final outcome, while isLogin blocks
 * overlapping login requests.
 */
package com.quatatra.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.quatatra.R;
import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.push.Utils;
import com.quatatra.service.AppUpgradeService;
import com.quatatra.threepart.pay.Base64;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.quatatra.utils.Md5Encrypt;
import com.quatatra.utils.StringUtils;
import com.quatatra.widget.AdiEditText;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

// 登录页面

@EActivity(R.layout.activity_login)
@WindowFeature(value = Window.FEATURE_NO_TITLE)
public class LoginActivity extends BaseActivity {

	/**
	 * Set in init and passed as the activity to keep when other activities are closed.
	 */
	public static LoginActivity instance = null;
	@ViewById
	Button btnLogin, btnRegister;
	@ViewById
	TextView login_forget_pwd, skip_login;
	@ViewById
	AdiEditText login_username, login_password;
	/**
	 * Static, so one progress dialog spans the version check, login and data loading; openProgerss
	 * reuses it while it is non-null.
	 */
	static ProgressDialog proDialog;
	/**
	 * Installed version name parsed as a double and compared against the server's vnum to decide
	 * whether to offer an update.
	 */
	public Double version = 0.0;
	   
	/**
	 * Handles the login response; every path resets isLogin so the button can submit again.
	 */
	private class LoginCallback extends MyRequestCallBack {
		@Override
		public void onFailure(HttpException e, String msg) {
			ADIWebUtils.showToast(LoginActivity.this,
					getText(R.string.error100) + "");
			closeDlg();
			isLogin = false;
			Log.d("------------", e.toString() + "<---");

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Gson gson = new Gson();
			User user = gson.fromJson(responseInfo.result, User.class);
			Log.d("WsLoginCallback--->", gson.toJson(user));
			String error = JSONUtils.getString(responseInfo.result, "error", "");
			// An empty error field in the parsed User means success; the user is then cached with
			// the trimmed login name and the hashed password, so a later init can refill both
			// fields.
			if ("".equals(ADIWebUtils.nvl(user.getError()))){
				user.setLoginName(ADIWebUtils.nvl(login_username.getText()).trim());
				user.setPassword(md5Password());
				aCache.put("USER", user);
				loadIdsData();  
			} else {
				// The raw error string from the JSON picks the message: "2" and "7" get their own
				// toasts, and any other value gets the generic error101 text.
				if (error.equals("2")) {
					ADIWebUtils.showToast(getApplicationContext(), "密码错误");
					closeDlg();
				} else if (error.equals("7")) {
					ADIWebUtils.showToast(getApplicationContext(), "账号不存在");
					closeDlg();
				} else {
					ADIWebUtils.showToast(LoginActivity.this, getText(
							R.string.error101).toString());
					closeDlg();
				}
			}
			isLogin = false;
		}
	}
	
	@AfterViews
	void init() {
		EasyRongApplication.addActivity(LoginActivity.this);
		LoginActivity.instance = this;
		aCache = ACache.get(this);
		User user  = (User)aCache.getAsObject("USER");
		// A cached user with a login name refills both fields; the password field receives the
		// stored hash, which md5Password recognizes and sends unchanged.
		if(user!=null&&!StringUtils.isEmpty(user.getLoginName())){
			login_username.setText(user.getLoginName());
			savedPassword = ADIWebUtils.nvl(user.getPassword());
			login_password.setText(savedPassword);
		}
		// Asks the application to close the other registered activities, keeping this one.
		EasyRongApplication.closeOther(LoginActivity.instance);  
		isLogin = false;
		// Clearing NAME and VERSION drops any update offer left from an earlier run, so onRestart
		// shows none until getVersion finds a newer version.
		aCache.put("NAME","");
		aCache.put("VERSION","");
		version = ADIWebUtils.toDouble(ADIWebUtils.getVerName(getApplicationContext())); 
		// Without a connection neither push registration nor the version check starts, so no
		// automatic login happens.
		if (!ADIWebUtils.isConnect(getApplicationContext())) { 
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + ""); 
		}else{
			initWithApiKey(); 
			getVersion();
		}
	}

	@Background
	void initWithApiKey(){
		// Runs on a background thread; registers with the push service using the API key value
		// returned by Utils.getMetaValue, then installs a custom notification layout as builder id
		// 1.
		PushManager.startWork(getApplicationContext(),
				PushConstants.LOGIN_TYPE_API_KEY,
				Utils.getMetaValue(this,"com.baidu.lbsapi.API_KEY"));
		CustomPushNotificationBuilder cBuilder = new
        CustomPushNotificationBuilder(
                R.layout.notification_custom_builder, 
                R.id.notification_icon, 
                R.id.notification_title, R.id.notification_text);
		// Notifications cancel themselves when tapped and vibrate by default.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		// 设置通知栏样式 
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);
		// 设置通知后显示的图标
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(R.drawable.ic_launcher);
		// 设置通知声音
		cBuilder.setNotificationSound(Uri.withAppendedPath(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6").toString());
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}
	
	@Click
	void btnLogin() {

		// Checks run in order: connection first, then non-blank fields; only then is the progress
		// dialog shown and the request posted.
		if (!ADIWebUtils.isConnect(getApplicationContext())) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
		} else {
			if (ADIWebUtils.nvl(login_username.getText()).trim().equals("")
					|| ADIWebUtils.nvl(login_password.getText()).trim()
							.equals("")) {
				ADIWebUtils.showToast(getApplicationContext(), "请输入用户名密码");
			} else {
				openProgerss("", "登录中...");
				doPost();
			}
		}
	}

	// 防止重复提交登录请求
	boolean isLogin = false;

	// The cache keeps the password's MD5, not the password; a saved login fills the field with it.
	String savedPassword = "";

	/**
	 * Returns the field text unchanged when it equals the saved hash, otherwise its MD5; for
	 * example, a restored field holding the cached hash is sent as it is, while a newly typed
	 * password is hashed once.
	 */
	String md5Password() {
		String password = ADIWebUtils.nvl(login_password.getText());
		return password.equals(savedPassword) ? password : ADIWebUtils.nvl(Md5Encrypt.md5(password));
	}

	void doPost() {
		String channelId = ADIWebUtils.nvl(aCache.getAsString("channelId"));
		Log.d("-----------------","---->"+ channelId);
		// An empty cached channelId stops the login with the network error toast and closes the
		// dialog, before isLogin is set.
		if (channelId.equals("")) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
			closeDlg();
			return;
		}
		// Drops a second request while one is in flight; the flag is cleared by LoginCallback,
		// init and onRestart.
		if (isLogin)
			return;
		isLogin = true;
		try {
			// The user name is trimmed and Base64-encoded from its UTF-8 bytes, while the password
			// is sent through md5Password.
			NetworkComm.getInsatance(this).requestLogin(
					ADIWebUtils.nvl(Base64.encode(ADIWebUtils.nvl(
							login_username.getText()).trim().getBytes("UTF-8"))),
					md5Password(),
					channelId,
					new LoginCallback());
		} catch (UnsupportedEncodingException e) {
			// Every Java platform is required to support UTF-8, so this catch does not run in
			// practice.
			e.printStackTrace();
		}
	}
	
	/**
	 * First of the two chained loads; it runs after a successful login and from skip_login, and it
	 * ends by opening HomeActivity through loadAreaData.
	 */
	void loadIdsData(){
		Log.i("begin Load ids", "=================");
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.TAB_MENU_IDS, null, 
				new MyRequestCallBack() {
					
					@Override
					public void onFailure(HttpException error, String msg) {
						ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
						closeDlg();
					} 
					
					@Override
					public void onSuccess(ResponseInfo<String> response) { 
						try{
							Log.d("Load ids", response.result); 
							aCache.put("IDS",response.result);
						}finally{
							// Placed in finally, so the area request is made even if caching the
							// IDS response throws.
							loadAreaData();
						} 
					}
				});
	}
	
	void loadAreaData(){
		NetworkComm.getInsatance(this).requestPost(
				NetworkConst.TAB_MENU_AREA, null, 
				new MyRequestCallBack() {
					
					@Override
					public void onFailure(HttpException error, String msg) {
						ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
						closeDlg(); 
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> response) { 
						try{
							Gson gson = new Gson();
							Log.d("Load area", response.result);
							aCache.put("AREA",response.result);
							// HomeActivity opens only after both IDS and AREA are cached; the
							// finally closes the dialog whether or not the start succeeds.
							Intent intent = new Intent(LoginActivity.this, HomeActivity_.class); 
							startActivity(intent); 
						}finally{
							closeDlg();
						} 
					}
				});
	}

	@Click
	void btnRegister() {
		if (!ADIWebUtils.isConnect(getApplicationContext())) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
		} else {
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity_.class);
			startActivity(intent);
		}

	}

	@Click
	void skip_login() {
		if (!ADIWebUtils.isConnect(getApplicationContext())) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
		} else {
			openProgerss("", "数据加载中...");
			// Replaces any cached user with an empty string before loading the menu data without a
			// login.
			aCache.put("USER", "");
			loadIdsData();
		}

	}

	@Click
	void login_forget_pwd() {
		if (!ADIWebUtils.isConnect(getApplicationContext())) {
			ADIWebUtils.showToast(getApplicationContext(),
					getText(R.string.error100) + "");
		} else {
			Intent intent = new Intent();
			intent.setClass(this, RetrievePwdActivity_.class);
			startActivity(intent);
		}

	}

	/**
	 * Runs on the UI thread, so any callback can call it; exceptions from dismiss are ignored, and
	 * nulling the field lets openProgerss create a new dialog next time.
	 */
	@UiThread
	void closeDlg() {
		try {
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@UiThread
	void openProgerss(String title, String msg) {
		// An open dialog is kept rather than replaced, so a second call keeps the first message.
		if (proDialog == null) {
			proDialog = ProgressDialog.show(this, title, msg, true, false);
		}
	}
	
	/**
	 * Makes sure the download directory exists, then asks the server for its latest version;
	 * whichway, whichver and dostat are fixed request parameters.
	 */
	void getVersion(){
		openProgerss("", "数据初始化中...");
		File temp = new File(AdvtekConst.TSTI_DOWN_PATH);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		Map<String,Object> inputMap = new HashMap<String, Object>();
		inputMap.put("whichway", "0"); 
		inputMap.put("whichver", "1"); 
		inputMap.put("dostat", "1");
		
		NetworkComm.getInsatance(this).requestPost(NetworkConst.GET_VERSION_URL,
				inputMap, new MyRequestCallBack() {

					@Override
					public void onFailure(HttpException e, String msg) {
						ADIWebUtils.showToast(getApplicationContext(),getText(R.string.error100) + "");
						closeDlg();
						Log.d("------------",e.toString()+"<---");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d("------------",responseInfo.result+"<---");
						try { 
							// A missing vnum yields -1.0, which is below any non-negative
							// installed version, so the auto-login branch runs.
							Double vs = JSONUtils.getDouble(responseInfo.result, "vnum", -1.0);
							Log.d("------------","<--->"+vs+"<---"+version);
							// For example, vnum 1.3 against an installed 1.2 offers the update and
							// skips auto-login; vnum 1.2 or lower falls through to btnLogin when
							// both fields are filled.
							if(vs>version){   
								String name = JSONUtils.getString(responseInfo.result, "downaddress", "");
								if(!name.equals("")){
									// NAME and VERSION are cached so onRestart can show the offer
									// again when the user returns.
									aCache = ACache.get(getApplicationContext());
									aCache.put("NAME",name);
									aCache.put("VERSION", vs);
									updateDialog(name,vs);
								}
								closeDlg();
							}else{
								if(!ADIWebUtils.nvl(login_username.getText()).equals("")&&!ADIWebUtils.nvl(login_password.getText()).equals("")){
									closeDlg();
									btnLogin();
								}else{
									closeDlg();
								}
							} 
						
						} catch (Exception e) {
							e.printStackTrace();
							closeDlg();
							
						} 

					}
				});

	
	}
	
	
	
	AlertDialog dlg = null;
	
	@UiThread
	void updateDialog(final String name, final Double version){
		if(dlg!=null)
			dlg.dismiss();
		dlg = new AlertDialog.Builder(LoginActivity.this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("一融网")
		.setMessage("有新版本是否更新?") // 设置内容
		.setPositiveButton("更新",// 设置确定按钮
		  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  // The file name is built from the version double, so version 1.3 looks for
				  // EasyRong_V1.3.apk in the download directory.
				  String path = AdvtekConst.TSTI_DOWN_PATH+"EasyRong_V"+version+".apk";
					File destFile = new File(path);
				  // An existing file that the package manager can parse is installed directly;
				  // otherwise any existing file is deleted and the download is handed to
				  // AppUpgradeService with the URL and version.
				  if(destFile.exists()&&destFile.isFile()&&checkApkFile(destFile.getPath())){
					  ADIWebUtils.showToast(getApplicationContext(), "已经下载,开始安装");
					  install(destFile);
				  }else{
					  if(destFile.exists()&&destFile.isFile()){
						  destFile.delete();
					  }
					  Intent updateIntent = new Intent(LoginActivity.this, AppUpgradeService.class);   
					  Bundle bundle = new Bundle();         //传递参数给Service       
					  bundle.putString("URL", name);         
					  bundle.putString("VERSION", ADIWebUtils.nvl(version));
					  updateIntent.putExtras(bundle);      //写入intent
					  startService(updateIntent);   
				  }
			  }
		}).
		setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) { 
				if(!ADIWebUtils.nvl(login_username.getText()).equals("")&&!ADIWebUtils.nvl(login_password.getText()).equals("")){
				}
			}
		}).show();
	}
	
	public boolean checkApkFile(String apkFilePath) {  
        boolean result = false;  
        try {  
            PackageManager pManager = getPackageManager();  
            PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);  
            // A null PackageInfo means the archive could not be read as an APK.
            if (pInfo == null) { 
                result = false;  
            } else {  
                result = true;  
            }  
        } catch (Exception e) {  
            result = false;  
            e.printStackTrace();  
        }  
  
        return result;  
    }
    public void install(File apkFile) {    
        Uri uri = Uri.fromFile(apkFile);    
        Intent intent = new Intent(Intent.ACTION_VIEW);    
        // NEW_TASK plus the package-archive MIME type hands the file to the system installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
        intent.setDataAndType(uri, "application/vnd.android.package-archive");    
        startActivity(intent);    
    }  
    @Override
    protected void onRestart() {
    	// The finally makes sure super.onRestart runs even on the early return; the pending offer
    	// comes from the NAME and VERSION values that getVersion caches and init clears.
    	try{
    		isLogin=false;
	    	initWithApiKey();
	        aCache = ACache.get(getApplicationContext());
	        String name = ADIWebUtils.nvl(aCache.getAsString("NAME"));
	        Double vs = ADIWebUtils.toDouble(aCache.getAsObject("VERSION"));
	        if(name.equals("")||vs==0.0){ 
	        	return;
	        }
	        updateDialog(name,vs);
    	}finally{
    		super.onRestart();
    	} 
    }
}
