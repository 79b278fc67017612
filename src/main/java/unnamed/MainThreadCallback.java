/*
 * Delivers responses in two hops. onSuccess and onFailure post the work to the worker handler,
 * where a subclass handles the result in the abstract worker-thread methods. The subclass can then
 * report to the wrapped callback through mainThreadCallback, which posts the call to the main
 * handler, or runs it at once when SakashoSystem.isOnUnity() is true. getUserId on either object
 * reads the wrapped callback's id.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * コールバックをハンドラ経由で呼び出す抽象クラス
 */
public abstract class MainThreadCallback implements ResponseCallback {

	/**
	 * Package-private so the inner callbacks can reach the wrapped callback; it is read at each
	 * call, so reassigning it changes where later results go.
	 */
	ResponseCallback callback;

	public ResponseCallback mainThreadCallback;

	/**
	 * コンストラクタ
	 *
	 * @param callback コールバック
	 */
	public MainThreadCallback(ResponseCallback callback) {
		this.callback = callback;

		// Built after callback is assigned; its methods read the outer callback field when they
		// run, not when they are built.
		this.mainThreadCallback = new ResponseCallback() {

			@Override
			public final void onSuccess(final int statusCode, final HttpHeader[] headers,
					final byte[] responseBody) {
				Runnable callbackRun = new Runnable() {
					@Override
					public final void run() {
						MainThreadCallback.this.callback.onSuccess(statusCode, headers, responseBody);
					}
				};

				// In the Unity case the wrapped callback runs on the current thread instead of
				// being posted.
				if (SakashoSystem.isOnUnity()) {
					callbackRun.run();
				} else {
					SakashoSystem.getMainHandler().post(callbackRun);
				}
			}

			@Override
			public final void onFailure(final int statusCode, final String message,
					final byte[] errorResponse) {
				Runnable callbackRun = new Runnable() {
					@Override
					public final void run() {
						MainThreadCallback.this.callback.onFailure(statusCode, message, errorResponse);
					}
				};

				if (SakashoSystem.isOnUnity()) {
					callbackRun.run();
				} else {
					SakashoSystem.getMainHandler().post(callbackRun);
				}
			}

			@Override
			public final int getUserId() {
				return MainThreadCallback.this.callback.getUserId();
			}
		};
	}

	@Override
	public final void onSuccess(final int statusCode,
			final HttpHeader[] headers, final byte[] responseBody) {

		Runnable callbackRun = new Runnable() {
			@Override
			public final void run() {
				onSuccessWorkerThread(statusCode, headers, responseBody);
			}
		};

		// The response is not handled on the thread that delivered it; the worker handler runs it
		// later.
		postToWorkerThread(callbackRun);
	}

	@Override
	public final void onFailure(final int statusCode,
			final String message, final byte[] errorResponse) {

		Runnable callbackRun = new Runnable() {
			@Override
			public final void run() {
				onFailureWorkerThread(statusCode, message, errorResponse);
			}
		};

		postToWorkerThread(callbackRun);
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

	private static void postToWorkerThread(Runnable runnable) {
		SakashoSystem.getWorkerHandler().post(runnable);
	}

	protected abstract void onSuccessWorkerThread(int statusCode,
			HttpHeader[] headers, byte[] responseBody);

	protected abstract void onFailureWorkerThread(int statusCode,
			String message, byte[] errorResponse);
}
