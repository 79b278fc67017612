/*
 * Stand-in for the sign-in and bank platform's SDK (com.mobage.android), which no registry serves.
 * It plays the platform plainly: initialize starts anew and shows a splash that completes when a
 * listener is added, and the login dialog logs in the user it was given, or cancels or fails when
 * it is told to.
 */
package com.mobage.android;

import android.app.Activity;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Mobage {
    public enum Region { JP }

    public enum ServerMode {
        SANDBOX, PRODUCTION;

        public static ServerMode fromInt(int mode) {
            return mode == 1 ? PRODUCTION : SANDBOX;
        }
    }

    /** What the login dialog does. */
    public enum DialogOutcome { LOGIN, CANCEL, FAIL }

    public interface PlatformListener {
        void onLoginCancel();

        void onLoginComplete(String credentials);

        void onLoginError(Error error);

        void onLoginRequired();

        void onSplashComplete();
    }

    public interface OnLogoutComplete {
        void onCancel();

        void onSuccess();
    }

    /** The user the login dialog logs in; set by the host or a test. */
    public static volatile String user;
    /** What the next login dialogs do; set by the host or a test. */
    public static volatile DialogOutcome dialogOutcome = DialogOutcome.LOGIN;

    private static final Set<PlatformListener> listeners = new LinkedHashSet<PlatformListener>();
    private static boolean initialized;
    private static String loggedInUser;

    private Mobage() {
    }

    public static synchronized void initialize(Region region, ServerMode mode, String consumerKey,
            String consumerSecret, String appName, Activity activity) {
        initialized = true;
        listeners.clear();
    }

    public static void addPlatformListener(Activity activity, PlatformListener listener) {
        boolean added;
        synchronized (Mobage.class) {
            added = initialized && listeners.add(listener);
        }
        if (added) {
            listener.onSplashComplete();
        }
    }

    public static void checkLoginStatus() {
        String current = loggedInUser();
        for (PlatformListener listener : listeners()) {
            if (current != null) {
                listener.onLoginComplete(current);
            } else {
                listener.onLoginRequired();
            }
        }
    }

    public static void showLoginDialog() {
        DialogOutcome outcome = dialogOutcome;
        String name = user;
        if (outcome == DialogOutcome.LOGIN && name != null) {
            synchronized (Mobage.class) {
                loggedInUser = name;
            }
        }
        for (PlatformListener listener : listeners()) {
            if (outcome == DialogOutcome.CANCEL) {
                listener.onLoginCancel();
            } else if (outcome == DialogOutcome.FAIL || name == null) {
                listener.onLoginError(new Error(401, "Login failed"));
            } else {
                listener.onLoginComplete(name);
            }
        }
    }

    public static void hideSplashScreen() {
    }

    public static void showLogoutDialog(OnLogoutComplete callback) {
        synchronized (Mobage.class) {
            loggedInUser = null;
        }
        callback.onSuccess();
    }

    /** The user now logged in, or null. */
    public static synchronized String loggedInUser() {
        return loggedInUser;
    }

    private static synchronized PlatformListener[] listeners() {
        return listeners.toArray(new PlatformListener[0]);
    }
}
