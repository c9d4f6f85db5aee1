/*
 * Carries the configuration fetched by HttpUtils.getSettingUrl: a result code plus websocket and
 * SCSP base URLs read from the JSON keys "ws" and "scsp". The URLs start as empty strings, so
 * callers can test their length without null checks, while resultCode starts null.
 */
package com.norrenex.intelcontrol_sdk.util;

import org.json.JSONObject;

public class SettingsInfo {
	private static final String mTag = SettingsInfo.class.getSimpleName();
	public static final String WS_URL = "ws";
	public static final String SCSP_URL = "scsp";
	
	private String resultCode;
	private String wsUrl;
	private String scspUrl;

	public SettingsInfo() {
		initialize();
	}

	private void initialize() {
		wsUrl = "";
		scspUrl = "";
	}
	
	public String getWsUrl() {
		return wsUrl;
	}

	public void setWsUrl(String updateUrl) {
		wsUrl = updateUrl;
	}
	
	public String getScspUrl() {
		return scspUrl;
	}

	public void setScspUrl(String updateUrl) {
		scspUrl = updateUrl;
	}
	
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String code) {
		resultCode = code;
	}

	/**
	 * Returns a new instance, or null when the text is not a JSON object; missing keys leave the
	 * URL as an empty string.
	 */
	public static SettingsInfo fromJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			SettingsInfo updateInfo = new SettingsInfo();

			updateInfo.wsUrl = JsonUtil.getString(jsonObject, WS_URL);
			updateInfo.scspUrl = JsonUtil.getString(jsonObject, SCSP_URL);
			
			
			return updateInfo;
		} catch (Exception e) {
			android.util.Log.e(mTag, e.toString());
		}
		return null;
	}

	/**
	 * Fills the passed object, not necessarily this one; if the text does not parse, the error is
	 * logged and the object's fields are left unchanged.
	 */
	public void  fromJson(String json, SettingsInfo updateInfo) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			

			updateInfo.wsUrl = JsonUtil.getString(jsonObject, WS_URL);
			updateInfo.scspUrl = JsonUtil.getString(jsonObject, SCSP_URL);
			
		} catch (Exception e) {
			android.util.Log.e(mTag, e.toString());
		}
	}

}
