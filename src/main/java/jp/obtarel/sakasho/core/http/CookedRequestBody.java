/*
 * Holds a request body as the bytes of the given string. Each getBody call returns a fresh native
 * cookRequest encoding of those bytes, while getRawBody returns the unencoded bytes that
 * SakashoRequest signs.
 */
package jp.obtarel.sakasho.core.http;

import unnamed.RequestBody;
import unnamed.StringCodec;

public class CookedRequestBody implements RequestBody {
    private byte[] content;

    private native byte[] cookRequest(byte[] rawBody);

    static {
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public CookedRequestBody(String rawData) {
        this.content = StringCodec.stringToBytes(rawData);
    }

    @Override
    public final String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public final byte[] getBody() {
        return cookRequest(this.content);
    }

    @Override
    public final byte[] getRawBody() {
        return this.content;
    }
}
