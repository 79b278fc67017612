/*
 * Wraps another callback so that a successful manifest response is replaced by its diff against
 * oldManifest, which is held from construction. The body is decoded, diffed through
 * AssetManifest.diffManifests and re-encoded, keeping the original status and headers. An
 * unparsable manifest becomes an ILLEGAL_ARGUMENT error, while failures and the user id pass
 * straight through to the wrapped callback.
 */
package unnamed;

public final class AssetManifestCallback implements ResponseCallback {
    final String oldManifest;
    final ResponseCallback callback;

    public AssetManifestCallback(String oldManifest, ResponseCallback callback) {
        this.oldManifest = oldManifest;
        this.callback = callback;

    }

    @Override
    public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
        try {
            String newManifest = StringCodec.bytesToString(body);

            String diff = AssetManifest.diffManifests(oldManifest, newManifest);

            callback.onSuccess(statusCode, headers, StringCodec.stringToBytes(diff));

        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);

            return;
        }
    }

    @Override
    public void onFailure(int statusCode, String error, byte[] body) {
        callback.onFailure(statusCode, error, body);
    }

    @Override
    public int getUserId() {
        return callback.getUserId();
    }
}
