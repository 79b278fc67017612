/*
 * Coordinates player login through the SDK and the session server, holding one static instance
 * shared by the callback classes. init must run before the other static methods, since they
 * dereference instance. A login stores the caller's delegate and optionally asks the SDK to check
 * login status. PlatformHandler then drives a chain of callbacks ending in SessionCallback, and
 * each callback that finishes the chain takes the stored delegate and clears inLoginProcess. That
 * flag, guarded by the class lock, keeps a second checked login from starting while one is
 * running.
 */
package unnamed;

import com.mobage.android.Mobage;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class LoginManager {
	
    /**
     * Set only by init; null until it runs.
     */
    private static LoginManager instance;
    private static boolean inLoginProcess;
    /**
     * delegate persists across logins and is used whenever no temporary delegate is set;
     * temporaryDelegate serves one login and is cleared when taken.
     */
    private ResponseCallback delegate;
    private ResponseCallback temporaryDelegate;
    private Mobage.PlatformListener platformListener;

    public static boolean init() {
        instance = new LoginManager();
        inLoginProcess = false;
        return true;
    }

    private LoginManager() {
        
    }

    /**
     * The first call creates the handler and fires its splash step at once; later calls reuse the
     * same listener and only register it again with the current activity.
     */
    public static void attachPlatformListener() {
        SakashoSystem.runBlockingOnMainThread(new Runnable() {
            @Override
            public final void run() {
                if (instance.platformListener == null) {
                    instance.platformListener = new PlatformHandler(instance);
                    instance.platformListener.onSplashComplete();
                }
                Mobage.addPlatformListener(SakashoSystem.getActivity(), instance.platformListener);
            }
        });
    }

    /**
     * Returns false only when checkLoginStatus is set and a login is already in progress. Without
     * checkLoginStatus the flag is neither checked nor set, and the runnable only stores the
     * delegate.
     */
    public static boolean login(final ResponseCallback delegate, final boolean temporary, final boolean checkLoginStatus) {
        boolean retVal;
        if (checkLoginStatus && !tryBeginLogin()) {
            retVal = false;
        } else {
            SakashoSystem.runOnMainThread(createLoginRunnable(delegate, temporary, checkLoginStatus));
            retVal = true;
        }
        return retVal;
    }

    /**
     * Skips the SDK status check and starts the server session chain directly with a permanent
     * delegate; it does not set the login-in-progress flag.
     */
    public static void loginFallback(ResponseCallback delegate) {
        LoginManager loginManager = instance;
        loginManager.setDelegate(delegate, false);
        loginManager.requestSessionLogin();
    }

    /**
     * Logout needs the SDK. On confirm the delegate is passed to session clearing; on cancel it
     * gets LOGOUT_CANCELLED.
     */
    public static void logout(final ResponseCallback delegate) {
        if (!SakashoSystem.dependsOnMobage()) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.MOBAGE_NOT_AVAILABLE, null);
        } else {
            SakashoSystem.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    Mobage.showLogoutDialog(new Mobage.OnLogoutComplete() {
                        @Override
                        public final void onCancel() {
                            ErrorResponder.respondWithError(delegate, SakashoErrorCode.LOGOUT_CANCELLED, null);
                        }

                        @Override
                        public final void onSuccess() {
                            SakashoLogin.clearSession(delegate);
                        }
                    });
                }
            });
        }
    }

    private static Runnable createLoginRunnable(final ResponseCallback delegate, final boolean temporary, final boolean checkLoginStatus) {
        return new Runnable() {
            @Override
            public final void run() {
                LoginManager.instance.setDelegate(delegate, temporary);
                if (checkLoginStatus) {
                    Mobage.checkLoginStatus();
                }
            }
        };
    }

    public static synchronized boolean isInLoginProcess() {
        return inLoginProcess;
    }

    static synchronized void endLoginProcess() {
        inLoginProcess = false;
    }

    private void setDelegate(ResponseCallback delegate, boolean temporary) {
        if (!temporary) {
            this.delegate = delegate;
        } else {
            this.temporaryDelegate = delegate;
        }
    }

    /**
     * A temporary delegate wins and is consumed. Otherwise the permanent one is returned and kept,
     * and it is null if none was ever set.
     */
    final ResponseCallback takeDelegate() {
        ResponseCallback taken;
        if (this.temporaryDelegate != null) {
            taken = this.temporaryDelegate;
            this.temporaryDelegate = null;
        } else {
            taken = this.delegate;
        }
        return taken;
    }

    /**
     * Test-and-set under the class lock: of two concurrent callers only one gets true.
     */
    private static synchronized boolean tryBeginLogin() {
        boolean beganSuccessfully = false;
        if (!inLoginProcess) {
            beganSuccessfully = true;
            inLoginProcess = true;
        }
        return beganSuccessfully;
    }

    /**
     * Clears any existing session first, then requests a temporary credential, whose reply
     * continues the chain in TemporaryCredentialCallback.
     */
    final void requestSessionLogin() {
        SakashoLogin.clearSession(new ResponseCallback() {
            @Override
            public final void onSuccess(int httpStatusCode, HttpHeader[] headers, byte[] body) {
                new SakashoRequest().setApiPath("/v1/session/temporary_credential").sendRaw(new TemporaryCredentialCallback(LoginManager.this));
            }

            @Override
            public final void onFailure(int httpStatusCode, String sakashoErrorCode, byte[] message) {
                ResponseCallback delegate = LoginManager.this.takeDelegate();
                LoginManager.endLoginProcess();
                if (delegate != null) {
                    delegate.onFailure(httpStatusCode, sakashoErrorCode, message);
                }
            }

            @Override
            public final int getUserId() {
                return 0;
            }
        });
    }

}
