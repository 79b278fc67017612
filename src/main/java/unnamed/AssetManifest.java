/*
 * Fetches an asset manifest for a given version from the server, and computes the difference
 * between two manifests as JSON. getAsset checks the version, URL-encodes it into the request path
 * and hands the response to the callback. diffManifests is used on its own, from
 * AssetManifestCallback, to compare a stored manifest with a newly received one. parseManifest
 * turns each manifest into a map keyed by file name, and the result lists added or changed entries
 * under "files" and the names of vanished entries under "removed_files". Every parse or build
 * failure comes out as IllegalArgumentException.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssetManifest {

    /**
     * When Validator.requireNonEmpty rejects the version, the callback gets ILLEGAL_ARGUMENT and
     * no request is made.
     */
    public static void getAsset(String version, ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(version);

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // The version is URL-encoded by UrlUtil because it becomes the last segment of the request
        // path.
        StringBuilder path = new StringBuilder()
                .append("/v1/assets/")
                .append(UrlUtil.urlEncode(version));

        (new SakashoRequest())
                .setApiPath(path.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * Example: old entries a (hash h1) and b (hash h2), new entries a (hash h1) and c (hash h3),
     * give files [c] and removed_files [{"file":"b"}]; a is left out because its hash_value is
     * unchanged.
     */
    static String diffManifests(String oldManifest, String newManifest)
            throws IllegalArgumentException {
        Map<String, JSONObject> targetOldFiles, targetNewFiles;
        try {
            targetOldFiles = AssetManifest.parseManifest(oldManifest);

        } catch (JSONException e) {
            throw new IllegalArgumentException();

        }

        try {
            targetNewFiles = AssetManifest.parseManifest(newManifest);

        } catch (JSONException e) {
            throw new IllegalArgumentException();

        }

        JSONArray newFiles = new JSONArray();
        for (final String newFileName : targetNewFiles.keySet()) {
            JSONObject newFileJson = targetNewFiles.get(newFileName);
            JSONObject oldFileJson = targetOldFiles.get(newFileName);

            if (oldFileJson == null) {// add
                newFiles.put(newFileJson);

            } else {// update exist
                // Removing each matched name leaves only the files absent from the new manifest,
                // which the second loop reports as removed; the map is local to this call, so the
                // removal touches nothing outside it.
                targetOldFiles.remove(newFileName);
                String oldHash, newHash;
                oldHash = JsonUtil.getStringOr(oldFileJson, "hash_value", null);
                newHash = JsonUtil.getStringOr(newFileJson, "hash_value", null);

                // An entry whose hash_value reads as null on either side counts as changed, so it
                // is listed rather than skipped.
                if (oldHash == null || newHash == null || ! oldHash.equals(newHash)) {// update
                    newFiles.put(newFileJson);

                }

            }

        }

        JSONArray removedFiles = new JSONArray();
        for (final String oldFileName : targetOldFiles.keySet()) {
            // A removed entry carries only its file name, not the old entry's other fields.
            JSONObject removedFileJson = new JSONObject();
            try {
                removedFileJson.put("file", oldFileName);
                removedFiles.put(removedFileJson);

            } catch (JSONException e) {
                throw new IllegalArgumentException();

            }

        }

        JSONObject diff = new JSONObject();
        try {
            diff.put("files", newFiles);
            diff.put("removed_files", removedFiles);

        } catch (JSONException e) {
            throw new IllegalArgumentException();

        }

        return diff.toString();
    }

    /**
     * Keyed by "file". With duplicate names, the last entry wins. A missing manifest is as bad
     * as an unparsable one.
     */
    private static Map<String, JSONObject> parseManifest(String rawManifest) throws JSONException {
        if (rawManifest == null) {
            throw new JSONException("No manifest");
        }
        JSONObject json = new JSONObject(rawManifest);

        JSONArray jsonArray = json.getJSONArray("files");
        if (jsonArray == null) throw new JSONException("");

        Map<String, JSONObject> listFileMap = new HashMap<String, JSONObject>();
        for (int i = 0 ; i < jsonArray.length() ; i++) {
            JSONObject fileJson = jsonArray.getJSONObject(i);
            // A missing "file" key makes getString throw JSONException, which fails the whole
            // diff.
            String fileName = fileJson.getString("file");
            listFileMap.put(fileName, fileJson);

        }

        return listFileMap;
    }
}
