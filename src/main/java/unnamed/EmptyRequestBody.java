package unnamed;

/**
 * A body of no bytes, for requests that send none.
 */
public final class EmptyRequestBody implements RequestBody {
    /**
     * One shared array. A zero-length array holds no elements a caller could change.
     */
    private static final byte[] EMPTY = new byte[0];

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public byte[] getBody() {
        return EMPTY;
    }

    @Override
    public byte[] getRawBody() {
        // The same empty array as getBody, so the signed bytes match the sent bytes.
        return EMPTY;
    }
}
