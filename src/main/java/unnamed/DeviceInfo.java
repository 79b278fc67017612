/*
 * Gathers details of the running app and device once, at construction: the package name, its
 * version code, a per-install UUID kept in shared preferences, and the network operator name. Each
 * field starts as an empty string, so a failed lookup leaves an empty string rather than an unset
 * field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceInfo {

    public DeviceInfo(Context context) {
        this.packageName = "";
        this.versionCode = "";
        this.uuid = "";
        this.networkOperator = "";
        this.packageName = context.getPackageName();
        try {
            // The version code is stored as its decimal text, so 42 becomes "42"; if the package
            // can't be found it becomes empty.
            this.versionCode = String.valueOf(context.getPackageManager().getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES).versionCode);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            nameNotFound.printStackTrace();
            this.versionCode = "";
        }
        SharedPreferences preferences = context.getSharedPreferences("com.mobage.shared", Context.MODE_PRIVATE);
        String uuidString = "";
        // A stored value of another type makes getString throw ClassCastException. That case is
        // treated like a missing value, so a fresh UUID is generated and written over it.
        try {
            uuidString = preferences.getString("com.mobage.shared.uuid", "");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        UUID uuid;
        // With no stored UUID, a random one is made and committed so that later constructions
        // reuse the same id.
        if (uuidString.length() == 0) {
            uuid = UUID.randomUUID();
            preferences.edit().putString("com.mobage.shared.uuid", uuid.toString()).commit();
        } else {
            // Unlike the empty case, a replacement UUID made here for an unparseable stored string
            // is not saved to preferences.
            try {
                uuid = UUID.fromString(uuidString);
                if (uuid == null) {
                    uuid = UUID.randomUUID();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                uuid = UUID.randomUUID();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                uuid = UUID.randomUUID();
            }
        }
        this.uuid = uuid.toString();
        // An absent or empty operator name, as on a device without a SIM or without telephony,
        // becomes an empty string.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService("phone");
        String networkOperatorName = telephony != null ? telephony.getNetworkOperatorName() : null;
        if (networkOperatorName == null || networkOperatorName.length() <= 0) {
            networkOperatorName = "";
        }
        this.networkOperator = networkOperatorName;
    }

    String packageName;
	String versionCode;
    String uuid;
    String networkOperator;
}
