/*
 * Checks the device for signs of root, USB debugging, an attached debugger and a debuggable build.
 * Root is detected by an installed package from a fixed list, then by a su binary at a fixed path,
 * stopping at the first hit. Every method is static and keeps no state, and the private
 * constructor blocks instances. The reflective checks return false when the reflected call throws,
 * except that a missing Settings$Global class moves the adb lookup to Settings$Secure.
 */
package jp.obtarel.securelib;

import a.b.c.d;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class PrivilegeChecker {
	// known su packages
	private static String[] packages = {
			"com.noshufou.android.su",
			"com.thirdparty.superuser",
			"eu.chainfire.supersu",
			"com.koushikdutta.superuser",
			"com.zachspong.temprootremovejb",
			"com.ramdroid.appquarantine" };

	private static String[] suExecutables = {
			"/system/bin/su",
			"/system/xbin/su",
			"/sbin/su",
			"/system/su",
			"/system/bin/.ext/.su",
			"/system/usr/we-need-root/su-backup",
			"/system/xbin/mu" };

	private PrivilegeChecker() {

	}

	/**
	 * getApplicationInfo throws when the package is not installed; any exception here counts as
	 * not installed.
	 */
	private static boolean hasPackage(Context context, String packageName) {
		boolean found = true;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (Exception e) {
			found = false;
		}
		return found;
	}

	/**
	 * Package names are checked before file paths, and the first match returns true. isFile is
	 * false both for a missing path and for a directory.
	 */
	public static boolean isRooted(Context context) {
		for (String pack : packages) {
			if (hasPackage(context, pack)) {
				return true;
			}
		}

		for (String su : suExecutables) {
			if (new File(su).isFile()) {
				return true;
			}
		}

		return false;
	}

	public static boolean isUSBDebugEnabled(Context context) {
		// Both conditions must hold, and the connection check runs only when the option is on.
		return isUSBDebugOptionEnabled(context) && isUSBConnected(context);
	}

	/*
	 * Reads the adb_enabled setting, falling back to Settings.Secure where
	 * Settings.Global is not available.
	 */
	private static boolean isUSBDebugOptionEnabled(Context context) {
		boolean enabled = true;
		try {
			Class<?> clazz = Class.forName("android.provider.Settings$Global");
			Method method = clazz.getMethod(
					"getInt",
					ContentResolver.class,
					String.class, int.class);

			// With a default of 0, a missing setting counts as off, and only the value 1 counts as
			// on.
			Integer value = (Integer) method.invoke(null,
					context.getContentResolver(), Settings.Global.ADB_ENABLED,
					0);
			if (value.intValue() != 1) {
				enabled = false;
			}
		} catch (ClassNotFoundException e) {
			try {
				Class<?> clazz = Class
						.forName("android.provider.Settings$Secure");
				Method method = clazz.getMethod("getInt", ContentResolver.class,
						String.class, int.class);
				// The adb key is a compile-time string constant, so using Settings.Global here
				// does not load that class at run time.
				Integer value = (Integer) method.invoke(null,
						context.getContentResolver(),
						Settings.Global.ADB_ENABLED, 0);
				if (value.intValue() != 1) {
					enabled = false;
				}
			} catch (Exception e2) {
				enabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			enabled = false;
		}
		return enabled;
	}

	public static boolean isUSBConnected(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver, registerReceiver registers nothing and returns the last sticky
		// battery broadcast.
		Intent intent = context.registerReceiver(null, filter);
		// The default of -1 covers a missing extra. Only USB power counts, so AC or wireless
		// charging gives false.
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	}

	public static boolean isDebuggerAttachedJava() {
		boolean result = false;
		try {
			// Any failure in the reflective call is logged, and the result stays false.
			Method method = Class.forName("android.os.Debug").getMethod("isDebuggerConnected");
			Boolean ret = (Boolean) method.invoke(null);
			result = ret.booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isDebuggerAttachedNative() {
		return d.e();
	}
	public static boolean isDebuggerAttachedNative2() {
		Log.d("securelib", "version= "+ Build.VERSION.SDK_INT);
		// From KITKAT (API 19) on, the second native check is skipped and false is returned. The
		// SDK level is logged first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return false;
		}
		return d.e2();
	}

	/*
	 * Checks the ro.debuggable system property.
	 */
	public static boolean isEmulator() {
		boolean result=false;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class);
			final Object debuggable = method.invoke(null,
					"ro.debuggable");
			// Only the exact string "1" gives true. A null result, any other value, or a swallowed
			// exception leaves false.
			result = "1".equals(debuggable);
		} catch (Exception e) {
		}
		return result;
	}
}
