/*
 * A WebView with JavaScript and app cache turned on, a transparent background and software layer
 * rendering. Page events go to PageClient; ChromeClient hides the progress bar late in a load and
 * turns JavaScript alert and confirm into native dialogs. Both loadUrl overloads drop blocked URLs
 * and remember the first URL loaded. A string-keyed property map lets other code attach objects to
 * the webview, such as its parent container and popup.
 */
package com.obtarel.webviewplus.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.obtarel.webviewplus.util.StringUtils;
import com.obtarel.webviewplus.util.UiHelper;

import java.util.HashMap;
import java.util.Map;

public final class ExtendedWebView extends WebView {

	/**
	 * Holds whatever callers store with setProperty; a key that was never set reads back as null.
	 */
	HashMap<String, Object> properties = new HashMap<String, Object>();
	ProgressBar progressBar;

	/**
	 * Set only by the first loadUrl that is not blocked; later loads leave it unchanged.
	 */
	String currentUrl;

	private PageClient client;
	/**
	 * When true, the next reload loads currentUrl instead of reloading the current page, then
	 * clears the flag.
	 */
	boolean reloadPending = false;

	public ExtendedWebView(final Context context) {
		super(context);

		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setVerticalScrollbarOverlay(true);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings settings = getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		// 32 * 1024 * 1024 = 33,554,432 bytes, that is 32 MiB.
		settings.setAppCacheMaxSize(32 * 1024 * 1024);

		setBackgroundColor(Color.TRANSPARENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		client = new PageClient();

		setWebViewClient(client);
		setWebChromeClient(new ChromeClient());
	}

	public void setProgressBar(final ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void loadUrl(final String url) {
		// The one-argument form goes through the two-argument form, so the blocked-URL check and
		// currentUrl tracking apply to both.
		loadUrl(url, null);
	}

	@Override
	public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
		// A blocked URL is dropped silently: nothing loads and currentUrl is not set.
		if (UiHelper.isBlockedUrl(url)) {
			return;
		}

		if (StringUtils.isEmpty(currentUrl)) {
			currentUrl = url;
		}

		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	public void reload() {
		// For example, with reloadPending true and currentUrl set to the first page, reload loads
		// that first page; otherwise it reloads whatever is showing now.
		if (reloadPending && !StringUtils.isEmpty(currentUrl)) {
			super.loadUrl(currentUrl);
			reloadPending = false;
		} else {
			super.reload();
		}
	}

	public void setPageListener(final PageListener listener) {
		client.setPageListener(listener);
	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
			// Returning true marks every console message as handled, so none reach the default
			// console output.
			return true;
		}

		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			super.onProgressChanged(view, newProgress);

			// The bar is hidden once progress goes above 80, that is at 81 through 100, before the
			// page has fully finished.
			if (newProgress > 80) {
				hideProgress();
			}

		}

		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
			// Returning true tells WebView that the app shows the dialog itself. The page's script
			// then waits until result.confirm is called from the dialog's button.
			UiHelper.showAlert(view.getContext(), "", message, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					result.confirm();
				}
			});
			
			return true;
		}

		@Override
		public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
			// The first listener confirms and the second cancels, so the page's confirm() returns
			// true or false to match the button tapped.
			UiHelper.showConfirm(view.getContext(),"", message, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					result.confirm();
					
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					result.cancel();
					
				}
			});
			
			return true;
		}

	}

	/**
	 * Set by showProgress only when a progress bar exists, but always cleared by hideProgress.
	 */
	boolean	visibleProgress;

	public void showProgress() {

		if (progressBar != null) {
			visibleProgress = true;
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		visibleProgress = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		// These lifecycle calls run only on Honeycomb and later and do nothing on older versions;
		// onResume below follows the same rule.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.onPause();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.onResume();
		}
	}

	@SuppressLint("NewApi")
	public void allowMixedContent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, mixed content is always allowed; older versions keep their default
			// behavior.
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
	}

	@SuppressLint("NewApi")
	public static void enableRemoteDebugging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This static setting turns on content debugging for every WebView in the app, not
			// just this one.
			ExtendedWebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Get property object by key.
	 * 
	 * @param key
	 *            property key
	 * @return Object that stored in Webview, or null if the key isn't
	 *         registered
	 */
	public Object getProperty(final String key) {
		return properties.get(key);
	}

	/**
	 * Set property object by key.
	 * 
	 * @param key
	 *            property key
	 * @param value
	 *            Object that you want to store to Webview.
	 */
	public void setProperty(final String key, final Object value) {
		properties.put(key, value);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

}
