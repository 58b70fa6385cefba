/*
 * Holds the account data of a user as String properties on top of BaseEntity. All accessors are
 * plain get/set pairs except the name getter, which falls back to the account when no name is set.
 */
package com.quatatra.model;

public class User extends BaseEntity  {

	private String ispush;
	private String buId; // 标识
	private String buAccount; // 账号
	private String buMobile; // 手机号
	private String buName; // 名称
	private String buUserType; // 用户类型
	private String buStatus; // 用户状态
	private String headerimage;// 头像地址
	private String value;

	/**
	 * loginName and password are separate from buAccount and buId; nothing in this class links or
	 * checks them.
	 */
	private String  loginName;  // 登录名
	private String  password;	// 密码

	public String getIspush() {
		return ispush;
	}

	public void setIspush(String ispush) {
		this.ispush = ispush;
	}

	public String getBuAccount() {
		return buAccount;
	}

	public void setBuAccount(String buAccount) {
		this.buAccount = buAccount;
	}

	public String getBuId() {
		return buId;
	}

	public void setBuId(String buId) {
		this.buId = buId;
	}

	public String getBuMobile() {
		return buMobile;
	}

	public void setBuMobile(String buMobile) {
		this.buMobile = buMobile;
	}

	/**
	 * Only null triggers the fallback: with buName null and buAccount "u01" this returns "u01",
	 * while an empty buName is returned as it is.
	 */
	public String getBuName() {
		return buName != null ? buName : buAccount;
	}

	public void setBuName(String buName) {
		this.buName = buName;
	}

	public String getBuStatus() {
		return buStatus;
	}

	public void setBuStatus(String buStatus) {
		this.buStatus = buStatus;
	}

	public String getBuUserType() {
		return buUserType;
	}

	public void setBuUserType(String buUserType) {
		this.buUserType = buUserType;
	}

	public String getHeaderimage() {
		return headerimage;
	}

	public void setHeaderimage(String headerimage) {
		this.headerimage = headerimage;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
