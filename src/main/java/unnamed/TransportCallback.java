package unnamed;

/**
 * The transport's answer to one request, before it is handed on as a ResponseCallback.
 */
public interface TransportCallback {
    void onResponse(int statusCode, HttpHeader[] headers, byte[] body);

    /**
     * A failure still carries the status, headers and body along with the error.
     */
    void onFailure(int statusCode, HttpHeader[] headers, byte[] body, Throwable error);
}
