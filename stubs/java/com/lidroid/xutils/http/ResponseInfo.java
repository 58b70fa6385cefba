// Replacement for xUtils 2's ResponseInfo: the result of a request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/** The body as text for send(), the saved file for download(). */
	public final T result;

	/**
	 * Only result is kept; xUtils's ResponseInfo also gives the status code and headers.
	 */
	public ResponseInfo(T result) {
		this.result = result;
	}
}
