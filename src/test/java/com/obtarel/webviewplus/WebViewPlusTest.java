/*
 * Drives the web view plugin under Robolectric the way the game would: tests send named commands
 * with JSON arguments through CommandBridge.call for their own game object, then inspect the views
 * placed in the activity or a dialog and the messages queued for UnityPlayer. Two tests build
 * DashboardView and AlertDialog directly and press their buttons. The setup method has to run
 * first, because it points UnityPlayer.currentActivity at a fresh activity and drains earlier
 * messages.
 */
package com.obtarel.webviewplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtarel.webviewplus.bridge.CommandBridge;
import com.obtarel.webviewplus.bridge.UnknownCommandException;
import com.obtarel.webviewplus.view.AlertDialog;
import com.obtarel.webviewplus.view.DashboardView;
import com.obtarel.webviewplus.view.ExtendedWebView;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewPlusTest {
    private static final String PAGE = "{\"url\":\"https://game.example.test/news\"}";
    /**
     * Pre-incremented in setup, so successive setups in one class loader use News1, News2 and so
     * on, and each test drives a game object name no earlier test used.
     */
    private static int games;
    private Activity activity;
    private String gameObject;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Called for its side effect of emptying the queue, so later assertions see only this
        // test's messages.
        UnityPlayer.takeMessages();
        gameObject = "News" + ++games;
    }

    private String call(String command, String args) throws Exception {
        return CommandBridge.call(gameObject, command, args);
    }

    /** The web view the commands made, found in the activity's content. */
    private ExtendedWebView webView() {
        // Searches only the activity's window; a view not yet shown, or shown in a popup dialog,
        // gives null here.
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    private static ExtendedWebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ExtendedWebView) {
                return (ExtendedWebView) child;
            }
            // Depth first, returning the first match in child order; the second find repeats the
            // same search to return its result.
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void loadUrlMakesTheViewWithHeadersAndAuthCredentials() throws Exception {
        assertEquals("OK", call("load_url", "{\"url\":\"https://game.example.test/news\",\"headers\":{\"X-Token\":\"abc\"},"
                + "\"auth_url\":\"https://auth.example.test/login\",\"auth_username\":\"player\",\"auth_password\":\"secret\","
                + "\"auth_realm\":\"game\",\"show_on_load\":true}"));
        ExtendedWebView view = webView();
        // The first load creates the view, sends the url with its X-Token header and shows it
        // because show_on_load is true; the later load_url without show_on_load reuses that same
        // view.
        assertEquals("https://game.example.test/news", shadowOf(view).getLastLoadedUrl());
        assertEquals("abc", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Token"));
        call("load_url", "{\"url\":\"https://game.example.test/events\"}");
        assertSame(view, webView());
        assertEquals("https://game.example.test/events", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void setVisibleShowsAndHidesTheContainer() throws Exception {
        call("load_url", PAGE);
        // A load without show_on_load keeps the view out of the activity until set_visible asks
        // for it.
        assertNull(webView());
        call("set_visible", "{\"visible\":true,\"background_color\":\"#336699\",\"rect\":{\"left\":10,\"top\":20,\"width\":300,\"height\":200}}");
        ExtendedWebView view = webView();
        FrameLayout container = (FrameLayout) view.getParent();
        // #336699 must become the opaque colour 0xFF336699; the rect is only checked to give a
        // positive width and left margin, not exact pixels.
        assertEquals(0xFF336699, ((ColorDrawable) container.getBackground()).getColor());
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertTrue(layout.width > 0 && layout.leftMargin > 0);
        // A set_visible without visible hides the view again, whatever background_color it
        // carries.
        call("set_visible", "{\"background_color\":\"#000000\"}");
        assertNull(webView());
    }

    @Test
    public void navigationCommandsReachTheView() throws Exception {
        call("load_url", "{\"url\":\"https://game.example.test/news\",\"show_on_load\":true}");
        ExtendedWebView view = webView();
        // can_go_back answers with the string true or false taken from the view, so setting the
        // shadow's flag flips the second answer.
        assertEquals("false", call("can_go_back", "{}"));
        shadowOf(view).setCanGoBack(true);
        assertEquals("true", call("can_go_back", "{}"));
        call("go_back", "{}");
        call("reload", "{}");
        call("pause", "{}");
        call("resume", "{}");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertTrue(shadowOf(view).wasOnPauseCalled() && shadowOf(view).wasOnResumeCalled());
        call("show_error", "{\"error_major\":\"404\",\"error_detail\":\"<gone>\"}");
        // show_error loads HTML built from error_major and error_detail joined by a colon, with
        // the detail HTML-escaped, so <gone> appears as &lt;gone&gt;.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("404:&lt;gone&gt;"));
    }

    @Test
    public void closeRemovesTheViewAndForgetsIt() throws Exception {
        call("load_url", "{\"url\":\"https://game.example.test/news\",\"show_on_load\":true}");
        ExtendedWebView view = webView();
        assertEquals("OK", call("close", "{}"));
        assertNull(webView());
        assertTrue(shadowOf(view).wasDestroyCalled());
        // After close the view is detached and destroyed and the game object has no view, so
        // commands that need one answer ERROR.
        assertEquals("ERROR", call("can_go_back", "{}"));
    }

    @Test
    public void pageEventsAndPopupDismissalReachTheGameObject() throws Exception {
        call("load_url", "{\"url\":\"https://game.example.test/news\",\"show_on_load\":true,\"popup\":true}");
        // With popup the view lives in the latest dialog's window and is found there; the test
        // idles the main looper before reading the page messages it fired.
        shadowOf(find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView())).performSuccessfulPageLoadClientCallbacks();
        call("load_url", PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        List<UnityPlayer.Message> messages = UnityPlayer.takeMessages();
        assertEquals(gameObject, messages.get(0).gameObject);
        assertEquals("OnPageStarted", messages.get(0).method);
        assertEquals("OnPageFinished", messages.get(1).method);
        ExtendedWebView view = (ExtendedWebView) find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Hiding and reshowing a popup sends no messages and keeps the same view alive; dismissing
        // the dialog sends OnDismissed last and drops the view, after which reload answers ERROR.
        call("set_visible", "{\"visible\":true,\"popup\":true}");
        call("set_visible", "{\"popup\":true}");
        call("set_visible", "{\"visible\":true,\"popup\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.takeMessages().isEmpty());
        assertFalse(shadowOf(view).wasDestroyCalled());
        assertEquals("OK", call("reload", "{}"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        messages = UnityPlayer.takeMessages();
        assertEquals("OnDismissed", messages.get(messages.size() - 1).method);
        assertEquals("ERROR", call("reload", "{}"));
    }

    @Test
    public void dashboardFooterButtons() {
        WebView page = new WebView(activity);
        DashboardView dashboard = new DashboardView(activity, page);
        final boolean[] backToGame = {false};
        dashboard.setListener(new DashboardView.DashboardListener() {
            @Override
            public void onBackToGame(DashboardView view) {
                backToGame[0] = true;
            }
        });
        ImageButton back = (ImageButton) dashboard.findViewById(id("webviewplus_footer_back"));
        // The back button starts disabled, while reload and back-to-game work without any history.
        assertFalse(back.isEnabled());
        dashboard.findViewById(id("webviewplus_footer_reload")).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        dashboard.findViewById(id("webviewplus_footer_back_to_game")).performClick();
        assertTrue(backToGame[0]);
        shadowOf(page).setCanGoBack(true);
        // With history on the page and the button enabled, one click gives exactly one goBack.
        dashboard.setBackEnabled(true);
        back.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        final android.content.res.Resources real = activity.getResources();
        // Resources whose lookup of the back button id yields 0, as if the layout had no such
        // view; building a DashboardView with them and calling setBackEnabled must not throw.
        final android.content.res.Resources noBack = new android.content.res.Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("webviewplus_footer_back") ? 0 : super.getIdentifier(name, type, pkg);
            }
        };
        new DashboardView(new android.content.ContextWrapper(activity) {
            @Override
            public android.content.res.Resources getResources() {
                return noBack;
            }
        }, new WebView(activity)).setBackEnabled(true);
    }

    @Test
    public void alertDialogButtons() {
        final String[] pressed = {null};
        AlertDialog.AlertDialogConfig config = new AlertDialog.AlertDialogConfig();
        config.title = "Update";
        config.message = "A new version is out";
        config.button1Text = "Later";
        config.button2Text = "Update";
        config.button2Listener = new AlertDialog.ButtonListener() {
            @Override
            public void onClick() {
                pressed[0] = "Update";
            }
        };
        AlertDialog dialog = new AlertDialog(activity, config);
        dialog.show(activity.getWindow().getDecorView());
        assertTrue(dialog.isShowing());
        Button update = (Button) findIn(dialog, "webviewplus_button2");
        assertEquals("Update", update.getText().toString());
        // button3 got no text in the config and must be GONE; pressing button2 runs its listener
        // and closes the dialog.
        assertEquals(View.GONE, findIn(dialog, "webviewplus_button3").getVisibility());
        assertEquals("A new version is out", ((TextView) findIn(dialog, "webviewplus_message")).getText().toString());
        update.performClick();
        assertEquals("Update", pressed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void branches() throws Exception {
        // Before any load_url this game object has no view, so reload answers ERROR instead of
        // throwing.
        assertEquals("ERROR", call("reload", "{}"));
        call("load_url", "{\"url\":\"file:///data/data/secret.txt\",\"show_on_load\":true}");
        // A file: url is shown but never loaded, and an auth_url that cannot be parsed does not
        // stop the main url from loading.
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        call("load_url", "{\"url\":\"https://game.example.test/news\",\"auth_url\":\"::not a url\",\"auth_username\":\"u\",\"auth_password\":\"p\"}");
        assertEquals("https://game.example.test/news", shadowOf(webView()).getLastLoadedUrl());
        try {
            // An unknown command name throws UnknownCommandException naming it rather than
            // answering ERROR.
            call("fly", "{}");
            fail();
        } catch (UnknownCommandException e) {
            assertTrue(e.getMessage().contains("fly"));
        }
        call("close", "{}");
    }

    /**
     * getIdentifier answers 0 when the name does not exist in the app's package.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View findIn(AlertDialog dialog, String name) {
        // AlertDialog's content sits in its private popupWindow field, read by reflection, and
        // views are looked up inside that content.
        View root = ((android.widget.PopupWindow) org.robolectric.util.ReflectionHelpers.getField(dialog, "popupWindow")).getContentView();
        return root.findViewById(id(name));
    }
}
