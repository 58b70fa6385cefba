package com.quatatra.model;

import java.io.Serializable;

/** Common fields of a server reply: error code and message ("infomation" as the server spells it). */
public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String error;
	private String infomation;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getInfomation() {
		return infomation;
	}

	public void setInfomation(String infomation) {
		this.infomation = infomation;
	}
}
