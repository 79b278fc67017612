/*
 * Stand-in for the security library's native debugger check that PrivilegeChecker calls
 * (isDebuggerAttachedNative / isDebuggerAttachedNative2). The library is not served by any
 * registry; this replacement reads the tracer of this process from /proc/self/status.
 */
package a.b.c;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class d {
	private d() {
	}

	/** True when a tracer (a debugger) is attached to this process. */
	public static boolean e() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("TracerPid:")) {
					return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0;
				}
			}
		} catch (IOException | NumberFormatException e) {
			// no status to read: no tracer known
		}
		return false;
	}

	/** The check for older systems; the same tracer test. */
	public static boolean e2() {
		return e();
	}
}
