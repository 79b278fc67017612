/*
 * Checked exception that the native cookResponse in CookedResponseDelegate throws when a response
 * body cannot be decoded; the delegate catches it instead of propagating it.
 */
package jp.obtarel.sakasho.core.network;

public class InvalidResponseException extends Exception {
    private static final long serialVersionUID = 1;

    public InvalidResponseException() {}

    public InvalidResponseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidResponseException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidResponseException(Throwable throwable) {
        super(throwable);
    }
}
