/*
 * Enumerates SDK error conditions, each pairing a numeric code with a readable message that
 * getCode and getMessage expose. The codes are grouped by range. 109 to 112 cover server and
 * account states, and 400 to 404 mirror HTTP status codes. Blocks starting at 10001, 20001, 30001
 * and onward up to 90001 cover client, common API, analytics, bank, cache and configuration, UI,
 * login, and login API failures. This enum defines no lookup from a code back to its constant. The
 * listed codes are all distinct, but nothing here enforces that.
 */
package unnamed;

public enum ErrorCode {

    /**
     * These codes sit below the HTTP range and describe server or account states rather than
     * transport failures.
     */
    SERVER_DOWN(109, "Server Down"),
    UPGRADE_REQUIRED(110, "Upgrade Required"),
    USER_BANNED(111, "User Banned"),
    AGREEMENT_NEEDED(112, "Agreement Needed"),

    // HTTP Response Codes
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    PERMISSION_DENIED(403, "Permission Denied"),
    RECORD_NOT_FOUND(404, "Record Not Found"),

    /**
     * The 10001 block holds client-side and generic failures, such as no network, parse errors,
     * and missing tokens or keys.
     */
    SERVER_ERROR(10001, "Server Error"),
    NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
    MISSING_DATA(10003, "Missing Data"),
    INVALID_DATA(10004, "Invalid Data"),
    UNKNOWN_ERROR(10005, "Unknown Error"),
    PARSE_ERROR(10006, "Parse Error"),
    NO_AUTH_TOKEN(10007, "No Auth Token"),
    NO_CONSUMER_KEY(10008, "No Consumer Key"),
    MOBAGE_NOT_INITIALIZED(10009, "Mobage Is Not Initialized"),
    SERVER_UNEXPECTED_RESPONSE(10010, "Server returned unexpected response"),
    NO_ACTIVE_CAMPAIGNS(10011, "No active campaigns available"),

    // Common API
    COMMON_APIINVALID_SESSION(20001, "Common API Invalid Session"),
    COMMON_APIMETHOD_MISSING_ARGUMENT(20002, "Common API Method Missing Argument"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(20003, "Common API Method Invalid Argument"),
    COMMON_APIMETHOD_NOT_IMPLEMENTED(20004, "Common API Method Not Implemented"),
    COMMON_APIMETHOD_NOT_SUPPORTED(20005, "Common API Method Not Supported"),

    // Analytics
    ANALYTICS_INVALID_RESPONSE(30001, "Analytics Invalid Response"),
    ANALYTICS_SERVER_REJECTED_EVENT(30002, "Analytics Server Rejected Event"),
    ANALYTICS_SERVER_EVENT_SIZE_TOO_LARGE(30003, "Analytics Server Event Size Too Large"),
    ANALYTICS_SERVER_EVENT_PROPERTY_SIZE_TOO_LARGE(30004, "Analytics Server Event Property Size Too Large"),
    ANALYTICS_SERVER_EVENT_CONTAINS_ARRAY(30005, "Analytics Server Event Contains Array"),

    // Bank
    BANK_ERROR_INVALID_STATE_TRANSITION(40001, "Bank Error Invalid State Transition"),
    BANK_ERROR_DEAD_TRANSACTION(40002, "Bank Error Dead Transaction"),
    BANK_ERROR_GET_ITEM_FAIL(40003, "Bank Error Get Item Fail"),
    BANK_ERROR_PURCHASE_FAIL(40004, "Bank Error Purchase Fail"),
    BANK_ERROR_CREDIT_FAIL(40005, "Bank Error Credit Fail"),
    BANK_ERROR_OPEN_TRANSACTION(40006, "Bank Error Transaction Already Open"),
    BANK_ERROR_PROCESS_FAILURE(40007, "Bank Error Process Failure"),
    BANK_ERROR_INVALID_CREDENTIALS(40008, "Bank Error Invalid Credentials"),
    
    // Cache
    CACHE_DISK_FAILED(50001, "Cache Disk Failed"),
    
    /**
     * INVALID_CONFIGURATION shares the 50000 block with the cache error rather than having its own
     * range.
     */
    INVALID_CONFIGURATION(50002, "Invalid Configuration"),

    // User Interaction
    UI_ACTIVITY_ALREADY_SHOWING(60001, "UI Activity Already Showing"),
    USER_CANCELLED(60002, "User Cancelled"),

    // Login Registration
    LOGINREG_LOGIN_CANCELLED(70001, "Login Cancelled"),
    LOGINREG_NAME_TAKEN(70002, "Name Taken"),
    LOGINREG_REGISTRATION_CANCELLED(70003, "Registration Cancelled"),
    FACEBOOK_INVALID_SESSION(70004, "Facebook Invalid Session"),
    FACEBOOK_ERROR(70005, "Facebook Error"),
    FACEBOOK_CANCEL(70006, "Facebook Cancel"),
    LOGINREG_ALREADY_IN_FLIGHT(70007, "Login already in progress"),

    /**
     * The 80001 block has no heading; it holds the user-switch and market-opening failures.
     */
    LOGGED_IN_WITH_A_DIFFERENT_USER(80001, "Logged in with a different user."),
    GAME_NOT_OPENED_IN_MARKET(80002, "Could not open game in market"),

    // Login API Specific
    TOO_MANY_FAILED_LOGIN_ATTEMPTS(90001, "Too many failed attempts. Please try again later.");

    /**
     * These fields are set only by the constructor and have no setters, so each constant's code
     * and message stay fixed.
     */
    private int code;
    private String message;

    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }
}
