/*
 * Robolectric tests of push notifications: accepting and blocking, sending to players, receiving a
 * push as a toast or a status-bar notification, and the refusals. Every test starts a game in
 * start and keeps its Activity for package manager changes. finish resumes before finishing
 * because one test pauses the system, and it clears the receiver listener. The helpers newPlayer,
 * ok and error come from GameDataTest.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameDataTest.error;
import static jp.obtarel.sakasho.core.GameDataTest.newPlayer;
import static jp.obtarel.sakasho.core.GameDataTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.NotificationHandler;
import unnamed.PushNotifications;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Activity game;

    @Before
    public void start() throws Exception {
        game = GameHarness.start(false, false);
    }

    @After
    public void finish() {
        // Resume comes first because the receive test leaves the system paused.
        PlatformBridge.sakashoSystemResume();
        PlatformBridge.sakashoSystemFinish();
        SakashoPushNotificationReceiver.setListener(null);
    }

    private static void accept() throws Exception {
        // Issues the bridge call with callback id 9000 and awaits the result keyed 9000 plus the
        // value the call returns, so accept blocks until the server has taken the token.
        GameHarness.await(9000 + PlatformBridge.sakashoPushNotificationAcceptPushNotifications(9000, "{}"));
    }

    @Test
    public void acceptStatusAndBlockKeepTheDeviceTokenOnTheServer() throws Exception {
        newPlayer();
        accept();
        // After accept, is_accepted is 1 and the player status shows push enabled; blocking flips
        // both back.
        assertEquals(1, ok("sakashoPushNotificationGetPushNotificationStatus", "{}").getInt("is_accepted"));
        assertTrue(ok("sakashoUserTokenGetPlayerStatus", "{}").getBoolean("push_notification_enabled"));
        ok("sakashoPushNotificationBlockPushNotifications", "{}");
        assertEquals(0, ok("sakashoPushNotificationGetPushNotificationStatus", "{}").getInt("is_accepted"));
        assertFalse(ok("sakashoUserTokenGetPlayerStatus", "{}").getBoolean("push_notification_enabled"));
    }

    @Test
    public void pushesReachPlayersWithDeviceTokens() throws Exception {
        // newPlayer returns an array whose element 0 is used as the player id. Only alice accepts
        // pushes, and bob's friend request with autoAcception makes the two friends.
        String[] alice = newPlayer();
        accept();
        String[] bob = newPlayer();
        ok("sakashoFriendSendFriendRequest", "{\"id\":" + alice[0] + ",\"autoAcception\":true}");
        // The push fields are shared by the three sends; extras is a JSON string escaped inside
        // the request JSON.
        String push = "\"message\":\"Hi\",\"androidMessageTitle\":\"Game\",\"extras\":\"{\\\"stage\\\":2}\"";
        // Although both players are named, only alice has a device token, so sent_to holds just
        // her id; the brackets are stripped to compare that one id.
        assertEquals(alice[0], ok("sakashoPushNotificationSendPushNotification", "{\"recipientIds\":[" + alice[0] + "," + bob[0] + "]," + push + "}")
                .getJSONArray("sent_to").toString().replaceAll("[\\[\\]]", ""));
        // Bob's single friend is alice, so the friends push reaches one player; the all-users push
        // needs at least one.
        assertEquals(1, ok("sakashoPushNotificationSendPushNotificationToFriends", "{" + push + "}").getJSONArray("sent_to").length());
        assertTrue(ok("sakashoPushNotificationSendPushNotificationToAllUsers", "{" + push + "}").getJSONArray("sent_to").length() >= 1);
    }

    @Test
    public void receivedPushIsAToastInTheGameAndANotificationOutsideIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Builds an intent with the GCM receive action and the message, title and extras that the
        // receiver reads.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your stamina is full")
                .putExtra("message_title", "Game").putExtra("extras", "{\"stage\":2}");

        // Right after start the game is in front.
        new SakashoPushNotificationReceiver().onReceive(app, push);
        // A push that arrives while the game is in front is shown as a toast with the message
        // text.
        assertEquals("Your stamina is full", ShadowToast.getTextOfLatestToast());

        // While paused, the same push becomes a notification instead. Its title comes from
        // message_title and its icon is the app's drawable named icon, which must exist
        // (non-zero).
        PlatformBridge.sakashoSystemPause();
        new SakashoPushNotificationReceiver().onReceive(app, push);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Game", shadowOf(notification).getContentTitle());
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()), notification.icon);
        assertNotEquals(0, notification.icon);
        // The notification's tap intent keeps the extras string as it was received.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("{\"stage\":2}", tapped.getStringExtra("extras"));

        final List<String> handed = new ArrayList<String>();
        // The listener records the message of whatever intent PushNotifications hands on, which
        // shows that the tapped intent also carries the message.
        PushNotifications.setListener(new NotificationHandler() {
            @Override
            public void onNewIntent(Intent intent) {
                handed.add(intent.getStringExtra("message"));
            }
        });
        PushNotifications.onNewIntent(tapped);
        assertEquals("Your stamina is full", handed.get(0));
    }

    @Test
    public void branchesRefuseWhatTheCodeRefuses() throws Exception {
        newPlayer();
        // Builds ids 1 through 1001; a send with that many recipients is refused before delivery
        // with ILLEGAL_ARGUMENT.
        StringBuilder ids = new StringBuilder("1");
        for (int i = 2; i <= 1001; i++) {
            ids.append(',').append(i);
        }
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoPushNotificationSendPushNotification", "{\"recipientIds\":[" + ids + "],\"message\":\"Hi\"}"));
        // With the Google Play services package removed, the status call reports
        // GCM_NOT_SUPPORTED.
        shadowOf(game.getPackageManager()).deletePackage("com.google.android.gms");
        assertEquals("GCM_NOT_SUPPORTED", error("sakashoPushNotificationGetPushNotificationStatus", "{}"));
        PlatformBridge.sakashoSystemFinish();
        // Restarting with the second start flag set makes blocking report NOT_SUPPORTED.
        GameHarness.start(false, true);
        assertEquals("NOT_SUPPORTED", error("sakashoPushNotificationBlockPushNotifications", "{}"));
    }
}
