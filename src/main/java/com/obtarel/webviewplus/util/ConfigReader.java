/*
 * Static readers for command args that accept a null config and return a default, null, false or
 * zero for absent keys.
 */
package com.obtarel.webviewplus.util;

import org.json.JSONObject;

/**
 * Reads command args, with defaults for what they lack.
 */
public final class ConfigReader {
	private ConfigReader() {
	}

	public static String getString(final JSONObject config, final String key, final String defaultValue) {
		// isNull is also true for a missing key, so both a missing key and a JSON null give the
		// default. Non-string values come back as text, so 5 gives "5".
		return config == null || config.isNull(key) ? defaultValue : config.optString(key, defaultValue);
	}

	public static JSONObject getJSONObject(final JSONObject config, final String key) {
		// Null when the config is null, the key is missing, or the value is not an object.
		return config == null ? null : config.optJSONObject(key);
	}

	public static boolean getBoolean(final JSONObject config, final String key) {
		return config != null && config.optBoolean(key);
	}

	public static int getInt(final JSONObject config, final String key) {
		// Zero when the value is missing; a fractional value is truncated, so 2.9 gives 2.
		return config == null ? 0 : config.optInt(key);
	}
}
