/*
 * Listens to SDK platform events and turns them into the next login step, but only after the
 * splash screen has completed once. loginStage records what the last event asked for: 1 means show
 * the login dialog, and 2 means start the server session chain. An event that arrives before the
 * splash completes is remembered and acted on when the splash completes. Cancel and error events
 * end the login and report to the taken delegate.
 */
package unnamed;

import com.mobage.android.Mobage;

import jp.obtarel.sakasho.core.SakashoSystem;

final class PlatformHandler implements Mobage.PlatformListener {
	
	private int loginStage;
	private boolean splashDone;
	final LoginManager manager;
	
	PlatformHandler(LoginManager loginManager) {
	      this.manager = loginManager;
	      this.splashDone = false;
	      this.loginStage = 0;
    }

	@Override
	public final void onLoginCancel() {
		ResponseCallback delegate = this.manager.takeDelegate();
		LoginManager.endLoginProcess();
		ErrorResponder.respondWithError(delegate, SakashoErrorCode.LOGIN_CANCELLED, null);
	}

	@Override
	public final void onLoginComplete(String credentials) {
        this.loginStage = 2;
        advance();
	}

	@Override
	public final void onLoginError(com.mobage.android.Error err) {
        ResponseCallback delegate = this.manager.takeDelegate();
        LoginManager.endLoginProcess();
        SdkErrorResponder.respondWithSdkError(delegate, err);
	}

	@Override
	public final void onLoginRequired() {
        this.loginStage = 1;
        advance();
	}

	@Override
	public final void onSplashComplete() {
        Mobage.hideSplashScreen();
        // Only the first splash completion advances; later ones just hide the splash again.
        if (!this.splashDone) {
            this.splashDone = true;
            advance();
        }
	}

	private void advance() {
        if (this.splashDone) {
            if (this.loginStage == 1) {
                SakashoSystem.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        Mobage.showLoginDialog();
                    }
                });
            } else if (this.loginStage == 2) {
                this.manager.requestSessionLogin();
            }
        }
	}

}
