package com.quatatra.threepart.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Alipay's pay() result "resultStatus={9000};result={...};memo={...}". */
public class Result {

	private static final Pattern STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");

	public String resultStatus;

	public Result(String rawResult) {
		Matcher m = STATUS.matcher(rawResult == null ? "" : rawResult);
		if (m.find())
			resultStatus = m.group(1);
	}
}
