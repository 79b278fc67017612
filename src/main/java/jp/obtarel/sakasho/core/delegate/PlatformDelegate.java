/*
 * Forwards the results of one call to native code through sendToPlatform, keyed by callbackId,
 * after posting the work via SakashoSystem.postToMainThread. Successes send only the body as a
 * string. Failures become a response JSON with a status, unless they resolve to a cancelled call,
 * which sends nothing.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.SakashoErrorCode;
import unnamed.ErrorJson;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;
import unnamed.StringCodec;

public class PlatformDelegate implements ResponseCallback {
    private int callId;
    private int callbackId;

    private static native void sendToPlatform(int callbackId, int status, String json);

    private static native void sendToPlatform(int callbackId, String json);

    static {
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public PlatformDelegate(int callbackId, int callId) {
        this.callbackId = callbackId;
        this.callId = callId;
    }

    @Override
    public final void onSuccess(final int status, final HttpHeader[] headers, final byte[] body) {
        SakashoSystem.postToMainThread(new Runnable() {
            public final void run() {
                // Status and headers are dropped; the two-argument overload carries only the body.
                PlatformDelegate.sendToPlatform(PlatformDelegate.this.callbackId, StringCodec.bytesToString(body));
            }
        }, true);
    }

    @Override
    public final void onFailure(final int status, final String reason, final byte[] body) {
        SakashoSystem.postToMainThread(new Runnable() {
            public final void run() {
                int errorCode = status;
                String errorReason = reason;
                byte[] errorBody = body;
                String jsonErrorCode = ErrorJson.errorCodeOrDefault(errorReason, errorBody);
                SakashoErrorCode eType = ErrorJson.errorTypeFromCode(jsonErrorCode);
                // When the error code found in the reason or body maps to a known
                // SakashoErrorCode, that code's HTTP status and name replace the received ones and
                // the body resets to empty JSON. The cancel check below then sees the mapped
                // status.
                if (eType != null) {
                    errorCode = eType.getHttpStatus();
                    errorReason = eType.getName();
                    errorBody = StringCodec.EMPTY_JSON_BYTES;
                }
                // Cancelled calls are not reported to the platform
                if (errorCode == SakashoErrorCode.API_CALL_CANCELLED.getHttpStatus()) {
                    return;
                }
                String code = ErrorJson.buildResponseJson(errorCode, errorReason, null, errorBody);
                PlatformDelegate.sendToPlatform(PlatformDelegate.this.callbackId, errorCode, code);
            }
        }, true);
    }

    @Override
    public final int getUserId() {
        // Returns callId, not callbackId; callbackId only routes results to native code.
        return this.callId;
    }
}
