// Replacement for xUtils 2's HttpException: a failed request (I/O error or non-2xx status).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps no status code, unlike xUtils's getExceptionCode.
	 */
	public HttpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
