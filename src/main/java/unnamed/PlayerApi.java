package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * プレイヤーAPI
 */
public final class PlayerApi {

	/**
	 * names are URL-encoded before joining, so names containing commas or slashes cannot break
	 * the path.
	 */
	public static void savePlayerData(String[] names, String playerData, boolean replace, int[] inventoryIds,
			String cdrfToken, ResponseCallback callback) {

		try {
			Validator.requireNonEmptyAll(names);
		} catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("/v1/player/")
				.append(UrlUtil.joinEncoded(names, ","));

		// The inventories segment is added only for a non-empty inventoryIds array; null and empty
		// behave alike.
		if (inventoryIds != null && inventoryIds.length > 0) {
			// インベントリIDを,(カンマ)で連結する
			sb.append('/').append("inventories/");
			for (int i = 0; i < inventoryIds.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(inventoryIds[i]);
			}
		}

		// Always appended last, after the optional inventories segment, so it remains the query
		// string.
		sb.append("?dont_delete=true");

		// replace の値でHTTPメソッドを切り替える
		final int method = replace ? 2 : 4;

		// playerData is sent as the raw request body, and the replace flag chooses the HTTP method
		// code.
		new SakashoRequest().setApiPath(sb.toString())
				.setHttpMethod(method)
				.setCdrfToken(cdrfToken)
				.setRequestBody(new CookedRequestBody(playerData))
				.send(new CookedResponseDelegate(callback));
	}

	/**
	 * プレイヤー情報取得
	 * <p>
	 * /v1/player/:player_ids/:names
	 */
	public static void getPlayerDetails(int[] playerIds, String[] indexes, ResponseCallback callback) {

		StringBuilder sb = new StringBuilder();
		try {
			// Both arrays must be non-empty; the ID list is joined unencoded because ints need no
			// escaping.
			Validator.requireNonEmptyInts(playerIds);
			Validator.requireNonEmptyAll(indexes);
		} catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}

		sb.append("/v1/player/");
		for (int i = 0; i < playerIds.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(playerIds[i]);
		}

		sb.append('/');
		sb.append(UrlUtil.joinEncoded(indexes, ","));

		new SakashoRequest().setApiPath(sb.toString())
				.send(new CookedResponseDelegate(callback));
	}
}
