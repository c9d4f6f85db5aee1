/*
 * Mutable holder for an HTTP call's outcome: a status code string, the body as text and the body
 * as a stream. getCodeString returns the same value as getCode.
 */
package com.norrenex.intelcontrol_sdk.util;

import java.io.InputStream;

public class HTTPResponse {
	// "0" HTTP 200, "02" 其他状态码, "01" 无应答
	private String code;
	private String response;
	private InputStream inputStream;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCodeString() {
		return code;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

}
