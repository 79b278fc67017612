package unnamed;

import android.util.Log;

/**
 * The logger of debug builds: messages go to android.util.Log.
 */
public final class DebugLogger implements Logger {
    @Override
    public void d(String tag, String msg) {
        // Logs at debug level through android.util.Log, so messages appear in logcat.
        Log.d(tag, msg);
    }
}
