package com.obtarel.webviewplus.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obtarel.webviewplus.common.SettingKeys;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Sizes, URL checks and the native alert and confirm of a page.
 */
public final class UiHelper {
	private UiHelper() {
	}

	/**
	 * The dimension in pixels: dp, or with percent on, a percentage of the screen's width (left,
	 * right, width) or height (top, bottom, height).
	 */
	public static int getDimension(final JSONObject config, final String key, final boolean enablePercent) {
		// A null config or a missing key gives 0.
		double value = config == null ? 0 : config.optDouble(key, 0);
		if (!enablePercent) {
			// The fraction is cut before scaling, so 1.5 dp counts as 1 dp.
			return dpToPx((int) value);
		}
		// These are the whole display's metrics, not the activity window's.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		boolean vertical = SettingKeys.TOP.equals(key) || SettingKeys.BOTTOM.equals(key) || SettingKeys.HEIGHT.equals(key);
		// Example: 25 at a screen height of 1920 px gives 480 px.
		return (int) ((vertical ? metrics.heightPixels : metrics.widthPixels) * value / 100);
	}

	public static int dpToPx(final int dp) {
		// Rounds half up. For example, 3 dp at density 1.5 gives 4.5 + 0.5, which is 5 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** Pages may not open local files or run script URLs. */
	public static boolean isBlockedUrl(final String url) {
		// Trimmed and lower-cased, so " JavaScript:" is caught too. Null becomes empty and is not
		// blocked.
		String lower = url == null ? "" : url.trim().toLowerCase(Locale.US);
		return lower.startsWith("file:") || lower.startsWith("javascript:");
	}

	public static void showAlert(final Context context, final String title, final String message,
								 final DialogInterface.OnClickListener ok) {
		// Cannot be cancelled, so the dialog closes only through its button.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, ok).show();
	}

	public static void showConfirm(final Context context, final String title, final String message,
								   final DialogInterface.OnClickListener ok, final DialogInterface.OnClickListener cancel) {
		// Cannot be cancelled, so exactly one of the two listeners decides the outcome.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, cancel).show();
	}
}
