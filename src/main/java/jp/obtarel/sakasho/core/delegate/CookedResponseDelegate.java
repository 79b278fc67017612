/*
 * Wraps a response callback so that server bodies go through the native cookResponse decoder on
 * the worker thread before the callback inherited from MainThreadCallback receives them.
 */
package jp.obtarel.sakasho.core.delegate;

import jp.obtarel.sakasho.core.network.InvalidResponseException;

import unnamed.SakashoErrorCode;
import unnamed.ErrorResponder;
import unnamed.HttpHeader;
import unnamed.MainThreadCallback;
import unnamed.ResponseCallback;
import unnamed.StringCodec;

public class CookedResponseDelegate extends MainThreadCallback {
    private native byte[] cookResponse(byte[] responseBody) throws InvalidResponseException;

    private static native boolean initializeNative();

    static {
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
        }

        // Class initialization fails if native setup returns false; if the library did not load,
        // initializeNative throws UnsatisfiedLinkError instead.
        if (!initializeNative()) {
            throw new RuntimeException("initializeNative() failed: " + CookedResponseDelegate.class.getSimpleName());
        }
    }

    public CookedResponseDelegate(ResponseCallback delegate) {
        super(delegate);
    }

    @Override
    protected final void onSuccessWorkerThread(int status, HttpHeader[] headers, byte[] responseBody) {
        try {
            responseBody = cookResponse(responseBody);
            this.mainThreadCallback.onSuccess(status, headers, responseBody);
        } catch (InvalidResponseException e) {
            // An undecodable success body becomes a NETWORK_ERROR failure carrying the exception
            // message, so onSuccess is not called with it.
            ErrorResponder.respondWithError(this.mainThreadCallback, SakashoErrorCode.NETWORK_ERROR, e.getMessage());
        }
    }

    @Override
    protected final void onFailureWorkerThread(int status, String reason, byte[] responseBody) {
        try {
            // Null or empty becomes empty JSON, a body starting with '{' passes unchanged, and
            // anything else is decoded, with a decoding error also giving empty JSON; status and
            // reason are forwarded as received.
            if (responseBody == null || responseBody.length == 0) {
                responseBody = StringCodec.EMPTY_JSON_BYTES;
            } else if (responseBody[0] != '{') {
                // A body not starting with '{' is still encoded
                responseBody = cookResponse(responseBody);
            }
        } catch (InvalidResponseException e) {
            responseBody = StringCodec.EMPTY_JSON_BYTES;
        }
        this.mainThreadCallback.onFailure(status, reason, responseBody);
    }
}
