/*
 * Requests a player token for game server linkage by sending a request with no body to
 * /v1/game_server_linkage/player_token. The class cannot be instantiated, and the response goes to
 * the callback through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class GameServerLinkageApi {
    private GameServerLinkageApi() {
    }

    public static void getPlayerToken(ResponseCallback callback) {
        final StringBuilder path = new StringBuilder()
                .append("/v1/game_server_linkage")
                .append("/player_token");

        (new SakashoRequest())
                .setApiPath(path.toString())
                .setHttpMethod(1)
                .send(new CookedResponseDelegate(callback));
    }
}
