/*
 * Builds every HTTPS endpoint the client calls. Host and path prefixes are read through
 * PropertiesUtil.getProperty when the class initializes and joined into base URLs, and each
 * endpoint appends a fixed server path to BASE_URL. Because every field is static final, the
 * values are fixed once the class is first used, and later changes to the properties do not alter
 * them.
 */
package com.quatatra.context;

import com.quatatra.utils.PropertiesUtil;

public class NetworkConst {
	// 网络访问参数
	public static final int TIME_OUT = 10000;

	private static final String BASE_URL = "https://"
			+ PropertiesUtil.getProperty("host")
			+ PropertiesUtil.getProperty("base_web");

	/**
	 * Picture URLs come from their own property pairs: this one joins file_host with pic_user_web,
	 * while the others below use host or yr_pro_host, so pictures may be served from a different
	 * host than the API.
	 */
	public static final String PIC_BASE_URL = "https://"
			+ PropertiesUtil.getProperty("file_host")
			+ PropertiesUtil.getProperty("pic_user_web");

	/**
	 * Uses the same host property as BASE_URL but replaces base_web with pic_web.
	 */
	public static final String PIC_BASE_URL3 = "https://"
			+ PropertiesUtil.getProperty("host")
			+ PropertiesUtil.getProperty("pic_web");
	/**
	 * The only URL built from the yr_pro_host and yr_pro_web properties.
	 */
	public static final String PIC_BASE_URL2 = "https://"
			+ PropertiesUtil.getProperty("yr_pro_host")
			+ PropertiesUtil.getProperty("yr_pro_web");

	/**
	 * Head pictures use the main host with the pic_head_web prefix.
	 */
	public static final String PIC_BASE_URL_HEAD = "https://"
			+ PropertiesUtil.getProperty("host")
			+ PropertiesUtil.getProperty("pic_head_web");

	/**
	 * Skips the base_web prefix, so downloads sit directly under /apk/ at the root of the main
	 * host.
	 */
	public static final String DOWN_LOAD_URL = "https://"
			+ PropertiesUtil.getProperty("host") + "/apk/";

	// 登录URL
	public static final String LOGIN_URL = BASE_URL + "/user/user_login.erong";
	// 注册URL
	public static final String REGISTER = BASE_URL
			+ "/user/user_addUser.erong";
	// 取短信验证码
	public static final String SMS_FETCH = BASE_URL
			+ "/user/user_getMobileTag.erong";
	// 免责协议
	public static final String MENT_WEB = BASE_URL + "/agreement.html";
	// 用户信息更新
	public static final String USER_EDIT = BASE_URL
			+ "/user/user_updateUser.erong";
	// 密码更新
	public static final String USER_EDIT_PWD = BASE_URL
			+ "/user/user_updatePass.erong";
	// 密码变更
	public static final String PWD_EDIT = BASE_URL
			+ "/user/user_getMobileTagByPass.erong";
	// 头像更新
	public static final String HEAD_EDIT = BASE_URL
			+ "/file/uploadifyAction.erong";

	// 忘记密码
	public static final String FORGETPASS = BASE_URL
			+ "/user/user_forgetpass.erong";

	// 导师预约时间更新URL
	public static final String TUTOR_TIME_ADD = BASE_URL
			+ "/user/time_addorupdateTiems.erong";
	// 导师预约时间查询URL
	public static final String TUTOR_SCHEDULE_QUERY = BASE_URL
			+ "/user/time_getTimes.erong";
	// 查询用户信息
	public static final String USER_FETCH = BASE_URL
			+ "/user/time_getUser.erong";
	// 查询商户(咖啡馆)信息
	public static final String COFFE_QUERY = BASE_URL
			+ "/user/shop_listShop.erong";

	// 条形码更新URL
	public static final String BARCODE_QUERY = BASE_URL
			+ "/user/shop_updateshop.erong";
	// 专家导师本人查询URL
	public static final String TUTOR_QUERY = BASE_URL
			+ "/invest/inst_get.erong";

	// 帮你挑选对应行业 类别的导师
	public static final String TAB_MENU_IDS = BASE_URL
			+ "/invest/indu_getbyone.erong";
	// 帮你挑选对应地区 的导师
	public static final String TAB_MENU_AREA = BASE_URL
			+ "/invest/reg_getbyone.erong";
	// 专家导师本人所在机构的其他导师查询URL
	public static final String TUTOR_CPY_QUERY = BASE_URL
			+ "/invest/inst_getbyinstition.erong";
	// 客户是否在对应咖啡馆扫描二维码，领取过约谈
	public static final String COFFE_ID_QUERY_TRUE = BASE_URL
			+ "/user/coff_gettrue.erong";
	// 未领取约谈，距离不在一个阈值之内的时候，未领取约谈
	public static final String COFFE_ID_QUERY_FALSE = BASE_URL
			+ "/user/coff_getfalse.erong";

