/*
 * Mutable result holder. BindedStbQueryParser fills result with either the HTTP code it is given
 * or the code from the result tag, and resultDecp from that tag's description; the parser never
 * sets stbName or keyType.
 */
package com.norrenex.intelcontrol_sdk.util;

public class BindResult {
	private String result;
	private String resultDecp;
	private String stbName;
	private String keyType;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResultDecp() {
		return resultDecp;
	}

	public void setResultDecp(String resultDecp) {
		this.resultDecp = resultDecp;
	}

	public String getStbName() {
		return stbName;
	}

	public void setStbName(String stbName) {
		this.stbName = stbName;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

}
