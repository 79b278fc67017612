/*
 * String constants for the command protocol: command names, argument keys, boolean options and one
 * event name. The values are the exact text that is compared against the game's command names and
 * JSON keys.
 */
package com.obtarel.webviewplus.common;

/**
 * The command protocol's names: commands, their args and options, and events.
 */
public final class SettingKeys {
	/**
	 * Command names; Command.isCommand compares them with the command's name using exact,
	 * case-sensitive equals.
	 */
	public static final String COMMAND_LOAD_URL = "load_url";
	public static final String COMMAND_SET_VISIBLE = "set_visible";
	public static final String COMMAND_CLOSE = "close";
	public static final String COMMAND_CAN_GO_BACK = "can_go_back";
	public static final String COMMAND_PAUSE = "pause";
	public static final String COMMAND_RESUME = "resume";
	public static final String COMMAND_RELOAD = "reload";
	public static final String COMMAND_GO_BACK = "go_back";
	public static final String COMMAND_SHOW_ERROR = "show_error";

	/**
	 * Keys that may appear in a command's args JSON.
	 */
	public static final String URL = "url";
	public static final String HEADERS = "headers";
	public static final String AUTH_URL = "auth_url";
	public static final String AUTH_USERNAME = "auth_username";
	public static final String AUTH_PASSWORD = "auth_password";
	public static final String AUTH_REALM = "auth_realm";
	public static final String BACKGROUND_COLOR = "background_color";
	public static final String ENABLE_PERCENT = "enable_percent";
	public static final String RECT = "rect";
	public static final String SIZE = "size";
	public static final String MARGINS = "margins";
	public static final String GRAVITY = "gravity";
	/**
	 * Edge and size keys. When percent is on, UiHelper.getDimension scales TOP, BOTTOM and HEIGHT
	 * by the screen height and every other key by the screen width. For example, 50 for HEIGHT on
	 * a screen 1920 pixels high gives 960.
	 */
	public static final String LEFT = "left";
	public static final String TOP = "top";
	public static final String RIGHT = "right";
	public static final String BOTTOM = "bottom";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String ERROR_MAJOR = "error_major";
	public static final String ERROR_DETAIL = "error_detail";

	/**
	 * Flag keys. When they are read through Command.hasOption or ConfigReader.getBoolean, a
	 * missing key counts as off.
	 */
	public static final String MIXED_CONTENT = "mixed_content";
	public static final String REMOTE_DEBUGGING = "remote_debugging";
	public static final String SHOW_ON_LOAD = "show_on_load";
	public static final String VISIBLE = "visible";
	public static final String POPUP = "popup";
	public static final String ADJUST_RESIZE = "adjust_resize";
	public static final String SHOW_PROGRESS = "show_progress";

	/**
	 * Event name sent to the game object; the page events are declared in CommandPageListener.
	 */
	public static final String EVENT_DISMISSED = "OnDismissed";

	private SettingKeys() {
	}
}
