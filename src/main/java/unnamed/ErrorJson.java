/*
 * Builds the JSON text handed to failure callbacks and reads codes and details back out of server
 * error bodies. Bodies are decoded as UTF-8 and parsed with org.json, and an empty body or one
 * that is not a JSON object is treated as absent instead of raising. Every builder ends in
 * buildErrorJson, which copies the server's fields first and then lays error_code and error_detail
 * over them.
 */
package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorJson {

    private ErrorJson() {
        //インスタンス化禁止
    }

    /**
     * With no body, the result holds only error_code plus error_detail when message is non-null:
     * ("E1", "oops") gives {"error_code":"E1","error_detail":{"message":"oops"}}.
     */
    public static String buildMessageJson(String errorCode, String message) {
        return buildResponseJson(SakashoErrorCode.INTERNAL_CLIENT_ERROR.getHttpStatus(), errorCode, message, null);
    }

    public static String buildResponseJson(int status, String errorCode, String message, byte[] body) {
        JSONObject errorDetail = null;
        // A null message leaves errorDetail null, so error_detail is left out rather than sent as
        // an empty object.
        if (message != null) {
            errorDetail = new JSONObject();
            try {
                errorDetail.put("message", message);
            } catch (JSONException e) {
            }
        }
        return mergeResponse(status, errorCode, errorDetail, body);
    }

    private static String mergeResponse(int status, String errorCode, JSONObject errorDetail, byte[] body) {
        JSONObject errorRes = null;
        if (body != null && body.length > 0) {
            String rawErrorRes = StringCodec.bytesToString(body);
            try {
                errorRes = new JSONObject(rawErrorRes);
            } catch (JSONException e) {
            }
        }
        return buildErrorJson(errorCode, errorDetail, errorRes);
    }

    public static String buildErrorJson(String errorCode, JSONObject errorDetail, JSONObject errorRes) {
        JSONObject retval = new JSONObject();
        try {
            // Server keys are copied before error_code and error_detail are written, so the
            // caller's values replace same-named server keys: errorRes {"error_code":"X","n":1}
            // with errorCode "Y" gives {"error_code":"Y","n":1}.
            if (errorRes != null) {
                Iterator<String> errorResKeys = errorRes.keys();
                while (errorResKeys.hasNext()) {
                    String key = errorResKeys.next();
                    Object value = errorRes.opt(key);
                    if (value != null) {
                        retval.put(key, value);
                    }
                }
            }
            if (errorCode != null) {
                retval.put("error_code", errorCode);
            }
            if (errorDetail != null) {
                retval.put("error_detail", errorDetail);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Can't happen!", e);
        }

        return retval.toString();
    }

    public static String errorCodeOrDefault(String errorCode, byte[] body) {
        // A caller-supplied code always wins. The body's error_code is read only when errorCode is
        // null, and INTERNAL_CLIENT_ERROR's name is the fallback when the body is missing,
        // unparseable or has no usable error_code.
        if (errorCode == null) {
            if (body != null && body.length > 0) {
                String rawErrorRes = StringCodec.bytesToString(body);
                try {
                    JSONObject errorRes = new JSONObject(rawErrorRes);
                    errorCode = JsonUtil.getStringOr(errorRes, "error_code", null);
                } catch (JSONException e) {
                }
            }
            if (errorCode == null) {
                errorCode = SakashoErrorCode.INTERNAL_CLIENT_ERROR.getName();
            }
        }
        return errorCode;
    }

    public static SakashoErrorCode errorTypeFromCode(String errorCode) {
        // Maps a few server codes to client-side types; any other code, null included, yields
        // null.
        if (SakashoErrorCode.REQUEST_PARAMETER_NOT_ALLOWED.getName().equals(errorCode) || SakashoErrorCode.REQUEST_BODY_NOT_ALLOWED.getName().equals(errorCode)) {
            return SakashoErrorCode.ILLEGAL_ARGUMENT;
        } else if (SakashoErrorCode.JWT_DECODE_ERROR.getName().equals(errorCode)) {
            return SakashoErrorCode.INTERNAL_SERVER_ERROR;
        } else if (SakashoErrorCode.MASTER_GROUP_FORBIDDEN.getName().equals(errorCode)) {
            return SakashoErrorCode.RIGHT_REQUIRED;
        } else if (SakashoErrorCode.MASTER_GROUP_STACK_PERIOD_OVERFLOW.getName().equals(errorCode)) {
            return SakashoErrorCode.RIGHT_STACK_PERIOD_OVERFLOW;
        } else {
            return null;
        }
    }

    public static JSONObject extractErrorDetail(byte[] body) {
        JSONObject errorDetail = null;
        if (body != null && body.length > 0) {
            String errorRes = StringCodec.bytesToString(body);
            try {
                JSONObject errorResJson = new JSONObject(errorRes);
                errorDetail = errorResJson.optJSONObject("error_detail");
            } catch (JSONException e) {
            }
        }
        // Never returns null: a missing body, a parse failure, or an absent or non-object
        // error_detail all give an empty object.
        if (errorDetail == null) {
            errorDetail = new JSONObject();
        }
        return errorDetail;
    }

}
