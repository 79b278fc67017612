package unnamed;

/**
 * A request body: the bytes sent, and the raw bytes the request signature covers.
 */
public interface RequestBody {
    String getContentType();

    byte[] getBody();

    /**
     * Equals getBody when nothing transforms the bytes, as in JsonRequestBody.
     */
    byte[] getRawBody();
}
