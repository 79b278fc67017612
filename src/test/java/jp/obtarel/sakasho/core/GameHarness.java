package jp.obtarel.sakasho.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import jp.obtarel.sakasho.app.SakashoIabPurchasingActivity;
import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platformserver.PlatformServer;

/**
 * The game's side, for the tests and the example: the stand-in server, the SDK started against it
 * as a game starts it, each bridge call made by name as the game makes it through JNI, and the
 * results the engine receives.
 */
public final class GameHarness {
    /**
     * The same game id and common key go to the server and to sakashoSystemInitialize; they must
     * match.
     */
    public static final String GAME_ID = "game1";
    public static final String COMMON_KEY = "common-key-of-game1";

    /** One result the engine received: the callback id, the status (200 on success) and the JSON. */
    public static final class Result {
        public final int callbackId;
        public final int status;
        public final String json;

        Result(UnityPlayer.Message message) {
            // OnSuccess carries "id:json" and OnFailure "id:status:json"; the split limit keeps
            // colons inside the JSON, so "7:404:{\"a\":\"b:c\"}" gives 7, 404 and the whole JSON.
            String[] parts = message.message.split(":", message.method.equals("OnSuccess") ? 2 : 3);
            callbackId = Integer.parseInt(parts[0]);
            // A success carries no status, so it counts as 200.
            status = parts.length == 2 ? 200 : Integer.parseInt(parts[1]);
            json = parts[parts.length - 1];
        }

        public JSONObject object() throws Exception {
            return new JSONObject(json);
        }

        @Override
        public String toString() {
            return "[" + callbackId + "] " + status + " " + json;
        }
    }

    /**
     * Static, so one server serves every test run in this JVM.
     */
    private static PlatformServer server;
    /** The store's billing service on this device, with the data file's catalogue. */
    public static StoreBillingService store;
    private static Activity purchasing;
    private static String baseUrl;
    /** The ad platform stand-in's base URL. */
    public static String adBaseUrl;
    /**
     * Never reset, even by start, so callback ids stay unique across SDK restarts and stale
     * results cannot match a new call.
     */
    private static int nextCallbackId = 1;
    /** The real time up to which the main looper's clock has followed. */
    private static long followed;
    private static final List<Result> received = new ArrayList<Result>();
    /** Messages to game objects other than results, such as web view events. */
    public static final List<UnityPlayer.Message> events = new ArrayList<UnityPlayer.Message>();

    private GameHarness() {
    }

