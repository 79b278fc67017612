/*
 * Collects app, device, carrier, locale and time-zone values into one flat JSONObject with fixed
 * keys. DeviceInfo supplies the version, uuid, package and network operator, and Build, the
 * resource configuration and the default TimeZone supply the rest.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Info Builder
 */
public final class DeviceInfoBuilder {

	/** Build device json **/
	public static JSONObject buildDeviceJson(Context context) {
	    JSONObject deviceJson = new JSONObject();
	    DeviceInfo deviceInfo = new DeviceInfo(context);

	    String appVer = deviceInfo.versionCode;
	    String duid = deviceInfo.uuid;
	    // duid and uiid both take the same uuid value.
	    String uiid = deviceInfo.uuid;
	    String bundleId = deviceInfo.packageName;
	    String carrier = deviceInfo.networkOperator;
	    String device = Build.CPU_ABI;
	    String model = Build.MODEL;
	    // A locale of en_US becomes "en-us" for accept_lang, while the locale key keeps "en_US".
	    String acceptLang = context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH).replace("_", "-");
	    String locale = context.getResources().getConfiguration().locale.toString();
	    String tz = TimeZone.getDefault().getID();
	    String osVer = Build.VERSION.RELEASE;
	    try {
	      deviceJson.put("app_ver", appVer);
	      deviceJson.put("duid", duid);
	      deviceJson.put("uiid", uiid);
	      deviceJson.put("bundle_id", bundleId);
	      deviceJson.put("carrier", carrier);
	      deviceJson.put("device", device);
	      deviceJson.put("model", model);
	      deviceJson.put("accept_lang", acceptLang);
	      deviceJson.put("locale", locale);
	      deviceJson.put("tz", tz);
	      deviceJson.put("os_ver", osVer);
	      deviceJson.put("os", "A");
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }

	    return deviceJson;
	}
}
