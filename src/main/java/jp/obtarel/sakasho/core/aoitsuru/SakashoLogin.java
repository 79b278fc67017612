/*
 * Static login, logout and session calls that forward to LoginManager only when
 * SakashoSystem.dependsOnMobage() is true. Otherwise each such call answers its listener with
 * NOT_SUPPORTED, and isAvailable reports true. login, tryLogin and loginQuietly share doLogin and
 * differ only in the relogin and user-action flags and in how a false result is handled.
 */
package jp.obtarel.sakasho.core.aoitsuru;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import unnamed.SakashoErrorCode;
import unnamed.ErrorResponder;
import unnamed.HttpHeader;
import unnamed.LoginManager;
import unnamed.ResponseCallback;
import unnamed.StringCodec;

public class SakashoLogin {
  static {
    try {
      // If the native library is missing, the error is swallowed here, so the failure only shows
      // later as an UnsatisfiedLinkError when updateSessionId is called.
      System.loadLibrary("sakasho");
    } catch (UnsatisfiedLinkError e) {
    }
  }

  private SakashoLogin() {}

  public static boolean isAvailable() {
    return SakashoSystem.dependsOnMobage() ? LoginManager.init() : true;
  }

  public static void attachPlatformListener() {
    if (SakashoSystem.dependsOnMobage()) {
      LoginManager.attachPlatformListener();
    }
  }

  public static void login(ResponseCallback listener) {
    // A false result from LoginManager.login reaches the listener as ANOTHER_PROCESS_IN_PROGRESS;
    // tryLogin returns that result to its caller instead.
    if (!doLogin(listener, false, true)) {
      ErrorResponder.respondWithError(listener, SakashoErrorCode.ANOTHER_PROCESS_IN_PROGRESS, null);
    }
  }

  public static boolean tryLogin(ResponseCallback listener, boolean isRelogin) {
    return doLogin(listener, isRelogin, true);
  }

  private static boolean doLogin(ResponseCallback listener, boolean isRelogin, boolean isUserAction) {
    if (!SakashoSystem.dependsOnMobage()) {
      ErrorResponder.respondWithError(listener, SakashoErrorCode.NOT_SUPPORTED, null);
      // Returns true after answering NOT_SUPPORTED, so login does not send a second error to the
      // same listener.
      return true;
    }
    return LoginManager.login(listener, isRelogin, isUserAction);
  }

  public static void checkLogin(ResponseCallback listener) {
    if (!SakashoSystem.dependsOnMobage()) {
      ErrorResponder.respondWithError(listener, SakashoErrorCode.NOT_SUPPORTED, null);
    } else {
      LoginManager.loginFallback(listener);
    }
  }

  public static void loginQuietly(ResponseCallback listener) {
    doLogin(listener, false, false);
  }

  public static void requestLogout(ResponseCallback listener) {
    if (!SakashoSystem.dependsOnMobage()) {
      ErrorResponder.respondWithError(listener, SakashoErrorCode.NOT_SUPPORTED, null);
    } else {
      LoginManager.logout(listener);
    }
  }

  public static void clearSession(ResponseCallback listener) {
    SakashoRequest.clearSession();
    SakashoSystem.setFinalGameId(null);
    // A null listener is allowed; otherwise it gets status 200, no headers and an empty JSON body
    // without any server call.
    if (listener != null) {
      listener.onSuccess(200, new HttpHeader[0], StringCodec.EMPTY_JSON_BYTES);
    }
  }

  public static boolean isInLoginProcess() {
    return LoginManager.isInLoginProcess();
  }

  public static native void updateSessionId(String contactId);
}
