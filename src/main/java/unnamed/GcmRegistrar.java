/*
 * Manages push-notification registration through Google Cloud Messaging, along with the related
 * flags kept in SakashoSystem storage. When no registration id is stored for the current app
 * version code, initialize checks Play Services and starts a background registration, keeping its
 * Future in a static field. requestRegistrationId later reads the stored id or waits on that
 * Future, and delivers the result on the main thread. The id is stored with the app version code
 * under a second key, and getStoredRegistrationId treats the id as absent when that version
 * differs from the running one. Player and server push flags are separate device values that can
 * be set, checked and cleared.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.obtarel.sakasho.core.SakashoSystem;

public class GcmRegistrar {
    /**
     * The registration id and its app version are read as global values and cleared with
     * removeGlobalValue; the other three keys are device values, cleared per game in
     * clearPushState.
     */
    private static final String REGISTRATION_ID_KEY = "sakasho_android_registration_id";
    private static final String REGISTRATION_ID_APP_VERSION_KEY = "sakasho_android_registration_id_app_version";
    private static final String SERVER_PUSH_NOTIFICATION_VERSION_KEY = "sakasho_android_server_push_notification_version_key";
    private static final String PLAYER_PUSH_NOTIFICATION_KEY = "sakasho_android_player_push_notification_key";
    private static final String SH_SENDER_ID = "sakasho_android_sender_id";

    /**
     * Null until initialize starts a background registration; while it is null,
     * requestRegistrationId returns the stored id without waiting.
     */
    private static Future<String> registrationFuture;
    /**
     * Assigned in initialize once there is an activity and Play Services are available, and used
     * by the background registration task.
     */
    static GoogleCloudMessaging gcm;

    private GcmRegistrar() {
        super();
    }

    /**
     * Returns true even when there is no activity or no Play Services, in which case no
     * registration starts.
     */
    static boolean initialize() {
        Activity activity = SakashoSystem.getActivity();
        if (activity != null && checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(activity);
            final String regid = getStoredRegistrationId();
            if (regid.isEmpty()) {
                // don't register on UI thread
                final ExecutorService service = Executors.newSingleThreadExecutor();
                // The single-thread executor runs only this task and is shut down in its finally
                // block, so each initialize call that registers makes its own thread.
                registrationFuture = service.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return registerWithRetries();
                    }

                    /**
                     * ポーリングする
                     */
                    private String registerWithRetries() throws Exception {
                        try {
                            String regist = "";

                            // the wait doubles after each failed attempt
                            long waitTime = 500L;
                            // The loop makes up to five attempts and stops early once a non-empty
                            // id is stored. Waits after failed attempts are 500, 1000, 2000, 4000
                            // and 8000 ms, so a run where every attempt fails takes about 15.5 s
                            // and returns an empty string. An empty id from register does not end
                            // the loop, and the continue skips the wait.
                            for (int i = 0; i < 5 && regist.isEmpty(); ++i) {
                                try {
                                    final String newRegId = gcm.register(getSenderId());
                                    // The id is saved before it is returned.
                                    storeRegistrationId(SakashoSystem.getActivity(), newRegId);
                                    regist = newRegId;
                                    continue;

                                } catch (IOException e) {
                                } // try

                                // Only a failed register call (IOException) reaches this wait; any
                                // other exception ends the task and is rethrown from Future.get.
                                try {
                                    Thread.sleep(waitTime);

                                } catch (InterruptedException e) {
                                    // ignore
                                } // try
                                waitTime *= 2;

                            } // for

                            return regist;

                        } finally {
                            service.shutdown();
                        } // try
                    } // func registerWithRetries
                }); // submit
            } // if regid.isEmpty()
        } // if activity and checkPlayServices()

        return true;
    }

    public static boolean isPlayerPushEnabled() {
        final String enabled = SakashoSystem.loadDeviceValue(PLAYER_PUSH_NOTIFICATION_KEY);
        // Only the exact value "yes" written by enablePlayerPush counts; disablePlayerPush removes
        // the key, which then reads as disabled.
        return enabled != null && enabled.equals("yes");
    }

    public static boolean isServerVersionCurrent() {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) return false;
        final String serverVersion = SakashoSystem.loadDeviceValue(SERVER_PUSH_NOTIFICATION_VERSION_KEY);
        // The stored server version is compared as a string with the current version code; for
        // example, stored "12" matches version code 12.
        return serverVersion != null && serverVersion.equals(String.valueOf(getAppVersion(activity)));
    }

    /**
     * Returns false whenever Play Services is unavailable. A recoverable problem shows the error
     * dialog on the main thread; any other problem finishes the activity.
     */
    public static boolean checkPlayServices() {
        Activity activity = SakashoSystem.getActivity();
        if (activity == null) return false;
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                SakashoSystem.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the activity that is current when the dialog is built, rather than
                        // the one captured above.
                        final Activity currentActivity = SakashoSystem.getActivity();
                        GooglePlayServicesUtil.getErrorDialog(resultCode, currentActivity,
                                9000).show();
                    }
                });
            } else {
                activity.finish();
            }

            return false;
        }

        return true;
    }

    public static interface RegistrationCallback {
        void onRegistered(String regid);
    }

    /**
     * Runs on a new thread so the caller never blocks. The callback always fires on the main
     * thread, and gets an empty string when nothing is stored and the registration failed, took
     * longer than 10 seconds, or was never started.
     */
    public static void requestRegistrationId(final RegistrationCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String regid = getStoredRegistrationId();
                if (regid.isEmpty() && (registrationFuture != null)) {
                    try {
                        // Any exception, including the timeout and a failed task, leaves regid
                        // empty.
                        regid = registrationFuture.get(10000L, TimeUnit.MILLISECONDS);
                    } catch (Throwable e) {
                    }
                }

                final String registeredId = regid;// need constant reference for closure
                SakashoSystem.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRegistered(registeredId);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns an empty string, never null, when no id is stored or when the stored app version
     * differs from the current one. A missing or unparsable stored version falls back to -1.
     */
    private static String getStoredRegistrationId() {
        int registeredVersion;
        try {
            registeredVersion = Integer.parseInt(SakashoSystem.loadGlobalValue(REGISTRATION_ID_APP_VERSION_KEY));
        } catch (Throwable e) {
            registeredVersion = -1;
        }

        String regid;
        if (registeredVersion != getAppVersion(SakashoSystem.getActivity())) {
            // アプリを更新したら もう一度取る

            regid = "";
        } else {
            regid = SakashoSystem.loadGlobalValue(REGISTRATION_ID_KEY);
            if (regid == null) {
                regid = "";
            }
        }

        return regid;
    }

    /**
     * Returns false if either save fails; && short-circuiting skips the version save when the id
     * save fails.
     */
    public static boolean storeRegistrationId(Context context, String regId) {
        return SakashoSystem.saveValueToPrefs(context, REGISTRATION_ID_KEY, regId) &&
                SakashoSystem.saveValueToPrefs(context, REGISTRATION_ID_APP_VERSION_KEY, String.valueOf(getAppVersion(context)));
    }

    public static void enablePlayerPush() {
        SakashoSystem.saveDeviceValue(PLAYER_PUSH_NOTIFICATION_KEY, "yes");
    }

    public static void disablePlayerPush() {
        SakashoSystem.removeDeviceValue(PLAYER_PUSH_NOTIFICATION_KEY);
    }

    /**
     * Uses the package's versionCode; if the app's own package is not found, the exception is
     * turned into an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Can not happen, Could not get package name: " + e);

        }

    }

    /**
     * Copies the version code stored with the registration id into the server version key, which
     * isServerVersionCurrent then compares with the running version.
     */
    public static boolean storeServerVersion() {
        final String version = SakashoSystem.loadGlobalValue(REGISTRATION_ID_APP_VERSION_KEY);

        return SakashoSystem.saveDeviceValue(SERVER_PUSH_NOTIFICATION_VERSION_KEY, version);
    }

    public static boolean saveSenderId(String senderId) {
        return SakashoSystem.saveDeviceValue(SH_SENDER_ID, senderId);
    }

    public static String getSenderId() {
        return SakashoSystem.loadDeviceValue(SH_SENDER_ID);
    }

    public static boolean clearServerVersion() {
        return SakashoSystem.removeDeviceValue(SERVER_PUSH_NOTIFICATION_VERSION_KEY);
    }

    /**
     * Clears all stored push state. Every removal runs, and the result is true only if all of
     * them succeeded.
     */
    public static boolean clearPushState(String gameId) {
        // every removal runs; true only if all of them succeeded
        boolean cleared = true;
        // The two registration keys are global, while the sender id and push flags are removed
        // only for the given game.
        cleared = SakashoSystem.removeGlobalValue(REGISTRATION_ID_KEY) && cleared;
        cleared = SakashoSystem.removeGlobalValue(REGISTRATION_ID_APP_VERSION_KEY) && cleared;
        cleared = SakashoSystem.removeValueForGame(gameId, SH_SENDER_ID) && cleared;
        cleared = SakashoSystem.removeValueForGame(gameId, PLAYER_PUSH_NOTIFICATION_KEY) && cleared;
        cleared = SakashoSystem.removeValueForGame(gameId, SERVER_PUSH_NOTIFICATION_VERSION_KEY) && cleared;

        return cleared;
    }
}
