package com.obtarel.webviewplus.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the progress while a page loads, marks a failed load for reloading from the first URL,
 * and tells the listener.
 */
public class PageClient extends WebViewClient {
	private PageListener listener;

	public void setPageListener(final PageListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		((ExtendedWebView) view).showProgress();
		// The listener is optional.
		if (listener != null) {
			listener.onPageStarted(url);
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		if (listener != null) {
			listener.onPageFinished(url);
		}
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		((ExtendedWebView) view).reloadPending = true;
		if (listener != null) {
			listener.onReceivedError(errorCode, description, failingUrl);
		}
	}
}
