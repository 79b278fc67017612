/*
 * Receives the response of a request that was resent after a session refresh and forwards it to
 * the callback held by its SessionRetryCallback. Success passes straight through, and other
 * failures are passed on unchanged. A second 401 is reported as SESSION_NOT_FOUND instead of
 * starting another refresh, so a request is retried at most once.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

final class RetryCallback implements ResponseCallback {

	final SessionRetryCallback sessionRetryCallback;

	RetryCallback(SessionRetryCallback sessionRetryCallback) {
		this.sessionRetryCallback = sessionRetryCallback;
	}

	@Override
	public final void onSuccess(
			int statusCode, HttpHeader[] headers, byte[] responseBody) {
		sessionRetryCallback.notifySuccess(statusCode, headers, responseBody);
	}

	@Override
	public final void onFailure(
			int statusCode, String message, byte[] errorResponse) {
		if (SessionRetryCallback.isUnauthorized(statusCode)) {
			String errorCode = ErrorJson.errorCodeOrDefault(message, errorResponse);

			JSONObject errorDetail;
			try {
				// The error detail read from the body gets the error code as its message, and the
				// parameters extracted from the body go along with it; if either JSON step throws,
				// only the code is sent.
				errorDetail = ErrorJson.extractErrorDetail(errorResponse);

				errorDetail.put("message", errorCode);

				ErrorResponder.respondWithDetail(sessionRetryCallback.callback,
						SakashoErrorCode.SESSION_NOT_FOUND, errorDetail,
						JsonUtil.extractSakashoParams(errorResponse));
			} catch (JSONException e) {
				// JSON変換に失敗した場合など
				ErrorResponder.respondWithError(sessionRetryCallback.callback,
						SakashoErrorCode.SESSION_NOT_FOUND, errorCode);
			}
		} else {
			// 401 not authorized 以外のステータスコードはそのまま返す
			sessionRetryCallback.callback.onFailure(statusCode, message, errorResponse);
		}
	}

	/**
	 * 元のコールバックのユーザーIDを返す。
	 *
	 * @return プレイヤーid
	 */
	@Override
	public final int getUserId() {
		return sessionRetryCallback.callback.getUserId();
	}
}
