/*
 * Builds the unsigned order string for an Alipay mobile payment and signs it with a merchant RSA
 * private key. The constructor reads both keys from text files into static fields, so an instance
 * must exist before sign has a key to use. A caller combines getOutTradeNo for the trade number,
 * getOrderInfo for the parameter string, sign for the signature and getSignType for the sign_type
 * pair.
 */
package com.quatatra.threepart.pay;

import com.quatatra.utils.ADIWebUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AlipayActivity {
    /**
     * getOrderInfo always sends PAY_NOTIFY_RELEASE as notify_url.
     */
    public static final String PAY_NOTIFY_RELEASE = "http://pay.example:9999/shop/invest/order_orderdetail.erong";
    public static final String PAY_NOTIFY = "http://pay.example:8888/shop/invest/order_orderdetail.erong";

    // 商户PID
    public static final String PARTNER = "YOUR_PARTNER_ID";
    // 商户收款账号
    public static final String SELLER = "seller@shop.example";
    // 商户私钥，pkcs8格式
    public static String RSA_PRIVATE = "";
    // 支付宝公钥
    public static String RSA_PUBLIC = "";


    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_CHECK_FLAG = 2;

    public AlipayActivity() {
        // These fields are static, so each new instance re-reads both files and replaces the keys
        // seen by every instance.
        RSA_PRIVATE = ADIWebUtils.ReadTxtFile("/psck8_private_key.txt");
        RSA_PUBLIC = ADIWebUtils.ReadTxtFile("/alipay_public_key.txt");
    }

    /**
     * create the order info. 创建订单信息
     */
    public String getOrderInfo(String subject, String body, String price, String tradeNo) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + tradeNo + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=\"" + PAY_NOTIFY_RELEASE + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"5m\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
        orderInfo += "&return_url=\"m.alipay.com\"";

        // Each value sits between double quotes and pairs are joined by &, for example
        // partner="…"&seller_id="…"&out_trade_no="…". Values are inserted exactly as passed.
        return orderInfo;
    }

    /**
     * get the out_trade_no for an order. 获取订单号
     */
    public String getOutTradeNo(String orderId) {
        // orderId only decides whether a key is generated: null comes back as null, and any other
        // value is replaced.
        String key = orderId;
        if (orderId != null) {
            SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
            Date date = new Date();
            key = format.format(date);

            Random r = new Random();
            key = key + r.nextInt();
            // The key is the 10-character time stamp followed by a random int, cut to 15
            // characters. For example, "0315143022" plus "1234567890" gives "031514302212345".
            key = key.substring(0, 15);
        }
        return key;

    }

    /**
     * sign the order info. 对订单信息进行签名
     */
    public String sign(String content) {
        // Uses the private key loaded by the constructor.
        return SignUtils.sign(content, RSA_PRIVATE);
    }

    public String getSignType() {
        // Returns a ready-made pair in the same quoted key="value" form that getOrderInfo
        // produces.
        return "sign_type=\"RSA\"";
    }

}
