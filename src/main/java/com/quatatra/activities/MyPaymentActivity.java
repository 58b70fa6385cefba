/*
 * Lets the user pay a booking fee through Alipay. `init` reads the price, order number and time
 * from the intent extras. Tapping the payment row runs `aliPayDirect` on a background thread: it
 * builds and signs the order string, calls `PayTask.pay`, and hands the returned string to
 * `handleMessage` on the UI thread. There the status sets the activity result code for the caller
 * and closes the screen.
 */
package com.quatatra.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.quatatra.R;
import com.quatatra.model.User;
import com.quatatra.threepart.pay.AlipayActivity;
import com.quatatra.threepart.pay.Result;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 支付费用
 * 
 */
@EActivity(R.layout.activity_my_payment_layout)
public class MyPaymentActivity extends BaseActivity {

	@ViewById
	TextView titleName;
	@ViewById
	TextView btnLeft;
	@ViewById
	TextView btnRight;
	@ViewById
	TextView priceTxt;
	@ViewById
	TextView timelable;

	private Bundle bundle;

	User user;

	/**
	 * Price text taken from the extras. It is shown on screen and also sent as the payment amount.
	 */
	private String price = "";

	@AfterViews
	void init() {
		bundle = getIntent().getExtras();
		user = getUser(getApplicationContext());
		if (user != null) {
			if (bundle == null) {
				ADIWebUtils.showToast(getApplicationContext(), "获取信息失败！请重试");
				this.finish();
			} else {
				// Only the part after the first space is shown. For example, "A B" displays "B",
				// and a value with no space leaves the label unchanged.
				String[] t = ADIWebUtils.nvl(bundle.get("timesplit")).split(" ");
				if (t.length > 1) {
					this.timelable.setText(t[1]);
				}
				this.price = ADIWebUtils.nvl(bundle.get("price"));
				this.priceTxt.setText(this.price);

				this.titleName.setText("支付费用");
				this.btnRight.setVisibility(View.GONE);
			}
		}
	}

	@Click
	void btnLeft() {
		this.finish();
	}

	@Click
	void payment01_layout() {
		aliPayDirect();
	}
	
	@Background
	void aliPayDirect(){
		AlipayActivity aliPay = new AlipayActivity();
		String subject = "预约导师";
		String orderDescription = getText(R.string.alipay_subject).toString();
		String payMoney = price;
		// The extra key "oedernum" is read as spelled and becomes the order's trade number.
		String outTradeNo = ADIWebUtils.nvl(bundle.get("oedernum"));
		String orderInfo = aliPay.getOrderInfo(subject, orderDescription,
				payMoney, outTradeNo);
		String sign = aliPay.sign(orderInfo);
		Log.i("WsCallback alipay------------->", orderInfo + ">>>" + outTradeNo
				+ ">>>" + sign);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The final order has the form `orderInfo&sign="encoded"&` followed by the sign-type text
		// from `getSignType`.
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ aliPay.getSignType();
		PayTask alipay = new PayTask(this);
		// 调用pay接口，获取支付结果
		String result = alipay.pay(payInfo);

		Message msg = new Message();
		msg.what = 1;
		msg.obj = result;
		// `handleMessage` is annotated `@UiThread`, so this call posts the message to the UI
		// thread.
		handleMessage(msg);
	}
	
	@UiThread
	void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			Result resultObj = new Result((String) msg.obj);
			String resultStatus = resultObj.resultStatus;
			// resultStatus 为“9000”代表支付成功
			if (TextUtils.equals(resultStatus, "9000")) {
				// Stores a flag in `aCache` and returns result code 9000 to the caller before
				// closing.
				aCache.put("PAYMENT_KEY", "TRUE");
				Intent intent = this.getIntent();
				this.setResult(9000, intent);
				this.finish();
			} else {
				// 判断resultStatus 为非“9000”则代表可能支付失败
				// “8000”代表支付结果还在等待确认
				if (TextUtils.equals(resultStatus, "8000")) {
					ADIWebUtils.AlertOkDialog(this, "支付结果确认中！", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							aCache.put("PAYMENT_KEY", "TRUE");
							Intent intent = MyPaymentActivity.this.getIntent();
							MyPaymentActivity.this.setResult(8000, intent);
							MyPaymentActivity.this.finish();
						}

					});
					
				} else if(!TextUtils.equals(resultStatus, "6001")){
					// 除“6001”外的其他值判断为支付失败
					ADIWebUtils.AlertOkDialog(this, "支付失败！", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = MyPaymentActivity.this.getIntent();
							// Returns result code -1 once the user dismisses the failure dialog.
							MyPaymentActivity.this.setResult(-1, intent);
							MyPaymentActivity.this.finish();
						}

					});
				}

			}
			break;
		}
		case 2: {
			Toast.makeText(this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
			break;
		}
		default:
			break;
		}
	}
}
