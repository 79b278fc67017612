package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for the resent request; it never retries, so a session refresh happens at most once per
 * request.
 */
final class RetryCallback implements ResponseCallback {

	final SessionRetryCallback outer;

	RetryCallback(SessionRetryCallback outer) {
		this.outer = outer;
	}

	@Override
	public final void onSuccess(
			int statusCode, HttpHeader[] headers, byte[] responseBody) {
		outer.notifySuccess(statusCode, headers, responseBody);
	}

	@Override
	public final void onFailure(
			int statusCode, String message, byte[] errorResponse) {
		// A second 401 after renewal is final and is reported as SESSION_NOT_FOUND.
		if (SessionRetryCallback.isUnauthorized(statusCode)) {
			String errorCode = ErrorJson.errorCodeOrDefault(message, errorResponse);

			JSONObject errorDetail;
			try {
				errorDetail = ErrorJson.extractErrorDetail(errorResponse);

				errorDetail.put("message", errorCode);

				ErrorResponder.respondWithDetail(outer.callback,
						ErrorCode2.SESSION_NOT_FOUND, errorDetail,
						JsonUtil.extractSakashoParams(errorResponse));
			} catch (JSONException e) {
				// JSON変換に失敗した場合など
				SakashoSystem.getLogger();
				ErrorResponder.respondWithError(outer.callback,
						ErrorCode2.SESSION_NOT_FOUND, errorCode);
			}
		} else {
			// 401 not authorized 以外のステータスコードはそのまま返す
			outer.callback.onFailure(statusCode, message, errorResponse);
		}
	}

	/**
	 * 元のコールバックのユーザーIDを返す。
	 *
	 * @return プレイヤーid
	 */
	@Override
	public final int getUserId() {
		return outer.callback.getUserId();
	}
}
