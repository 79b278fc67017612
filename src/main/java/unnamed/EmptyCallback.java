package unnamed;

/**
 * A Logger that adds nothing of its own, for calls whose result is not needed.
 */
public final class EmptyCallback implements Logger {
    @Override
    public void d(String tag, String msg) {
    }
}
