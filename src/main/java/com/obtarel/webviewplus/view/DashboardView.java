/*
 * A frame that wraps a given WebView in a dashboard layout inflated by resource name, with footer
 * buttons. The back-to-game button hands off to DashboardListener, the back button moves through
 * the webview's history, and the reload button reloads it. Each footer button is optional and
 * null-checked, except reload in setReloadVisible. The hardware back key also moves back through
 * the history while the view is shown and history exists.
 */
package com.obtarel.webviewplus.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obtarel.webviewplus.common.Logger;

@SuppressLint("ViewConstructor")
public final class DashboardView extends FrameLayout {

	/**
	 * Set through setListener; while it is null the back-to-game button does nothing.
	 */
	DashboardListener	listener;
	private WebView		webView;
	private RelativeLayout	dashboardLayout;
	private ImageButton	reloadButton;

	private ImageButton	backButton;
	private ImageButton	backToGameButton;


	public DashboardView(final Context context, final WebView webView) {
		super(context);
		this.webView = webView;

		// Resources are resolved by name in the host app's package, so the app must provide this
		// layout and its ids.
		int dashboardLayoutId = context.getResources().getIdentifier("webviewplus_dashboard","layout", context.getPackageName());
		this.dashboardLayout = (RelativeLayout) LayoutInflater.from(context).inflate(dashboardLayoutId, null);

		LinearLayout webviewHolder = (LinearLayout) this.dashboardLayout.findViewById(context.getResources().getIdentifier("webviewplus_dashboard_webview_holder","id",context.getPackageName()));
		if (webviewHolder != null) {
			webviewHolder.addView(this.webView, new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			Logger.warn("Webview holder is null!!");
		}

		this.backToGameButton = findButton(getIdByName(context,"webviewplus_footer_back_to_game"));
		this.reloadButton = findButton(getIdByName(context,"webviewplus_footer_reload"));
		this.backButton = findButton(getIdByName(context,"webviewplus_footer_back"));
		// The back button starts disabled; callers turn it on through setBackEnabled.
		if (this.backButton != null)
			this.backButton.setEnabled(false);
		ImageView appIcon = (ImageView) this.dashboardLayout.findViewById(getIdByName(context, "webviewplus_footer_back_to_game_icon"));
		// The back-to-game icon is the host application's own launcher icon.
		appIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));

		addView(this.dashboardLayout);

		if (this.backToGameButton != null){
			this.backToGameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (listener != null) {
						listener.onBackToGame(DashboardView.this);
					}
				}
			});

		}

		if (this.backButton != null)
			this.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The back button does nothing when there is no history to go back to.
					if (DashboardView.this.webView.canGoBack()) {
						DashboardView.this.webView.goBack();
					}
				}
			});

		if (this.reloadButton != null)
			this.reloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					reloadWebView();
				}
			});
	}

	public void setListener(final DashboardListener listener) {
		this.listener = listener;
	}

	public void reloadWebView() {
		this.webView.reload();
	}

	private ImageButton findButton(final int searchId){
		return (ImageButton) this.dashboardLayout.findViewById(searchId);
	}

	private static int getIdByName(final Context context, final String name){
		return context.getResources().getIdentifier(name,"id",context.getPackageName());
	}

	public void setBackEnabled(final boolean enabled) {
		if (this.backButton != null)
			this.backButton.setEnabled(enabled);
	}

	public void setBackVisible(final boolean visible) {
		if (this.backButton != null)
			this.backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setReloadVisible(final boolean visible) {
		this.reloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Only a back-key press is consumed, and only while the view is shown and the webview has
	 * history. All other cases fall through to the default dispatch, including the matching key
	 * release.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (isShown() && webView.canGoBack()) {
					webView.goBack();

					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}


	public static interface DashboardListener {
		void onBackToGame(DashboardView dashboardView);
	}
}
