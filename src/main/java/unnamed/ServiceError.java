/*
 * A mutable error record that pairs a numeric code with a message, built either directly or by
 * copying both from an ErrorCode.
 */
package unnamed;

public final class ServiceError {
    public int code;
    public String message;

    public ServiceError() {
    }

    public ServiceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ServiceError(ErrorCode errorCode) {
        this.code = errorCode.getCode();
        this.message = errorCode.getMessage();
    }

    @Override
    public String toString() {
        // Code 1 with message "x" prints as "1:x", and a null message prints as "1:null".
        return Integer.toString(code) + ":" + message;
    }
}
