package unnamed;

import android.util.Log;

/**
 * Loading the native library happens once, when this class is first initialized. A missing library
 * is swallowed, not rethrown.
 */
public class NativeLoader implements Logger {
    static {
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError ex) {
        }
    }

    /**
     * The platform logger: messages go to the platform's log.
     */
    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
