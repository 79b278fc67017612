package jp.obtarel.sakasho.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.NotificationHandler;

/**
 * Receives push messages and hands each one to the listener: the game's, if one was set, else a
 * NotificationHandler. While the game is active the listener shows it in the foreground.
 */
public class SakashoPushNotificationReceiver extends BroadcastReceiver {
    public interface Listener {
        void onForegroundReceived(Context context, Intent intent);

        void onBackgroundReceived(Context context, Intent intent);

        void onNewIntent(Intent intent);
    }

    private static Listener listener;
    /**
     * Starts true, so messages arriving before any setActive are handled as foreground. Volatile
     * because it is set from one thread and read in onReceive on another.
     */
    private static volatile boolean active = true;

    /**
     * Synchronized with getListener, so a set and the lazy default cannot race. Setting null
     * brings back a new NotificationHandler on the next use.
     */
    public static synchronized void setListener(Listener listener) {
        SakashoPushNotificationReceiver.listener = listener;
    }

    private static synchronized Listener getListener() {
        if (listener == null) {
            // Created once on first use and kept until setListener replaces it.
            listener = new NotificationHandler();
        }
        return listener;
    }

    public static void setActive(boolean active) {
        SakashoPushNotificationReceiver.active = active;
    }

    /**
     * Hands the activity's new intent, such as a tapped notification, to the listener.
     */
    public static void onNewIntent(Intent intent) {
        getListener().onNewIntent(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (active) {
            getListener().onForegroundReceived(context, intent);
        } else {
            getListener().onBackgroundReceived(context, intent);
        }
    }
}
