/*
 * Abstract base that gives subclasses three maps for request, response and error fields, plus two
 * command names that come from fixed constants unless a subclass overrides them.
 */
package com.solvetec.gcl.content.kv;

import java.util.Map;

/**
 * @ClassName: CommonFields.java
 * @Description: 请求、响应及错误字段的公共定义
 */
public abstract class CommonFields {
	public static final String DEFAULT_COMMON
			= "命令";
	public static final String DEFAULT_COMMON2
			= "回应";

	public abstract Map<String, Object> getRequestMap();

	public abstract Map<String, Object> getResponseMap();

	public abstract Map<String, Object> getErrorMap();

	public String getRequestCommand() {
		return DEFAULT_COMMON;
	}

	public String getResponseCommand() {
		return DEFAULT_COMMON2;
	}
}