	// 查询已完成评价
	public static final String EVA_DONE_QUERY = BASE_URL
			+ "/invest/eval_getbyuser.erong";
	// 增加按时间支付URL
	public static final String DELIVERY_ADD = BASE_URL
			+ "/invest/deli_adddelivery.erong";
	// 查询是否领取约谈 true
	public static final String PAY_VALIDATE = BASE_URL
			+ "/invest/deli_islost.erong";
	// 按用户（身份证）查询约谈列表
	public static final String TUTOR_QUERY_BYUSER = BASE_URL
			+ "/invest/deli_getall.erong";
	// 以约谈为单位的定时费用（payrequest=2）
	public static final String TUTOR_PAYING_QUERY_BYUSER = BASE_URL
			+ "/invest/deli_getall2.erong";
	// 按用户（身份证）查询约谈列表
	public static final String YUETAN_BYUSER = BASE_URL
			+ "/invest/yt_getall.erong";
	// 以约谈为单位的定时费用（payrequest=2）
	public static final String YUETAN_PAY_BYUSER = BASE_URL
			+ "/invest/yt_getall2.erong";
	// 判断项目有无进行（jsonstr=projid&userid）
	public static final String ISYUE_URL = BASE_URL
			+ "/invest/proj_isyue.erong";

	// 活动查询
	public static final String ACTIVITY_QUERY = BASE_URL
			+ "/invest/acty_getallact.erong";
	// 查询单一活动
	public static final String ACTIVITY_CPY_QUERY = BASE_URL
			+ "/invest/acty_getbyaid.erong";
	// 增加报名URL
	public static final String JOIN_ADD = BASE_URL
			+ "/invest/acty_addactypoj.erong";
	// 查询用户未补充信息的活动列表
	public static final String SUPPLY_QUERY_BYUSER = BASE_URL
			+ "/invest/acty_getallzero.erong";
	// 查询用户领取成功的列表
	public static final String SUPPLY_SUCCESS_QUERY_BYUSER = BASE_URL
			+ "/invest/acty_getallone.erong";
	// 查询用户领取失败的列表
	public static final String SUPPLY_FAIL_QUERY_BYUSER = BASE_URL
			+ "/invest/acty_getalltwo.erong";

	// 查询用户需要评价的列表
	public static final String UNSTAR_QUERY_BYUSER2 = BASE_URL
			+ "/invest/eval_getuneval2.erong";
	// 查询用户需要评价的列表
	public static final String UNSTAR_QUERY_BYUSER1 = BASE_URL
			+ "/invest/eval_getuneval.erong";

	// 增加评论URL
	public static final String COMMENT_ADD = BASE_URL
			+ "/invest/eval_addeval.erong";
	// 约谈确认查询URL
	public static final String YUETANTRUE_URL = BASE_URL
			+ "/invest/yt_yuetantrue.erong";
	// 约谈未完成或者已取消查询URL
	public static final String YUETANFALSE_URL = BASE_URL
			+ "/invest/yt_yuetanfalse.erong";

	// 查询通知公告
	public static final String NOTICE_GETALL = BASE_URL
			+ "/invest/noti_getall.erong";
	// 更新 已读
	public static final String NOTICE_UPDATENOTICE = BASE_URL
			+ "/invest/noti_updatenotice.erong";

	// 推送开关
	public static final String CHANGEPUSH_URL = BASE_URL
			+ "/invest/push_changepush.erong";
	// 增加用户建议
	public static final String ADDFEEDBAK_URL = BASE_URL
			+ "/invest/feed_addfeedback.erong";

	// 版本更新
	public static final String GET_VERSION_URL = BASE_URL
			+ "/invest/vers_doversion.erong";
	// 查询是否在时间阈值内报名活动
	public static final String ACTIVITY_VALIDATE = BASE_URL
			+ "/invest/acty_isadd.erong";
	// 查询是否在时间阈值内领取约谈
	public static final String DELI_ISLOST = BASE_URL
			+ "/invest/deli_islost.erong"; 
	// 约谈模式
	public static final String YT_ISLOST = BASE_URL
			+ "/invest/yt_islost.erong";

	/**
	 * Returns the areas that COFFEE_SHOP takes as its filter value.
	 */
	public static final String COFFEE_AREA = BASE_URL
			+ "/user/shop_getAllArea.erong";

	/**
	 * Ends with "?area=", so the caller appends the area value directly. Without the query this is
	 * the same path as COFFE_QUERY, just as PAY_VALIDATE and DELI_ISLOST above share one path.
	 */
	public static final String COFFEE_SHOP = BASE_URL
			+ "/user/shop_listShop.erong?area=";
}
