/*
 * Supplies one device UUID through a singleton. On first use it reads the UUID from app-private
 * SharedPreferences, or creates a random one and stores it when none is saved. The result is
 * cached in a field, so later calls return it without reading preferences again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdProvider {

    private static DeviceIdProvider INSTANCE = new DeviceIdProvider();

    public static DeviceIdProvider getInstance() {
        return INSTANCE;
    }

    private UUID uuid;

    private DeviceIdProvider() {

    }

    public final UUID getUuid(Context c) {
        
        if (uuid == null) {
            
            SharedPreferences shared = c.getSharedPreferences("com.mobage.shared", Context.MODE_PRIVATE);
            String uuidStr = "";
            try {
                // If the stored value has another type, a ClassCastException is thrown; it is
                // logged and the value is treated as empty, which leads to a new UUID being
                // generated and written.
                uuidStr = shared.getString("com.mobage.shared.uuid", "");
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
            
            if (uuidStr.length() == 0) {
                // generate uuid and store it
                uuid = UUID.randomUUID();
                shared.edit().putString("com.mobage.shared.uuid", uuid.toString()).commit();
            }
            else {
                // retrieve uuid
                try {
                    uuid = UUID.fromString(uuidStr);
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                finally {
                    // An unparsable stored string leaves uuid null, so a fresh random UUID is used
                    // instead. Unlike the empty case, this UUID is not written back to
                    // preferences.
                    if (uuid == null) {
                        uuid = UUID.randomUUID();
                    }
                }
            }
            
        }
        
        return uuid;
    }
    
}
