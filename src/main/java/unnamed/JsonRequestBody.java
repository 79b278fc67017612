/*
 * Encodes the JSON string once through StringCodec and returns that same array as both the sent
 * body and the raw body the signature covers, so the two always match.
 */
package unnamed;

/**
 * A plain JSON body, sent as it is.
 */
public final class JsonRequestBody implements RequestBody {
    private final byte[] content;

    public JsonRequestBody(String json) {
        this.content = StringCodec.stringToBytes(json);
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return content;
    }

    @Override
    public byte[] getRawBody() {
        return content;
    }
}
