/*
 * Wraps a caller's callback for a request that may need a fresh session. A 401 failure starts
 * either a platform re-login or a session refresh, and afterwards the stored request is resent
 * with a RetryCallback; that callback reports a second 401 as SESSION_NOT_FOUND instead of
 * retrying. Success and non-401 failures go straight to the wrapped callback. When a login is
 * already under way, waitForLogin polls the login state on the main handler and either resends
 * once it ends or gives up with NETWORK_ERROR.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * セッション再取得が行われる場合のコールバック
 * <p/>
 * onFailure(Unauthorized)時にセッションの再取得を行います。
 * ユーザーIDが不一致の場合はエラーを返却します。
 */
public class SessionRetryCallback implements ResponseCallback {


	/**
	 * Package-private so RetryCallback can report to the same callback.
	 */
	ResponseCallback callback;

	// ユーザーIDの比較に利用
	private int expectedUserId;

	// リクエストインスタンス。
	// リクエストの再送のために内部にもとのリクエストをキープしておく
	private SakashoRequest request;

	/**
	 * A userId of 0 turns off the player check after re-login.
	 */
	public SessionRetryCallback(ResponseCallback callback, SakashoRequest request, int userId) {
		this.callback = callback;
		this.request = request;
		this.expectedUserId = userId;
	}

	@Override
	public final void onSuccess(int statusCode,
			HttpHeader[] headers, byte[] responseBody) {
		notifySuccess(statusCode, headers, responseBody);

	}

	@Override
	public final void onFailure(int statusCode,
			String message, byte[] errorResponse) {

		if (!isUnauthorized(statusCode)) {
			// 401 not authorized 以外のステータスコードはそのまま返す
			callback.onFailure(statusCode, message, errorResponse);

		} else {
			// With Mobage the platform listener is attached again and the player logs back in;
			// otherwise only the session is refreshed.
			if (SakashoSystem.dependsOnMobage()) {
				// 認証エラーの場合、再ログインする
				SakashoLogin.attachPlatformListener();
				// When tryLogin returns false, this request starts no login of its own; it polls
				// through waitForLogin(10) and resends once the running login ends.
				if (!SakashoLogin.tryLogin(
						new ResponseCallback() {
							@Override
							public final void onSuccess(int statusCode,
									@SuppressWarnings("unused") HttpHeader[] headers,
									@SuppressWarnings("unused") byte[] responseBody) {

								// If re-login succeeds as a different player than expected, say 15
								// instead of 12, the request is not resent and the caller gets
								// PLAYER_SESSION_CLOSED.
								if (expectedUserId != 0) {
									// ユーザーIDが同一でない場合はエラー
									if (SakashoRequest.getPlayerId() != expectedUserId) {
										// player error
										ErrorResponder.respondWithError(callback,
												SakashoErrorCode.PLAYER_SESSION_CLOSED, null);
										return;
									}
								}

								// セッションを取得したのでコール
								request.sendRaw(new RetryCallback(SessionRetryCallback.this));
							}

							@Override
							public final void onFailure(@SuppressWarnings("unused") int statusCode,
									String message, byte[] response) {
								// errorCodeOrDefault picks the code from the message and body, and
								// the detail object then carries that code under "message".
								String errorCode = ErrorJson.errorCodeOrDefault(message, response);

								JSONObject errorDetail;
								try {
									errorDetail = ErrorJson.extractErrorDetail(response);

									errorDetail.put("message", errorCode);

									ErrorResponder.respondWithDetail(callback,
											SakashoErrorCode.SESSION_NOT_FOUND, errorDetail,
											JsonUtil.extractSakashoParams(response));
								} catch (JSONException e) {
									// JSON変換に失敗した場合など
									// If the error body cannot be read as JSON, only the error
									// code string is passed on.
									ErrorResponder.respondWithError(callback,
											SakashoErrorCode.SESSION_NOT_FOUND, errorCode);
								}
							}

							@Override
							public final int getUserId() {
								return callback.getUserId();
							}
						}, true)) {
					// ログイン中だったら少し待つ
					waitForLogin(10);
				}
			} else {
				// On this path the session is refreshed with no player check, so the request is
				// resent whichever player the new session belongs to.
				PlayerSession.refreshSession(new ResponseCallback() {
					@Override
					public final void onSuccess(
							@SuppressWarnings("unused") int statusCode,
							@SuppressWarnings("unused") HttpHeader[] headers,
							@SuppressWarnings("unused") byte[] responseBody) {

						// セッションを取得したのでリクエストしなおす
						request.sendRaw(new RetryCallback(SessionRetryCallback.this));
					}

					@Override
					public final void onFailure(
							@SuppressWarnings("unused") int statusCode, String message,
							byte[] response) {
						String errorCode = ErrorJson.errorCodeOrDefault(message, response);

						JSONObject errorDetail;
						try {
							errorDetail = ErrorJson.extractErrorDetail(response);

							errorDetail.put("message", errorCode);

							ErrorResponder.respondWithDetail(callback,
									SakashoErrorCode.SESSION_NOT_FOUND, errorDetail,
									JsonUtil.extractSakashoParams(response));
						} catch (JSONException e) {
							// JSON変換に失敗した場合など
							ErrorResponder.respondWithError(callback,
									SakashoErrorCode.SESSION_NOT_FOUND, errorCode);
						}
					}

					@Override
					public final int getUserId() {
						return callback.getUserId();
					}
				});
			}
		}
	}

	/**
	 * 元のコールバックのユーザーIDを返す。
	 *
	 * @return プレイヤーid
	 */
	@Override
	public final int getUserId() {
		return callback.getUserId();
	}

	/**
	 * With count 10 the login state is checked once a second, up to ten times. If login is still
	 * running at the tenth check, the next call sees count 0 and reports NETWORK_ERROR, about ten
	 * seconds after waiting began.
	 */
	private void waitForLogin(final int count) {
		if (count > 0) {
			SakashoSystem.getMainHandler().postDelayed(new Runnable() {
				@Override
				public final void run() {

					// This takes another turn while isInLoginProcess() is true and resends once it turns
					// false.
					if (SakashoLogin.isInLoginProcess()) {
						// 回数を減らしてもう一回少し待つ
						waitForLogin(count - 1);
					} else {
						// リクエストを再送する
						request.sendRaw(new RetryCallback(SessionRetryCallback.this));
					}
				}
			}, 1000L);
		} else {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.NETWORK_ERROR, null);
		}
	}

	/**
	 * Shared with RetryCallback so both decide the 401 case the same way.
	 */
	static boolean isUnauthorized(int statusCode) {
		// 401 not authorized
		return statusCode == 401;
	}

	/**
	 * RetryCallback calls this too, so successes from the first try and from a resend reach the
	 * caller the same way.
	 */
	final void notifySuccess(int statusCode, HttpHeader[] headers, byte[] responseBody) {
		callback.onSuccess(statusCode, headers, responseBody);
	}
}
