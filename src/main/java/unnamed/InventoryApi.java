/*
 * Builds inventory requests whose path lists the item ids separated by commas, after checking the
 * array with Validator. fetchInventories sends the request with default settings.
 * fetchInventoriesStandalone refuses with UNSUPPORTED_ON_MOBAGE when SakashoSystem reports that
 * dependency; otherwise it sends the same path with method code 2. hasNegativeId is a separate
 * check that neither fetch method calls.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class InventoryApi {

	/**
	 * Fetches inventories from Sakasho
	 */
	public static void fetchInventories(int[] itemIds, ResponseCallback callback) {
		StringBuilder path = new StringBuilder();
		try {
			// A failed check is reported as ILLEGAL_ARGUMENT and no request is sent.
			Validator.requireNonEmptyInts(itemIds);
		}
		catch (IllegalArgumentException e) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
			return;
		}
		
		path.append("/v1/inventories/");
		// Ids are appended as decimal ints with a comma before every id except the first, so {3,
		// 17, 42} gives /v1/inventories/3,17,42.
		for (int i = 0; i < itemIds.length; i++) {
			if (i > 0) {
				path.append(',');
			}
			path.append(itemIds[i]);
		}

		new SakashoRequest().setApiPath(path.toString())
												.send(new CookedResponseDelegate(callback));
	}

	/**
	 * Sends an inventories request for the given items; not available when depending on Mobage.
	 */
	public static void fetchInventoriesStandalone(int[] itemIds, ResponseCallback callback) {
		// The dependency check runs before validation, so invalid ids in that mode get
		// UNSUPPORTED_ON_MOBAGE rather than ILLEGAL_ARGUMENT.
		if (SakashoSystem.dependsOnMobage()) {
			ErrorResponder.respondWithError(callback, SakashoErrorCode.UNSUPPORTED_ON_MOBAGE, null);
			return;
		}
		else {
			try {
				Validator.requireNonEmptyInts(itemIds);
			}
			catch (IllegalArgumentException e) {
				ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
				return;
			}

			StringBuilder path = new StringBuilder();
			path.append("/v1/inventories/");
			for (int i = 0; i < itemIds.length; i++) {
				if (i > 0) {
					path.append(',');
				}
				path.append(itemIds[i]);
			}

			new SakashoRequest().setApiPath(path.toString())
													.setHttpMethod(2)
													.send(new CookedResponseDelegate(callback));
		}
	}

	/**
	 * Returns true if there is an item that has ID less than 0 in the specified list.
	 */
	public static boolean hasNegativeId(int[] itemIds) {
		// The loop stops at the first negative id. An empty array returns false, and a null array
		// throws NullPointerException at the length read.
		boolean ret = false;
		for(int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] < 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}
