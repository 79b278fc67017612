/*
 * Tests the SDK's ad event reporting end to end. Each test makes bridge calls through GameHarness,
 * then polls until the expected result appears or a deadline passes: the server's recorded ad
 * events, the conversion list, or the started activities. The seen counter is shared by every
 * read. start() sets it to the number of events already recorded once the harness is up. Each
 * nextEvent() call advances it by one, so it returns the event produced by the preceding call.
 * finish() shuts the SDK down after each test so the next start begins fresh.
 */
package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.GameDataTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import jp.appAdForce.android.AdManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private int seen;

    @Before
    public void start() throws Exception {
        GameHarness.start(false, false);
        seen = GameHarness.server().adEvents().size();
    }

    @After
    public void finish() {
        PlatformBridge.sakashoSystemFinish();
    }

    /** The next ad platform event, once it has come (10 s at most). */
    private JSONObject nextEvent() throws Exception {
        // Polls every 10 ms, calling GameHarness.take(-1) each round. If the deadline passes with
        // nothing new, the get below throws IndexOutOfBoundsException and fails the test instead
        // of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (GameHarness.server().adEvents().size() <= seen && System.currentTimeMillis() < deadline) {
            GameHarness.take(-1);
            Thread.sleep(10);
        }
        return GameHarness.server().adEvents().get(seen++);
    }

    private static String queued() {
        // Returns the persisted resend queue as JSON array text. With nothing stored, the default
        // "[]" parses to an empty array, so a queue that was never written reads as length 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", 0)
                .getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");
    }

    @Test
    public void launchEventsCarryTheAppDeviceFirstLaunchAndPayload() throws Exception {
        // The device id read up front is the one that both the launch event and the browser URL
        // must carry.
        String duid = ok("sakashoAdGetDUID", "{}").getString("duid");
        GameHarness.call("sakashoAdSetLaunchURL", "{\"url\":\"game://from-ad\"}");
        GameHarness.call("sakashoAdSendLaunchEvent", "{\"payloadJson\":\"{\\\"campaign\\\":\\\"spring\\\"}\"}");
        JSONObject launch = nextEvent().getJSONObject("params");
        assertEquals("sakasho-example-app", launch.getString("appId"));
        assertEquals(duid, launch.getString("duid"));
        // isFirstLaunch is expected true for this first launch after harness start; the second
        // launch below expects false.
        assertTrue(launch.getBoolean("isFirstLaunch"));
        assertEquals("spring", launch.getJSONObject("analytics").getJSONObject("payload").getString("campaign"));
        assertEquals("game://from-ad", launch.getJSONObject("analytics").getString("launch_url"));
        // The tracking variant opens a VIEW intent. Peeking leaves the intent in place, so
        // getNextStartedActivity can take it once it exists.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            GameHarness.take(-1);
        }
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("duid=" + duid));

        GameHarness.call("sakashoAdSetLaunchURLWithFOX", "{\"url\":\"game://fox\"}");
        // The variant without browser tracking is sent with an empty payload. Its launch_url must
        // be the one given to the FOX setter just before.
        GameHarness.call("sakashoAdSendLaunchEventWithoutBrowserTracking", "{\"payloadJson\":\"\"}");
        JSONObject again = nextEvent().getJSONObject("params");
        assertFalse(again.getBoolean("isFirstLaunch"));
        assertEquals("game://fox", again.getJSONObject("analytics").getString("launch_url"));
    }

    @Test
    public void launchEventWithFoxHandsTheConversionSdkTheTrackingUrlAndAdvertisingId() throws Exception {
        // Counts the conversions already handed over, so only the one caused by this call is read,
        // at index handed.
        int handed = AdManager.conversions().size();
        GameHarness.call("sakashoAdSendLaunchEventWithFOX", "{\"payloadJson\":\"{\\\"campaign\\\":\\\"fox\\\"}\"}");
        JSONObject launch = nextEvent().getJSONObject("params");
        assertEquals("fox", launch.getJSONObject("analytics").getJSONObject("payload").getString("campaign"));
        long deadline = System.currentTimeMillis() + 10000;
        while (AdManager.conversions().size() == handed && System.currentTimeMillis() < deadline) {
            GameHarness.take(-1);
            Thread.sleep(10);
        }
        String[] conversion = AdManager.conversions().get(handed);
        // The tracking URL is built from the ad base URL, the app id and the same duid the event
        // carries. The second element must equal the advertising id that the event reports as
        // idfa.
        assertEquals(GameHarness.adBaseUrl + "/track?app_id=sakasho-example-app&duid=" + launch.getString("duid"), conversion[0]);
        assertEquals(launch.getJSONObject("analytics").getString("idfa"), conversion[1]);
        assertFalse(conversion[1].isEmpty());
    }

    @Test
    public void resumeAndAnalyticsEvents() throws Exception {
        GameHarness.call("sakashoAdSendResumeEvent", "{\"payloadJson\":\"{\\\"stage\\\":\\\"3\\\"}\"}");
        JSONObject resume = nextEvent().getJSONObject("params");
        assertFalse(resume.getBoolean("isFirstLaunch"));
        // Resume events are read from params, while the plain analytics event below is read from
        // its top-level analytics object.
        assertEquals("_RESUME", resume.getJSONObject("analytics").getString("event_id"));
        GameHarness.call("sakashoAdSendAnalyticsEvent", "{\"eventId\":\"tutorial_done\",\"payloadJson\":\"{\\\"step\\\":\\\"5\\\"}\"}");
        JSONObject analytics = nextEvent().getJSONObject("analytics");
        assertEquals("tutorial_done", analytics.getString("event_id"));
        assertEquals("5", analytics.getJSONObject("payload").getString("step"));
        // The assertion expects an event id starting with an underscore to be sent as
        // SAKASHO_FALLBACK_EVENT rather than as given.
        GameHarness.call("sakashoAdSendAnalyticsEvent", "{\"eventId\":\"_reserved\",\"payloadJson\":\"\"}");
        assertEquals("SAKASHO_FALLBACK_EVENT", nextEvent().getJSONObject("analytics").getString("event_id"));
    }

    @Test
    public void deviceWithoutTelephonyStartsWithNoOperator() throws Exception {
        // A context whose telephony service lookup returns null; every other service passes
        // through to the application.
        android.content.Context noPhone = new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return name.equals(TELEPHONY_SERVICE) ? null : super.getSystemService(name);
            }
        };
        // Clears the cached singleton before and after the check. This way the manager is built
        // from noPhone, and later code does not get this instance.
        org.robolectric.util.ReflectionHelpers.setStaticField(unnamed.AdSdkManager.class, "instance", null);
        try {
            assertEquals("unknown", unnamed.AdSdkManager.getInstance(noPhone).getNetworkOperator());
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(unnamed.AdSdkManager.class, "instance", null);
        }
        // Without telephony, the device JSON reports an empty carrier, while the manager reports
        // "unknown".
        assertEquals("", unnamed.DeviceInfoBuilder.buildDeviceJson(noPhone).getString("carrier"));
    }

    @Test
    public void failedSendsAreQueuedAndSentAfterTheNextCall() throws Exception {
        GameHarness.server().stopAdPlatform();
        try {
            // Makes 102 sends while the platform is down: offline_0 through offline_101.
            for (int i = 0; i < 102; i++) {
                GameHarness.call("sakashoAdSendAnalyticsEvent", "{\"eventId\":\"offline_" + i + "\",\"payloadJson\":\"\"}");
            }
            long deadline = System.currentTimeMillis() + 20000;
            while (new JSONArray(queued()).length() < 100 && System.currentTimeMillis() < deadline) {
                GameHarness.take(-1);
                Thread.sleep(10);
            }
            // After the queue reaches 100, waits another 300 ms and pumps once more. Any entry
            // still arriving would push the length past 100 and fail the exact check.
            Thread.sleep(300);
            GameHarness.take(-1);
            assertEquals(100, new JSONArray(queued()).length());
        } finally {
            // Restarts the platform on the port parsed from the digits after the last ':' of
            // adBaseUrl. Doing this in finally keeps the platform up for what follows even if the
            // queue check fails.
            GameHarness.server().startAdPlatform(Integer.parseInt(GameHarness.adBaseUrl.substring(GameHarness.adBaseUrl.lastIndexOf(':') + 1)));
        }
        // One online send flushes the queue: 100 resent events plus this one make seen + 101
        // entries.
        GameHarness.call("sakashoAdSendAnalyticsEvent", "{\"eventId\":\"online\",\"payloadJson\":\"\"}");
        long deadline = System.currentTimeMillis() + 20000;
        while (GameHarness.server().adEvents().size() < seen + 101 && System.currentTimeMillis() < deadline) {
            GameHarness.take(-1);
            Thread.sleep(10);
        }
        List<JSONObject> events = GameHarness.server().adEvents();
        assertEquals(seen + 101, events.size());
        // The newest offline event arrives and offline_0 does not, so the queue is expected to
        // keep the latest 100 of the 102.
        assertTrue(events.toString().contains("offline_101"));
        assertFalse(events.toString().contains("offline_0\""));
    }
}
