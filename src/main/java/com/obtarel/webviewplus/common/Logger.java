/*
 * Sends the library's log lines to android.util.Log, all under one tag.
 */
package com.obtarel.webviewplus.common;

import android.util.Log;

/**
 * The library's log, to android.util.Log.
 */
public final class Logger {
	private static final String TAG = "WebViewPlus";

	private Logger() {
	}

	/**
	 * True only when Android's log settings allow DEBUG for the tag; debug() itself does not check
	 * this.
	 */
	public static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/**
	 * Formats with String.format, so the values must match the placeholders in the format.
	 */
	public static void debug(final String format, final Object... values) {
		Log.d(TAG, String.format(format, values));
	}

	public static void info(final String message) {
		Log.i(TAG, message);
	}

	public static void warn(final String message) {
		Log.w(TAG, message);
	}

	public static void logException(final Throwable e) {
		Log.e(TAG, e.getMessage(), e);
	}
}
