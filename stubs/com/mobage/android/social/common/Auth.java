/*
 * Stand-in for the sign-in platform SDK's token authorisation (com.mobage.android.social.common.Auth),
 * which no registry serves. A logged-in user's authorisation gives the verifier
 * "<user>:<temporary credential>"; without a logged-in user it fails.
 */
package com.mobage.android.social.common;

import com.mobage.android.Error;
import com.mobage.android.Mobage;

public final class Auth {
    public interface OnAuthorizeTokenComplete {
        void onSuccess(String oauthVerifier);

        void onError(Error error);
    }

    private Auth() {
    }

    public static void authorizeToken(String temporaryCredential, OnAuthorizeTokenComplete callback) {
        String user = Mobage.loggedInUser();
        if (user == null) {
            callback.onError(new Error(401, "Not logged in"));
        } else {
            callback.onSuccess(user + ":" + temporaryCredential);
        }
    }
}
