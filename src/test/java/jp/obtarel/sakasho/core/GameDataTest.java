/*
 * Tests player data calls: information, campaigns, saved data, inventories, assets, login bonuses,
 * friends, invite codes, message queues, counters, blacklists, account linking and argument rules.
 * It also provides the ok, error, newPlayer and switchTo helpers that GameData2Test and AdTest
 * import. Each test starts a fresh harness and creates players with newPlayer. Tests with two
 * players move between them with switchTo, which logs in again from a passphrase, so calls act as
 * the player created or switched to last. ok fails the test unless the answer's status is 200,
 * while error only reads the error_code field.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameHarness.call;
import static jp.obtarel.sakasho.core.GameHarness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Before
    public void start() throws Exception {
        GameHarness.start(false, false);
    }

    @After
    public void finish() {
        PlatformBridge.sakashoSystemFinish();
    }

    /**
     * The assertion message carries the call name and raw JSON, so a failing call shows the
     * server's answer.
     */
    static JSONObject ok(String name, String args) throws Exception {
        GameHarness.Result result = request(name, args);
        assertEquals(name + " " + result.json, 200, result.status);
        return result.object();
    }

    /**
     * The status is not checked; an answer without an error_code field makes getString throw a
     * JSONException.
     */
    static String error(String name, String args) throws Exception {
        return request(name, args).object().getString("error_code");
    }

    /** A new player on this device; returns its id and a passphrase to come back to it. */
    static String[] newPlayer() throws Exception {
        // The answer to clearing the login data is not checked; only the create and passphrase
        // calls go through ok.
        call("sakashoUserTokenClearDeviceLoginData", "{}");
        int id = ok("sakashoUserTokenCreatePlayer", "{}").getInt("player_id");
        return new String[] {String.valueOf(id), ok("sakashoPassphraseGetPassphrase", "{}").getString("passphrase")};
    }

    static void switchTo(String[] player) throws Exception {
        call("sakashoUserTokenClearDeviceLoginData", "{}");
        ok("sakashoUserTokenCreatePlayerFromPassphrase", "{\"passphrase\":\"" + player[1] + "\"}");
        // Reads the passphrase again after logging in and writes it back into the caller's array,
        // so the next switchTo for this player uses the latest one.
        player[1] = ok("sakashoPassphraseGetPassphrase", "{}").getString("passphrase");
    }

    @Test
    public void informationAndCampaigns() throws Exception {
        newPlayer();
        // Page 2 with ipp 2 starts at the third item, which must be Spring event.
        JSONObject page = ok("sakashoInformationGetInformation", "{\"page\":2,\"ipp\":2}");
        assertEquals("Spring event", page.getJSONArray("information").getJSONObject(0).getString("title"));
        assertEquals("New stage", ok("sakashoInformationGetInformationRecord", "{\"id\":2}").getString("title"));
        assertEquals(2, ok("sakashoCampaignGetCampaigns", "{\"page\":1,\"ipp\":10}").getJSONArray("campaigns").length());
        assertEquals("summer", ok("sakashoCampaignGetCampaignRecord", "{\"id\":2}").getString("name"));
        assertEquals(1, ok("sakashoCampaignGetCampaignRecordsFromNames", "{\"campaignNames\":[\"welcome\"]}").getJSONArray("campaigns")
                .getJSONObject(0).getInt("id"));
        String use = "{\"id\":1,\"serialCode\":\"WELCOME-2\",\"serialCodeGroupId\":7}";
        assertEquals(7, ok("sakashoCampaignUseCampaignSerialCode", use).getInt("serial_code_group_id"));
        // Using the same serial code a second time is refused.
        assertEquals("SERIAL_CODE_ALREADY_USED", error("sakashoCampaignUseCampaignSerialCode", use));
    }

    @Test
    public void playerDataSavedLoadedSearchedAndDeleted() throws Exception {
        String me = newPlayer()[0];
        // replace true writes the whole profile. The second save, with replace false, sends only
        // level. The load then shows the name kept and level 6, so the two saves are merged.
        ok("sakashoPlayerDataSavePlayerData", "{\"names\":[\"profile\"],\"playerData\":\"{\\\"profile\\\":{\\\"name\\\":\\\"Alice\\\",\\\"level\\\":5}}\",\"replace\":true}");
        ok("sakashoPlayerDataSavePlayerData", "{\"names\":[\"profile\"],\"playerData\":\"{\\\"profile\\\":{\\\"level\\\":6}}\",\"replace\":false}");
        JSONObject loaded = ok("sakashoPlayerDataLoadPlayerData", "{\"names\":[\"profile\"],\"withToken\":true}");
        assertEquals("Alice", loaded.getJSONObject("profile").getString("name"));
        assertEquals(6, loaded.getJSONObject("profile").getInt("level"));
        // withToken true adds a token field to the loaded data.
        assertTrue(loaded.has("token"));
        // A search for level 6 to 9 finds this player, whose level is 6.
        JSONArray found = ok("sakashoPlayerDataSearchForPlayer", "{\"key\":\"level\",\"numberFrom\":6,\"numberTo\":9,\"names\":[\"profile\"],\"onlyFriends\":false,\"excludeAccountBan\":false,\"order\":0,\"page\":1,\"ipp\":50}")
                .getJSONArray("players");
        assertTrue(found.toString().contains("\"player_id\":" + me));
        assertEquals("Alice", ok("sakashoPlayerDataGetPlayerData", "{\"ids\":[" + me + "],\"names\":[\"profile\"]}")
                .getJSONArray("players").getJSONObject(0).getJSONObject("profile").getString("name"));
        ok("sakashoPlayerDataDeletePlayerData", "{\"names\":[\"profile\"]}");
        // After deletion, isNull reports the profile as null or absent.
        assertTrue(ok("sakashoPlayerDataLoadPlayerData", "{\"names\":[\"profile\"],\"withToken\":false}").isNull("profile"));
    }

    @Test
    public void inventoriesAreReadWithoutReceivingAndReceivedIntoBalances() throws Exception {
        newPlayer();
        // Three items are unreceived at start, and reading record 1 does not mark it received.
        assertEquals(3, ok("sakashoInventoryGetInventories", "{\"page\":1,\"ipp\":10,\"onlyUnreceived\":true,\"type\":-1}").getJSONArray("inventories").length());
        assertFalse(ok("sakashoInventoryGetInventoryRecords", "{\"ids\":[1]}").getJSONArray("inventories").getJSONObject(0).optBoolean("received"));
        // Receiving items 1 and 3 is expected to leave 75 under balance key "100" and 3 - 2 = 1
        // item unreceived.
        assertEquals(75, ok("sakashoInventoryReceiveVirtualCurrencyFromInventory", "{\"ids\":[1,3]}")
                .getJSONObject("virtual_currency_balances").getInt("100"));
        assertEquals(1, ok("sakashoInventoryGetInventories", "{\"page\":1,\"ipp\":10,\"onlyUnreceived\":true,\"type\":-1}").getJSONArray("inventories").length());
    }

    @Test
    public void assetListAndItsDifferenceFromTheDevicesList() throws Exception {
        assertEquals(3, ok("sakashoAssetGetAssetList", "{\"name\":\"v2\"}").getJSONArray("files").length());
        // The device's list is JSON text inside a JSON string, so its quotes are escaped twice.
        String current = "{\\\"files\\\":[{\\\"file\\\":\\\"a.png\\\",\\\"hash_value\\\":\\\"h1\\\"},{\\\"file\\\":\\\"b.png\\\",\\\"hash_value\\\":\\\"h2\\\"},"
                + "{\\\"file\\\":\\\"d.png\\\",\\\"hash_value\\\":\\\"h4\\\"}]}";
        // Against the server's v2 list, two files come back in files, and d.png from the device's
        // list comes back as removed.
        JSONObject diff = ok("sakashoAssetGetAssetListDifference", "{\"name\":\"v2\",\"currentAssetList\":\"" + current + "\"}");
        assertEquals(2, diff.getJSONArray("files").length());
        assertEquals("d.png", diff.getJSONArray("removed_files").getJSONObject(0).getString("file"));
    }

    @Test
    public void loginBonusesCountEachLogin() throws Exception {
        newPlayer();
        assertEquals(2, ok("sakashoLoginBonusGetLoginBonuses", "{\"page\":1,\"ipp\":10}").getJSONArray("login_bonuses").length());
        // The first increment names no ids; the second names only bonus 1. The assertions expect
        // bonus 1 at a count of 2 and the second status entry at 1, so the first increment counted
        // for both.
        ok("sakashoLoginBonusIncrementLoginCount", "{}");
        JSONObject daily = ok("sakashoLoginBonusIncrementLoginCountIntArray", "{\"ids\":[1]}").getJSONArray("login_bonuses").getJSONObject(0);
        assertEquals("Ether", daily.getJSONObject("prize").getString("item"));
        assertEquals(1, ok("sakashoLoginBonusGetLoginBonusStatuses", "{\"ids\":[1,2]}").getJSONArray("login_bonuses").getJSONObject(1).getInt("login_count"));
        assertEquals(2, ok("sakashoLoginBonusGetLoginBonusRecord", "{\"id\":1,\"allPrizes\":true,\"page\":1,\"ipp\":10}").getInt("login_count"));
    }

    @Test
    public void friendsRequestsLimitsAndFavorites() throws Exception {
        // Both players are created on this device; bob, made last, is the one acting until the
        // first switchTo.
        String[] alice = newPlayer();
        String[] bob = newPlayer();
        ok("sakashoFriendSendFriendRequest", "{\"id\":" + alice[0] + ",\"autoAcception\":false}");
        assertEquals(alice[0], ok("sakashoFriendGetSentRequests", "{\"page\":1,\"ipp\":10}").getJSONArray("friend_requests").getJSONObject(0).getString("player_id"));
        switchTo(alice);
        assertEquals(bob[0], ok("sakashoFriendGetReceivedRequests", "{\"page\":1,\"ipp\":10}").getJSONArray("friend_requests").getJSONObject(0).getString("player_id"));
        ok("sakashoFriendAcceptFriendRequest", "{\"id\":" + bob[0] + "}");
        ok("sakashoFriendSetFriendsFavoriteValue", "{\"playerIds\":[" + bob[0] + "],\"favorite\":1}");
        assertEquals(1, ok("sakashoFriendGetFriends", "{\"page\":1,\"ipp\":10}").getJSONArray("friends").getJSONObject(0).getInt("favorite"));
        // The plain setter gives 10; the AndSave variant sets 20 and saves profile data in the
        // same call.
        ok("sakashoFriendSetFriendsLimit", "{\"friendLimit\":10}");
        assertEquals(10, ok("sakashoFriendGetFriendsLimit", "{}").getInt("friend_limit"));
        JSONObject saved = ok("sakashoFriendSetFriendsLimitAndSave", "{\"names\":[\"profile\"],\"playerData\":\"{\\\"profile\\\":{\\\"mood\\\":\\\"ok\\\"}}\",\"replace\":true,\"limit\":20}");
        assertEquals(20, saved.getInt("friend_limit"));
        ok("sakashoFriendDeleteFriend", "{\"id\":" + bob[0] + "}");
        // Deleting the only friend leaves the list empty.
        assertEquals(0, ok("sakashoFriendGetFriends", "{\"page\":1,\"ipp\":10}").getJSONArray("friends").length());

        switchTo(bob);
        ok("sakashoFriendSendFriendRequest", "{\"id\":" + alice[0] + ",\"autoAcception\":false}");
        // The request is withdrawn, then sent again so alice has one to block.
        ok("sakashoFriendDeleteFriendRequest", "{\"id\":" + alice[0] + "}");
        ok("sakashoFriendSendFriendRequest", "{\"id\":" + alice[0] + ",\"autoAcception\":false}");
        switchTo(alice);
        ok("sakashoFriendBlockFriendRequest", "{\"id\":" + bob[0] + "}");
        assertEquals(1, ok("sakashoFriendGetBlockedRequests", "{\"page\":1,\"ipp\":10}").getJSONArray("friend_requests").length());
        ok("sakashoFriendUnblockFriendRequest", "{\"id\":" + bob[0] + "}");
        // After the unblock, refusing bob is expected to fail with FRIEND_REQUEST_NOT_FOUND, so no
        // pending request is left.
        assertEquals("FRIEND_REQUEST_NOT_FOUND", error("sakashoFriendRefuseFriendRequest", "{\"id\":" + bob[0] + "}"));
        switchTo(bob);
        ok("sakashoFriendSendFriendRequest", "{\"id\":" + alice[0] + ",\"autoAcception\":false}");
        switchTo(alice);
        // The bulk refusal clears a fresh request, leaving no received requests.
        ok("sakashoFriendRefuseFriendsRequest", "{\"player_ids\":[" + bob[0] + "]}");
        assertEquals(0, ok("sakashoFriendGetReceivedRequests", "{\"page\":1,\"ipp\":10}").getJSONArray("friend_requests").length());
    }

    @Test
    public void inviteCodesAndMessageQueues() throws Exception {
        String[] alice = newPlayer();
        String code = ok("sakashoInviteCodeGetInviteCode", "{}").getString("invite_code");
        String[] bob = newPlayer();
        // Bob, acting after his newPlayer, uses alice's code, and the answer names alice as the
        // inviter.
        assertEquals(alice[0], ok("sakashoInviteCodeUseInviteCode", "{\"inviteCode\":\"" + code + "\"}").getString("inviter_player_id"));
        ok("sakashoMessageQueueSendMessageQueues", "{\"playerIds\":[" + alice[0] + "],\"message\":\"{\\\"gift\\\":1}\",\"label\":3,\"serverDeleteFlag\":false}");
        // The AndSave variant also saves bob's own data, which is read back before switching to
        // alice.
        ok("sakashoMessageQueueSendMessageQueuesAndSave", "{\"playerIds\":[" + alice[0] + "],\"message\":\"{\\\"gift\\\":2}\",\"serverDeleteFlag\":false,"
                + "\"names\":[\"sent\"],\"playerSaveData\":\"{\\\"sent\\\":{\\\"count\\\":2}}\"}");
        assertEquals(2, ok("sakashoPlayerDataLoadPlayerData", "{\"names\":[\"sent\"],\"withToken\":false}").getJSONObject("sent").getInt("count"));
        switchTo(alice);
        JSONArray queue = ok("sakashoMessageQueueGetMessageQueues", "{\"ipp\":10}").getJSONArray("message_queues");
        assertEquals(2, queue.length());
        // Alice holds both messages, and only the first carries label 3.
        assertEquals(1, ok("sakashoMessageQueueGetMessageQueues", "{\"label\":3,\"ipp\":10}").getJSONArray("message_queues").length());
        // One message is deleted with a save and one without. The queue ends empty and the save is
        // kept.
        ok("sakashoMessageQueueDeleteMessageQueuesAndSave", "{\"ids\":[" + queue.getJSONObject(0).getInt("id") + "],\"names\":[\"gifts\"],"
                + "\"playerSaveData\":\"{\\\"gifts\\\":{\\\"got\\\":1}}\"}");
        ok("sakashoMessageQueueDeleteMessageQueues", "{\"ids\":[" + queue.getJSONObject(1).getInt("id") + "]}");
        assertEquals(0, ok("sakashoMessageQueueGetMessageQueues", "{\"ipp\":10}").getJSONArray("message_queues").length());
        assertEquals(1, ok("sakashoPlayerDataLoadPlayerData", "{\"names\":[\"gifts\"],\"withToken\":false}").getJSONObject("gifts").getInt("got"));
    }

    @Test
    public void countersAndBlacklistAcrossPlayers() throws Exception {
        String[] alice = newPlayer();
        String[] bob = newPlayer();
        assertEquals(2, ok("sakashoPlayerCounterGetPlayerCounterMasters", "{\"label\":1,\"page\":1,\"ipp\":10}").getJSONArray("player_counter_masters").length());
        // Deltas of 2 and then 1 give alice a count of 3; bob got no updates and reads 0.
        ok("sakashoPlayerCounterUpdatePlayerCounter", "{\"playerCounterMasterName\":\"wins\",\"playerId\":" + alice[0] + ",\"countDelta\":2}");
        ok("sakashoPlayerCounterUpdatePlayerCounters", "{\"playerCounterInfo\":[{\"playerId\":" + alice[0] + ",\"playerCounterMasterName\":\"wins\",\"countDelta\":1}]}");
        assertEquals(3, ok("sakashoPlayerCounterGetPlayerCounters", "{\"playerCounterMasterName\":\"wins\",\"playerIds\":[" + alice[0] + "]}")
                .getJSONArray("counters").getJSONObject(0).getInt("count"));
        assertEquals(0, ok("sakashoPlayerCounterGetPlayersCounters", "{\"criteria\":[{\"playerId\":" + bob[0] + ",\"playerCounterMasterNames\":[\"wins\"]}]}")
                .getJSONArray("counters").getJSONObject(0).getInt("count"));

        // Bob blacklists alice; from alice's side, IsOnBlacklistOf for bob must be true.
        ok("sakashoPlayerBlacklistAddToBlacklist", "{\"playerIds\":[" + alice[0] + "]}");
        assertTrue(ok("sakashoPlayerBlacklistIsBlacklisted", "{\"playerId\":" + alice[0] + "}").getBoolean("blacklisted"));
        assertEquals(1, ok("sakashoPlayerBlacklistGetBlacklist", "{\"page\":1,\"ipp\":10}").getJSONArray("player_blacklist").length());
        switchTo(alice);
        assertTrue(ok("sakashoPlayerBlacklistIsOnBlacklistOf", "{\"playerId\":" + bob[0] + "}").getBoolean("blacklisted"));
        switchTo(bob);
        ok("sakashoPlayerBlacklistRemoveFromBlacklist", "{\"playerIds\":[" + alice[0] + "]}");
        assertFalse(ok("sakashoPlayerBlacklistIsBlacklisted", "{\"playerId\":" + alice[0] + "}").getBoolean("blacklisted"));
    }

    @Test
    public void facebookLinkStatusAndUnlink() throws Exception {
        newPlayer();
        ok("sakashoFacebookLinkWithFacebook", "{\"accessToken\":\"fb-token\",\"isOverwritable\":true}");
        assertTrue(ok("sakashoFacebookGetFacebookLinkageStatus", "{}").getBoolean("linked"));
        ok("sakashoFacebookUnlinkFacebook", "{}");
        assertFalse(ok("sakashoFacebookGetFacebookLinkageStatus", "{}").getBoolean("linked"));
    }

    @Test
    public void rulesTheCallsRestOn() throws Exception {
        newPlayer();
        int before = GameHarness.server().requests().size();
        // Builds the ids 1 to 31, a list of 31 players that the blacklist call refuses.
        StringBuilder ids = new StringBuilder("1");
        for (int i = 2; i <= 31; i++) {
            ids.append(',').append(i);
        }
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoPlayerBlacklistAddToBlacklist", "{\"playerIds\":[" + ids + "]}"));
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoCampaignGetCampaignRecordsFromNames", "{\"campaignNames\":[]}"));
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoInventoryGetInventoryRecords", "{\"ids\":[]}"));
        // The three refusals above send nothing; the asset check after this line is outside that
        // count.
        assertEquals(before, GameHarness.server().requests().size());
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoAssetGetAssetListDifference", "{\"name\":\"v2\"}"));

        // Linking twice with the same token sends one request, because the second link adds none.
        // After that, the unlink and the next link send one each, hence linked + 2.
        String link = "{\"accessToken\":\"fb-cached\",\"isOverwritable\":true}";
        ok("sakashoFacebookLinkWithFacebook", link);
        int linked = GameHarness.server().requests().size();
        ok("sakashoFacebookLinkWithFacebook", link);
        assertEquals(linked, GameHarness.server().requests().size());
        ok("sakashoFacebookUnlinkFacebook", "{}");
        ok("sakashoFacebookLinkWithFacebook", link);
        assertEquals(linked + 2, GameHarness.server().requests().size());

        // Restarts the harness with its second flag set, under which the same inventory call is
        // refused as unsupported; @After finishes this second session.
        PlatformBridge.sakashoSystemFinish();
        GameHarness.start(false, true);
        assertEquals("UNSUPPORTED_ON_MOBAGE", error("sakashoInventoryReceiveVirtualCurrencyFromInventory", "{\"ids\":[1]}"));
    }
}
