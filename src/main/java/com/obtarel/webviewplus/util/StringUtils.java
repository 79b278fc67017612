/*
 * A null-or-empty check and HTML escaping for text.
 */
package com.obtarel.webviewplus.util;

/**
 * Text helpers.
 */
public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(final String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Replaces & first so the later entities stay intact: "<" becomes "&lt;" and not "&amp;lt;".
	 * The text must not be null.
	 */
	public static String escapeHtml(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
