/*
 * Stand-in for the FOX conversion SDK's ad manager, an outside ad SDK that no registry serves.
 * It sends nothing: it records each conversion it is handed (tracking URL and advertising id).
 */
package jp.appAdForce.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    private static final List<String[]> conversions = new ArrayList<String[]>();

    public AdManager(Context context) {
    }

    public void sendConversion(String trackingUrl, String advertisingId) {
        synchronized (conversions) {
            conversions.add(new String[] {trackingUrl, advertisingId});
        }
    }

    /** The conversions handed so far, each as its tracking URL and advertising id. */
    public static List<String[]> conversions() {
        synchronized (conversions) {
            return new ArrayList<String[]>(conversions);
        }
    }
}
