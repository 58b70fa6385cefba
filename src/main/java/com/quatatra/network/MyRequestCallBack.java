/*
 * Redeclares the xUtils String callback methods as abstract, so every subclass must implement both
 * onSuccess and onFailure.
 */
package com.quatatra.network;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

public abstract class MyRequestCallBack extends RequestCallBack<String> {
	@Override
	public abstract void onFailure(HttpException exception, String msg) ;
	@Override
	public abstract void onSuccess(ResponseInfo<String> responseInfo);
}
