/*
 * Wraps two login bonus endpoints whose paths carry the bonus ids as a comma-joined list.
 * getStatus reads the status of the given bonuses. claim sends the same id list to the path
 * without the status suffix, using a different method code. Both report a rejected id array
 * through the delegate before any request is built.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class LoginBonusApi {

	public static void getStatus(int[] loginBonusIds, ResponseCallback delegate) {
	    try {
            Validator.requireNonEmptyInts(loginBonusIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/v1/").append("login_bonuses").append("/");

        // Ids are joined with commas, so {3, 7} gives /v1/login_bonuses/3,7/status.
        for (int i = 0; i < loginBonusIds.length; i++)
        {
            if (i > 0)
            {
                pathBuilder.append(',');
            }
            pathBuilder.append(loginBonusIds[i]);
        }
        pathBuilder.append("/").append("status");

        new SakashoRequest().setApiPath(pathBuilder.toString()).send(new CookedResponseDelegate(delegate));
	}

	public static void claim(int[] loginBonusIds, ResponseCallback delegate) {
	    try {
            Validator.requireNonEmptyInts(loginBonusIds);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(delegate, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/v1/").append("login_bonuses").append("/");

        for (int i = 0; i < loginBonusIds.length; i++)
        {
           if (i > 0)
           {
               pathBuilder.append(',');
           }
           pathBuilder.append(loginBonusIds[i]);
        }

        // The claim path has no /status suffix, so {3, 7} gives /v1/login_bonuses/3,7.
        new SakashoRequest().setApiPath(pathBuilder.toString()).setHttpMethod(1).send(new CookedResponseDelegate(delegate));
	}

}
