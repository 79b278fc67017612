/*
 * Turns web page load callbacks into game events. Each event is sent to the game object named by
 * the command through Command.fireEvent.
 */
package com.obtarel.webviewplus.view;

import com.obtarel.webviewplus.bridge.Command;

/**
 * Hands a page's events to the game through the command's game object.
 */
public class CommandPageListener implements PageListener {
	public static final String EVENT_PAGE_STARTED = "OnPageStarted";
	public static final String EVENT_PAGE_FINISHED = "OnPageFinished";
	public static final String EVENT_PAGE_ERROR = "OnPageError";

	/**
	 * Its game object name decides which game object receives every event.
	 */
	private final Command command;

	public CommandPageListener(final Command command) {
		this.command = command;
	}

	@Override
	public void onPageStarted(final String url) {
		command.fireEvent(EVENT_PAGE_STARTED, url);
	}

	@Override
	public void onPageFinished(final String url) {
		command.fireEvent(EVENT_PAGE_FINISHED, url);
	}

	@Override
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
		// Packs the three values into one message joined by colons, so code 7, description "x" and
		// URL "u" give "7:x:u".
		command.fireEvent(EVENT_PAGE_ERROR, errorCode + ":" + description + ":" + failingUrl);
	}
}
