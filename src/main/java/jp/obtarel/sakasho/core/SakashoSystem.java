/*
 * Holds the SDK's process-wide state as static fields: the main-thread and worker handlers, the
 * current activity, the app, session and final game IDs, and the request sequence counter with its
 * pending set. initialize must run first, because it creates the handlers, sets the activity that
 * all preference reads and writes need, and sets up the request and login layers. Preferences live
 * in one private file per tag, and a JSON list of game IDs kept per tag lets clearAllGameData find
 * every game touched. clearState drops the handlers, activity and IDs, so initialize has to run
 * again before any later use.
 */
package jp.obtarel.sakasho.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.mobage.android.Mobage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DebugLogger;
import unnamed.DeviceInfoBuilder;
import unnamed.EmptyCallback;
import unnamed.HttpHeader;
import unnamed.JsonCallbacks.JsonHandler;
import unnamed.Logger;
import unnamed.PaymentManager;
import unnamed.PlayerSession;
import unnamed.PushNotifications;
import unnamed.ResponseCallback;
import unnamed.SupportApi;

public class SakashoSystem {

    /**
     * Stays null until getLogger builds one lazily, unless the native library fails to load in the
     * static block.
     */
    private static Logger logger;


    static {

        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
            // The quiet logger is set, so getLogger calls no native method later.
            logger = new EmptyCallback();
        }
    }

    /**
     * Set by initialize; dispatch and runBlockingOnMainThread post through it, so neither may be
     * called before initialize or after clearState.
     */
    private static Handler mainHandler;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    private static Activity activity;
    private static String appId; /* ゲームID */
    private static String finalGameId; /* 最終ゲームID */
    private static String sessionGameId; /* セッションゲームID */
    /**
     * Volatile so a change made on one thread is seen by others; activate and deactivate copy the
     * same value to the push receiver.
     */
    private static volatile boolean active = true;

    private static int sequence;
    /**
     * Guarded by its own monitor rather than the class lock that nextSequence takes.
     */
    private static Set<Integer> pendingIds = new HashSet<Integer>();

    private static String sssBaseUrl;
    private static List<JsonHandler> listeners;

    static native String getApiBaseURL(int type);
    static native String getSSSBaseURL(int type);
    private static native byte[] getEmojiMap(int region);
    private static native void setCommonKey(String commonKey);
    public static native String getBuildId();
    public static native boolean isDebugBuild();

    public static native boolean isOnUnity();
    public static native boolean dependsOnMobage();

    public static void runOnMainThread(Runnable runnable) {
        dispatch(runnable, false, 0);
    }
    public static void postToMainThread(Runnable runnable, boolean postOnly) {
        dispatch(runnable, postOnly, 0);
    }
    /**
     * The runnable runs inline only when the caller is already on the main thread and postOnly is
     * false. In every other case it is queued on the main handler, so postOnly true always defers
     * it to a later loop pass.
     */
    private static void dispatch(Runnable runnable, boolean postOnly, long delay) {
        if (!postOnly && Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.postDelayed(runnable, 0);
        }
    }

    public static void runBlockingOnMainThread(final Runnable task) {

        // Running inline on the main thread is required here, because posting and then waiting on
        // the latch from the main thread would block the looper that has to run the task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(new Runnable() {
                public final void run() {
                    try {
                        task.run();
                    } finally {
                        // Counting down in finally releases the waiting thread even when the task
                        // throws.
                        latch.countDown();
                    }
                }
            });

            try {
                latch.await();
            } catch (InterruptedException ex) {
            }
        }
    }

    public static boolean initialize(Activity activity, String userAgentPlatform, String sdkVersion, final int apiRegion, String gameID, String commonKey) {
        // When a debug build is asked for region 1, nothing is set up and false is returned. Every
        // other combination goes through full setup.
        if (!isDebugBuild() || apiRegion != 1) {
            mainHandler = new Handler(Looper.getMainLooper());
            workerThread = new HandlerThread("workder");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());

            // Must be set before the preference and addGameId calls below, since loadValueForGame
            // and saveValueForGame read this field and do nothing without it.
            SakashoSystem.activity = activity;

            SharedPreferences defaultPrefs = getPrefs(SakashoSystem.activity, gameID);
            Map<String, ?> all = defaultPrefs.getAll();
            // Migration runs only when the game's own file has no entries, so data from the legacy
            // shared file is copied once and never over existing values.
            if (all.isEmpty()) {
                SharedPreferences mobagePrefs = SakashoSystem.activity.getSharedPreferences("sakasho_pref", Context.MODE_PRIVATE);
                migratePreferences(mobagePrefs, defaultPrefs);
            }

            appId = gameID;
            SakashoSystem.sessionGameId = null;
            finalGameId = null;
            // The ID is recorded in two lists: under the global empty tag and under its own tag.
            // The second list is the one clearAllGameData reads through appId, so the app's own ID
            // is always cleared.
            addGameId(gameID, "");
            addGameId(gameID, gameID);

            // Set common key.
            SakashoSystem.setCommonKey(commonKey);

            // Set user agent.
            Context appContext = activity.getApplicationContext();
            String userAgentPlatformSuffix = SakashoSystem.dependsOnMobage() ? "-Mobage" : "";
            PackageInfo packageInfo = getPackageInfo(appContext);
            // For example, platform P, SDK version S, a Mobage-dependent build and versionCode 12
            // give "SakashoClient/Android-P-Mobage/SDK:S/Client:12". Without package info the last
            // part is "Client:N/A".
            String userAgent = "SakashoClient/Android-" + userAgentPlatform + userAgentPlatformSuffix
                    + "/SDK:" + sdkVersion
                    + "/Client:" + (packageInfo != null ? packageInfo.versionCode : "N/A");

            deviceInfo = DeviceInfoBuilder.buildDeviceJson(appContext);

            SakashoRequest.initialize(appContext, gameID, userAgent, deviceInfo, getApiBaseURL(apiRegion), getEmojiMap(apiRegion));
            sssBaseUrl = getSSSBaseURL(apiRegion);

            // By this point the handlers, preferences and request layer are already set up, so a
            // false result here still leaves that state in place.
            if (!SakashoLogin.isAvailable()) {
                return false;
            }

            PaymentManager.init(activity);
            SupportApi.buildAppInfoParams(activity);

            // JsonHandler を登録
            listeners = new ArrayList<JsonHandler>();
            JsonHandler paymentHandler = PaymentManager.createPublicKeyCallback();
            if (paymentHandler != null) {
                listeners.add(paymentHandler);
            }
            JsonHandler pushHandler = PushNotifications.createSenderIdCallback();
            if (pushHandler != null) {
                listeners.add(pushHandler);
            }

            // Resetting here means the first nextSequence call after each initialize returns 1.
            sequence = 0;
            pendingIds.clear();

            return true;
        }
        return false;
    }
    /**
     * Synchronized so two concurrent adds can't both read the same list and have one write lose
     * the other's ID. For example, adding "b" to ["a"] saves ["a","b"], while adding "a" again
     * returns without writing.
     */
    private static synchronized void addGameId(String gameIdToAdd, String tag) {
        JSONArray gameIdsJson = loadGameIds(tag);

        int length = gameIdsJson.length();
        for (int i = 0; i < length; i++) {
            try {
                if (gameIdToAdd.equals(gameIdsJson.getString(i))) {
                    return;
                }
            } catch (JSONException ex) {
            }
        }

        gameIdsJson.put(gameIdToAdd);
        saveValueForGame(tag, "sakasho_game_ids", gameIdsJson.toString());
    }

    /**
     * A missing value or one that does not parse gives an empty array, so callers never see null.
     */
    private static synchronized JSONArray loadGameIds(String tag) {
        JSONArray gameIdsJson;

        String gameIdsJsonText = loadValueForGame(tag, "sakasho_game_ids");
        if (gameIdsJsonText == null) {
            gameIdsJsonText = "[]";
        }

        try {
            gameIdsJson = new JSONArray(gameIdsJsonText);
        } catch (JSONException ex) {
            gameIdsJson = new JSONArray();
        }

        return gameIdsJson;
    }

    /**
     * Entries that can't be read as strings are skipped, so the result may be shorter than the
     * stored array.
     */
    public static String[] getGameIds(String tag) {
        JSONArray gameIdsJson = loadGameIds(tag);
        List<String> gameIdsList = new ArrayList<String>();
        int length = gameIdsJson.length();
        for (int i = 0; i < length; i++) {
            try {
                String gameId = gameIdsJson.getString(i);
                gameIdsList.add(gameId);
            } catch (JSONException ex) {
            }
        }

        return gameIdsList.toArray(new String[0]);
    }

    public static String getAppId() {
        return appId;
    }

    public static synchronized String getSessionGameId() {
        return sessionGameId;
    }

    public static synchronized void setSessionGameId(String sessionGameId) {
        // An ID equal to the app ID is stored as null, so getSessionGameId returns null both when
        // no session ID is set and when it is the app's own ID.
        SakashoSystem.sessionGameId = sessionGameId != null && sessionGameId.equals(appId)
                ? null : sessionGameId;

        // Each change clears the login session, and the callback ignores both outcomes.
        SakashoLogin.clearSession(new ResponseCallback() {
            @Override
            public int getUserId() {
                return 0;
            }
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {}
            @Override
            public void onFailure(int statusCode, String error, byte[] body) {}
        });
    }

    public static String getGameId() {
        return getFinalGameId();
    }

    public static synchronized String getFinalGameId() {
        return finalGameId;
    }

    public static synchronized void setFinalGameId(String finalGameId) {
        SakashoSystem.finalGameId = finalGameId;

        if (finalGameId != null) {
            // Each non-null final game ID is appended to the app ID's list, which
            // clearAllGameData later walks.
            addGameId(finalGameId, appId);
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void deactivate() {
        active = false;
        SakashoPushNotificationReceiver.setActive(false);
    }

    public static void activate() {
        active = true;
        SakashoPushNotificationReceiver.setActive(true);
    }

    public static void setLogger(Logger logger) {
        // Ignored outside debug builds, where getLogger keeps or creates the quiet logger.
        if (isDebugBuild()) {
            SakashoSystem.logger = logger;
        }
    }

    /**
     * After clearState sets the field to null, the next call builds a new logger according to
     * isDebugBuild.
     */
    public static Logger getLogger() {
        if (logger == null) {
            if (isDebugBuild()) {
                logger = new DebugLogger();
            } else {
                logger = new EmptyCallback();
            }
        }

        return logger;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getWorkerHandler() {
        return workerHandler;
    }

    /**
     * Does nothing for builds that don't depend on Mobage. Otherwise the caller blocks until
     * initialization has finished on the main thread, with the region fixed to JP.
     */
    public static void initializeMobage(final int mobageServerMode, final String mobageConsumerKey, final String mobageConsumerSecret, final String mobageAppName, final Activity activity) {
        if (SakashoSystem.dependsOnMobage()) {
            runBlockingOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Mobage.initialize(
                            Mobage.Region.JP,
                            Mobage.ServerMode.fromInt(mobageServerMode),
                            mobageConsumerKey,
                            mobageConsumerSecret,
                            mobageAppName,
                            activity
                    );
                }
            });
        }

    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : "N/A";
    }

    /**
     * Returns null when the package lookup fails, and callers turn that into "N/A".
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException ex) {
            packageInfo = null;
        }
        return packageInfo;
    }

    private static SharedPreferences getPrefs(Context context, String tag) {
        // Each tag gets its own private file, and the empty tag gives the global file that
        // loadGlobalValue and saveValueToPrefs use.
        String prefsName = "sakasho_pref_" + tag;
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Only boolean, float, int, long and string values are copied, and the old file is cleared
     * after the new one is committed.
     */
    private static void migratePreferences(SharedPreferences oldPrefs, SharedPreferences newPrefs) {
        Map<String, ?> all = oldPrefs.getAll();
        if (all.isEmpty()) {
            return;
        }

        SharedPreferences.Editor edit = newPrefs.edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                edit.putFloat(key, (Float) value);
            } else if (value instanceof Integer) {
                edit.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                edit.putLong(key, (Long) value);
            } else if (value instanceof String) {
                edit.putString(key, (String) value);
            }
        }
        edit.commit();

        oldPrefs.edit().clear().commit();
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Device values are scoped to the final game ID. With none set, nothing is written and false
     * is returned.
     */
    public static boolean saveDeviceValue(String key, String value) {
        if (finalGameId == null) {
            return false;
        } else {
            return saveValueForGame(finalGameId, key, value);
        }
    }

    public static boolean saveValueToPrefs(Context context, String key, String value) {
        return commitPrefValue(context, "", key, value);
    }
    public static boolean saveValueForGame(String tag, String key, String value) {
        return commitPrefValue(activity, tag, key, value);
    }
    /**
     * A null value removes the key rather than storing null. commit writes synchronously and
     * returns whether the write succeeded.
     */
    private static boolean commitPrefValue(Context context, String tag, String key, String value) {
        if (context == null) {
            return false;
        } else {
            SharedPreferences.Editor editor = getPrefs(context, tag).edit();
            if (value != null) {
                editor.putString(key, value);
            } else {
                editor.remove(key);
            }
            return editor.commit();
        }
    }

    public static String loadDeviceValue(String key) {
        // Returns null when no final game ID is set, the same as for a missing key.
        return finalGameId == null ? null : loadValueForGame(finalGameId, key);
    }
    public static String loadGlobalValue(String key) {
        return loadValueForGame("", key);
    }
    public static String loadValueForGame(String tag, String key) {
        return activity != null ? getPrefs(activity, tag).getString(key, null) : null;
    }

    public static boolean removeDeviceValue(String key) {
        // With no final game ID there is nothing to remove, so the call counts as a success.
        if (finalGameId == null) {
            return true;
        } else {
            return removeValueForGame(finalGameId, key);
        }
    }
    public static boolean removeGlobalValue(String key) {
        return removeValueForGame("", key);
    }
    public static boolean removeValueForGame(String tag, String key) {
        if (activity == null) {
            return false;
        } else {
            SharedPreferences.Editor editor = getPrefs(activity, tag).edit();
            editor.remove(key);
            return editor.commit();
        }
    }

    public static boolean clearAllGameData() {
        // The list read is the one stored under the app ID, which holds the app ID and every final
        // game ID passed to setFinalGameId.
        String[] gameIds = getGameIds(appId);

        boolean allCleared = true;
        // Every ID is cleared without stopping at the first failure, so each ID's steps always
        // run.
        for (String gameId : gameIds) {
            if (!clearGameData(gameId)) {
                allCleared = false;
            }
        }
        return allCleared;
    }
    public static boolean clearGameData(String gameId) {

        // All three steps run for each ID, even after one fails, since none is skipped once the
        // result is false.
        boolean cleared = true;
        if (!PaymentManager.clearPendingTransaction(gameId)) {
            cleared = false;
        }
        if (!PushNotifications.clearPushState(gameId)) {
            cleared = false;
        }
        if (!PlayerSession.backupPlayerData(gameId)) {
            cleared = false;
        }
        return cleared;
    }

    /**
     * The sequence counter, pending IDs and listeners are left as they are here; initialize resets
     * the counter and pending set when it runs again.
     */
    public static void clearState() {
        mainHandler = null;
        workerHandler = null;
        if (workerThread != null) {
            // Quitting stops the worker looper, so work still queued on the old worker handler
            // will not run.
            workerThread.quit();
            workerThread = null;
        }
        activity = null;
        finalGameId = null;
        sessionGameId = null;
        appId = null;
        PaymentManager.destroy();
        logger = null;
    }

    /**
     * Listeners are called in registration order, and a JSONException from one stops the listeners
     * after it.
     */
    public static void notifyListeners(JSONObject json) throws JSONException {
        for (JsonHandler listener : listeners) {
            listener.handle(json);
        }
    }

    public static String getSssBaseUrl() {
        return sssBaseUrl;
    }

    private static JSONObject deviceInfo;

    /**
     * Synchronized with pre-increment, so concurrent callers each get a distinct value: 1, 2, 3
     * and so on after initialize.
     */
    public static synchronized int nextSequence() {
        return ++sequence;
    }

    public static void addPendingId(int sequence) {
        // Values of zero or below are not tracked, so removePendingId returns false for them.
        if (sequence > 0) {
            synchronized (pendingIds) {
                pendingIds.add(sequence);
            }
        }
    }

    /**
     * Returns true only the first time a tracked ID is removed, so a second call with the same ID
     * returns false.
     */
    public static boolean removePendingId(int sequence) {
        synchronized (pendingIds) {
            return pendingIds.remove(sequence);
        }
    }

    public static JSONObject getDeviceInfo() {
        return deviceInfo;
    }
}
