/*
 * Tests the bridge calls for rankings, logs, templates, inquiries, word checks, birthdays,
 * achievements, item sets, lots, support-site URLs and board threads. Each test runs on a fresh
 * harness with a new player whose id is kept in me. Calls go through the ok and error helpers of
 * GameDataTest. sent() counts the requests the server has recorded, so a test can check that a
 * call was rejected or answered on the device without reaching the server. One test also reads the
 * request log itself to check what a combined call sent.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameDataTest.error;
import static jp.obtarel.sakasho.core.GameDataTest.newPlayer;
import static jp.obtarel.sakasho.core.GameDataTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GameData2Test {
    /**
     * The player id as a string, spliced into JSON args and expected texts.
     */
    private String me;

    @Before
    public void start() throws Exception {
        GameHarness.start(false, false);
        me = newPlayer()[0];
    }

    @After
    public void finish() {
        PlatformBridge.sakashoSystemFinish();
    }

    /**
     * Comparing this count before and after a call shows whether the call reached the server.
     */
    private static int sent() throws Exception {
        return GameHarness.server().requests().size();
    }

    @Test
    public void rankingsScoreRanksAndRewards() throws Exception {
        assertEquals(2, ok("sakashoRankingGetRankings", "{}").getJSONArray("rankings").length());
        assertEquals(1, ok("sakashoRankingGetRankingRecordsByKeys", "{\"keys\":[\"season1\"]}").getJSONArray("ranking_masters").getJSONObject(0).getInt("ranking_id"));
        // The score carries an extra string, which the first top-ranks entry must return.
        ok("sakashoRankingUpdateRankingScore", "{\"id\":2,\"score\":12.5,\"extra\":\"fast\"}");
        assertEquals(1, ok("sakashoRankingGetRankingRecord", "{\"id\":2}").getJSONObject("self").getInt("rank"));
        assertEquals("fast", ok("sakashoRankingGetTopRanks", "{\"id\":2,\"type\":0,\"page\":1,\"ipp\":10}").getJSONArray("ranks").getJSONObject(0).getString("extra"));
        assertEquals(1, ok("sakashoRankingGetRanksAroundSelf", "{\"id\":2,\"type\":1,\"from\":-1,\"to\":1}").getJSONArray("ranks").length());
        // Posts a score of 1e9 to ranking 1 before claiming; the assertion expects the first
        // reward to be Crown.
        ok("sakashoRankingUpdateRankingScore", "{\"id\":1,\"score\":1e9}");
        assertEquals("Crown", ok("sakashoRankingClaimRankingRewards", "{\"id\":1}").getJSONArray("rewards").getJSONObject(0).getString("item"));
    }

    @Test
    public void regularRankingsByCategoryAndTarget() throws Exception {
        assertEquals("weekly", ok("sakashoRegularRankingGetRegularRankingCategories", "{\"page\":1,\"ipp\":10}").getJSONArray("categories").getJSONObject(0).getString("id"));
        assertEquals("stage2", ok("sakashoRegularRankingGetRegularRankings", "{\"categoryId\":\"weekly\",\"sortOrderByTargetId\":2,\"page\":1,\"ipp\":10}")
                .getJSONArray("targets").getJSONObject(0).getString("target_id"));
        assertEquals(1002, ok("sakashoRegularRankingGetRegularRankingTopRanks", "{\"categoryId\":\"weekly\",\"targetId\":\"stage1\",\"page\":1,\"ipp\":1}")
                .getJSONArray("ranks").getJSONObject(0).getInt("player_id"));
        // A window from -1 to 1 around player 1001 spans three places: one above, the target
        // itself and one below.
        assertEquals(3, ok("sakashoRegularRankingGetRegularRankingRanksAroundTarget", "{\"categoryId\":\"weekly\",\"targetId\":\"stage1\",\"from\":-1,\"to\":1,\"playerId\":1001}")
                .getJSONArray("ranks").length());
    }

    @Test
    public void clientAndHadoopLogsFollowTheSettings() throws Exception {
        // Of the two entries, battle and debug, the answer reports logged as 1 with the new
        // endpoint.
        assertEquals(1, ok("sakashoLogSendLogInternal", "{\"logData\":[{\"label\":\"battle\",\"jsonData\":\"{\\\"win\\\":true}\"},"
                + "{\"label\":\"debug\",\"jsonData\":\"{}\"}],\"useNewEndpoint\":true}").getInt("logged"));
        // With the old endpoint, a debug-only batch answers "{}" and leaves the request count
        // unchanged, so it is settled on the device.
        int before = sent();
        assertEquals("{}", GameHarness.request("sakashoLogSendLogInternal", "{\"logData\":[{\"label\":\"debug\",\"jsonData\":\"{}\"}],\"useNewEndpoint\":false}").json);
        assertEquals(before, sent());
        assertEquals("LABEL_NOT_FOUND", error("sakashoLogSendLogInternal", "{\"logData\":[{\"label\":\"nope\",\"jsonData\":\"{}\"}],\"useNewEndpoint\":true}"));
        StringBuilder big = new StringBuilder();
        // Builds 70000 characters inside one jsonData, which must be refused for size.
        for (int i = 0; i < 70000; i++) {
            big.append('x');
        }
        assertEquals("EXCEEDED_MAX_JSON_DATA_SIZE", error("sakashoLogSendLogInternal",
                "{\"logData\":[{\"label\":\"battle\",\"jsonData\":\"{\\\"x\\\":\\\"" + big + "\\\"}\"}],\"useNewEndpoint\":true}"));
        StringBuilder eleven = new StringBuilder();
        // Eleven entries joined with commas; both the log call and the Hadoop log call must refuse
        // this count.
        for (int i = 0; i < 11; i++) {
            eleven.append(i == 0 ? "" : ",").append("{\"label\":\"battle\",\"eventId\":\"e\",\"jsonData\":\"{}\"}");
        }
        assertEquals("EXCEEDED_MAX_LOGS", error("sakashoLogSendLogInternal", "{\"logData\":[" + eleven + "],\"useNewEndpoint\":true}"));
        assertEquals("EXCEEDED_MAX_LOGS", error("sakashoHadoopLogSendLogToHadoop", "{\"logData\":[" + eleven + "]}"));
        // None of the refused calls above reached the server.
        assertEquals(before, sent());
        JSONObject hadoop = ok("sakashoHadoopLogSendLogToHadoop", "{\"logData\":[{\"eventId\":\"level_up\",\"jsonData\":\"{\\\"level\\\":2}\"}]}");
        // The Hadoop log answer carries device data; the test expects its os field to be "A".
        assertEquals("A", hadoop.getJSONObject("device_data").getString("os"));
    }

    @Test
    public void templateInquiriesNgWordsAndOpinions() throws Exception {
        // The welcome template renders with this player's id.
        assertEquals("Welcome, player " + me + "!", ok("sakashoCommonTemplateGetCommonTemplate", "{\"name\":\"welcome\"}").getString("rendered"));
        int uid = ok("sakashoInquirySendInquiry", "{\"subject\":\"Lost item\",\"body\":\"My potion vanished\"}").getInt("uid");
        // The reply points at the first inquiry through inReplyToUid, which gives two inquiries in
        // the list.
        ok("sakashoInquirySendInquiry", "{\"subject\":\"Re: Lost item\",\"body\":\"Still missing\",\"inReplyToUid\":" + uid + "}");
        assertEquals(2, ok("sakashoInquiryGetInquiryResponses", "{\"page\":1,\"ipp\":10}").getJSONArray("inquiries").length());
        // The search for "missing" matches only the reply's body.
        assertEquals(1, ok("sakashoInquiryGetInquiryResponsesNumber", "{\"searchQuery\":\"missing\"}").getInt("num_replies"));
        assertEquals(1, ok("sakashoInquirySetInquiryResponseStatus", "{\"uid\":" + uid + ",\"state\":1}").getInt("flag"));
        // After deletion the record can still be read, and its flag is expected to move from 1 to
        // 2.
        ok("sakashoInquiryDeleteInquiryResponse", "{\"uid\":" + uid + "}");
        assertEquals(2, ok("sakashoInquiryGetInquiryResponse", "{\"uid\":" + uid + "}").getInt("flag"));
        assertEquals(2, ok("sakashoNgWordsGetNgWords", "{}").getJSONArray("ng_words").length());
        assertFalse(ok("sakashoNgWordsValidate", "{\"targets\":{\"name\":\"cheater\"}}").getJSONObject("results").getJSONObject("name").getBoolean("valid"));
        assertEquals(2, ok("sakashoOpinionGetOpinionCategories", "{}").getJSONArray("categories").length());
        assertEquals(2, ok("sakashoOpinionPostOpinion", "{\"categoryId\":2,\"message\":\"More stages\"}").getInt("category_id"));
    }

    @Test
    public void birthdayAgeZoneAndMatching() throws Exception {
        // Without a birthday, the age zone comes back as an error code, not a default.
        assertEquals("PLAYER_AGE_UNKNOWN", error("sakashoBirthdayGetAgeZone", "{}"));
        ok("sakashoBirthdaySetBirthday", "{\"year\":2000,\"month\":1}");
        assertEquals("20_and_over", ok("sakashoBirthdayGetAgeZone", "{}").getString("age_zone"));
        // Matching with the player's own id is expected to succeed after the birthday is set.
        assertTrue(ok("sakashoBirthdayJudgeAgeMatching", "{\"player_ids\":[" + me + "]}").getJSONArray("players").getJSONObject(0).getBoolean("matched"));
    }

    @Test
    public void achievementsClaimedAndSavedInOneRequest() throws Exception {
        assertEquals(2, ok("sakashoAchievementGetAchievements", "{}").getJSONArray("achievements").length());
        assertEquals(1, ok("sakashoAchievementClaimAchievementPrizes", "{\"keys\":[\"first_win\"]}").getJSONArray("achievements").length());
        assertTrue(ok("sakashoAchievementGetAchievementRecords", "{\"keys\":[\"first_win\"]}").getJSONArray("achievements").getJSONObject(0).getBoolean("claimed"));
        // The combined claim-and-save must go out as exactly one request.
        int before = sent();
        ok("sakashoAchievementClaimAchievementPrizesAndSave", "{\"keys\":[\"ten_wins\"],\"names\":[\"progress\"],"
                + "\"playerData\":\"{\\\"progress\\\":{\\\"wins\\\":10}}\",\"asReceived\":false}");
        List<PlatformServer.Request> requests = GameHarness.server().requests();
        assertEquals(before + 1, requests.size());
        // requests.get(before) is the single request the combined call added, and its body must
        // carry the saved data.
        assertEquals(10, new JSONObject(requests.get(before).body).getJSONObject("player_saved_data").getJSONObject("progress").getInt("wins"));
        assertEquals(10, ok("sakashoPlayerDataLoadPlayerData", "{\"names\":[\"progress\"],\"withToken\":false}").getJSONObject("progress").getInt("wins"));
    }

    @Test
    public void itemSetsAndNormalLots() throws Exception {
        assertEquals(2, ok("sakashoItemSetGetItemSetRecord", "{\"itemSetName\":\"starter\"}").getJSONArray("items").length());
        assertEquals(3, ok("sakashoNormalLotProductGetNormalLotItems", "{\"productId\":10,\"quantity\":3}").getJSONArray("normal_lot_items").length());
    }

    @Test
    public void supportSiteUrlsCarryTheServersToken() throws Exception {
        String sss = SakashoSystem.getSssBaseUrl();
        String token = ok("sakashoSupportSiteGetToken", "{}").getString("sss_temporary_token");
        assertTrue(token.length() > 0);
        String[][] pages = {
                {"sakashoSupportSiteGetInformationURL", "{}", "/information?"},
                {"sakashoSupportSiteGetInquiryURL", "{}", "/inquiries?"},
                {"sakashoSupportSiteGetOpinionURL", "{}", "/opinions/new?"},
                {"sakashoSupportSiteGetCampaignURL", "{}", "/campaigns?"},
                {"sakashoSupportSiteGetInviteCodeURL", "{}", "/invite_codes/new?"},
                {"sakashoSupportSiteGetMyInviteCodeURL", "{}", "/invite_codes?"},
                {"sakashoSupportSiteGetCommonTemplateURL", "{\"name\":\"welcome\"}", "/templates/welcome?"},
                {"sakashoSupportSiteGetRemainingForCurrencyIdsURL", "{\"ids\":[1,2]}", "/payment/virtual_currencies/1,2/balances?"},
                {"sakashoSupportSiteGetConstrainedPlayerDataURL", "{}", "/player_saved_data?"},
                {"sakashoSupportSiteGetConstrainedPlayerDataEditURL", "{\"label\":\"profile\"}", "/player_saved_data/profile/edit?"},
                {"sakashoSupportSiteGetCustomizedInformationURL", "{}", "/customized_information?"},
                {"sakashoSupportSiteGetOriginalTemplateURL", "{\"name\":\"shop\"}", "/original_templates/shop?"},
                {"sakashoSupportSiteGetViolationReportURL", "{\"offenderPlayerId\":5,\"offenderPlayerName\":\"Bad\",\"violationContentExtra\":\"spam\"}",
                        "/violation_reports?offender_player_id=5"}};
        // Each row gives the call, its args, and the path plus query start that must follow the
        // base URL. Every URL must also carry the same token its answer reports.
        for (String[] page : pages) {
            JSONObject answer = ok(page[0], page[1]);
            String url = answer.getString("url_with_token");
            assertTrue(url, url.startsWith(sss + page[2]));
            assertTrue(url, url.contains("sss_temporary_token=" + answer.getString("sss_temporary_token")));
        }
        // Once device login data is cleared, the URL is expected to carry a game_temporary_token
        // instead.
        PlatformBridge.sakashoUserTokenClearDeviceLoginData(0, "{}");
        assertTrue(ok("sakashoSupportSiteGetCommonTemplateURL", "{\"name\":\"welcome\"}").getString("url_with_token").contains("game_temporary_token="));
    }

    @Test
    public void bbsThreadsCommentsAndMarks() throws Exception {
        // The thread fields are written once and reused for create and update; the update changes
        // only the title, to Best tips.
        String thread = "\"title\":\"Tips\",\"detail\":\"Share tips\",\"threadGroup\":\"guides\",\"extra\":null,\"minCommentBytes\":-1,"
                + "\"maxCommentBytes\":-1,\"maxComments\":-1,\"expireDays\":-1,\"threadScore\":1,\"readPlayerIds\":[],\"writePlayerIds\":[],"
                + "\"updatePlayerIds\":[],\"applyOwnerBlacklist\":-1";
        int id = ok("sakashoBbsCreateThread", "{" + thread + "}").getInt("id");
        ok("sakashoBbsUpdateThread", "{\"threadId\":" + id + "," + thread.replace("Tips", "Best tips") + "}");
        JSONArray threads = ok("sakashoBbsGetThreads", "{\"op\":0,\"threadOwnerId\":" + me + ",\"threadGroup\":\"guides\",\"excludeBlockedThreads\":false,"
                + "\"sortKey\":2,\"sortOrder\":0,\"page\":1,\"ipp\":10}").getJSONArray("threads");
        // The test takes the last thread in the returned list as the one it created and updated.
        assertEquals("Best tips", threads.getJSONObject(threads.length() - 1).getString("title"));
        // The comment fields are reused the same way; the update swaps the content to Use ethers.
        String comment = "\"threadId\":" + id + ",\"content\":\"Use potions\",\"nickname\":\"A\",\"extra\":null,\"replyTo\":0,\"sage\":false";
        int index = ok("sakashoBbsCreateThreadComment", "{" + comment + "}").getInt("index");
        ok("sakashoBbsUpdateThreadComment", "{\"commentIndex\":" + index + "," + comment.replace("Use potions", "Use ethers") + "}");
        ok("sakashoBbsMarkThreadComment", "{\"threadId\":" + id + ",\"commentIndex\":" + index + ",\"markType\":1}");
        // One mark is counted after marking; it is removed again before the record is read back.
        assertEquals(1, ok("sakashoBbsGetThreadCommentMarks", "{\"threadId\":" + id + ",\"commentIndex\":" + index + ",\"markType\":1,\"page\":1,\"ipp\":10}")
                .getJSONArray("marks").length());
        ok("sakashoBbsUnmarkThreadComment", "{\"threadId\":" + id + ",\"commentIndex\":" + index + ",\"markType\":1}");
        assertEquals("Use ethers", ok("sakashoBbsGetThreadCommentRecord", "{\"threadId\":" + id + ",\"commentIndex\":" + index + "}").getString("content"));
        ok("sakashoBbsDeleteThreadComment", "{\"threadId\":" + id + ",\"commentIndex\":" + index + "}");
        // With excludeDeleted true, the deleted comment leaves an empty list.
        assertEquals(0, ok("sakashoBbsGetThreadComments", "{\"threadId\":" + id + ",\"writerId\":0,\"excludeDeleted\":true,\"sortOrder\":1,\"page\":1,\"ipp\":10}")
                .getJSONArray("comments").length());
        assertTrue(ok("sakashoBbsDeleteThread", "{\"threadId\":" + id + "}").getBoolean("deleted"));
    }

    @Test
    public void argumentErrorsSendNothing() throws Exception {
        int before = sent();
        // A sortKey of 9 is outside what the call accepts.
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoBbsGetThreads", "{\"op\":0,\"threadOwnerId\":0,\"excludeBlockedThreads\":false,"
                + "\"sortKey\":9,\"sortOrder\":0,\"page\":1,\"ipp\":10}"));
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoBirthdayJudgeAgeMatching", "{\"player_ids\":[]}"));
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoAchievementGetAchievementRecords", "{\"keys\":[]}"));
        assertEquals("ILLEGAL_ARGUMENT", error("sakashoNgWordsValidate", "{\"targets\":{}}"));
        // Ranking type 2 is refused with a message in the JSON, checked as text rather than by
        // error code.
        assertTrue(GameHarness.request("sakashoRankingGetTopRanks", "{\"id\":1,\"type\":2,\"page\":1,\"ipp\":10}").json.contains("Type is not allowed"));
        // None of these refused calls reached the server.
        assertEquals(before, sent());
    }
}
