// Stand-in for the Alipay SDK (a billing service): answers every payment as not paid (6001, cancelled) unless a test says paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid;

	public PayTask(Activity activity) {
	}

	/** Test hook only: makes pay() answer 9000 (paid) instead of 6001 (not paid). */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * Answers at once, where Alipay's pay runs the payment and blocks until it ends.
	 */
	public String pay(String payInfo) {
		if (paid) {
			return "resultStatus={9000};result={" + payInfo + "&success=\"true\"};memo={}";
		}
		return "resultStatus={6001};result={};memo={用户取消}";
	}
}
