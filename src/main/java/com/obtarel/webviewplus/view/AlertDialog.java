/*
 * Builds a custom alert from a layout that is looked up by resource name. The layout sits inside a
 * FrameLayout that becomes the content of a full-screen, transparent PopupWindow. The constructor
 * does all the setup: AlertDialogConfig decides which title, icon, message and buttons stay
 * visible. Each button click dismisses the popup, then calls that button's listener. show places
 * the popup over the window of any view passed in, and isShowing and dismiss act on the same
 * PopupWindow.
 */
package com.obtarel.webviewplus.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtarel.webviewplus.util.StringUtils;
import com.obtarel.webviewplus.util.UiHelper;

public final class AlertDialog {
	/**
	 * Used for every resource lookup, so names resolve against the host application's package.
	 */
	private final Context context;
	private final AlertDialogConfig config;
	private PopupWindow popupWindow;
	/**
	 * Full-screen frame that holds the dialog and paints the optional background color around it.
	 */
	private FrameLayout rootLayout;
	/**
	 * Inflated layout that every findViewByName call searches.
	 */
	private View dialogView;

	/**
	 * Create Alert Dialog instance.
	 * 
	 * @param context
	 *            Context
	 * @param config
	 *            AlertDialogConfig
	 */
	public AlertDialog(final Context context, final AlertDialogConfig config) {
		this.context = context;
		this.config = config;

		// The layout is found by name at run time through getIdentifier, so the host app has to
		// supply a layout with this name.
		int layoutResId = getResourceId("webviewplus_alertdialog", "layout");
		dialogView = LayoutInflater.from(context).inflate(layoutResId, null);
		rootLayout = new FrameLayout(context);

		if (!StringUtils.isEmpty(this.config.backgroundColor)) {
			rootLayout.setBackgroundColor(Color.parseColor(this.config.backgroundColor));
		}

		// A width or height of 0 or less falls back to a default: MATCH_PARENT for width,
		// WRAP_CONTENT for height. For example, width 0 and height 400 gives a full-width dialog
		// 400 pixels tall, less the margins.
		FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(this.config.width > 0 ? this.config.width : ViewGroup.LayoutParams.MATCH_PARENT, this.config.height > 0 ? this.config.height
				: ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Keeps a 30dp gap on every side between the dialog and the screen edge.
		int margin = UiHelper.dpToPx(30);
		rootLayoutParams.setMargins(margin, margin, margin, margin);

		rootLayout.addView(dialogView, rootLayoutParams);

		popupWindow = new PopupWindow(context);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// The popup's background drawable is made fully transparent, so only rootLayout is visible
		// over the screen.
		popupWindow.setBackgroundDrawable(new BitmapDrawable((Resources) null));
		popupWindow.getBackground().setAlpha(0);
		popupWindow.setContentView(rootLayout);

		// Set Title
		LinearLayout topPanel = (LinearLayout) findViewByName("webviewplus_topPanel");
		ImageView icon = (ImageView) findViewByName("webviewplus_icon");
		TextView alertTitle = (TextView) findViewByName("webviewplus_alertTitle");
		ImageView titleDivider = (ImageView) findViewByName("webviewplus_titleDivider");

		// An empty title hides the whole title panel. The icon shows only when there is a title
		// and iconRes is non-zero.
		if (StringUtils.isEmpty(this.config.title)) {
			icon.setVisibility(View.GONE);
			alertTitle.setVisibility(View.GONE);
			titleDivider.setVisibility(View.GONE);
			topPanel.setVisibility(View.GONE);
		} else {
			alertTitle.setText(this.config.title);

			if (this.config.iconRes != 0) {
				icon.setImageResource(this.config.iconRes);
			} else {
				icon.setVisibility(View.GONE);
			}
		}

		// Set Content
		LinearLayout contentPanel = (LinearLayout) findViewByName("webviewplus_contentPanel");
		ScrollView scrollView = (ScrollView) findViewByName("webviewplus_scrollView");
		scrollView.setFocusable(false);
		TextView textMessage = (TextView) findViewByName("webviewplus_message");

		// An empty message hides the whole content panel, including its scroll view.
		if (StringUtils.isEmpty(this.config.message)) {
			textMessage.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);
			contentPanel.setVisibility(View.GONE);
		} else {
			textMessage.setText(this.config.message);
		}

		// Set Button
		int buttons = 0;
		Button button1 = (Button) findViewByName("webviewplus_button1");
		Button button2 = (Button) findViewByName("webviewplus_button2");
		Button button3 = (Button) findViewByName("webviewplus_button3");

		if (!StringUtils.isEmpty(this.config.button1Text)) {
			buttons |= 1;
			button1.setText(this.config.button1Text);
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// The popup is dismissed before the listener runs, so the listener acts after
					// the dialog is gone; the same order holds for all three buttons.
					popupWindow.dismiss();
					if (AlertDialog.this.config.button1Listener != null) {
						AlertDialog.this.config.button1Listener.onClick();
					}
				}
			});

		} else {
			button1.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(this.config.button2Text)) {
			buttons |= 2;
			button2.setText(this.config.button2Text);
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					popupWindow.dismiss();
					if (AlertDialog.this.config.button2Listener != null) {
						AlertDialog.this.config.button2Listener.onClick();
					}
				}
			});
		} else {
			button2.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(this.config.button3Text)) {
			buttons |= 4;

			button3.setText(this.config.button3Text);
			button3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					popupWindow.dismiss();
					if (AlertDialog.this.config.button3Listener != null) {
						AlertDialog.this.config.button3Listener.onClick();
					}
				}
			});
		} else {
			button3.setVisibility(View.GONE);
		}

		// A single visible button is centered
		if (buttons == 1) {
			centerButton(button1);
		} else if (buttons == 2) {
			centerButton(button2);
		} else if (buttons == 4) {
			centerButton(button3);
		}
	}

	/**
	 * Check whether the Alert Dialog is showing on UI.
	 * 
	 * @return true, if showing, else false
	 */
	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Dismiss Alert Dialog from UI.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * Show Alert Dialog on UI.
	 * 
	 * @param view
	 *            View
	 */
	public void show(final View view) {
		// Only the window token of the given view is used; the full-screen popup is placed at 0,0
		// with no gravity.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Get Config.
	 * 
	 * @return AlertDialogConfig
	 */
	public AlertDialogConfig getConfig() {
		return config;
	}

	/**
	 * Gives the lone button a 0.5 weight and shows the spacers on each side of it. Layouts without
	 * spacer views are also handled, because each spacer is null-checked.
	 */
	private void centerButton(final Button button) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.weight = 0.5F;
		button.setLayoutParams(params);

		View lspacer = findViewByName("webviewplus_leftSpacer");
		if (lspacer != null) {
			lspacer.setVisibility(View.VISIBLE);
		}

		View rspacer = findViewByName("webviewplus_rightSpacer");
		if (rspacer != null) {
			rspacer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * getIdentifier returns 0 when no resource has this name and type.
	 */
	private int getResourceId(final String name, final String defType) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	/**
	 * Lookups search only the inflated dialog layout, not rootLayout.
	 */
	private View findViewByName(final String name) {
		int id = getResourceId(name, "id");
		return dialogView.findViewById(id);
	}

	/**
	 * Button Listener.
	 */
	public interface ButtonListener {
		/**
		 * On click button.
		 */
		void onClick();
	}

	/**
	 * Alert Dialog Configuration.
	 */
	public static final class AlertDialogConfig {
		/**
		 * Dialog width and height; 0 or less means the defaults chosen in the constructor.
		 */
		public int width = 0;
		public int height = 0;

		/**
		 * Alert Title.
		 */
		public String title;
		/**
		 * Alert Message.
		 */
		public String message;
		/**
		 * First button text.
		 */
		public String button1Text;
		/**
		 * First button listener.
		 */
		public ButtonListener button1Listener;
		/**
		 * Second button text.
		 */
		public String button2Text;
		/**
		 * Second button listener.
		 */
		public ButtonListener button2Listener;
		/**
		 * Third button text.
		 */
		public String button3Text;
		/**
		 * Third button listener.
		 */
		public ButtonListener button3Listener;
		/**
		 * AlertDialog background color.
		 */
		public String backgroundColor;

		/**
		 * 0 means no icon; any other value is passed to setImageResource.
		 */
		public int iconRes = 0;

	}
}
