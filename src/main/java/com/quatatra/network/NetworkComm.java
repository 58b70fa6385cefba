/*
 * Wraps one shared xUtils HttpUtils client for the app's HTTP calls: generic POST and GET with map
 * parameters, login, avatar upload and APK download. Callers get the single instance through
 * getInsatance, which also records the Context later used to build the PreferencesCookieStore, so
 * that call must come before any request. Every request attaches the cookie store to the shared
 * client before sending, so cookies kept from earlier responses go out with later calls. Results
 * reach the caller only through the RequestCallBack passed in.
 */
package com.quatatra.network;

import android.content.Context;
import android.util.Log;

import com.quatatra.context.AdvtekConst;
import com.quatatra.context.NetworkConst;
import com.quatatra.utils.ADIWebUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.io.File;
import java.util.Map;

/**
 * 网络访问类
 */
public class NetworkComm {
	/**
	 * Replaced on every getInsatance call; the cookie store is built from whichever Context is set
	 * when cookieStore is first needed.
	 */
	private static Context context;
	private static NetworkComm network = null;
	
	/**
	 * Static and shared by every call, so settings applied to it, such as the pool size set during
	 * login, stay in force for all later requests.
	 */
	private static HttpUtils http = new HttpUtils(NetworkConst.TIME_OUT);
	private PreferencesCookieStore cookieStore;
	
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards; only the stored
	 * Context changes.
	 */
	public static NetworkComm getInsatance(Context ctx) {
		if (network == null) {
			network = new NetworkComm();
		}
		NetworkComm.context = ctx;
		return network;
	}
	

	/** 获取cookieStore */
	private PreferencesCookieStore getCookieStore() {
		if (cookieStore == null) {
			cookieStore = new PreferencesCookieStore(context);
		}
		return cookieStore;
	}

	/**
	 * 请求URL无参数
	 * @param URL
	 * @param callBack
	 * @return
	 */
	public HttpHandler<String> requestURL(String URL,
			RequestCallBack<String> callBack) {
		// Sends a POST with no body fields; the null map makes requestPost skip its parameter
		// loop.
		return requestPost(URL, null, callBack);
	}
	
	/**
	 * 请求URL 带参数
	 * @param URL
	 * @param inputMap
	 * @param callBack
	 * @return
	 */
	public HttpHandler<String> requestPost(String URL,
			Map<String, ?> inputMap, RequestCallBack<String> callBack) {

		RequestParams params = new RequestParams();
		
		if(inputMap != null) {
			for (String key : inputMap.keySet()) {
				// Each map value is converted through ADIWebUtils.nvl and added as a form body
				// field under its key.
				params.addBodyParameter(key, ADIWebUtils.nvl(inputMap.get(key)));
			}
		}
		Log.e("requestPost--parameter-->",inputMap+"---url"+URL);
		http.configCookieStore(getCookieStore());
		return http.send(HttpRequest.HttpMethod.POST, URL, params, callBack);
	}
	
	
	/**
	 * 获取URL，带参数
	 * @param URL
	 * @param inputMap
	 * @param callBack
	 * @return
	 */
	public HttpHandler<String> requestGet(String URL,
			Map<String, ?> inputMap, RequestCallBack<String> callBack) {

		RequestParams params = new RequestParams();

		if(inputMap != null) {
		 for (String key : inputMap.keySet()) {
			// Same as requestPost, but the values go into the URL query string of a GET.
			params.addQueryStringParameter(key, ADIWebUtils.nvl(inputMap.get(key)));
		 }
		}
		Log.e("requestGet--parameter-->",""+inputMap);
		http.configCookieStore(getCookieStore());
		
		return http.send(HttpRequest.HttpMethod.GET, URL, params, callBack);
	}

	/**
	 * 登录用
	 * 
	 * @param userName
	 * @param password
	 */
	public void requestLogin(String userName, String password,String channelId,
			RequestCallBack<String> callBack) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("account", userName);  	// 账户号
		params.addBodyParameter("password", password); 		// 密码
		params.addBodyParameter("type", "1");
		params.addBodyParameter("vtype", "1");
		params.addBodyParameter("channelid", channelId);
		Log.e("requestLogin--parameter-->",userName+" ******");
		// Raises the shared client's thread pool to 10; this stays set for every request sent
		// after login.
		http.configRequestThreadPoolSize(10);
		http.configCookieStore(getCookieStore());
		
		http.send(HttpRequest.HttpMethod.POST, NetworkConst.LOGIN_URL,
				params, callBack);
	}
	

	/**
	 * 头像修改用
	 * 
	 * @param inputMap
	 * @param filePath
	 * @param callBack
	 */
	public void requestPictureUpload(Map<String, String> inputMap,
			String filePath, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		// Unlike requestPost there is no null check here, so the map must be non-null.
		for (String key : inputMap.keySet()) {
			params.addBodyParameter(key, ADIWebUtils.nvl(inputMap.get(key)));
			Log.e(key+"->", inputMap.get(key));
		}
		
		// The image file is sent under the field name "fileInput" alongside the map fields.
		params.addBodyParameter("fileInput", new File(filePath));
		
		http.configCookieStore(getCookieStore());
		http.send(HttpRequest.HttpMethod.POST, NetworkConst.HEAD_EDIT,
				params, callBack);
	}

	
	/**
	 * 版本下载
	 * 
	 * @param callBack
	 */
	public HttpHandler<File> requestOrderDownLoad(String name,String version,
			final RequestCallBack<File> callBack) {
		// Builds a fresh cookie store from the current Context and replaces the cached one,
		// instead of reusing it through getCookieStore.
		cookieStore = new PreferencesCookieStore(context);
		http.configCookieStore(cookieStore);
		
		String url = NetworkConst.DOWN_LOAD_URL+name;
		Log.e("------url-----",url);
		// Saves to TSTI_DOWN_PATH + "EasyRong_V" + version + ".apk", the same path
		// AppUpgradeService rebuilds for installing. The two true flags are the xUtils autoResume
		// and autoRename options.
		return http.download(url,AdvtekConst.TSTI_DOWN_PATH + "EasyRong_V" +
				version + ".apk",true, true, callBack);
	}

}
