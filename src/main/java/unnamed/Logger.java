package unnamed;

/**
 * Where the SDK's debug messages go.
 */
public interface Logger {
    /**
     * Takes a tag and a message, in the manner of android.util.Log.d.
     */
    void d(String tag, String msg);
}
