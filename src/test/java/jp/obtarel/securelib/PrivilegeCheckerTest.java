/*
 * Robolectric tests of PrivilegeChecker's device checks. Each check is driven through a shadowed
 * platform input: an installed package for the root check, the ADB setting plus the sticky battery
 * broadcast for USB debugging, and the ro.debuggable property for isEmulator. The last test checks
 * that neither debugger check fires under the test JVM.
 */
package jp.obtarel.securelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PrivilegeCheckerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends the battery state as a sticky broadcast, so later readers of the battery state see the
	 * newest plug source.
	 */
	private void plug(int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	@Test
	public void rootedOnlyWithAnSuPackage() {
		// No root is reported until a package with this name is installed.
		assertFalse(PrivilegeChecker.isRooted(app));
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(app.getPackageManager()).installPackage(su);
		assertTrue(PrivilegeChecker.isRooted(app));
	}

	@Test
	public void usbDebugNeedsAdbOnAndUsbPower() {
		// USB debugging needs both ADB enabled and USB power: switching to AC power, or turning
		// ADB off while on USB, makes the check false.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		plug(BatteryManager.BATTERY_PLUGGED_USB);
		assertTrue(PrivilegeChecker.isUSBDebugEnabled(app));
		plug(BatteryManager.BATTERY_PLUGGED_AC);
		assertFalse(PrivilegeChecker.isUSBDebugEnabled(app));
		plug(BatteryManager.BATTERY_PLUGGED_USB);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		assertFalse(PrivilegeChecker.isUSBDebugEnabled(app));
	}

	@Test
	public void debuggableFollowsTheProperty() {
		// isEmulator follows ro.debuggable: "1" gives true and "0" gives false.
		ShadowSystemProperties.override("ro.debuggable", "1");
		assertTrue(PrivilegeChecker.isEmulator());
		ShadowSystemProperties.override("ro.debuggable", "0");
		assertFalse(PrivilegeChecker.isEmulator());
	}

	@Test
	public void noDebuggerAttached() {
		// Neither the Java nor the native check sees a debugger under the plain test run.
		assertFalse(PrivilegeChecker.isDebuggerAttachedJava());
		assertFalse(PrivilegeChecker.isDebuggerAttachedNative());
	}
}
