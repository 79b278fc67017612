package com.obtarel.webviewplus.bridge;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One command call from the game: its name, args and the game object it acts for. Game objects
 * are kept by the game object's name, so a later command reaches what an earlier one made.
 */
public abstract class Command {
	/**
	 * One map for all commands and threads, keyed by game object name. A second set for the same
	 * name replaces the first, and get returns null after clear or before any set.
	 */
	private static final Map<String, Object> gameObjects = new HashMap<String, Object>();

	protected Activity activity;
	protected JSONObject args;
	protected String gameObjName;
	protected String name;
	protected CommandResult successResult = new CommandResult("OK");
	protected CommandResult errorResult = new CommandResult("ERROR");

	public Command init(final Activity activity, final String gameObjName, final String name, final JSONObject args) {
		this.activity = activity;
		this.gameObjName = gameObjName;
		this.name = name;
		this.args = args;
		return this;
	}

	public abstract CommandResult execute() throws Exception;

	protected Object getGameObject() {
		synchronized (gameObjects) {
			return gameObjects.get(gameObjName);
		}
	}

	protected void setGameObject(final Object gameObject) {
		synchronized (gameObjects) {
			gameObjects.put(gameObjName, gameObject);
		}
	}

	protected void clearGameObject() {
		synchronized (gameObjects) {
			gameObjects.remove(gameObjName);
		}
	}

	/** The args hold a value for the key. */
	protected boolean hasParam(final String key) {
		// A key given as JSON null counts as absent, the same as a missing key.
		return args.has(key) && !args.isNull(key);
	}

	/** The args turn the option on. */
	protected boolean hasOption(final String key) {
		// A missing key reads as false.
		return args.optBoolean(key);
	}

	protected boolean isCommand(final String commandName) {
		return commandName.equals(name);
	}

	public String getName() {
		return name;
	}

	/** Tells the game object of the event. */
	public void fireEvent(final String event) {
		// Sends an empty message rather than null, so the game side always gets a string.
		fireEvent(event, "");
	}

	public void fireEvent(final String event, final String message) {
		UnityPlayer.UnitySendMessage(gameObjName, event, message);
	}
}
