package unnamed;

/**
 * An ApiCallback that adds nothing of its own, for calls whose result is not needed.
 */
public final class EmptyCallback implements ApiCallback {}
