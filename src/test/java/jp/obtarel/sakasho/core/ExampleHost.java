/*
 * Runs a scripted session against the SDK. Each line of the call file is either a directive or a
 * bridge call, and results and side effects are printed in order. Fields of each JSON object
 * result are kept in a map so later lines can splice them into their args. Two cursors, printed
 * and conversions, make sure each ad event and conversion is printed once. System properties
 * choose the file, the signed-in user and the harness's two start flags.
 */
package jp.obtarel.sakasho.core;

import com.mobage.android.Mobage;
import com.obtarel.webviewplus.bridge.CommandBridge;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: the game's part. It starts the stand-in server, starts the SDK against it,
 * makes each call of the file named by example.calls and prints every result the engine receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void runCalls() throws Exception {
        String file = System.getProperty("example.calls", "src/test/resources/example/sample-calls.txt");
        // The user the sign-in platform's login dialog logs in.
        Mobage.user = System.getProperty("example.user", "example-player");
        // Boolean.getBoolean is true only when the named system property equals "true", so both
        // flags default to false.
        GameHarness.start(Boolean.getBoolean("example.debug"), Boolean.getBoolean("example.mobage"));
        System.out.println("Initialize: ok, game " + GameHarness.GAME_ID);
        // ${name} in args stands for the latest value of that field in a result.
        Map<String, String> values = new HashMap<String, String>();
        // Events and conversions present at start are skipped, so only those the script causes get
        // printed.
        int printed = GameHarness.server().adEvents().size();
        int conversions = jp.appAdForce.android.AdManager.conversions().size();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("@ad-events")) {
                printed = printAdEvents(printed);
                List<String[]> handed = jp.appAdForce.android.AdManager.conversions();
                for (; conversions < handed.size(); conversions++) {
                    System.out.println("conversion SDK handed -> " + java.util.Arrays.toString(handed.get(conversions)));
                }
                continue;
            }
            if (line.startsWith("@webview ")) {
                // The limit of 4 keeps spaces inside the argument part. For example, "@webview a b
                // {\"k\": 1}" splits into "@webview", "a", "b" and the whole JSON.
                String[] parts = line.split(" ", 4);
                System.out.println("webview " + parts[1] + " " + parts[2] + " -> " + CommandBridge.call(parts[1], parts[2], parts[3]));
                GameHarness.take(-1);
                for (UnityPlayer.Message event : GameHarness.events) {
                    System.out.println("game object received -> " + event);
                }
                GameHarness.events.clear();
                continue;
            }
            if (line.startsWith("@receive ")) {
                // 9 is the length of "@receive ", so the rest of the line is the push JSON.
                System.out.println("push received -> " + GameHarness.receivePush(new JSONObject(line.substring(9))));
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String args = space < 0 ? null : line.substring(space + 1).trim();
            // Each stored key is substituted; after a result like {"id":7}, "${id}" in a later
            // line becomes 7. Values are String.valueOf of the field, so nested objects are
            // spliced in as their JSON text. A line without args stays null.
            for (Map.Entry<String, String> value : values.entrySet()) {
                args = args == null ? null : args.replace("${" + value.getKey() + "}", value.getValue());
            }
            Object answer = GameHarness.call(name, args);
            // When args start with "[", the call's answer is printed as is. Otherwise the answer
            // is cast to an Integer request id and awaited; the cast fails for any other type.
            if (args != null && args.startsWith("[")) {
                System.out.println(name + " -> " + answer);
            } else {
                GameHarness.Result result = GameHarness.await((Integer) answer);
                System.out.println(name + " -> " + result);
                // Results that are not JSON objects add no values, so earlier values stay in
                // force.
                JSONObject json = result.json.startsWith("{") ? result.object() : new JSONObject();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
            }
        }
    }

    /** Prints the ad platform's events that came after the first (printed) ones, once they stop coming. */
    private static int printAdEvents(int printed) throws Exception {
        // Waits until no new event has arrived for one second, restarting the clock on every
        // change. It then prints the events from the given index on and returns the new total as
        // the caller's next cursor.
        long quietSince = System.currentTimeMillis();
        int count = GameHarness.server().adEvents().size();
        while (System.currentTimeMillis() - quietSince < 1000) {
            GameHarness.take(-1);
            Thread.sleep(10);
            if (GameHarness.server().adEvents().size() != count) {
                count = GameHarness.server().adEvents().size();
                quietSince = System.currentTimeMillis();
            }
        }
        List<JSONObject> events = GameHarness.server().adEvents();
        for (int i = printed; i < events.size(); i++) {
            System.out.println("ad platform received -> " + events.get(i));
        }
        return events.size();
    }

    @After
    public void finish() {
        PlatformBridge.sakashoSystemFinish();
    }
}
