/*
 * Robolectric tests of system start and finish, call cancelling, master data, error replies,
 * response caching and undecodable bodies. Each test starts its own game through GameHarness, and
 * finish tears the system down after it. Requests go to the local PlatformServer; only the last
 * test points the API URL at its own HTTPS server. lastRequest reads the newest recorded request
 * to check headers.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameHarness.await;
import static jp.obtarel.sakasho.core.GameHarness.call;
import static jp.obtarel.sakasho.core.GameHarness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.delegate.PlatformDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SystemAndMasterTest {
    @After
    public void finish() {
        PlatformBridge.sakashoSystemFinish();
    }

    /**
     * Returns the most recent request regardless of path, so it must be read right after the call
     * it checks.
     */
    private static PlatformServer.Request lastRequest() throws Exception {
        List<PlatformServer.Request> requests = GameHarness.server().requests();
        return requests.get(requests.size() - 1);
    }

    @Test
    public void startSendsGameHeadersMigratesPrefsAndFinishClearsState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An entry written to the unsuffixed preference file before start must be moved into the
        // per-game file sakasho_pref_game1, leaving the old file empty.
        app.getSharedPreferences("sakasho_pref", Context.MODE_PRIVATE).edit().putString("old", "v").commit();
        GameHarness.start(true, false);
        assertEquals("v", app.getSharedPreferences("sakasho_pref_game1", Context.MODE_PRIVATE).getString("old", null));
        assertTrue(app.getSharedPreferences("sakasho_pref", Context.MODE_PRIVATE).getAll().isEmpty());

        assertEquals(200, request("sakashoMasterGroupGetMasterGroups", "{}").status);
        PlatformServer.Request sent = lastRequest();
        // Every API request carries the game id, a User-Agent with the SDK prefix and the UIID
        // from the device info.
        assertEquals("game1", sent.headers.get("X-Sakasho-Gameid"));
        assertTrue(sent.headers.get("User-Agent").startsWith("SakashoClient/Android-Unity/SDK:1.0/Client:"));
        assertEquals(SakashoSystem.getDeviceInfo().getString("uiid"), sent.headers.get("X-Sakasho-UIID"));

        // Finishing clears the activity and the connecting game id.
        PlatformBridge.sakashoSystemFinish();
        assertNull(SakashoSystem.getActivity());
        assertNull(PlatformBridge.sakashoSystemGetConnectingGameId());
    }

    @Test
    public void cancelledCallNeverReachesTheGame() throws Exception {
        GameHarness.start(false, false);
        int cancelled = 9000;
        // The call with callback id 9000 is cancelled by the handle it returns. A normal call to
        // the same API still answers 200, and polling take for 500 ms proves that no result for id
        // 9000 arrives.
        PlatformBridge.sakashoSystemCancelAPICall(PlatformBridge.sakashoMasterGroupGetMasterGroups(cancelled, "{}"));
        assertEquals(200, request("sakashoMasterGroupGetMasterGroups", "{}").status);
        long until = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < until) {
            assertNull(GameHarness.take(cancelled));
        }
    }

    @Test
    public void masterDataComesFromTheServersTables() throws Exception {
        GameHarness.start(false, false);
        // Values come from the server's tables: the second stage is Cave, item 2 is Ether and item
        // 3 costs 900.
        JSONObject masters = request("sakashoMasterGetMasters", "{\"names\":[\"items\",\"stages\"]}").object().getJSONObject("masters");
        assertEquals("Cave", masters.getJSONObject("stages").getJSONArray("data").getJSONObject(1).getString("name"));
        assertEquals("Ether", request("sakashoMasterGetMasterRecord", "{\"name\":\"items\",\"id\":2}").object().getString("name"));
        assertEquals(900, request("sakashoMasterGetMasterRecords", "{\"name\":\"items\",\"ids\":[3]}").object()
                .getJSONArray("records").getJSONObject(0).getInt("price"));
        // The glob item* with onlyPermitted set matches two masters.
        JSONObject globbed = request("sakashoMasterGetMastersWithGlob", "{\"query\":\"item*\",\"onlyPermitted\":true}").object().getJSONObject("masters");
        assertEquals(2, globbed.length());
        assertEquals("Summer event", request("sakashoMasterGetDistributionSchedulesInternal", "{\"label\":2}").object()
                .getJSONArray("schedules").getJSONObject(0).getString("name"));
        assertEquals(2, request("sakashoMasterGroupGetMasterGroups", "{}").object().getJSONArray("master_groups").length());
        assertEquals("event_summer", request("sakashoMasterGroupGetMasterGroupRecords", "{\"masterGroupNames\":[\"event_summer\"]}")
                .object().getJSONArray("master_groups").getJSONObject(0).getString("name"));
    }

    @Test
    public void errorsReachTheGameWithStatusAndName() throws Exception {
        GameHarness.start(false, false);
        // A missing record comes back as status 404 with RECORD_NOT_FOUND.
        GameHarness.Result notFound = request("sakashoMasterGetMasterRecord", "{\"name\":\"items\",\"id\":99}");
        assertEquals(404, notFound.status);
        assertEquals("RECORD_NOT_FOUND", notFound.object().getString("error_code"));

        // Missing arguments give status 600 with an Invalid JSON message, and an empty master name
        // gives 602. The request count is unchanged, so both are refused before any HTTP request
        // is sent.
        int before = GameHarness.server().requests().size();
        GameHarness.Result badArgs = request("sakashoMasterGetMasterRecord", "{}");
        assertEquals(600, badArgs.status);
        assertEquals("System error: Invalid JSON", badArgs.object().getJSONObject("error_detail").getString("message"));
        assertEquals(602, request("sakashoMasterGetMasters", "{\"names\":[\"\"]}").status);
        assertEquals(before, GameHarness.server().requests().size());
    }

    @Test
    public void repeatedCachedCallIsAnsweredWithoutASecondRequest() throws Exception {
        GameHarness.start(false, false);
        String first = request("sakashoNgWordsGetNgWords", "{}").json;
        int before = GameHarness.server().requests().size();
        // The repeated NG-words call returns the identical body without a new request, so it was
        // answered from the cache.
        assertEquals(first, request("sakashoNgWordsGetNgWords", "{}").json);
        assertEquals(before, GameHarness.server().requests().size());
        // A request with the same cache key but caching disabled does reach the server (count plus
        // one). PlatformDelegate with id 9001 behind CookedResponseDelegate delivers its reply to
        // await(9001).
        new SakashoRequest().setApiPath("/v1/ng_words").enableCache(false).setCacheKey("ngwords").send(new CookedResponseDelegate(new PlatformDelegate(9001, 9001)));
        assertEquals(first, await(9001).json);
        assertEquals(before + 1, GameHarness.server().requests().size());
    }

    @Test
    public void bodyTheLibraryCannotDecodeIsANetworkError() throws Exception {
        char[] password = "changeit".toCharArray();
        // The HTTPS server uses the PKCS12 keystore named by the sakasho.stub.keystore property;
        // port 0 lets the system pick a free port.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(System.getProperty("sakasho.stub.keystore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer plain = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path answers 200 with an HTML body that is not JSON.
        plain.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            GameHarness.configure(false, false);
            // Points API URL 0 at this server before initializing directly with a fresh activity,
            // so the call reaches the HTML server.
            System.setProperty("sakasho.api.url.0", "https://127.0.0.1:" + plain.getAddress().getPort());
            PlatformBridge.sakashoSystemInitialize(
                    org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                    "Unity", "1.0", 0, GameHarness.GAME_ID, GameHarness.COMMON_KEY);
            GameHarness.Result result = await((Integer) call("sakashoMasterGroupGetMasterGroups", "{}"));
            // Despite the 200 status, the body cannot be decoded and is reported as NETWORK_ERROR.
            assertEquals("NETWORK_ERROR", result.object().getString("error_code"));
        } finally {
            // The server is stopped with no delay even when an assertion fails.
            plain.stop(0);
        }
    }
}
