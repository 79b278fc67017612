/*
 * Requests a passphrase from the server's v2 endpoint with no body and hands the reply, through
 * the cooked-response wrapper, to the caller's delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PassphraseApi {

	private PassphraseApi() {
		
	}
	
	public static void requestPassphrase(ResponseCallback delegate) {
		new SakashoRequest()
        .setApiPath("/v2/passphrase")
        .setHttpMethod(1)
        .send(new CookedResponseDelegate(delegate));
	}
}
