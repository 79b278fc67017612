package com.obtarel.webviewplus.bridge;

/**
 * What a command gives back to the game, as text.
 */
public class CommandResult {
	/**
	 * This is null when built with the no-argument constructor.
	 */
	public String retValue;

	public CommandResult() {
	}

	public CommandResult(final String retValue) {
		this.retValue = retValue;
	}
}
