/*
 * Null-tolerant getters over org.json objects. Each returns a default when the object is null,
 * when the key is missing or JSON null, or when the value cannot be read as the requested type, so
 * callers never handle JSONException. The default is an empty string, 0 or the given value for
 * scalars, and null for arrays and objects.
 */
package com.norrenex.intelcontrol_sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

	public static String getString(JSONObject jsonObject, String name) {
		return getString(jsonObject, name, "");
	}

	public static String getString(JSONObject jsonObject, String name,
			String defaultValue) {
		if (jsonObject == null) {
			return defaultValue;
		}
		// isNull is true both for an absent key and for an explicit JSON null, so both yield the
		// default.
		if (jsonObject.isNull(name)) {
			return defaultValue;
		}

		try {
			return jsonObject.getString(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getInt(JSONObject jsonObject, String name) {
		return getInt(jsonObject, name, 0);
	}

	public static int getInt(JSONObject jsonObject, String name,
			int defaultValue) {
		if (jsonObject == null) {
			return defaultValue;
		}
		if (jsonObject.isNull(name)) {
			return defaultValue;
		}

		try {
			return jsonObject.getInt(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float getFloat(JSONObject jsonObject, String name,
			float defaultValue) {
		if (jsonObject == null) {
			return defaultValue;
		}
		if (jsonObject.isNull(name)) {
			return defaultValue;
		}

		try {
			// Read as a double and narrowed to float, so very large or very precise values lose
			// precision.
			return (float) jsonObject.getDouble(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static JSONArray getJSONArray(JSONObject jsonObject, String name) {
		if (jsonObject == null) {
			return null;
		}
		if (jsonObject.isNull(name)) {
			return null;
		}
		try {
			return jsonObject.getJSONArray(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject getJSONObject(JSONObject jsonObject, String name) {
		if (jsonObject == null) {
			return null;
		}
		if (jsonObject.isNull(name)) {
			return null;
		}
		try {
			return jsonObject.getJSONObject(name);
		} catch (Exception e) {
			return null;
		}
	}

}
