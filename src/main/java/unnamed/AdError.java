/*
 * Turns a failure into an AdError holding a coarse ErrorType, a numeric server code and a fixed
 * human-readable message. The three-argument constructor does the work. The other constructors
 * feed it a type alone, a type plus a Throwable, or a ServiceError whose code mapServerErrorCode
 * turns into a type. toString renders all three values on one line.
 */
package unnamed;

public final class AdError {

    /**
     * The type of error.
     */
    public static enum ErrorType {
        /**
         * Internal error
         */
        INTERNAL_ERROR,

        /**
         * Ad request was not valid
         */
        INVALID_REQUEST,

        /**
         * Network error occurred
         */
        NETWORK_ERROR,

        /**
         * Ad inventory not filled
         */
        NO_FILL,

        /**
         * Server error occurred
         */
        SERVER_ERROR
    }

    /**
     * Error type
     */
    ErrorType errorCode;

    /**
     * Server error code
     */
    private int serverCode;

    /**
     * Error description
     */
    String description;

    public AdError (final ErrorType errorCode) {
        // Uses 0 as the server code and an empty description, which the main constructor then
        // replaces with the type's fixed message.
        this(errorCode, 0, "");
    }

    public AdError (final ErrorType errorCode, final Throwable cause) {
        // cause must be non-null because its message is read directly; that message is then
        // replaced by the fixed text for errorCode.
        this(errorCode, 0, cause.getMessage());
    }

    public AdError (final ServiceError serviceError) {
        // The raw server code is kept as serverCode even when the mapping falls back, so toString
        // still shows it; for example, a code matching NETWORK_UNAVAILABLE gives NETWORK_ERROR
        // with that code.
        this(mapServerErrorCode(serviceError.code), serviceError.code, serviceError.message);
    }

    /**
     * Finds the ErrorCode constant whose getCode equals code by a linear scan, then groups it:
     * request and API argument problems become INVALID_REQUEST, network unavailability becomes
     * NETWORK_ERROR, server failures become SERVER_ERROR, and anything else becomes
     * INTERNAL_ERROR.
     */
    private static ErrorType mapServerErrorCode(final int code) {
        ErrorCode errorCode = null;
        boolean found = false;

        for(final ErrorCode value : ErrorCode.values()) {
            if (value.getCode() == code) {
                errorCode = value;
                found = true;
                break;
            }
        }

        // When the code is not match with any of ErrorCode.
        if (!found) {
            // An unmatched code falls back to the first declared ErrorCode constant, which goes
            // through the same switch, so the result depends on the order of that enum.
            errorCode = ErrorCode.values()[0];
        }

        switch (errorCode) {
            case BAD_REQUEST:
            case UNAUTHORIZED:
            case PERMISSION_DENIED:
            case MISSING_DATA:
            case INVALID_DATA:
            case COMMON_APIINVALID_SESSION:
            case COMMON_APIMETHOD_MISSING_ARGUMENT:
            case COMMON_APIMETHOD_INVALID_ARGUMENT:
            case COMMON_APIMETHOD_NOT_IMPLEMENTED:
            case COMMON_APIMETHOD_NOT_SUPPORTED:
                return ErrorType.INVALID_REQUEST;
            case NETWORK_UNAVAILABLE:
                return ErrorType.NETWORK_ERROR;
            case SERVER_ERROR:
            case SERVER_DOWN:
            case SERVER_UNEXPECTED_RESPONSE:
                return ErrorType.SERVER_ERROR;
            default:
                return ErrorType.INTERNAL_ERROR;
        }
    }

    public AdError(final ErrorType errorCode, final int serverCode, final String description) {
        this.errorCode = errorCode;
        this.serverCode = serverCode;

        String errorMessage = description == null ? "" : description;
        // Each of the five ErrorType values has a case here, so the stored description is always
        // the type's fixed message rather than the passed text.
        switch (errorCode) {
        case INVALID_REQUEST:
            errorMessage = "The request is not acceptable.";
            break;
        case NETWORK_ERROR:
            errorMessage = "A network error occurred.";
            break;
        case NO_FILL:
            errorMessage = "No ad was returned due to lack of ad inventory.";
            break;
        case SERVER_ERROR:
            errorMessage = "Server returned error for the request.";
            break;
        case INTERNAL_ERROR:
            errorMessage = "Unexpected internal error.";
            break;
        default:
            break;
        }
        this.description = errorMessage;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Type=");
        // Example output: Type=NO_FILL,Code=0,Description=No ad was returned due to lack of ad
        // inventory.
        result.append(this.errorCode.name());
        result.append(",Code=");
        result.append(this.serverCode);
        result.append(",Description=");
        result.append(this.description);
        return result.toString();
    }

}
