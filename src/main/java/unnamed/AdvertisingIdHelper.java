/*
 * Looks up the Google Play Services advertising ID and caches it in static state for
 * getAdvertisingId. fetchAdvertisingId is the entry point: it resolves on a background AsyncTask
 * when called on the main thread and inline otherwise, then calls the callback. Resolution creates
 * the helper instance, whose constructor checks the app's Play Services meta-data and queries
 * AdvertisingIdClient. The ID is kept only when present and limit ad tracking is off. Reads and
 * writes of the cached ID and its flag go through synchronized static methods.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdHelper {

    private static AdvertisingIdHelper instance = null;

    /**
     * Set only when an ID is stored; while it is false, each resolve call checks again.
     */
    private static boolean idResolved = false;
    private static String  advertisingId = null;
    /**
     * Stays null when AdvertisingIdClient threw any of the caught exceptions.
     */
    private AdvertisingIdClient.Info adInfo = null;


    public interface IdCallback {
        void onComplete();
    }


    /**
     * Throws RuntimeException when the package manager or the gms version meta-data entry is
     * missing, so Play Services misconfiguration surfaces on the first resolve; failures of the ID
     * query itself are swallowed and leave adInfo null.
     */
    private AdvertisingIdHelper(Context context) {

        super();

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new RuntimeException("Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
        }

        String packageName = context.getPackageName();
        try {
            final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo == null) {
                throw new RuntimeException("Invalid ApplicationInfo");
            }
            if (appInfo.metaData == null) {
                throw new RuntimeException("Could not find meta data for Google Play Services");
            }

            if (appInfo.metaData.get("com.google.android.gms.version") == null) {
                throw new RuntimeException("Could not find meta data for Google Play Services");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Exception while searching for Google Play Services meta data: " + e.getMessage());
        }

        try {
            this.adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IllegalStateException e) {
        } catch (GooglePlayServicesRepairableException e) {
            // Play services is not installed, upgraded, enabled, etc.
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
        } catch (GooglePlayServicesNotAvailableException e) {
            // indicates that Google Play services is not available on this device.
        }
    }

    private static void resolveAdvertisingId(final Context context) {
        if (!isIdResolved()) {
            // The instance, and with it adInfo, is built once, so a later call re-reads the same
            // adInfo rather than querying again.
            if(instance == null) {
                instance = new AdvertisingIdHelper(context);
            }

            // Default AdId is missing AdId or Limit Ad Tracking.
            String advId = null;
            if (instance.adInfo != null) {
                advId = instance.adInfo.getId();
            }

            // Tracking counts as limited when no info was obtained, so a null adInfo never stores
            // an ID.
            boolean limitAdTrackingEnabled = true;
            if (instance.adInfo != null) {
                limitAdTrackingEnabled = instance.adInfo.isLimitAdTrackingEnabled();
            }

            // Save AdId only if present and ad tracking is not limited.
            if (advId != null && !limitAdTrackingEnabled) {
                setAdvertisingId(advId);
            }
        }
    }

    public static void fetchAdvertisingId(final Context context, final IdCallback callback)
    {
        // AdvertisingIdClient must not be called on the main thread, so there the lookup moves to
        // an AsyncTask whose onPostExecute runs the callback back on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void ... params) {
                    resolveAdvertisingId(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    super.onPostExecute(result);
                    callback.onComplete();
                }
            }.execute();
        }
        else {
            // Already off the main thread, so resolve synchronously
            resolveAdvertisingId(context);
            // Here the callback runs on the caller's thread after resolution returns.
            callback.onComplete();
        }
    }

    private static synchronized boolean isIdResolved() {
        return idResolved;
    }
    private static synchronized void setAdvertisingId(String id) {
        idResolved = true;
        AdvertisingIdHelper.advertisingId = id;
    }
    /**
     * Null until an ID has been stored, which also covers limited tracking and Play Services
     * failures.
     */
    public static synchronized String getAdvertisingId() {
        return AdvertisingIdHelper.advertisingId;
    }
}
