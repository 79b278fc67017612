/*
 * Receives the SDK's answer to token authorization in the login chain that
 * LoginManager.requestSessionLogin starts. On success it puts the verifier, the temporary
 * credential and the session id from TemporaryCredentialCallback into a JSON body. It posts that
 * body with device data to the session endpoint and hands the reply to SessionCallback. Each
 * failure takes the pending delegate and ends the login before reporting.
 */
package unnamed;

import com.mobage.android.social.common.Auth;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthorizeCallback implements Auth.OnAuthorizeTokenComplete {
	
	final LoginManager manager;
	final String temporaryCredential;
	final String tempCredentialSessionId;

	 AuthorizeCallback(LoginManager loginManager, String temporaryCredential, String sessionId) {
	        this.manager = loginManager;
	        this.temporaryCredential = temporaryCredential;
	        this.tempCredentialSessionId = sessionId;
	 }

	@Override
	public final void onError(com.mobage.android.Error err) {
		// Taking the delegate consumes a temporary one if it is set, so a later login falls back
		// to the permanent delegate.
		ResponseCallback delegate = this.manager.takeDelegate();
		LoginManager.endLoginProcess();
		SdkErrorResponder.respondWithSdkError(delegate, err);
	}

	@Override
	public final void onSuccess(String oauthVerifier) {
        JSONObject object = new JSONObject();
        try {
            object.put("oauth_verifier", oauthVerifier);
            object.put("temporary_credential", temporaryCredential);
            object.put("request_token_session_id", tempCredentialSessionId);
        } catch (JSONException e) {
            ResponseCallback delegate = this.manager.takeDelegate();
            LoginManager.endLoginProcess();
            ErrorResponder.respondWithMessage(delegate, e.getMessage());
            return;
        }
        new SakashoRequest().setApiPath("/v1/session/session").addDeviceData(true).setHttpMethod(1).setRequestBody(new JsonRequestBody(object.toString())).sendRaw(new SessionCallback(this.manager));
	}

}
