package unnamed;

/**
 * Every request result comes back through exactly one of onSuccess or onFailure.
 */
public interface ResponseCallback {

	/**
	 * 成功時のコールバック
	 *
	 * @param statusCode   HTTPステータスコード
	 * @param headers      レスポンスのヘッダー
	 * @param responseBody レスポンスボディ
	 */
	void onSuccess(int statusCode, HttpHeader[] headers, byte[] responseBody);

	/**
	 * 失敗時のコールバック
	 *
	 * @param statusCode    HTTPステータスコード
	 * @param message       エラーメッセージ
	 * @param errorResponse レスポンスボディ
	 */
	void onFailure(int statusCode, String message, byte[] errorResponse);

	/**
	 * このコールバックのユーザーID
	 *
	 * @return プレイヤーID
	 */
	int getUserId();
}
