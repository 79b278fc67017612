/*
 * Runs one bridge command against a webview kept as the command's game object. LOAD_URL is the
 * only command that works without one: it builds an ExtendedWebView on first use, sets any HTTP
 * auth, then loads the URL with optional headers. Every other command acts on the existing webview
 * or returns errorResult. To show the webview, createContainer wraps it in a FrameLayout sized
 * from rect, size or margins, and showContainer attaches that frame to a Dialog popup or the
 * activity's content view. The container and popup are stored as webview properties, which
 * detachWebView and the popup's dismiss listener read back later.
 */
package com.obtarel.webviewplus.bridge.impl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obtarel.webviewplus.common.Logger;
import com.obtarel.webviewplus.common.SettingKeys;
import com.obtarel.webviewplus.util.ConfigReader;
import com.obtarel.webviewplus.util.StringUtils;
import com.obtarel.webviewplus.util.UiHelper;
import com.obtarel.webviewplus.bridge.Command;
import com.obtarel.webviewplus.bridge.CommandResult;
import com.obtarel.webviewplus.bridge.UnknownCommandException;
import com.obtarel.webviewplus.view.CommandPageListener;
import com.obtarel.webviewplus.view.ExtendedWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class CmdWebView extends Command {

	/**
	 * Created once by addProgressBar and reused for every container this command instance builds;
	 * each detach removes it from the old container.
	 */
	ProgressBar progressBar;

	@SuppressLint("NewApi")
	@Override
	public final CommandResult execute() throws Exception {
		// Null until a LOAD_URL has registered a webview through setGameObject, and again after
		// closeWebView clears it.
		ExtendedWebView webView = (ExtendedWebView) getGameObject();

		if (webView != null) {
			// This runs before command dispatch, so any command that carries a background color
			// recolors the current container. It has no effect while the webview is hidden or was
			// never shown, because only then is PARENT_VIEW missing.
			if (hasParam(SettingKeys.BACKGROUND_COLOR)) {
				// Set by showContainer to the FrameLayout built by createContainer.
				Object parent = webView.getProperty("PARENT_VIEW");
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup) parent).setBackgroundColor(Color.parseColor(ConfigReader.getString(args,SettingKeys.BACKGROUND_COLOR, "")));
				}
			}
		}
		
		// Later LOAD_URL calls reuse the existing webview, so the mixed-content, debugging and
		// show-on-load options take effect only on the call that creates it.
		if (isCommand(SettingKeys.COMMAND_LOAD_URL)) {
			if (webView == null) {
				webView = new ExtendedWebView(activity);
				if (hasOption(SettingKeys.MIXED_CONTENT)) {
					webView.allowMixedContent();
				}

				if (hasOption(SettingKeys.REMOTE_DEBUGGING)) {
					ExtendedWebView.enableRemoteDebugging();
				}
				// Registering the webview here lets every later command find it through
				// getGameObject.
				setGameObject(webView);
				webView.setPageListener(new CommandPageListener(this));

				// Without this option the new webview stays detached until a SET_VISIBLE command
				// with the visible option.
				if (hasOption(SettingKeys.SHOW_ON_LOAD)) {
					showContainer(webView, createContainer(webView));
				}
			}
			String url = ConfigReader.getString(args, SettingKeys.URL, "");

			String authUrl = ConfigReader.getString(args,SettingKeys.AUTH_URL, "");
			String authUsername = ConfigReader.getString(args,SettingKeys.AUTH_USERNAME, "");
			String authPassword = ConfigReader.getString(args,SettingKeys.AUTH_PASSWORD, "");
			String authRealm = ConfigReader.getString(args,SettingKeys.AUTH_REALM, "");
			// Credentials are stored only when the auth URL, username and password are all
			// non-empty; the realm may be empty. They are keyed by the host part of the auth URL,
			// not by the URL being loaded.
			if (!StringUtils.isEmpty(authUrl) && !StringUtils.isEmpty(authUsername) && !StringUtils.isEmpty(authPassword)) {
				try {
					URL authHost = new URL(authUrl);
					webView.setHttpAuthUsernamePassword(authHost.getHost(),authRealm,authUsername,authPassword);
				} catch (MalformedURLException e) {
					Logger.logException(e);
				}

			}

			JSONObject jsonHeaders = ConfigReader.getJSONObject(args, SettingKeys.HEADERS);
			if (jsonHeaders != null) {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Each header value is read with optString, so non-string JSON values are sent as
				// their string form.
				Iterator<String> keys = jsonHeaders.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = jsonHeaders.optString(key);
					if (value != null)
						headers.put(key, value);	
				}
				webView.loadUrl(url, headers);
			} else {
				webView.loadUrl(url);
			}

		} else if (webView == null) {
			Logger.info("GameObj is null. GameObjName = " + gameObjName);
			return errorResult;
		} else if (isCommand(SettingKeys.COMMAND_SET_VISIBLE)) {
			setWebViewVisible(webView, hasOption(SettingKeys.VISIBLE));
		} else if (isCommand(SettingKeys.COMMAND_CLOSE)) {
			closeWebView(webView);
		} else if (isCommand(SettingKeys.COMMAND_CAN_GO_BACK)) {
			// Only CAN_GO_BACK returns its own result: retValue holds the text "true" or "false"
			// instead of successResult.
			CommandResult result = new CommandResult();
			result.retValue = Boolean.toString(webView.canGoBack());
			return result;
		} else if (isCommand(SettingKeys.COMMAND_PAUSE)) {
			webView.onPause();
		} else if (isCommand(SettingKeys.COMMAND_RESUME)) {
			webView.onResume();
		} else if (isCommand(SettingKeys.COMMAND_RELOAD)) {
			webView.reload();
		} else if (isCommand(SettingKeys.COMMAND_GO_BACK)) {
			webView.goBack();
		} else if (isCommand(SettingKeys.COMMAND_SHOW_ERROR)) {
			String major = ConfigReader.getString(args, SettingKeys.ERROR_MAJOR, "");
			String detail = ConfigReader.getString(args, SettingKeys.ERROR_DETAIL, "");
			// The current page is replaced by a minimal HTML page showing "major:detail". Both
			// parts are HTML-escaped first, so markup in the error text is displayed as text.
			webView.loadDataWithBaseURL(null,
				   "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta http-equiv=\"Cache-Control\" content=\"max-age=0\"><title>Error</title></head><body>"
						+ StringUtils.escapeHtml(major) + ":" + StringUtils.escapeHtml(detail) + "</body></html>",
					"text/html", "utf-8", null);
		} else {
			throw new UnknownCommandException(this);
		}

		return successResult;
	}

	/**
	 * The order matters: the view is detached first, which may dismiss the popup; the game object
	 * is cleared next, so the dismiss listener's check falls through; the webview is destroyed
	 * last.
	 */
	protected final void closeWebView(final ExtendedWebView webView) {
		setWebViewVisible(webView, false);
		clearGameObject();
		webView.destroy();
	}

	/**
	 * Showing always builds a fresh container from the current args, even when the webview is
	 * already on screen. It detaches first because a view cannot be added to a new parent while it
	 * still has one.
	 */
	protected void setWebViewVisible(final ExtendedWebView webView, final boolean visible) {
		if (visible) {
			ViewGroup currentParent = (ViewGroup) webView.getParent();
			if (currentParent != null) {
				detachWebView(webView);
			}

			ViewGroup container = createContainer(webView);
			showContainer(webView, container);
		} else {
			detachWebView(webView);
		}
	}

	private void detachWebView(final ExtendedWebView webView) {
		// This parent is the container FrameLayout built by createContainer.
		ViewGroup container = (ViewGroup) webView.getParent();
		if (container == null) {
			return;
		}

		// Views are removed before dismiss. Dismissal fires the listener; after a close it calls
		// closeWebView, which calls this method again; the webview no longer has a parent, so that
		// second call returns at the null check.
		if (hasOption(SettingKeys.POPUP)) {
			container.removeAllViews();
			Dialog popup = (Dialog) webView.getProperty("PARENT_POPUPWINDOW");
			popup.dismiss();
			if (Logger.isDebugEnabled()) {
				Logger.info("PopupWindow dismiss");
			}
		} else {
			container.removeAllViews();
			// In the non-popup case the container was added with addContentView, so its parent is
			// the activity's content frame.
			ViewManager containerParent = (ViewManager) container.getParent();
			containerParent.removeView(container);
		}
	}

	/**
	 * Only one layout rule is used, chosen in this order: RECT, then SIZE, then MARGINS, then a
	 * full-size centered default. For example, args with both RECT and MARGINS use RECT and ignore
	 * the margins.
	 */
	protected ViewGroup createContainer(final ExtendedWebView webView) {
		FrameLayout container = new FrameLayout(activity);
		if(hasParam(SettingKeys.BACKGROUND_COLOR)){
			container.setBackgroundColor(Color.parseColor(ConfigReader.getString(args,SettingKeys.BACKGROUND_COLOR, "")));
		}
		// The same percent flag is passed to every getDimension call, so all four edges of a rule
		// use the same unit mode.
		boolean enablePercent = ConfigReader.getBoolean(args,SettingKeys.ENABLE_PERCENT);
		if (hasParam(SettingKeys.RECT)) {
			JSONObject rectConf = ConfigReader.getJSONObject(args, SettingKeys.RECT);
			int left = UiHelper.getDimension(rectConf, SettingKeys.LEFT, enablePercent);
			int top = UiHelper.getDimension(rectConf, SettingKeys.TOP, enablePercent);
			int w = UiHelper.getDimension(rectConf, SettingKeys.WIDTH, enablePercent);
			int h = UiHelper.getDimension(rectConf, SettingKeys.HEIGHT, enablePercent);

			if (Logger.isDebugEnabled()) {
				Logger.debug("webView margins left=%s,top=%s, w=%s, h=%s", left, top, w, h);
			}
			// Gravity 0 keeps the webview anchored top-left, so left and top act as an absolute
			// offset and the right and bottom margins stay 0.
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(w, h, 0);
			layout.setMargins(left, top, 0, 0);
			webView.setLayoutParams(layout);

			container.addView(webView, layout);
		} else if (hasParam(SettingKeys.SIZE)) {
			// The configured gravity positions the fixed-size webview inside the full container,
			// for example centered or at one edge.
			int gravity = ConfigReader.getInt(args, SettingKeys.GRAVITY);
			JSONObject sizeConf = ConfigReader.getJSONObject(args,SettingKeys.SIZE);
			int w = UiHelper.getDimension(sizeConf, SettingKeys.WIDTH, enablePercent);
			int h = UiHelper.getDimension(sizeConf, SettingKeys.HEIGHT, enablePercent);

			
			if (Logger.isDebugEnabled()) {
				Logger.debug("webView size w=%s,h=%s, g=%s", w, h, gravity);
			}

			container.addView(webView, new FrameLayout.LayoutParams(w, h, gravity));

		} else if (hasParam(SettingKeys.MARGINS)) {
			JSONObject marginConf = ConfigReader.getJSONObject(args, SettingKeys.MARGINS);

			int left = UiHelper.getDimension(marginConf, SettingKeys.LEFT, enablePercent);
			int top = UiHelper.getDimension(marginConf, SettingKeys.TOP, enablePercent);
			int right = UiHelper.getDimension(marginConf, SettingKeys.RIGHT, enablePercent);
			int bottom = UiHelper.getDimension(marginConf, SettingKeys.BOTTOM, enablePercent);

			if (Logger.isDebugEnabled()) {
				Logger.debug("webView margins left=%s,top=%s, right=%s, bottom=%s", left, top, right, bottom);
			}
			// The webview fills the container except for the four margins, so it resizes with the
			// container.
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0);
			layout.setMargins(left, top, right, bottom);
			webView.setLayoutParams(layout);

			container.addView(webView, layout);
		} else {
			container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}

		// Added after the webview, so the FrameLayout draws the progress bar on top of it.
		if (hasOption(SettingKeys.SHOW_PROGRESS)) {
			addProgressBar(webView, container);
		}

		return container;
	}

	@SuppressWarnings("deprecation")
	private void showContainer(final ExtendedWebView webView, 
							   final ViewGroup container) {
		// Recorded before the early return, so background-color updates always go to the newest
		// container.
		webView.setProperty("PARENT_VIEW", container);

		// ビューに親がいる場合は再表示のみ
		if (container.getParent() != null) {
			container.setVisibility(View.VISIBLE);
			return;
		}

		// The popup matches the activity: it uses the fullscreen translucent theme unless the
		// activity window lacks FLAG_FULLSCREEN. When the activity has no window it only warns and
		// keeps the fullscreen theme.
		if (hasOption(SettingKeys.POPUP)) {
			final int fullScreenTheme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            final int titleScreenTheme = android.R.style.Theme_Translucent_NoTitleBar;
			int theme = fullScreenTheme;
			
			if(activity.getWindow() == null){
				Logger.warn("activity is not visible.");
			}else if((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0){
				theme = titleScreenTheme;
			}
			
			final Dialog popup = new Dialog(activity, theme);
			// With ADJUST_RESIZE the soft keyboard resizes the popup. Otherwise the popup never
			// takes input focus, so key events go to the window behind it.
			if (hasOption(SettingKeys.ADJUST_RESIZE)) {
				popup.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			} else {
			    popup.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			final View decorView = popup.getWindow().getDecorView();
			// The immersive-sticky flag exists only from KitKat on, so older versions keep default
			// system UI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                         View.SYSTEM_UI_FLAG_FULLSCREEN | 
                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	        }
			
			// A transparent, full-size window pinned to the top lets the container's own layout
			// and background decide what is visible.
			popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popup.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
			popup.getWindow().setGravity(Gravity.TOP);
		
			popup.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// When the user or a close dismisses the popup, the webview is closed and destroyed,
			// and the dismissed event is fired. A hide, or a re-show in a new popup, keeps the view.
			popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					// Closing is skipped only while this webview is still the game object and it
					// is either hidden (no parent) or now held by a different popup. After a close
					// has cleared the game object, the condition fails and the webview is closed
					// and the event fired.
					if (getGameObject() == webView && (webView.getParent() == null || webView.getProperty("PARENT_POPUPWINDOW") != dialog)) {
						return;
					}
					closeWebView(webView);
					fireEvent(SettingKeys.EVENT_DISMISSED);
				}
			});
		
			// The popup reference is stored only after show; detachWebView and the dismiss
			// listener read it back from this property.
			popup.show();
			webView.setProperty("PARENT_POPUPWINDOW", popup);

			if (Logger.isDebugEnabled()) {
				Logger.info("show PopupWindow");
			}

		} else {
			// Without the popup option the container is layered over the activity's own content,
			// full size.
			activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

	}

	/**
	 * The single ProgressBar is handed to the webview, so its showProgress and hideProgress calls
	 * toggle this bar. It is placed as a 32dp square in the center of the container.
	 */
	protected final void addProgressBar(final ExtendedWebView webView, final FrameLayout container) {

		Logger.info("createProgress");
		if (progressBar == null) {
			progressBar = new ProgressBar(activity);
			progressBar.setVisibility(View.VISIBLE);

			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[2]);
			// setBackground exists only from Jelly Bean on; older versions use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				progressBar.setBackground(drawable);
			} else {
				progressBar.setBackgroundDrawable(drawable);
			}
		}

		webView.setProgressBar(progressBar);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UiHelper.dpToPx(32), UiHelper.dpToPx(32));
		params.gravity = Gravity.CENTER;

		container.addView(progressBar, params);
	}

}
