/*
 * Reads an optional JSON file from the root of external storage and uses its per-region
 * "hostConfig" object to override host settings. The override is skipped in PRODUCTION_SERVICE
 * mode. A missing file, a read error, bad JSON or a missing key yields null or leaves the config
 * unchanged, and no exception escapes.
 */
package unnamed;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug config holder.
 */
public final class DebugConfig {
    public static JSONObject readDebugConfig() {
        String debugConfigPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.mobage.debug.internal.json";
        File file = new File(debugConfigPath);
        if (!file.exists()) {
            return null;
        }
        // Lines are appended without separators, so a file split over several lines is joined into
        // one string before parsing.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(debugConfigPath));
            while (br.ready()) {
                sb.append(br.readLine());
            }
        } catch (FileNotFoundException fnf) {
        } catch (IOException ioe) {
        } finally {
            // The reader is closed even after a read error. Any text read before the error is
            // still parsed below.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                }
            }
        }

        // An empty or partial file fails to parse, so null is returned, the same as when the file
        // is absent.
        JSONObject result = null;
        try {
            result = new JSONObject(sb.toString());
        } catch (JSONException je) {
        }
        return result;
    }

    /**
     * For region JP and a debug config of {"regions":{"JP":{"hostConfig":{...}}}}, the inner
     * hostConfig object is passed to applyConfigJson. If any of the three levels is missing or is
     * not an object, JSONException skips the change.
     */
    public static void applyHostConfig(HostConfig serverConfig, ServerConfig.Region region, ServerConfig.ServerMode serverMode, JSONObject debugConfig) {
        if (serverMode == ServerConfig.ServerMode.PRODUCTION_SERVICE) {
            return;
        }
        if (null == debugConfig) {
            return;
        }

        try {
            JSONObject region_config2 = debugConfig.getJSONObject("regions");
            JSONObject region_config = region_config2.getJSONObject(region.toString());
            JSONObject hostConfig = region_config.getJSONObject("hostConfig");

            serverConfig.applyConfigJson(hostConfig);
        } catch (JSONException e) {
        }
    }
}
