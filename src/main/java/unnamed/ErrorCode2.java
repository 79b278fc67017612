package unnamed;

/**
 * Fixed set of named error codes, each paired with a status number. Instances are compared by
 * identity, since equals is not overridden.
 */
public final class ErrorCode2 {

    private String name;
    private int httpStatus;

    private ErrorCode2(String name, int httpStatus) {
        this.name = name;
        this.httpStatus = httpStatus;
    }

    /**
     * The name always equals the constant's field name, which keeps the value stable for string
     * matching.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Codes of 600 and above are not HTTP statuses. They stand for conditions raised by the client
     * itself.
     */
    public int getHttpStatus() {
        return this.httpStatus;
    }

    // 400 Bad Request
    public static final ErrorCode2 REQUEST_PARAMETER_NOT_ALLOWED = new ErrorCode2("REQUEST_PARAMETER_NOT_ALLOWED", 400);
    public static final ErrorCode2 REQUEST_BODY_NOT_ALLOWED = new ErrorCode2("REQUEST_BODY_NOT_ALLOWED", 400);
    public static final ErrorCode2 MESSAGE_JSON_PARSE_ERROR = new ErrorCode2("MESSAGE_JSON_PARSE_ERROR", 400);
    public static final ErrorCode2 LABEL_NOT_FOUND = new ErrorCode2("LABEL_NOT_FOUND", 400);
    public static final ErrorCode2 LOG_JSON_PARSE_ERROR = new ErrorCode2("LOG_JSON_PARSE_ERROR", 400);
    public static final ErrorCode2 PLAYER_DATA_JSON_PARSE_ERROR = new ErrorCode2("PLAYER_DATA_JSON_PARSE_ERROR", 400);
    public static final ErrorCode2 PLATFORM_RECEIPT_INVALID = new ErrorCode2("PLATFORM_RECEIPT_INVALID", 400);

    // 401 Unauthorized
    public static final ErrorCode2 SESSION_NOT_FOUND = new ErrorCode2("SESSION_NOT_FOUND", 401);

    // 400 Bad Request
    public static final ErrorCode2 INVALID_PLAYER_TOKEN = new ErrorCode2("INVALID_PLAYER_TOKEN", 400);

    // 403 Forbidden
    public static final ErrorCode2 DEVICE_TOKEN_NOT_READY = new ErrorCode2("DEVICE_TOKEN_NOT_READY", 403);
    public static final ErrorCode2 PLAYER_AGE_UNKNOWN = new ErrorCode2("PLAYER_AGE_UNKNOWN", 403);
    public static final ErrorCode2 PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY = new ErrorCode2("PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY", 403);
    public static final ErrorCode2 PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY = new ErrorCode2("PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY", 403);
    public static final ErrorCode2 MASTER_GROUP_FORBIDDEN = new ErrorCode2("MASTER_GROUP_FORBIDDEN", 403);
    public static final ErrorCode2 RIGHT_REQUIRED = new ErrorCode2("RIGHT_REQUIRED", 403);

    // 404 Not Found
    public static final ErrorCode2 CURRENCY_ID_NOT_FOUND = new ErrorCode2("CURRENCY_ID_NOT_FOUND", 404);
    public static final ErrorCode2 TRANSACTION_NOT_FOUND = new ErrorCode2("TRANSACTION_NOT_FOUND", 404);
    public static final ErrorCode2 PLATFORM_PRODUCT_ID_NOT_REGISTERED = new ErrorCode2("PLATFORM_PRODUCT_ID_NOT_REGISTERED", 404);
    public static final ErrorCode2 IAB_APP_PUBLIC_KEY_NOT_FOUND = new ErrorCode2("IAB_APP_PUBLIC_KEY_NOT_FOUND", 404);
    public static final ErrorCode2 PLAYER_NOT_FOUND = new ErrorCode2("PLAYER_NOT_FOUND", 404);
    public static final ErrorCode2 ACTIVE_GAME_NOT_FOUND = new ErrorCode2("ACTIVE_GAME_NOT_FOUND", 404);
    public static final ErrorCode2 PRODUCT_NOT_FOUND = new ErrorCode2("PRODUCT_NOT_FOUND", 404);

    // 406 Not Acceptable
    public static final ErrorCode2 RECOVERY_ERROR = new ErrorCode2("RECOVERY_ERROR", 406);

    // 409 Conflict
    public static final ErrorCode2 PRODUCT_TRANSACTION_EXISTS = new ErrorCode2("PRODUCT_TRANSACTION_EXISTS", 409);
    public static final ErrorCode2 TRANSACTION_INVALID = new ErrorCode2("TRANSACTION_INVALID", 409);
    public static final ErrorCode2 EXCEEDED_PRODUCT_QUANTITY_LIMIT = new ErrorCode2("EXCEEDED_PRODUCT_QUANTITY_LIMIT", 409);
    public static final ErrorCode2 MONTHLY_TOTAL_AMOUNT_OVER = new ErrorCode2("MONTHLY_TOTAL_AMOUNT_OVER", 409);
    public static final ErrorCode2 PLAYER_ALREADY_CREATED = new ErrorCode2("PLAYER_ALREADY_CREATED", 409);
    public static final ErrorCode2 INSUFFICIENT_LOTS = new ErrorCode2("INSUFFICIENT_LOTS", 409);
    public static final ErrorCode2 MASTER_GROUP_STACK_PERIOD_OVERFLOW = new ErrorCode2("MASTER_GROUP_STACK_PERIOD_OVERFLOW", 409);
    public static final ErrorCode2 RIGHT_STACK_PERIOD_OVERFLOW = new ErrorCode2("RIGHT_STACK_PERIOD_OVERFLOW", 409);