    /** The stand-in server, started once with the data file of example.data. */
    public static synchronized PlatformServer server() throws Exception {
        if (server == null) {
            // The system property example.data overrides the default data file.
            String file = System.getProperty("example.data", "src/test/resources/example/server-data.json");
            server = new PlatformServer(COMMON_KEY,
                    new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
            // Port 0 lets the system pick a free port; the returned base URL carries it.
            baseUrl = server.start(0);
            adBaseUrl = server.startAdPlatform(0);
        }
        return server;
    }

    /** Points the library's settings at the server and sets its flags. */
    public static void configure(boolean debug, boolean mobage) throws Exception {
        server();
        // These settings are set before initialize reads them, since start calls configure first.
        System.setProperty("sakasho.api.url.0", baseUrl);
        System.setProperty("sakasho.sss.url.0", baseUrl + "/sss");
        System.setProperty("sakasho.unity", "true");
        System.setProperty("sakasho.debug", String.valueOf(debug));
        System.setProperty("sakasho.mobage", String.valueOf(mobage));
        // The ad SDK's debug host config points the ad platform and the analytics URL at the stand-in.
        File debugConfig = new File(Environment.getExternalStorageDirectory(), ".mobage.debug.internal.json");
        debugConfig.getParentFile().mkdirs();
        Files.write(debugConfig.toPath(), new JSONObject().put("regions", new JSONObject().put("JP", new JSONObject().put("hostConfig",
                new JSONObject().put("pfApiDomain", adBaseUrl.substring("http://".length())).put("analyticsUrl", adBaseUrl + "/analytics"))))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the SDK as the game does; returns the game's activity. */
    public static Activity start(boolean debug, boolean mobage) throws Exception {
        configure(debug, mobage);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before installStore and initialize, and used by call for any Activity parameter.
        UnityPlayer.currentActivity = activity;
        installStore(activity);
        // The game is the app's launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = activity.getPackageName();
        game.activityInfo.name = activity.getClass().getName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, game);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The Play Services package is made present on the shadow package manager.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        if (!PlatformBridge.sakashoSystemInitialize(activity, "Unity", "1.0", 0, GAME_ID, COMMON_KEY)) {
            throw new IllegalStateException("Initialize failed");
        }
        // Messages from initialize and results left from an earlier run are dropped, so they
        // cannot answer this run's callbacks.
        UnityPlayer.takeMessages();
        synchronized (received) {
            received.clear();
        }
        // The looper's clock follows real time from here.
        followed = System.currentTimeMillis();
        return activity;
    }

    /** Starts the SDK on the sign-in platform, whose login dialog logs in the user. */
    public static void startOnPlatform(String user) throws Exception {
        start(false, true);
        PlatformBridge.sakashoSystemInitializeMobage(0, "key", "secret", "app", SakashoSystem.getActivity());
        PlatformBridge.sakashoLoginSetMobagePlatformListener(0, "{}");
        com.mobage.android.Mobage.user = user;
    }

    /** Installs the store app's billing service, selling the products of the data file's store_products. */
    private static void installStore(Activity activity) throws Exception {
        store = new StoreBillingService(activity);
        JSONArray products = server.data().optJSONArray("store_products");
        // Without store_products the store sells nothing.
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            store.addProduct(p.getString("sku"), p.getString("price"), p.getLong("price_amount_micros"), p.getString("price_currency_code"));
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding this intent hands the SDK the store as the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        // A purchasing activity from an earlier start must not receive this store's answers.
        purchasing = null;
    }

    /**
     * Plays the system for the SDK's purchasing activity: starts it when the SDK asks, and hands it
     * the store dialog's answer.
     */
    private static void playSystem() {
        // Only peeked first, so another activity start stays in the queue for others.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && SakashoIabPurchasingActivity.class.getName().equals(started.getComponent().getClassName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            purchasing = Robolectric.buildActivity(SakashoIabPurchasingActivity.class, started).setup().get();
        }
        // The store's answer is only taken once a purchasing activity exists to receive it.
        Intent answer = purchasing == null ? null : store.takeResult();
        if (answer != null) {
            shadowOf(purchasing).callOnActivityResult(shadowOf(purchasing).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, answer);
        }
    }

    /**
     * Calls the bridge method by name. JSON array args are the method's own parameters; otherwise
     * the call gets a new callback id and the args as JSON text, and the callback id is returned.
     */
    public static Object call(String name, String args) throws Exception {
        // Args starting with "[" are typed parameters; anything else, including null, is JSON text
        // for a callback call.
        boolean typed = args != null && args.trim().startsWith("[");
        JSONArray params = typed ? new JSONArray(args) : null;
        for (Method method : PlatformBridge.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A JSON call matches only a two-parameter overload (callback id, JSON text); a typed
            // call matches by parameter count.
            if (!method.getName().equals(name) || (typed ? types.length != params.length() : types.length != 2)) {
                continue;
            }
            method.setAccessible(true);
            if (!typed) {
                int callbackId = nextCallbackId++;
                method.invoke(null, callbackId, args == null ? "{}" : args);
                return callbackId;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < values.length; i++) {
                Object value = params.get(i);
                // An Activity parameter always gets the current activity whatever the value; JSON
                // null becomes Java null; other types get the value's text.
                values[i] = types[i] == Activity.class ? UnityPlayer.currentActivity
                        : types[i] == int.class ? params.getInt(i)
                        : types[i] == boolean.class ? params.getBoolean(i)
                        : value == JSONObject.NULL ? null : value.toString();
            }
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the engine has the result of the callback id (10 s at most). */
    public static Result await(int callbackId) throws Exception {
        // Polls every 5 ms against the wall clock.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Result result = take(callbackId);
            if (result != null) {
                return result;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No result for callback " + callbackId);
    }

    /**
     * The result of the callback id if it has come, after running the main looper, whose clock
     * follows the real time as on a device, so that delayed tasks run.
     */
    public static Result take(int callbackId) {
        long now = System.currentTimeMillis();
        // Advances the looper by the real time since last followed; max(0, ...) and the max below
        // keep the clock from moving backwards if the system time does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - followed)));
        followed = Math.max(followed, now);
        playSystem();
        synchronized (received) {
            for (UnityPlayer.Message message : UnityPlayer.takeMessages()) {
                if (message.method.equals("OnSuccess") || message.method.equals("OnFailure")) {
                    // Results for other callback ids stay in received until their own take.
                    received.add(new Result(message));
                } else {
                    events.add(message);
                }
            }
            for (Result result : received) {
                if (result.callbackId == callbackId) {
                    // Returning right after the removal keeps the loop from iterating a changed
                    // list.
                    received.remove(result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Delivers a push message with these extras to the SDK's receiver as the system does; returns
     * what the player sees: the toast's text, or the title and text of the newest notification.
     */
    public static String receivePush(JSONObject extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.putExtra(key, extras.getString(key));
        }
        int toasts = ShadowToast.shownToastCount();
        new SakashoPushNotificationReceiver().onReceive(app, push);
        // A toast wins; otherwise the newest notification is read, and with none shown get throws.
        if (ShadowToast.shownToastCount() > toasts) {
            return "toast: " + ShadowToast.getTextOfLatestToast();
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification newest = shown.get(shown.size() - 1);
        return "notification: " + shadowOf(newest).getContentTitle() + " / " + shadowOf(newest).getContentText();
    }

    /** Calls with JSON args and waits for the result. */
    public static Result request(String name, String args) throws Exception {
        // Only for JSON-text args: typed args do not return an Integer callback id.
        return await((Integer) call(name, args));
    }
}
