/*
 * Handles the server reply to the session request, the last step of login. On success it needs a
 * session id already held by the request layer and a player_id in the body. It then stores both,
 * clears the shared response cache, ends the login and forwards the raw reply to the delegate. Any
 * failure also ends the login before reporting.
 */
package unnamed;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionCallback implements ResponseCallback {
	
	final LoginManager manager;

	 SessionCallback(LoginManager loginManager) {
	      this.manager = loginManager;
    }

	@Override
	public final void onSuccess(int httpStatusCode, HttpHeader[] headers, byte[] response) {
		// The delegate is taken before any check, so a temporary delegate is consumed whatever the
		// outcome.
		ResponseCallback delegate = this.manager.takeDelegate();
		String playerSessionId = SakashoRequest.getSessionId();
		if (playerSessionId == null) {
			LoginManager.endLoginProcess();
			ErrorResponder.respondWithError(delegate, SakashoErrorCode.INTERNAL_CLIENT_ERROR, null);
			return; 
		}

        try {
            SakashoRequest.setPlayerId(new JSONObject(StringCodec.bytesToString(response)).getInt("player_id"));
        } catch (JSONException e) {
            LoginManager.endLoginProcess();
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.INTERNAL_SERVER_ERROR, null);
            return;
        }
        SakashoLogin.updateSessionId(playerSessionId);
        ResponseCache.instance.clear();
        LoginManager.endLoginProcess();
        if (delegate != null) {
            delegate.onSuccess(httpStatusCode, headers, response);
        }
	}

	@Override
	public final int getUserId() {
		return 0;
	}

	@Override
	public final void onFailure(int httpStatusCode, String sakashoErrorCode, byte[] detailsData) {
		ResponseCallback delegate = this.manager.takeDelegate();
        LoginManager.endLoginProcess();
        if (delegate != null) {
            delegate.onFailure(httpStatusCode, sakashoErrorCode, detailsData);
        }
	}

}