    // 500 Internal Server Error
    public static final ErrorCode2 INTERNAL_SERVER_ERROR = new ErrorCode2("INTERNAL_SERVER_ERROR", 500);

    // 503 Service Unavailable
    public static final ErrorCode2 APPLICATION_UNDER_MAINTENANCE = new ErrorCode2("APPLICATION_UNDER_MAINTENANCE", 503);

    // 511 Network Authentication Required
    public static final ErrorCode2 STORE_SERVER_ERROR = new ErrorCode2("STORE_SERVER_ERROR", 511);

    // ----------------
    // Client Error
    // ----------------
    public static final ErrorCode2 INTERNAL_CLIENT_ERROR = new ErrorCode2("INTERNAL_CLIENT_ERROR", 600);
    /**
     * 601 is not used, so the client codes are not contiguous.
     */
    public static final ErrorCode2 ILLEGAL_ARGUMENT = new ErrorCode2("ILLEGAL_ARGUMENT", 602);
    public static final ErrorCode2 NETWORK_ERROR = new ErrorCode2("NETWORK_ERROR", 603);
    public static final ErrorCode2 UNSUPPORTED_API_CALLED = new ErrorCode2("UNSUPPORTED_API_CALLED", 604);
    public static final ErrorCode2 PLAYER_SESSION_CLOSED = new ErrorCode2("PLAYER_SESSION_CLOSED", 605);
    public static final ErrorCode2 LOGOUT_CANCELLED = new ErrorCode2("LOGOUT_CANCELLED", 606);
    public static final ErrorCode2 ANOTHER_PROCESS_IN_PROGRESS = new ErrorCode2("ANOTHER_PROCESS_IN_PROGRESS", 607);
    public static final ErrorCode2 API_CALL_CANCELLED = new ErrorCode2("API_CALL_CANCELLED", 608);
    public static final ErrorCode2 NOT_SUPPORTED = new ErrorCode2("NOT_SUPPORTED", 609);
    public static final ErrorCode2 MOBAGE_NOT_SUPPORTED = new ErrorCode2("MOBAGE_NOT_SUPPORTED", 610);
    public static final ErrorCode2 MOBAGE_NOT_AVAILABLE = new ErrorCode2("MOBAGE_NOT_AVAILABLE", 611);
    public static final ErrorCode2 UNSUPPORTED_ON_MOBAGE = new ErrorCode2("UNSUPPORTED_ON_MOBAGE", 612);
    /**
     * Purchase, login and push codes use separate 1000, 1100 and 1200 blocks.
     */
    public static final ErrorCode2 PURCHASING_FAILED = new ErrorCode2("PURCHASING_FAILED", 1001);
    public static final ErrorCode2 PURCHASING_CANCELLED = new ErrorCode2("PURCHASING_CANCELLED", 1002);
    public static final ErrorCode2 LOGIN_CANCELLED = new ErrorCode2("LOGIN_CANCELLED", 1101);
    public static final ErrorCode2 LOGIN_IN_PROGRESS = new ErrorCode2("LOGIN_IN_PROGRESS", 1102);
    public static final ErrorCode2 GCM_NOT_SUPPORTED = new ErrorCode2("GCM_NOT_SUPPORTED", 1202);
    /**
     * This is a client-side code that still reuses the 403 status, so the status alone does not
     * show whether the server or the client raised the error.
     */
    public static final ErrorCode2 PURCHASE_DISABLED = new ErrorCode2("PURCHASE_DISABLED", 403);

    /**
     * These codes share status 400 with the request errors above, so callers must tell them apart
     * by name.
     */
    public static final ErrorCode2 OLDER_REQUIREMENT_CLIENT_VERSION = new ErrorCode2("OLDER_REQUIREMENT_CLIENT_VERSION", 400);
    public static final ErrorCode2 EXCEEDED_MAX_LOGS = new ErrorCode2("EXCEEDED_MAX_LOGS", 400);
    public static final ErrorCode2 EXCEEDED_MAX_JSON_DATA_SIZE = new ErrorCode2("EXCEEDED_MAX_JSON_DATA_SIZE", 400);
    public static final ErrorCode2 INVALID_JSON_DATA = new ErrorCode2("INVALID_JSON_DATA", 400);
    public static final ErrorCode2 INVALID_EVENT_ID = new ErrorCode2("INVALID_EVENT_ID", 400);
    public static final ErrorCode2 JWT_DECODE_ERROR = new ErrorCode2("JWT_DECODE_ERROR", 400);
}
