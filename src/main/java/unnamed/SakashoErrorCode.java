/*
 * Defines a fixed set of error codes, each a static instance pairing its own field name with a
 * number. For the server errors the number is the HTTP status; the codes under the client heading
 * mostly use 600 and up, numbers outside the HTTP status range. The constructor is private and
 * equals is not overridden, so these fields are the only instances and callers compare codes by
 * identity, reading the name through getName.
 */
package unnamed;

/**
 * A class of static instances rather than a Java enum, so there is no values() or valueOf; finding
 * a code from its name means comparing against these fields one by one.
 */
public final class SakashoErrorCode {

    /**
     * Always the same text as the constant's field name, which makes it the one unique key;
     * httpStatus is shared by many codes.
     */
    private String name;
    /**
     * Not unique: REQUEST_PARAMETER_NOT_ALLOWED and JWT_DECODE_ERROR both hold 400, for example,
     * so a status alone cannot tell which code was meant.
     */
    private int httpStatus;

    /**
     * Private, so no code outside this class can create a code; both fields are written only here
     * and never change afterwards.
     */
    private SakashoErrorCode(String name, int httpStatus) {
        this.name = name;
        this.httpStatus = httpStatus;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the HTTP status for the server codes, but for codes such as NETWORK_ERROR a number
     * like 603 that no HTTP response carries.
     */
    public int getHttpStatus() {
        return this.httpStatus;
    }

    // 400 Bad Request
    public static final SakashoErrorCode REQUEST_PARAMETER_NOT_ALLOWED = new SakashoErrorCode("REQUEST_PARAMETER_NOT_ALLOWED", 400);
    /**
     * Every code in this block holds 400 like the first, so they differ only by name.
     */
    public static final SakashoErrorCode REQUEST_BODY_NOT_ALLOWED = new SakashoErrorCode("REQUEST_BODY_NOT_ALLOWED", 400);
    public static final SakashoErrorCode MESSAGE_JSON_PARSE_ERROR = new SakashoErrorCode("MESSAGE_JSON_PARSE_ERROR", 400);
    public static final SakashoErrorCode LABEL_NOT_FOUND = new SakashoErrorCode("LABEL_NOT_FOUND", 400);
    public static final SakashoErrorCode LOG_JSON_PARSE_ERROR = new SakashoErrorCode("LOG_JSON_PARSE_ERROR", 400);
    public static final SakashoErrorCode PLAYER_DATA_JSON_PARSE_ERROR = new SakashoErrorCode("PLAYER_DATA_JSON_PARSE_ERROR", 400);
    public static final SakashoErrorCode PLATFORM_RECEIPT_INVALID = new SakashoErrorCode("PLATFORM_RECEIPT_INVALID", 400);

    // 401 Unauthorized
    public static final SakashoErrorCode SESSION_NOT_FOUND = new SakashoErrorCode("SESSION_NOT_FOUND", 401);

    // 400 Bad Request
    public static final SakashoErrorCode INVALID_PLAYER_TOKEN = new SakashoErrorCode("INVALID_PLAYER_TOKEN", 400);

    // 403 Forbidden
    public static final SakashoErrorCode DEVICE_TOKEN_NOT_READY = new SakashoErrorCode("DEVICE_TOKEN_NOT_READY", 403);
    /**
     * These 403 codes can only be told apart by name; PURCHASE_DISABLED further down holds 403 as
     * well.
     */
    public static final SakashoErrorCode PLAYER_AGE_UNKNOWN = new SakashoErrorCode("PLAYER_AGE_UNKNOWN", 403);
    public static final SakashoErrorCode PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY = new SakashoErrorCode("PLAYER_ACCOUNT_STATUS_IS_SERVER_ACCESS_DENY", 403);
    public static final SakashoErrorCode PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY = new SakashoErrorCode("PLAYER_ACCOUNT_STATUS_IS_BBS_SERVER_ACCESS_DENY", 403);
    public static final SakashoErrorCode MASTER_GROUP_FORBIDDEN = new SakashoErrorCode("MASTER_GROUP_FORBIDDEN", 403);
    public static final SakashoErrorCode RIGHT_REQUIRED = new SakashoErrorCode("RIGHT_REQUIRED", 403);

    // 404 Not Found
    public static final SakashoErrorCode CURRENCY_ID_NOT_FOUND = new SakashoErrorCode("CURRENCY_ID_NOT_FOUND", 404);
    public static final SakashoErrorCode TRANSACTION_NOT_FOUND = new SakashoErrorCode("TRANSACTION_NOT_FOUND", 404);
    public static final SakashoErrorCode PLATFORM_PRODUCT_ID_NOT_REGISTERED = new SakashoErrorCode("PLATFORM_PRODUCT_ID_NOT_REGISTERED", 404);
    public static final SakashoErrorCode IAB_APP_PUBLIC_KEY_NOT_FOUND = new SakashoErrorCode("IAB_APP_PUBLIC_KEY_NOT_FOUND", 404);
    public static final SakashoErrorCode PLAYER_NOT_FOUND = new SakashoErrorCode("PLAYER_NOT_FOUND", 404);
    public static final SakashoErrorCode ACTIVE_GAME_NOT_FOUND = new SakashoErrorCode("ACTIVE_GAME_NOT_FOUND", 404);
    public static final SakashoErrorCode PRODUCT_NOT_FOUND = new SakashoErrorCode("PRODUCT_NOT_FOUND", 404);

    // 406 Not Acceptable
    public static final SakashoErrorCode RECOVERY_ERROR = new SakashoErrorCode("RECOVERY_ERROR", 406);

    // 409 Conflict
    public static final SakashoErrorCode PRODUCT_TRANSACTION_EXISTS = new SakashoErrorCode("PRODUCT_TRANSACTION_EXISTS", 409);
    public static final SakashoErrorCode TRANSACTION_INVALID = new SakashoErrorCode("TRANSACTION_INVALID", 409);
    public static final SakashoErrorCode EXCEEDED_PRODUCT_QUANTITY_LIMIT = new SakashoErrorCode("EXCEEDED_PRODUCT_QUANTITY_LIMIT", 409);
    public static final SakashoErrorCode MONTHLY_TOTAL_AMOUNT_OVER = new SakashoErrorCode("MONTHLY_TOTAL_AMOUNT_OVER", 409);
    public static final SakashoErrorCode PLAYER_ALREADY_CREATED = new SakashoErrorCode("PLAYER_ALREADY_CREATED", 409);
    public static final SakashoErrorCode INSUFFICIENT_LOTS = new SakashoErrorCode("INSUFFICIENT_LOTS", 409);
    public static final SakashoErrorCode MASTER_GROUP_STACK_PERIOD_OVERFLOW = new SakashoErrorCode("MASTER_GROUP_STACK_PERIOD_OVERFLOW", 409);
    public static final SakashoErrorCode RIGHT_STACK_PERIOD_OVERFLOW = new SakashoErrorCode("RIGHT_STACK_PERIOD_OVERFLOW", 409);

    // 500 Internal Server Error
    public static final SakashoErrorCode INTERNAL_SERVER_ERROR = new SakashoErrorCode("INTERNAL_SERVER_ERROR", 500);

    // 503 Service Unavailable
    public static final SakashoErrorCode APPLICATION_UNDER_MAINTENANCE = new SakashoErrorCode("APPLICATION_UNDER_MAINTENANCE", 503);

    // 511 Network Authentication Required
    public static final SakashoErrorCode STORE_SERVER_ERROR = new SakashoErrorCode("STORE_SERVER_ERROR", 511);

    // ----------------
    // Client Error
    // ----------------
    public static final SakashoErrorCode INTERNAL_CLIENT_ERROR = new SakashoErrorCode("INTERNAL_CLIENT_ERROR", 600);
    /**
     * The client numbering skips 601 and then runs one by one up to 612 for UNSUPPORTED_ON_MOBAGE.
     */
    public static final SakashoErrorCode ILLEGAL_ARGUMENT = new SakashoErrorCode("ILLEGAL_ARGUMENT", 602);
    public static final SakashoErrorCode NETWORK_ERROR = new SakashoErrorCode("NETWORK_ERROR", 603);
    public static final SakashoErrorCode UNSUPPORTED_API_CALLED = new SakashoErrorCode("UNSUPPORTED_API_CALLED", 604);
    public static final SakashoErrorCode PLAYER_SESSION_CLOSED = new SakashoErrorCode("PLAYER_SESSION_CLOSED", 605);
    public static final SakashoErrorCode LOGOUT_CANCELLED = new SakashoErrorCode("LOGOUT_CANCELLED", 606);
    public static final SakashoErrorCode ANOTHER_PROCESS_IN_PROGRESS = new SakashoErrorCode("ANOTHER_PROCESS_IN_PROGRESS", 607);
    public static final SakashoErrorCode API_CALL_CANCELLED = new SakashoErrorCode("API_CALL_CANCELLED", 608);
    public static final SakashoErrorCode NOT_SUPPORTED = new SakashoErrorCode("NOT_SUPPORTED", 609);
    public static final SakashoErrorCode MOBAGE_NOT_SUPPORTED = new SakashoErrorCode("MOBAGE_NOT_SUPPORTED", 610);
    public static final SakashoErrorCode MOBAGE_NOT_AVAILABLE = new SakashoErrorCode("MOBAGE_NOT_AVAILABLE", 611);
    public static final SakashoErrorCode UNSUPPORTED_ON_MOBAGE = new SakashoErrorCode("UNSUPPORTED_ON_MOBAGE", 612);
    /**
     * Purchase codes open a separate range at 1001, above the 6xx client codes; login codes follow
     * at 1101 and 1102, and GCM_NOT_SUPPORTED uses 1202.
     */
    public static final SakashoErrorCode PURCHASING_FAILED = new SakashoErrorCode("PURCHASING_FAILED", 1001);
    public static final SakashoErrorCode PURCHASING_CANCELLED = new SakashoErrorCode("PURCHASING_CANCELLED", 1002);
    public static final SakashoErrorCode LOGIN_CANCELLED = new SakashoErrorCode("LOGIN_CANCELLED", 1101);
    public static final SakashoErrorCode LOGIN_IN_PROGRESS = new SakashoErrorCode("LOGIN_IN_PROGRESS", 1102);
    public static final SakashoErrorCode GCM_NOT_SUPPORTED = new SakashoErrorCode("GCM_NOT_SUPPORTED", 1202);
    /**
     * Sits among the client codes yet holds 403, so grouping by number puts it with
     * DEVICE_TOKEN_NOT_READY and the other 403 server codes.
     */
    public static final SakashoErrorCode PURCHASE_DISABLED = new SakashoErrorCode("PURCHASE_DISABLED", 403);

    /**
     * These six all hold 400 and sit below the client block, so a check by number alone matches
     * them with the Bad Request codes at the top.
     */
    public static final SakashoErrorCode OLDER_REQUIREMENT_CLIENT_VERSION = new SakashoErrorCode("OLDER_REQUIREMENT_CLIENT_VERSION", 400);
    public static final SakashoErrorCode EXCEEDED_MAX_LOGS = new SakashoErrorCode("EXCEEDED_MAX_LOGS", 400);
    public static final SakashoErrorCode EXCEEDED_MAX_JSON_DATA_SIZE = new SakashoErrorCode("EXCEEDED_MAX_JSON_DATA_SIZE", 400);
    public static final SakashoErrorCode INVALID_JSON_DATA = new SakashoErrorCode("INVALID_JSON_DATA", 400);
    public static final SakashoErrorCode INVALID_EVENT_ID = new SakashoErrorCode("INVALID_EVENT_ID", 400);
    public static final SakashoErrorCode JWT_DECODE_ERROR = new SakashoErrorCode("JWT_DECODE_ERROR", 400);
}
