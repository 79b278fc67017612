/*
 * Robolectric tests that drive the core by bridge call names through GameHarness and check both
 * the JSON replies and the requests the local PlatformServer recorded. Each test starts a game
 * with GameHarness.start or startOnPlatform. finish then tears down the static system state and
 * the Mobage fields, so no test sees another's login or dialog outcome. The tests cover token
 * players, passphrase restore, per-game device values, session renewal and platform login,
 * including its refusals.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameHarness.call;
import static jp.obtarel.sakasho.core.GameHarness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.mobage.android.Mobage;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerSessionTest {
    @After
    public void finish() {
        // Runs after every test because the system, the Mobage user and the dialog outcome are
        // static; a test that set CANCEL or FAIL would otherwise leak into the next one.
        PlatformBridge.sakashoSystemFinish();
        Mobage.user = null;
        Mobage.dialogOutcome = Mobage.DialogOutcome.LOGIN;
    }

    /**
     * Passes the raw reply body as the assertion message, so a non-200 status shows the server's
     * error JSON before the parsed object is returned.
     */
    private static JSONObject ok(GameHarness.Result result) throws Exception {
        assertEquals(result.json, 200, result.status);
        return result.object();
    }

    /**
     * Walks the recorded requests from the end, so the most recent request to the path is
     * returned; if the session path was hit twice, the header checked comes from the later call.
     */
    private static PlatformServer.Request lastRequest(String path) throws Exception {
        List<PlatformServer.Request> requests = GameHarness.server().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        // Fails the test instead of returning null when the path was never requested.
        throw new AssertionError("No request to " + path);
    }

    @Test
    public void playerTokenSessionPassphraseAndLinkage() throws Exception {
        GameHarness.start(true, false);
        // A fresh device has no player yet, so is_created reads 0 before creation.
        assertEquals(0, ok(request("sakashoUserTokenGetPlayerStatus", "{}")).getInt("is_created"));
        int player = ok(request("sakashoUserTokenCreatePlayer", "{}")).getInt("player_id");
        assertEquals(GameHarness.GAME_ID, PlatformBridge.sakashoSystemGetConnectingGameId());
        // The device header holds Base64 (flags 0) of a UTF-8 JSON object; decoding it gives the
        // fields the session request carried.
        JSONObject device = new JSONObject(new String(Base64.decode(lastRequest("/v2/token/session").headers.get("X-Sakasho-Device-Data"), 0), "UTF-8"));
        assertEquals("A", device.getString("os"));
        assertEquals("sender-1", SakashoSystem.loadDeviceValue("sakasho_android_sender_id"));
        assertEquals(player, ok(request("sakashoUserTokenGetPlayerStatus", "{}")).getInt("player_id"));
        assertEquals(player, ok(request("sakashoUserTokenCreatePlayerSession", "{}")).getInt("player_id"));
        // Kept so the test can prove that a passphrase restore issues a different user token.
        String token = ok(request("sakashoUserTokenGetUserToken", "{\"gameId\":\"game1\"}")).getString("user_token");
        assertNotNull(ok(request("sakashoGameServerLinkageGetLinkagePlayerToken", "{}")).getString("player_token"));

        // Round trip: after the device login data is cleared, the passphrase must bring back the
        // same player id with a new token.
        String passphrase = ok(request("sakashoPassphraseGetPassphrase", "{}")).getString("passphrase");
        call("sakashoUserTokenClearDeviceLoginData", "{}");
        JSONObject restored = ok(request("sakashoUserTokenCreatePlayerFromPassphrase", "{\"passphrase\":\"" + passphrase + "\"}"));
        assertEquals(player, restored.getInt("player_id"));
        assertNotEquals(token, ok(request("sakashoUserTokenGetUserToken", "{\"gameId\":\"game1\"}")).getString("user_token"));

        // Linking a Facebook token and then creating a player from that token resolves to the same
        // player id.
        ok(request("sakashoFacebookLinkWithFacebook", "{\"accessToken\":\"fb-1\",\"isOverwritable\":false}"));
        assertEquals(player, ok(request("sakashoUserTokenCreatePlayerFromFacebookToken", "{\"accessToken\":\"fb-1\"}")).getInt("player_id"));
    }

    @Test
    public void activeGameAndDebugDeviceValuesAreKeptPerGame() throws Exception {
        GameHarness.start(true, false);
        // Setting the active game before creation makes the player request carry
        // X-Sakasho-Active-Gameid game2, and the connecting game id follows it.
        PlatformBridge.sakashoSystemSetActiveGameId("game2");
        ok(request("sakashoUserTokenCreatePlayer", "{}"));
        assertEquals("game2", lastRequest("/v1/token/player").headers.get("X-Sakasho-Active-Gameid"));
        assertEquals("game2", PlatformBridge.sakashoSystemGetConnectingGameId());
        // The device name and user token are stored per gameId: a value set for game4 is absent
        // for game3 and the reverse, and an absent value comes back as JSON null.
        call("sakashoUserTokenSetDeviceName", "{\"deviceName\":\"dev-a\",\"gameId\":\"game4\"}");
        call("sakashoUserTokenSetUserToken", "{\"userToken\":\"tok-b\",\"gameId\":\"game3\"}");
        assertEquals("dev-a", ok(request("sakashoUserTokenGetDeviceName", "{\"gameId\":\"game4\"}")).getString("device_name"));
        assertTrue(ok(request("sakashoUserTokenGetDeviceName", "{\"gameId\":\"game3\"}")).isNull("device_name"));
        assertEquals("tok-b", ok(request("sakashoUserTokenGetUserToken", "{\"gameId\":\"game3\"}")).getString("user_token"));
        assertTrue(ok(request("sakashoUserTokenGetUserToken", "{\"gameId\":\"game4\"}")).isNull("user_token"));
    }

    @Test
    public void expiredSessionIsRenewedAndTheCallSentOnce() throws Exception {
        GameHarness.start(false, false);
        ok(request("sakashoUserTokenCreatePlayer", "{}"));
        // Counts the requests so far, so that only the traffic caused by the passphrase call after
        // expiry is examined.
        int before = GameHarness.server().requests().size();
        GameHarness.server().expireSessions();
        ok(request("sakashoPassphraseGetPassphrase", "{}"));
        List<PlatformServer.Request> sent = GameHarness.server().requests().subList(before, GameHarness.server().requests().size());
        // Three requests follow the expiry: a session renewal at index 1, then a single passphrase
        // call at index 2; index 0 is not checked.
        assertEquals(3, sent.size());
        assertEquals("/v2/token/session", sent.get(1).path);
        assertEquals("/v2/passphrase", sent.get(2).path);
    }

    @Test
    public void platformLoginMakesASessionAndAChangedPlayerClosesIt() throws Exception {
        // Starts on the platform with user alice, so login goes through MakeSureLogin rather than
        // token creation.
        GameHarness.startOnPlatform("alice");
        int alice = ok(request("sakashoLoginMakeSureLogin", "{}")).getInt("player_id");
        assertEquals(alice, ok(request("sakashoLoginCreateSession", "{}")).getInt("player_id"));
        assertNotNull(ok(request("sakashoPassphraseGetPassphrase", "{}")).getString("passphrase"));

        // The logout dialog runs with empty callbacks. Switching Mobage.user to bob and expiring
        // the session then makes renewal meet another player, and the call fails with
        // PLAYER_SESSION_CLOSED.
        Mobage.showLogoutDialog(new Mobage.OnLogoutComplete() {
            public void onCancel() {
            }

            public void onSuccess() {
            }
        });
        Mobage.user = "bob";
        GameHarness.server().expireSessions();
        GameHarness.Result closed = request("sakashoPassphraseGetPassphrase", "{}");
        assertEquals("PLAYER_SESSION_CLOSED", closed.object().getString("error_code"));

        // Logout and invalidation still answer 200 after the session was closed.
        assertEquals(200, request("sakashoLoginTryToLogout", "{}").status);
        assertEquals(200, request("sakashoLoginInvalidateSession", "{}").status);
    }

    @Test
    public void loginBranches() throws Exception {
        GameHarness.start(false, false);
        // Without a platform start, MakeSureLogin reports NOT_SUPPORTED while invalidation still
        // succeeds; the system is finished before restarting on the platform.
        assertEquals("NOT_SUPPORTED", request("sakashoLoginMakeSureLogin", "{}").object().getString("error_code"));
        assertEquals(200, request("sakashoLoginInvalidateSession", "{}").status);
        PlatformBridge.sakashoSystemFinish();

        GameHarness.startOnPlatform("carol");
        // call returns only an id without waiting, so the first login is still running when the
        // second MakeSureLogin is refused with ANOTHER_PROCESS_IN_PROGRESS.
        int first = (Integer) call("sakashoLoginMakeSureLogin", "{}");
        assertEquals("ANOTHER_PROCESS_IN_PROGRESS", request("sakashoLoginMakeSureLogin", "{}").object().getString("error_code"));
        // A call made while the login runs is retried after it and answers.
        assertEquals(200, request("sakashoGameServerLinkageGetLinkagePlayerToken", "{}").status);
        // Collects the reply of the first login, which still completes with 200.
        assertEquals(200, GameHarness.await(first).status);
        request("sakashoLoginTryToLogout", "{}");
        // The dialog outcome steers the next login: CANCEL gives LOGIN_CANCELLED, and FAIL gives a
        // non-200 status.
        Mobage.dialogOutcome = Mobage.DialogOutcome.CANCEL;
        assertEquals("LOGIN_CANCELLED", request("sakashoLoginMakeSureLogin", "{}").object().getString("error_code"));
        Mobage.dialogOutcome = Mobage.DialogOutcome.FAIL;
        GameHarness.Result failed = request("sakashoLoginMakeSureLogin", "{}");
        assertFalse(failed.status == 200);
        // Token player creation is refused with MOBAGE_NOT_SUPPORTED on a platform start.
        assertEquals("MOBAGE_NOT_SUPPORTED", request("sakashoUserTokenCreatePlayer", "{}").object().getString("error_code"));
    }
}
