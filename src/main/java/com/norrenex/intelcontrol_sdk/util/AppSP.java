/*
 * Keeps the WebSocket and SCSP server addresses in the app's private SharedPreferences file, keyed
 * by SettingsInfo constants. Getters give null until a value is set, and setters commit
 * synchronously.
 */
package com.norrenex.intelcontrol_sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存服务器地址
 */
public class AppSP {
	private static final String NAME = "intelcontrol_sdk";

	private SharedPreferences sp;

	public AppSP(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getWsUrl() {
		return sp.getString(SettingsInfo.WS_URL, null);
	}

	public void setWsUrl(String url) {
		sp.edit().putString(SettingsInfo.WS_URL, url).commit();
	}

	public String getScspUrl() {
		return sp.getString(SettingsInfo.SCSP_URL, null);
	}

	public void setScspUrl(String url) {
		sp.edit().putString(SettingsInfo.SCSP_URL, url).commit();
	}
}
