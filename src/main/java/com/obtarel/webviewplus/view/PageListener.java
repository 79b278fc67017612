package com.obtarel.webviewplus.view;

/**
 * Told of a page's loading.
 */
public interface PageListener {
	void onPageStarted(String url);

	void onPageFinished(String url);

	/**
	 * errorCode is the code WebViewClient reports.
	 */
	void onReceivedError(int errorCode, String description, String failingUrl);
}
