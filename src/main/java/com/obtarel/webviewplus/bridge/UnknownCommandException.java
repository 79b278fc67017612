package com.obtarel.webviewplus.bridge;

/**
 * A command name that the command doesn't handle.
 */
public class UnknownCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownCommandException(final Command command) {
		// The message uses the name that init gave the command.
		super("Unknown command: " + command.getName());
	}
}
