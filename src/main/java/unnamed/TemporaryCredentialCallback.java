/*
 * Handles the server's temporary credential reply in the login chain. It reads
 * temporary_credential and request_token_session_id from the JSON body and asks the SDK to
 * authorize the credential. Both values pass on to AuthorizeCallback, which completes the
 * exchange. On a missing key, bad JSON or a failed request it takes the delegate, ends the login
 * and reports, so the login flag is cleared.
 */
package unnamed;

import com.mobage.android.social.common.Auth;

import org.json.JSONException;
import org.json.JSONObject;

final class TemporaryCredentialCallback implements ResponseCallback {
	
	final LoginManager manager;
	
	TemporaryCredentialCallback(LoginManager manager) {
	      this.manager = manager;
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

	@Override
	public final void onSuccess(int httpStatusCode, HttpHeader[] headers, byte[] response) {
		String data = StringCodec.bytesToString(response);
        String temporaryCredential = null;
        String tempCredentialSessionId = null;
        try {
            JSONObject json = new JSONObject(data);
            temporaryCredential = json.getString("temporary_credential");
            tempCredentialSessionId = json.getString("request_token_session_id");
            
            // Authorization runs only when both keys were read, since getString throws for either
            // missing key.
            Auth.authorizeToken(temporaryCredential, new AuthorizeCallback(this.manager, temporaryCredential, tempCredentialSessionId));
            
        } catch (JSONException e) {
            ResponseCallback delegate = this.manager.takeDelegate();
            LoginManager.endLoginProcess();
            ErrorResponder.respondWithMessage(delegate, "Can't parse response JSON: " + data);
        }
	}

}
