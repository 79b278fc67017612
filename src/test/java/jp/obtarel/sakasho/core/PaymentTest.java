package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameDataTest.error;
import static jp.obtarel.sakasho.core.GameDataTest.newPlayer;
import static jp.obtarel.sakasho.core.GameDataTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.mobage.android.Mobage;
import com.mobage.android.bank.Debit;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Buys one of product 1 paid in currency 2; the paid store tests expect it to bring balance
     * "200" to 100.
     */
    private static final String BUY_GEMS = "{\"productId\":1,\"quantity\":1,\"currencyId\":2}";

    /**
     * Runs after each test so the next test's start begins with the SDK finished and no platform
     * user set.
     */
    @After
    public void finish() {
        PlatformBridge.sakashoSystemFinish();
        Mobage.user = null;
    }

    /** A key pair whose public half the server's settings hand the game at session creation. */
    private static KeyPair gameKey() throws Exception {
        // The key pair is new on each call; its public half, Base64 without line breaks, goes into
        // the server's settings so that receipts signed with the private half match what the
        // session hands the game.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        GameHarness.server().data().getJSONObject("setting").put("android_game_base64_encoded_public_key",
                Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        return pair;
    }

    /**
     * Scans the recorded requests from newest to oldest, so the most recent match is returned; a
     * test fails if none matches.
     */
    private static PlatformServer.Request last(String method, String pathStart) throws Exception {
        List<PlatformServer.Request> requests = GameHarness.server().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).method.equals(method) && requests.get(i).path.startsWith(pathStart)) {
                return requests.get(i);
            }
        }
        throw new AssertionError("No " + method + " " + pathStart);
    }

    @Test
    public void productsBalancesAndLotBoxes() throws Exception {
        GameHarness.start(false, false);
        newPlayer();
        JSONArray products = ok("sakashoPaymentGetProducts", "{\"currencyId\":2,\"productType\":0,\"page\":1,\"ipp\":10}").getJSONArray("products");
        assertEquals("gem_pack_1", products.getJSONObject(0).getString("platform_product_id"));
        assertEquals(1, ok("sakashoPaymentGetProducts", "{\"currencyId\":100,\"label\":1,\"productType\":0,\"page\":1,\"ipp\":10}").getJSONArray("products").length());
        // Receiving inventory items 1 and 3 gives the player the 75 of currency 100 checked on the
        // next line.
        ok("sakashoInventoryReceiveVirtualCurrencyFromInventory", "{\"ids\":[1,3]}");
        assertEquals(75, ok("sakashoPaymentGetRemainingForCurrencyIds", "{\"ids\":[100]}").getJSONArray("balances").getJSONObject(0).getInt("balance"));
        assertEquals("Elixir", ok("sakashoPaymentGetLotBoxMaster", "{\"id\":1,\"round\":2}").getJSONArray("items").getJSONObject(0).getString("item"));
        assertEquals(1, ok("sakashoPaymentGetLotBoxForPlayer", "{\"id\":1}").getInt("round"));
        // The upgrade moves round 1 to 2, and the following get shows the server kept it.
        assertEquals(2, ok("sakashoPaymentUpgradeLotBoxForPlayer", "{\"id\":1}").getInt("round"));
        assertEquals(2, ok("sakashoPaymentGetLotBoxForPlayer", "{\"id\":1}").getInt("round"));
    }

    @Test
    public void virtualCurrencyPurchasesAndSavesInOneRequest() throws Exception {
        GameHarness.start(false, false);
        newPlayer();
        ok("sakashoInventoryReceiveVirtualCurrencyFromInventory", "{\"ids\":[1,3]}");
        // From 75, one product 2 costs 30 of currency 100, leaving 45; the save below leaves 15,
        // and the third try fails because 15 is less than 30.
        assertEquals(45, ok("sakashoPaymentPurchase", "{\"productId\":2,\"quantity\":1,\"currencyId\":100}").getJSONObject("balances").getInt("100"));
        // Counting requests first proves that the purchase and the save go to the server as one
        // request.
        int before = GameHarness.server().requests().size();
        JSONObject saved = ok("sakashoPaymentPurchaseAndSave", "{\"productId\":2,\"quantity\":1,\"currencyId\":100,\"names\":[\"bag\"],"
                + "\"playerData\":\"{\\\"bag\\\":{\\\"potions\\\":6}}\",\"replace\":true}");
        assertEquals(15, saved.getJSONObject("balances").getInt("100"));
        assertEquals(before + 1, GameHarness.server().requests().size());
        assertEquals(6, ok("sakashoPlayerDataLoadPlayerData", "{\"names\":[\"bag\"],\"withToken\":false}").getJSONObject("bag").getInt("potions"));
        assertEquals(2, ok("sakashoPaymentGetGroupedProductBoughtCount", "{\"groupKeys\":[2]}").getJSONArray("bought_quantities").getJSONObject(0).getInt("bought_quantity"));
        assertEquals("INSUFFICIENT_VIRTUAL_CURRENCY", error("sakashoPaymentPurchase", "{\"productId\":2,\"quantity\":1,\"currencyId\":100}"));
        // Without playerData the save cannot proceed and reports INVALID_JSON_DATA.
        assertEquals("INVALID_JSON_DATA", error("sakashoPaymentPurchaseAndSave", "{\"productId\":2,\"quantity\":1,\"currencyId\":100,\"names\":[\"bag\"],\"replace\":true}"));
    }

    @Test
    public void unpaidStorePurchaseIsCancelledOnTheServer() throws Exception {
        gameKey();
        GameHarness.start(false, false);
        newPlayer();
        // The store was not told to pay, so its dialog answers unpaid and the SDK reports the
        // purchase cancelled.
        assertEquals("PURCHASING_CANCELLED", error("sakashoPaymentPurchase", BUY_GEMS));
        // The server transaction is closed with action 0, and the device's saved transaction list
        // is left empty.
        assertEquals(0, new JSONObject(last("PUT", "/v2/payment/transaction/").body).getInt("action"));
        assertEquals("{\"transactions\":{}}", SakashoSystem.loadDeviceValue("SAKASHO_PAYMENT_TRANSACTION"));
    }

    @Test
    public void paidStorePurchaseSendsItsReceiptAndIsConsumed() throws Exception {
        KeyPair key = gameKey();
        GameHarness.start(false, false);
        newPlayer();
        // Makes the store's next purchase succeed, with its receipt signed by the game's private
        // key.
        GameHarness.store.payNextPurchase(key.getPrivate());
        JSONObject bought = ok("sakashoPaymentPurchase", BUY_GEMS);
        assertEquals(100, bought.getJSONObject("balances").getInt("200"));
        // The receipt travels as JSON text inside the request's iab object.
        JSONObject receipt = new JSONObject(new JSONObject(last("POST", "/v2/payment/transaction/").body).getJSONObject("iab").getString("receipt"));
        assertEquals("gem_pack_1", receipt.getString("productId"));
        // Consuming the purchase happens later on the main looper; take(-1) runs the looper and
        // the system's part without matching any callback, since ids start at 1, until the store
        // holds no owned purchases or 5 seconds pass.
        long start = System.currentTimeMillis();
        while (GameHarness.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size() > 0
                && System.currentTimeMillis() - start < 5000) {
            GameHarness.take(-1);
        }
        assertEquals(0, GameHarness.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void recoveryClosesAPaidPurchaseLeftBehind() throws Exception {
        KeyPair key = gameKey();
        GameHarness.start(false, false);
        newPlayer();
        // A session created while the setting holds an unusable key gives the game a key that does
        // not match the signer, so the paid purchase below fails and stays open.
        GameHarness.server().data().getJSONObject("setting").put("android_game_base64_encoded_public_key", "AAAA");
        ok("sakashoUserTokenCreatePlayerSession", "{}");
        GameHarness.server().data().getJSONObject("setting").put("android_game_base64_encoded_public_key",
                Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        GameHarness.store.payNextPurchase(key.getPrivate());
        assertEquals("STORE_SERVER_ERROR", error("sakashoPaymentPurchase", BUY_GEMS));

        // A new session fetches the real key, so the open purchase can now be recovered.
        ok("sakashoUserTokenCreatePlayerSession", "{}");
        JSONObject status = ok("sakashoPaymentGetPurchasingStatus", "{}");
        assertTrue(status.getBoolean("aborted_transaction_exists"));
        assertEquals(1, status.getJSONArray("recoverable_products").getJSONObject(0).getInt("product_id"));
        JSONObject recovered = ok("sakashoPaymentRunRecoveryProcess", "{}");
        assertEquals(100, recovered.getJSONArray("success").getJSONObject(0).getJSONObject("response").getJSONObject("balances").getInt("200"));
        // The recovery posts the transaction again with recovery set, and the second recover finds
        // nothing left.
        assertTrue(new JSONObject(last("POST", "/v2/payment/transaction/").body).getBoolean("recovery"));
        JSONObject none = ok("sakashoPaymentRecover", "{}");
        assertEquals(0, none.getJSONArray("success").length() + none.getJSONArray("error").length());
    }

    @Test
    public void bankPurchaseOnTheSignInPlatform() throws Exception {
        GameHarness.startOnPlatform("payer");
        ok("sakashoLoginMakeSureLogin", "{}");
        String buyCoins = "{\"productId\":3,\"quantity\":1,\"currencyId\":1}";
        // The bank's first transaction is unpaid and reports cancelled; payNextTransaction makes
        // the next one paid.
        assertEquals("PURCHASING_CANCELLED", error("sakashoPaymentPurchase", buyCoins));
        Debit.payNextTransaction();
        assertEquals(100, ok("sakashoPaymentPurchase", buyCoins).getJSONObject("balances").getInt("100"));
        // Store-billed products are refused while the SDK runs on the sign-in platform.
        assertEquals("NOT_SUPPORTED", error("sakashoPaymentPurchase", BUY_GEMS));
    }

    @Test
    public void purchaseRules() throws Exception {
        gameKey();
        GameHarness.start(false, false);
        newPlayer();
        // Product 4 exists but has no platform product id registered; product 99 does not exist.
        assertEquals("PLATFORM_PRODUCT_ID_NOT_REGISTERED", error("sakashoPaymentPurchase", "{\"productId\":4,\"quantity\":1,\"currencyId\":2}"));
        assertEquals("PRODUCT_NOT_FOUND", error("sakashoPaymentPurchase", "{\"productId\":99,\"quantity\":1,\"currencyId\":2}"));
        // The first purchase is left running without waiting, so a second purchase is refused
        // until it ends, here cancelled because nothing was paid.
        int first = (Integer) GameHarness.call("sakashoPaymentPurchase", BUY_GEMS);
        assertEquals("ANOTHER_PROCESS_IN_PROGRESS", error("sakashoPaymentPurchase", BUY_GEMS));
        assertEquals("PURCHASING_CANCELLED", GameHarness.await(first).object().getString("error_code"));

        // A key unrelated to the game's signs the receipt, so the purchase fails verification.
        GameHarness.store.payNextPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        assertEquals("STORE_SERVER_ERROR", error("sakashoPaymentPurchase", BUY_GEMS));

        // A fresh start then removes the billing service's resolution, so the SDK cannot bind the
        // store and reports STORE_SERVER_ERROR.
        PlatformBridge.sakashoSystemFinish();
        GameHarness.start(false, false);
        newPlayer();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        assertEquals("STORE_SERVER_ERROR", error("sakashoPaymentPurchase", BUY_GEMS));
        PlatformBridge.sakashoSystemFinish();
    }
}
