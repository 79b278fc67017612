/*
 * Shows incoming push messages: as a centered toast while the app is in the foreground, and as a
 * status bar notification otherwise. The background path builds a notification that relaunches the
 * app with the message and extras. It resolves the small and large icons from the payload or from
 * fallback drawables, and posts the notification under a tag taken from the filtered collapse key.
 * A large icon given by URL is downloaded on an AsyncTask before posting; otherwise the
 * notification is posted at once. Notification ids come from a shared, synchronized counter.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

public class NotificationHandler implements SakashoPushNotificationReceiver.Listener {
    /**
     * Shared by all instances and only changed inside the synchronized nextNotificationId; it
     * starts at 0, so the first uncollapsed id is 1.
     */
    private static int idCounter;

    @Override
    public void onForegroundReceived(Context context, Intent intent) {
        // Shows the "message" extra for a long duration; no notification is posted for foreground
        // messages.
        Toast toast = Toast.makeText(context, intent.getExtras().getString("message"), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackgroundReceived(Context context, final Intent intent) {
        // required for notification
        final Bundle extras = intent.getExtras();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launch intent forwards only "message" and "extras"; the other payload fields do not
        // reach the app.
        final Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
                .putExtra("message", extras.getString("message"))
                .putExtra("extras", extras.getString("extras"));
        // Using the current time as the request code makes each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // pick the small icon
        int smallIconId = 0;
        // getIdentifier returns 0 when no drawable matches, and that 0 is what triggers each of
        // the following fallbacks.
        if (extras.getString("small_icon_name") != null) {
            smallIconId = context.getResources().getIdentifier(
                    extras.getString("small_icon_name"),
                    "drawable",
                    context.getPackageName()
            );
        }
        // if the message doesn't provide a small icon name, then try to find drawable id with
        // name "icon", "app_icon" and "ic_launcher"
        if (smallIconId == 0) {
            smallIconId = context.getResources().getIdentifier(
                    "icon",
                    "drawable",
                    context.getPackageName()
            );
        }
        if (smallIconId == 0) {
            smallIconId = context.getResources().getIdentifier(
                    "app_icon",
                    "drawable",
                    context.getPackageName()
            );
        }
        if (smallIconId == 0) {
            smallIconId = context.getResources().getIdentifier(
                    "ic_launcher",
                    "drawable",
                    context.getPackageName()
            );
        }

        // Title and text come from "message_title" and "message"; DEFAULT_ALL applies the default
        // sound, vibration and lights.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIconId)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(extras.getString("message"))
                .setContentIntent(contentIntent)
                .setContentTitle(extras.getString("message_title"))
                .setContentText(extras.getString("message"));

        final String collapseKey;
        {
            String originCollapse = extras.getString("collapse_key");
            String normalizedCollapse = PushNotifications.filterCollapseKey(originCollapse);
            collapseKey = normalizedCollapse;
        }
        // With a collapse key every notification gets id 0, so the tag and id repeat and a new
        // message replaces the earlier one for that key; without one, a fresh id keeps each
        // notification separate.
        final int notificationId = NotificationHandler.nextNotificationId(collapseKey);

        // set large icon with URL or resource
        if (extras.getString("large_icon_url") != null) {
            (new AsyncTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return download(extras.getString("large_icon_url"));
                }

                @Override
                protected void onPostExecute(Object o) {
                    Bitmap bitmap = (Bitmap) o;
                    builder.setLargeIcon(bitmap);
                    notificationManager.notify(collapseKey, notificationId, builder.getNotification());
                }
            }).execute();
        } else {
            if (extras.getString("large_icon_name") != null) {
                int largeIconId = context.getResources().getIdentifier(
                        extras.getString("large_icon_name"),
                        "drawable",
                        context.getPackageName()
                );
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
            }
            notificationManager.notify(collapseKey, notificationId, builder.getNotification());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Returns null on a malformed URL or on any I/O or decode failure and never throws. The
     * connection is disconnected, which closes its stream, either way.
     */
    static Bitmap download(String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (MalformedURLException e) {
            // invalid URL: no bitmap
        } catch (Exception e) {
            // download failed: no bitmap
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Synchronized so that the increment and the return happen together and concurrent callers
     * never receive the same id.
     */
    private static synchronized int nextNotificationId(String collapseKey) {
        if (collapseKey == null) {
            ++idCounter;
            return idCounter;
        } else {
            // same number
            return 0;
        }
    }
}
