/*
 * Static switch over android.util.Log. i and e forward their messages only while isLog is true,
 * which holds until setLog(false).
 */
package com.norrenex.intelcontrol_sdk.util;

/**
 * 日志开关，打开时交给android.util.Log
 */
public class Log {

	private static boolean isLog = true;

	public static void setLog(boolean log) {
		isLog = log;
	}

	public static void i(String tag, String msg) {
		if (isLog) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isLog) {
			android.util.Log.e(tag, msg);
		}
	}
}
