/*
 * Stand-in for the game platform's API server, which can't be had here. HTTPS on 127.0.0.1 with
 * the key store named by the system property sakasho.stub.keystore (password "changeit").
 * It checks each request's signature, undoes the SDK's body encoding with the game's common key,
 * answers encoded JSON (plain JSON on the session, token and payment transaction paths, and for
 * errors) and keeps what writes send, so that later reads answer from it. Its data starts from
 * a JSON file when one is given: {"masters": {"<name>": [records]}, "schedules": [..],
 * "master_groups": [..]}.
 *
 * Beside it, on plain HTTP (startAdPlatform), it stands in for the ad platform's server: the
 * JSON-RPC call app.fireInstall, whose OAuth 1.0 signature it checks with the data file's
 * "ad_platform" {app_id, consumer_secret}, and the analytics POST; it keeps every event.
 *
 * Start it alone: java -cp target/classes -Dsakasho.stub.keystore=target/stub-keystore.p12
 *   platformserver.PlatformServer <commonKey> [port] [data.json]
 */
package platformserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {
    /** One request as the server understood it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String[] segments() {
            return path.substring(1).split("/");
        }

        JSONObject json() throws JSONException {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /** An answer that is an error: plain JSON that the SDK's error handling reads. */
    static final class Failure extends Exception {
        final int status;
        final String code;
        final JSONObject detail = new JSONObject();

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final byte[] key;
    private final JSONObject data;
    private final List<Request> requests = new ArrayList<Request>();
    /** Players by id; each holds its token, device, links and data. */
    private final Map<Integer, JSONObject> players = new HashMap<Integer, JSONObject>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, String> temporaryCredentials = new HashMap<String, String>();
    private int nextId = 1;
    /** Best scores by ranking id, then player id. */
    private final Map<String, JSONObject> rankingScores = new HashMap<String, JSONObject>();
    private final List<JSONObject> threads = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> transactions = new HashMap<String, JSONObject>();
    private ServerSocket server;
    private ServerSocket adServer;
    private final List<JSONObject> adEvents = new ArrayList<JSONObject>();

    public PlatformServer(String commonKey, JSONObject data) {
        this.key = commonKey.getBytes(StandardCharsets.UTF_8);
        this.data = data != null ? data : new JSONObject();
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one) and returns the base URL. */
    public String start(int port) throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("sakasho.stub.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        accept(server, false);
        return "https://127.0.0.1:" + server.getLocalPort();
    }

    /** Starts the ad platform's stand-in on 127.0.0.1 at the port (0 for a free one); returns its base URL. */
    public String startAdPlatform(int port) throws IOException {
        adServer = new ServerSocket();
        adServer.setReuseAddress(true);
        adServer.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        accept(adServer, true);
        return "http://127.0.0.1:" + adServer.getLocalPort();
    }

    /** Stops the ad platform's stand-in, as when that server is down. */
    public void stopAdPlatform() throws IOException {
        adServer.close();
    }

    private void accept(ServerSocket listener, boolean ads) {
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket, ads)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, ads ? "ad-platform" : "platform-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The ad platform's events received so far: {"method", "params"} or {"analytics": event}. */
    public synchronized List<JSONObject> adEvents() {
        return new ArrayList<JSONObject>(adEvents);
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    public synchronized JSONObject data() {
        return data;
    }

    /** Forgets every session, as the real server does when sessions expire. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- the SDK's encoding ----

    private byte[] hmac(byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
        return key.length == 0 ? emptyKeyHmac(message) : mac.doFinal(message);
    }

    /** HMAC with an empty key is HMAC with a block of zeros, which SecretKeySpec refuses. */
    private static byte[] emptyKeyHmac(byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[64], "HmacSHA256"));
        return mac.doFinal(message);
    }

    private void applyStream(byte[] tag, byte[] data, int offset) throws GeneralSecurityException {
        byte[] block = null;
        for (int i = 0; offset + i < data.length; i++) {
            if (i % 32 == 0) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(key);
                sha.update(tag);
                int n = i / 32;
                sha.update(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
                block = sha.digest();
            }
            data[offset + i] ^= block[i % 32];
        }
    }

    byte[] cook(byte[] plain) throws GeneralSecurityException {
        byte[] tag = hmac(plain);
        byte[] out = new byte[plain.length + 33];
        out[0] = 0x02;
        System.arraycopy(tag, 0, out, 1, 32);
        System.arraycopy(plain, 0, out, 33, plain.length);
        applyStream(tag, out, 33);
        return out;
    }

    byte[] uncook(byte[] cooked) throws GeneralSecurityException, Failure {
        if (cooked.length < 33 || cooked[0] != 0x02) {
            throw new Failure(400, "INVALID_REQUEST_BODY", "Body is not encoded");
        }
        byte[] tag = Arrays.copyOfRange(cooked, 1, 33);
        byte[] plain = cooked.clone();
        applyStream(tag, plain, 33);
        plain = Arrays.copyOfRange(plain, 33, plain.length);
        if (!MessageDigest.isEqual(tag, hmac(plain))) {
            throw new Failure(400, "INVALID_REQUEST_BODY", "Body does not match its tag");
        }
        return plain;
    }

    private String signature(String method, String path, byte[] body) throws GeneralSecurityException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] head = (method + "\n" + path + "\n").getBytes(StandardCharsets.UTF_8);
        message.write(head, 0, head.length);
        message.write(body, 0, body.length);
        return Base64.getEncoder().encodeToString(hmac(message.toByteArray()));
    }

    /** Paths whose requests and answers are plain JSON; every other body is encoded. */
    private static boolean isPlain(String path) {
        return path.startsWith("/v1/session/") || path.startsWith("/v1/token/")
                || path.startsWith("/v2/token/") || path.startsWith("/v1/payment/transaction");
    }

    // ---- HTTP ----

    /** Serves the requests of one connection, HTTP/1.1 with Content-Length bodies. */
    private void serve(Socket socket, boolean ads) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String[] requestLine = line.split(" ");
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                while (!(line = readLine(in)).isEmpty()) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                // Only Content-Length sizes a body here. A request sent with Transfer-Encoding:
                // chunked, which an HTTP/1.1 server must accept, gets an empty body in this stub,
                // and its chunk lines are then read as the next request.
                byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
                in.readFully(body);
                Map<String, String> answerHeaders = new LinkedHashMap<String, String>();
                int[] status = {200};
                byte[] answer = ads ? adPlatform(requestLine[0], URI.create(requestLine[1]), headers, body, status)
                        : handle(requestLine[0], URI.create(requestLine[1]), headers, body, answerHeaders, status);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + status[0] + " X\r\n");
                answerHeaders.put("Content-Length", String.valueOf(answer.length));
                for (Map.Entry<String, String> header : answerHeaders.entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(answer);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the connection ends
        }
    }

    /** The ad platform: app.fireInstall with its OAuth signature checked, and analytics events. */
    private byte[] adPlatform(String method, URI uri, Map<String, String> headers, byte[] body, int[] status) {
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject answer;
            if (uri.getPath().startsWith("/social/api/jsonrpc/")) {
                String problem = checkOAuth(method, "http://" + headers.get("Host") + uri.getRawPath(), headers.get("Authorization"), body);
                if (problem != null) {
                    status[0] = 401;
                    return new JSONObject().put("error", 401).put("error_msg", problem).toString().getBytes(StandardCharsets.UTF_8);
                }
                JSONObject params = request.getJSONObject("params");
                JSONObject result = new JSONObject().put("isLaunchBrowser", params.getBoolean("isFirstLaunch")).put("trackingUrl",
                        "http://" + headers.get("Host") + "/track?app_id=" + params.getString("appId") + "&duid=" + params.getString("duid"));
                answer = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id")).put("result", result);
                synchronized (this) {
                    adEvents.add(new JSONObject().put("method", request.getString("method")).put("params", params));
                }
            } else {
                synchronized (this) {
                    adEvents.add(new JSONObject().put("analytics", request));
                }
                answer = new JSONObject().put("success", true);
            }
            return answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | GeneralSecurityException | IOException e) {
            status[0] = 400;
            return ("{\"success\":false,\"error_msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Null when the OAuth 1.0 HMAC-SHA1 signature and body hash hold for the app's key and secret. */
    private String checkOAuth(String method, String url, String authorization, byte[] body)
            throws JSONException, GeneralSecurityException, IOException {
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return "No OAuth authorization";
        }
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : authorization.substring(6).split(",")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
        }
        JSONObject app = data.getJSONObject("ad_platform");
        if (!("sdk_app_id:" + app.getString("app_id")).equals(URLDecoder.decode(params.get("oauth_consumer_key"), "UTF-8"))) {
            return "Unknown consumer key";
        }
        String bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body));
        if (!bodyHash.equals(URLDecoder.decode(params.get("oauth_body_hash"), "UTF-8"))) {
            return "Body hash does not match";
        }
        String signature = URLDecoder.decode(params.remove("oauth_signature"), "UTF-8");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        // The base string here holds only the Authorization header's parameters. OAuth 1.0 (RFC
        // 5849) also puts the URL's query parameters into it and leaves out a realm parameter, so
        // in this stub a signed request with a query string or a realm fails the check.
        String base = oauthEncode(method) + "&" + oauthEncode(url) + "&" + oauthEncode(query.toString());
        // The signature is always checked as HMAC-SHA1, whatever oauth_signature_method names. An
        // OAuth 1.0 server verifies by the method the request names, so an RSA-SHA1 or PLAINTEXT
        // request fails here.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((app.getString("consumer_secret") + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))))
                ? null : "OAuth signature does not match";
    }

    /** OAuth 1.0's percent-encoding (RFC 3986's unreserved characters stay). */
    private static String oauthEncode(String text) throws IOException {
        return java.net.URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private byte[] handle(String method, URI uri, Map<String, String> headers, byte[] body,
                          Map<String, String> out, int[] status) throws IOException {
        try {
            if (headers.get("X-HTTP-Method-Override") != null) {
                method = headers.get("X-HTTP-Method-Override");
            }
            String rawPath = uri.getRawPath();
            String rawQuery = uri.getRawQuery();
            if (body.length > 0 && !isPlain(rawPath)) {
                body = uncook(body);
            }
            String signed = signature(method, rawQuery == null ? rawPath : rawPath + "?" + rawQuery, body);
            if (!signed.equals(headers.get("X-Sakasho-Request-Signature"))) {
                throw new Failure(400, "INVALID_REQUEST_SIGNATURE", "Request signature does not match");
            }
            Request request = new Request(method, URLDecoder.decode(rawPath, "UTF-8"), query(rawQuery), headers,
                    new String(body, StandardCharsets.UTF_8));
            Object result;
            synchronized (this) {
                requests.add(request);
                result = answer(request, out);
            }
            byte[] answer = result.toString().getBytes(StandardCharsets.UTF_8);
            return isPlain(request.path) ? answer : cook(answer);
        } catch (Failure f) {
            status[0] = f.status;
            return errorJson(f.code, f.getMessage(), f.detail);
        } catch (JSONException e) {
            status[0] = 400;
            return errorJson("INVALID_JSON_DATA", e.getMessage(), new JSONObject());
        } catch (GeneralSecurityException | RuntimeException e) {
            status[0] = 500;
            return errorJson("INTERNAL_SERVER_ERROR", String.valueOf(e), new JSONObject());
        }
    }

    private static byte[] errorJson(String code, String message, JSONObject detail) {
        try {
            return new JSONObject().put("error_code", code).put("error_detail", detail.put("message", message))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    // ---- the answers ----

    private Object answer(Request r, Map<String, String> out) throws JSONException, Failure, IOException {
        String[] s = r.segments();
        String route = r.method + " " + s[0] + "/" + (s.length > 1 ? s[1] : "");
        switch (route) {
            case "POST v1/token":
                return newPlayerToken(r, r.json().getString("device_name"), newPlayer(r));
            case "PUT v1/token": {
                String field = s[2].equals("passphrase") ? "passphrase" : "facebook_token";
                JSONObject player = null;
                for (JSONObject p : players.values()) {
                    if (r.json().getString(s[2].equals("passphrase") ? "passphrase" : "access_token").equals(p.optString(field))) {
                        player = p;
                    }
                }
                if (player == null) {
                    throw new Failure(404, "PLAYER_NOT_FOUND", "No player with this " + field);
                }
                return newPlayerToken(r, r.json().getString("device_name"), player);
            }
            case "POST v2/token": {
                JSONArray tokens = r.json().getJSONArray("player_tokens");
                String game = activeGame(r);
                if (tokens.length() == 0) {
                    throw new Failure(404, "PLAYER_NOT_FOUND", "No player token");
                }
                for (int i = 0; i < tokens.length(); i++) {
                    for (JSONObject p : players.values()) {
                        if (tokens.getJSONObject(i).getString("player_token").equals(p.getString("player_token"))) {
                            return newSession(out, p).put("active_game_id", game);
                        }
                    }
                }
                Failure invalid = new Failure(400, "INVALID_PLAYER_TOKEN", "INVALID_PLAYER_TOKEN");
                invalid.detail.put("active_game_id", game);
                throw invalid;
            }
            case "GET v1/session": {
                String credential = UUID.randomUUID().toString();
                String requestSession = UUID.randomUUID().toString();
                temporaryCredentials.put(credential, requestSession);
                return new JSONObject().put("temporary_credential", credential).put("request_token_session_id", requestSession);
            }
            case "POST v1/session": {
                JSONObject body = r.json();
                String credential = body.getString("temporary_credential");
                String verifier = body.getString("oauth_verifier");
                if (!body.getString("request_token_session_id").equals(temporaryCredentials.remove(credential))
                        || !verifier.endsWith(":" + credential)) {
                    throw new Failure(401, "INVALID_VERIFIER", "Verifier does not match the temporary credential");
                }
                String user = verifier.substring(0, verifier.length() - credential.length() - 1);
                JSONObject player = null;
                for (JSONObject p : players.values()) {
                    if (user.equals(p.optString("platform_user"))) {
                        player = p;
                    }
                }
                if (player == null) {
                    player = newPlayer(r).put("platform_user", user);
                }
                return newSession(out, player);
            }
            case "GET v1/status":
                return new JSONObject().put("player_id", player(r).getInt("player_id"))
                        .put("player_account_status", player(r).getInt("player_account_status")).put("is_created", 1)
                        .put("push_notification_enabled", player(r).has("device_token"));
            case "POST v2/passphrase": {
                String passphrase = Integer.toString(100000000 + new java.util.Random().nextInt(900000000), 36);
                player(r).put("passphrase", passphrase);
                return new JSONObject().put("passphrase", passphrase);
            }
            case "POST v1/game_server_linkage":
                try {
                    return new JSONObject().put("player_token", Base64.getUrlEncoder().withoutPadding().encodeToString(
                            hmac(("linkage:" + player(r).getInt("player_id")).getBytes(StandardCharsets.UTF_8))));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            case "POST v1/facebook_linkage": {
                String token = r.json().getString("access_token");
                for (JSONObject p : players.values()) {
                    if (p != player(r) && token.equals(p.optString("facebook_token"))) {
                        if (!r.json().optBoolean("is_overwritable")) {
                            throw new Failure(409, "FACEBOOK_ACCOUNT_ALREADY_LINKED", "Linked to another player");
                        }
                        p.remove("facebook_token");
                    }
                }
                player(r).put("facebook_token", token);
                out.put("Cache-Control", "max-age=60");
                return new JSONObject().put("linked", true);
            }
            case "GET v2/information":
                return s.length == 2 ? page(list("information"), r, "information") : find(list("information"), "id", s[2]);
            case "GET v1/campaign":
                if (s.length == 2) {
                    return page(list("campaigns"), r, "campaigns");
                }
                if (s[2].equals("names")) {
                    return new JSONObject().put("campaigns", findAll(list("campaigns"), "name", s[3].split(",")));
                }
                return find(list("campaigns"), "id", s[2]);
            case "PUT v1/campaign":
                return useSerialCode(r, find(list("campaigns"), "id", s[2]));
            case "GET v1/player":
                return s.length == 3 ? loadData(r, s[2]) : playersData(s[2], s[3]);
            case "PUT v1/player":
            case "PATCH v1/player":
                return savePlayer(r, s);
            case "DELETE v1/player": {
                JSONObject saved = object(player(r), "data");
                for (String name : s[2].split(",")) {
                    saved.remove(name);
                }
                return new JSONObject();
            }
            case "GET v2/player_search":
                return search(r);
            case "GET v1/inventories":
                return s.length == 2 ? inventories(r) : new JSONObject().put("inventories", playerInventories(r, s[2], false));
            case "PUT v1/inventories":
                return new JSONObject().put("inventories", playerInventories(r, s[2], true))
                        .put("virtual_currency_balances", object(player(r), "balances"));
            case "GET v1/assets":
                return data.getJSONObject("assets").getJSONObject(s[2]);
            case "GET v1/login_bonuses":
                if (s.length == 2) {
                    return page(list("login_bonuses"), r, "login_bonuses");
                }
                if (s.length == 4) {
                    return loginBonusStatus(r, s[2].split(","));
                }
                JSONObject bonus = new JSONObject(find(list("login_bonuses"), "id", s[2]).toString());
                bonus.put("prizes", page(bonus.getJSONArray("prizes"), r, "prizes").getJSONArray("prizes"));
                return bonus.put("login_count", object(player(r), "login_counts").optInt(s[2]));
            case "POST v1/login_bonuses": {
                List<String> ids = new ArrayList<String>();
                JSONArray all = list("login_bonuses");
                for (int i = 0; i < all.length(); i++) {
                    ids.add(all.getJSONObject(i).getString("id"));
                }
                String[] claimed = s.length == 2 ? ids.toArray(new String[0]) : s[2].split(",");
                for (String id : claimed) {
                    object(player(r), "login_counts").put(id, object(player(r), "login_counts").optInt(id) + 1);
                }
                return loginBonusStatus(r, claimed);
            }
            case "GET v1/friends":
                if (s.length == 3) {
                    return new JSONObject().put("friend_limit", player(r).optInt("friend_limit", 50));
                }
                return page(friendList(player(r)), r, "friends");
            case "PUT v1/friends":
                if (s[2].equals("limit")) {
                    return new JSONObject().put("friend_limit", player(r).put("friend_limit", r.json().getInt("friend_limit")).getInt("friend_limit"));
                }
                for (String id : s[2].split(",")) {
                    if (object(player(r), "friends").has(id)) {
                        object(player(r), "friends").put(id, r.json().getInt("favorite"));
                    }
                }
                return page(friendList(player(r)), r, "friends");
            case "DELETE v1/friends":
                object(player(r), "friends").remove(s[2]);
                object(player(s[2]), "friends").remove(String.valueOf(player(r).getInt("player_id")));
                return new JSONObject();
            case "POST v1/friend_requests":
            case "GET v1/friend_requests":
            case "PUT v1/friend_requests":
            case "DELETE v1/friend_requests":
                return friendRequests(r, s);
            case "GET v1/invite_code": {
                JSONObject me = player(r);
                if (!me.has("invite_code")) {
                    me.put("invite_code", Integer.toString(me.getInt("player_id") * 7919 + 100000, 36).toUpperCase());
                }
                return new JSONObject().put("invite_code", me.getString("invite_code"));
            }
            case "PUT v1/invite_code": {
                String code = r.json().getString("invite_code");
                for (JSONObject p : players.values()) {
                    if (p != player(r) && code.equals(p.optString("invite_code"))) {
                        player(r).put("invited_by", p.getInt("player_id"));
                        return new JSONObject().put("inviter_player_id", p.getInt("player_id"));
                    }
                }
                throw new Failure(404, "INVITE_CODE_NOT_FOUND", "No player has invite code " + code);
            }
            case "GET v1/message_queues": {
                JSONArray messages = new JSONArray();
                JSONArray all = array(player(r), "messages");
                String label = r.query.get("label");
                for (int i = 0; i < all.length(); i++) {
                    if (label == null || label.equals(all.getJSONObject(i).optString("label"))) {
                        messages.put(all.get(i));
                    }
                }
                r.query.put("page", "1");
                return page(messages, r, "message_queues");
            }
            case "POST v1/message_queues":
                return sendMessages(r, r.json());
            case "DELETE v1/message_queues":
                return deleteMessages(r, s[2]);
            case "GET v1/rankings":
                if (s.length == 2) {
                    return new JSONObject().put("rankings", list("rankings"));
                }
                if (s.length == 3) {
                    return new JSONObject(find(list("rankings"), "id", s[2]).toString()).put("self", rankOf(s[2], player(r)));
                }
                return ranks(r, s[2], s[4]);
            case "POST v1/rankings": {
                find(list("rankings"), "id", s[2]);
                JSONObject scores = rankingScores.get(s[2]);
                if (scores == null) {
                    rankingScores.put(s[2], scores = new JSONObject());
                }
                double score = r.json().getDouble("score");
                String me = player(r).getString("player_id");
                JSONObject best = scores.optJSONObject(me);
                if (best == null || best.getDouble("score") < score) {
                    scores.put(me, new JSONObject().put("player_id", player(r).getInt("player_id")).put("score", score)
                            .put("extra", r.json().opt("extra")));
                }
                return rankOf(s[2], player(r));
            }
            case "PUT v1/rankings": {
                JSONObject self = rankOf(s[2], player(r));
                JSONArray rewards = find(list("rankings"), "id", s[2]).optJSONArray("rewards");
                JSONArray won = new JSONArray();
                for (int i = 0; rewards != null && i < rewards.length(); i++) {
                    if (self.has("rank") && self.getInt("rank") <= rewards.getJSONObject(i).getInt("up_to_rank")) {
                        won.put(rewards.get(i));
                        break;
                    }
                }
                return self.put("rewards", won);
            }
            case "GET v1/ranking_masters":
                return new JSONObject().put("ranking_masters", findAll(list("ranking_masters"), "key", s[2].split(",")));
            case "GET v1/regular_ranking":
                return regularRanking(r, s);
            case "GET v1/log":
                out.put("Cache-Control", "max-age=60");
                return data.getJSONObject("log_settings");
            case "POST v1/log":
            case "POST v1/hadoop_log": {
                JSONArray logs = s.length == 2 ? new JSONArray().put(r.json()) : r.json().getJSONArray("logs");
                for (int i = 0; i < logs.length(); i++) {
                    array(player(r), s[1].equals("log") ? "logs" : "hadoop_logs").put(logs.get(i));
                }
                return new JSONObject().put("logged", logs.length()).put("device_data", r.json().opt("device_data"));
            }
            case "GET v1/template": {
                String text = data.getJSONObject("templates").getString(s[2]);
                return new JSONObject().put("name", s[2]).put("rendered", text.replace("{{player_id}}", player(r).getString("player_id")));
            }
            case "GET v1/inquiry":
            case "PUT v1/inquiry":
            case "POST v1/inquiry":
                return inquiry(r, s);
            case "POST v1/ng_word_validation": {
                JSONObject targets = r.json().getJSONObject("targets");
                JSONObject results = new JSONObject();
                for (String key : keys(targets)) {
                    JSONArray found = new JSONArray();
                    for (int i = 0; i < list("ng_words").length(); i++) {
                        if (targets.getString(key).contains(list("ng_words").getString(i))) {
                            found.put(list("ng_words").getString(i));
                        }
                    }
                    results.put(key, new JSONObject().put("valid", found.length() == 0).put("ng_words", found));
                }
                return new JSONObject().put("results", results);
            }
            case "GET v1/opinion":
                return new JSONObject().put("categories", list("opinion_categories"));
            case "POST v1/opinion":
                array(player(r), "opinions").put(r.json());
                return new JSONObject().put("id", array(player(r), "opinions").length()).put("category_id", r.json().opt("category_id"));
            case "PUT v1/birthday":
                player(r).put("birthday", r.json());
                return r.json();
            case "GET v1/birthday":
                if (s[2].equals("age_zone")) {
                    return new JSONObject().put("age_zone", ageZone(player(r)));
                } else {
                    JSONArray matching = new JSONArray();
                    for (String id : r.query.get("player_ids").split(",")) {
                        matching.put(new JSONObject().put("player_id", Integer.parseInt(id))
                                .put("matched", ageZone(player(id)).equals(ageZone(player(r)))));
                    }
                    return new JSONObject().put("players", matching);
                }
            case "GET v1/achievements":
                return new JSONObject().put("achievements", s.length == 2 ? achievements(r) : findAll(achievements(r), "key", s[2].split(",")));
            case "POST v1/achievements":
                return claimAchievements(r, r.json().getJSONArray("keys"));
            case "GET v1/item_set":
                return new JSONObject().put("name", s[2]).put("items", data.getJSONObject("item_sets").getJSONArray(s[2]));
            case "GET v1/normal_lot_product": {
                JSONArray lot = data.getJSONObject("normal_lot_products").getJSONArray(s[3]);
                JSONArray drawn = new JSONArray();
                java.util.Random random = new java.util.Random();
                for (int i = 0; i < Integer.parseInt(r.query.get("quantity")); i++) {
                    drawn.put(lot.get(random.nextInt(lot.length())));
                }
                return new JSONObject().put("product_id", Integer.parseInt(s[3])).put("normal_lot_items", drawn);
            }
            case "POST v1/sss_token":
                if (s[2].equals("game_temporary_token")) {
                    return new JSONObject().put("game_temporary_token", UUID.randomUUID().toString());
                }
                player(r);
                return new JSONObject().put("sss_temporary_token", UUID.randomUUID().toString());
            case "GET v1/bbs":
            case "POST v1/bbs":
            case "PUT v1/bbs":
            case "DELETE v1/bbs":
                return bbs(r, s);
            case "GET v2/payment":
            case "GET v1/payment":
                if (s[2].equals("products")) {
                    return page(products(r), r, "products");
                }
                if (s[2].equals("product")) {
                    return new JSONObject().put("product", product(s[3]));
                }
                if (s[2].equals("lot_products")) {
                    return lotBox(r, s);
                }
                JSONArray bought = new JSONArray();
                for (String group : s[3].split(",")) {
                    int count = 0;
                    for (int i = 0; i < array(player(r), "purchases").length(); i++) {
                        JSONObject purchase = array(player(r), "purchases").getJSONObject(i);
                        if (group.equals(find(list("products"), "id", purchase.getString("product_id")).optString("group_key"))) {
                            count += purchase.getInt("quantity");
                        }
                    }
                    bought.put(new JSONObject().put("group_key", Integer.parseInt(group)).put("bought_quantity", count));
                }
                return new JSONObject().put("bought_quantities", bought);
            case "POST v2/payment":
            case "POST v1/payment":
                if (s.length == 3) {
                    JSONObject body = r.json();
                    JSONObject product = product(body.getString("product_id"));
                    String id = UUID.randomUUID().toString();
                    transactions.put(id, new JSONObject().put("transaction_id", id).put("player_id", player(r).getInt("player_id"))
                            .put("product_id", product.getInt("id")).put("quantity", body.optInt("quantity", 1)).put("state", "created"));
                    return new JSONObject().put("transaction_id", id);
                }
                return closeTransaction(r, transaction(r, s[3]), r.json().getJSONObject("iab"));
            case "PUT v2/payment":
                return transaction(r, s[3]).put("state", r.json().getInt("action") == 0 ? "cancelled" : "aborted");
            case "PUT v1/payment":
                if (s[2].equals("lot_products")) {
                    return lotBox(r, s);
                }
                return closeTransaction(r, transaction(r, s[3]), null);
            case "DELETE v2/payment":
                for (JSONObject t : transactions.values()) {
                    if (t.getString("product_id").equals(s[3]) && t.getString("state").equals("created")
                            && t.getInt("player_id") == player(r).getInt("player_id")) {
                        t.put("state", "cancelled");
                    }
                }
                return new JSONObject();
            case "POST v2/virtual_currency":
            case "PATCH v2/virtual_currency": {
                JSONObject body = r.json();
                JSONObject product = product(body.getString("product_id"));
                String currency = body.getString("client_virtual_currency_id");
                if (!currency.equals(product.getString("currency_id"))) {
                    throw new Failure(404, "PRODUCT_NOT_FOUND", "No product " + product.getInt("id") + " for currency " + currency);
                }
                JSONObject balances = object(player(r), "balances");
                int cost = product.getInt("price") * body.getInt("quantity");
                if (balances.optInt(currency) < cost) {
                    throw new Failure(409, "INSUFFICIENT_VIRTUAL_CURRENCY", "Balance " + balances.optInt(currency) + " < " + cost);
                }
                balances.put(currency, balances.optInt(currency) - cost);
                JSONObject result = grant(player(r), product, body.getInt("quantity"));
                return s.length == 3 ? saveData(r, s[2], body.getJSONObject("player_saved_data"), result) : result;
            }
            case "GET v2/virtual_currency": {
                JSONArray balances = new JSONArray();
                for (String id : s[3].split(",")) {
                    balances.put(new JSONObject().put("virtual_currency_id", Integer.parseInt(id))
                            .put("balance", object(player(r), "balances").optInt(id)));
                }
                return new JSONObject().put("balances", balances);
            }
            case "POST v1/push_notification":
                if (s.length == 3) {
                    return new JSONObject().put("device_token", player(r).put("device_token", r.json().getString("device_token")).getString("device_token"));
                }
                return sendPush(r, r.json());
            case "DELETE v1/push_notification":
                if (s[3].equals(player(r).optString("device_token"))) {
                    player(r).remove("device_token");
                }
                return new JSONObject();
            case "GET v1/facebook_linkage":
                return new JSONObject().put("linked", player(r).has("facebook_token"));
            case "DELETE v1/facebook_linkage":
                player(r).remove("facebook_token");
                return new JSONObject().put("linked", false);
            case "GET v1/player_counter":
                if (s.length == 3) {
                    JSONArray masters = new JSONArray();
                    String label = r.query.get("label");
                    for (int i = 0; i < list("player_counter_masters").length(); i++) {
                        JSONObject master = list("player_counter_masters").getJSONObject(i);
                        if (label == null || label.equals(master.optString("label"))) {
                            masters.put(master);
                        }
                    }
                    return page(masters, r, "player_counter_masters");
                }
                return counters(r.query.get("player_ids").split(","), new String[] {s[3]});
            case "PUT v1/player_counter": {
                if (s[2].equals("multi_get")) {
                    JSONArray result = new JSONArray();
                    JSONArray targets = r.json().getJSONArray("target_counters");
                    for (int i = 0; i < targets.length(); i++) {
                        JSONArray names = targets.getJSONObject(i).getJSONArray("player_counter_master_names");
                        String[] masters = new String[names.length()];
                        for (int j = 0; j < masters.length; j++) {
                            masters[j] = names.getString(j);
                        }
                        JSONArray some = counters(new String[] {targets.getJSONObject(i).getString("player_id")}, masters).getJSONArray("counters");
                        for (int j = 0; j < some.length(); j++) {
                            result.put(some.get(j));
                        }
                    }
                    return new JSONObject().put("counters", result);
                }
                JSONArray updates = s[2].equals("multi_update") ? r.json().getJSONArray("counter_update_info")
                        : new JSONArray().put(r.json().put("player_counter_master_name", s[3]));
                JSONArray result = new JSONArray();
                for (int i = 0; i < updates.length(); i++) {
                    JSONObject update = updates.getJSONObject(i);
                    find(list("player_counter_masters"), "name", update.getString("player_counter_master_name"));
                    JSONObject counts = object(player(update.getString("player_id")), "counters");
                    String name = update.getString("player_counter_master_name");
                    counts.put(name, counts.optInt(name) + update.getInt("count_delta"));
                    result.put(new JSONObject().put("player_id", update.getInt("player_id"))
                            .put("player_counter_master_name", name).put("count", counts.getInt(name)));
                }
                return new JSONObject().put("counters", result);
            }
            case "GET v1/player_blacklist":
                if (s.length == 2) {
                    JSONArray ids = array(player(r), "blacklist");
                    JSONArray entries = new JSONArray();
                    for (int i = 0; i < ids.length(); i++) {
                        entries.put(new JSONObject().put("player_id", ids.getInt(i)));
                    }
                    return page(entries, r, "player_blacklist");
                }
                if (s[2].equals("blacklist")) {
                    return new JSONObject().put("blacklisted", contains(array(player(s[3]), "blacklist"), player(r).getInt("player_id")));
                }
                return new JSONObject().put("blacklisted", contains(array(player(r), "blacklist"), Integer.parseInt(s[2])));
            case "POST v1/player_blacklist":
            case "PUT v1/player_blacklist": {
                JSONArray ids = r.json().getJSONArray("player_ids");
                JSONArray blacklist = array(player(r), "blacklist");
                JSONArray kept = new JSONArray();
                for (int i = 0; i < blacklist.length(); i++) {
                    if (!contains(ids, blacklist.getInt(i))) {
                        kept.put(blacklist.getInt(i));
                    }
                }
                for (int i = 0; s.length == 2 && i < ids.length(); i++) {
                    player(ids.getString(i));
                    kept.put(ids.getInt(i));
                }
                player(r).put("blacklist", kept);
                return new JSONObject().put("player_ids", kept);
            }
            case "GET v2/master":
                if (s.length == 3) {
                    return compressed(out, Arrays.asList(s[2].split(",")));
                }
                return find(masterTable(s[2]), "id", Integer.parseInt(s[3]));
            case "GET v3/master": {
                JSONArray records = new JSONArray();
                for (String id : s[3].split(",")) {
                    records.put(find(masterTable(s[2]), "id", Integer.parseInt(id)));
                }
                return new JSONObject().put("records", records);
            }
            case "GET v1/masters_with_glob": {
                List<String> names = new ArrayList<String>();
                String glob = r.query.get("q").replace(".", "\\.").replace("*", ".*").replace("?", ".");
                for (String name : keys(data.optJSONObject("masters"))) {
                    if (name.matches(glob)) {
                        names.add(name);
                    }
                }
                return compressed(out, names);
            }
            case "GET v1/schedules": {
                JSONArray schedules = new JSONArray();
                JSONArray all = list("schedules");
                for (int i = 0; i < all.length(); i++) {
                    String label = r.query.get("label");
                    if (label == null || label.equals(String.valueOf(all.getJSONObject(i).opt("label")))) {
                        schedules.put(all.get(i));
                    }
                }
                return new JSONObject().put("schedules", schedules);
            }
            case "GET v1/master_groups": {
                if (s.length == 2) {
                    return new JSONObject().put("master_groups", list("master_groups"));
                }
                JSONArray groups = new JSONArray();
                for (String name : s[2].split(",")) {
                    groups.put(find(list("master_groups"), "name", name));
                }
                return new JSONObject().put("master_groups", groups);
            }
            case "GET v1/ng_words":
                out.put("Cache-Control", "max-age=60");
                return new JSONObject().put("ng_words", list("ng_words"));
            default:
                throw new Failure(404, "API_NOT_FOUND", "No such API: " + r.method + " " + r.path);
        }
    }

    private String activeGame(Request r) {
        String game = r.headers.get("X-Sakasho-Active-Gameid");
        return game != null ? game : r.headers.get("X-Sakasho-Gameid");
    }

    private JSONObject newPlayer(Request r) throws JSONException {
        int id = nextId++;
        JSONObject player = new JSONObject().put("player_id", id).put("player_account_status", 0)
                .put("player_token", UUID.randomUUID().toString()).put("game_id", activeGame(r));
        players.put(id, player);
        return player;
    }

    /** A new token for the player on this device: {player_token, active_game_id}. */
    private JSONObject newPlayerToken(Request r, String deviceName, JSONObject player) throws JSONException {
        player.put("player_token", UUID.randomUUID().toString()).put("device_name", deviceName);
        return new JSONObject().put("player_token", player.getString("player_token"))
                .put("active_game_id", activeGame(r)).put("player_id", player.getInt("player_id"));
    }

    /** A new session for the player, sent as the player_session_id cookie. */
    private JSONObject newSession(Map<String, String> out, JSONObject player) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, player.getInt("player_id"));
        out.put("Set-Cookie", "player_session_id=" + session + "; Path=/");
        JSONObject setting = data.optJSONObject("setting");
        return new JSONObject().put("player_id", player.getInt("player_id"))
                .put("player_account_status", player.getInt("player_account_status"))
                .put("active_game_id", player.getString("game_id"))
                .put("setting", setting != null ? setting : new JSONObject());
    }

    /** The player of the request's session. */
    JSONObject player(Request r) throws Failure {
        String cookies = r.headers.get("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals("player_session_id") && pair.length == 2 && sessions.containsKey(pair[1])) {
                return players.get(sessions.get(pair[1]));
            }
        }
        throw new Failure(401, "SESSION_NOT_FOUND", "SESSION_NOT_FOUND");
    }

    // ---- game data ----

    /** The object (or array) kept under the name in the holder, made empty when missing. */
    private static JSONObject object(JSONObject holder, String name) throws JSONException {
        if (!holder.has(name)) {
            holder.put(name, new JSONObject());
        }
        return holder.getJSONObject(name);
    }

    private static JSONArray array(JSONObject holder, String name) throws JSONException {
        if (!holder.has(name)) {
            holder.put(name, new JSONArray());
        }
        return holder.getJSONArray(name);
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Another player, by id. */
    private JSONObject player(String id) throws Failure {
        JSONObject player = players.get(Integer.valueOf(id));
        if (player == null) {
            throw new Failure(404, "PLAYER_NOT_FOUND", "No player " + id);
        }
        return player;
    }

    /** The page of the list that page (from 1) and ipp ask for: {key: [...], "total": n}. */
    private static JSONObject page(JSONArray all, Request r, String key) throws JSONException {
        int ipp = r.query.containsKey("ipp") ? Integer.parseInt(r.query.get("ipp")) : all.length();
        int first = r.query.containsKey("page") ? (Integer.parseInt(r.query.get("page")) - 1) * ipp : 0;
        JSONArray items = new JSONArray();
        for (int i = Math.max(first, 0); i < all.length() && i < first + ipp; i++) {
            items.put(all.get(i));
        }
        return new JSONObject().put(key, items).put("total", all.length());
    }

    private static JSONArray findAll(JSONArray list, String field, String[] values) throws Failure, JSONException {
        JSONArray found = new JSONArray();
        for (String value : values) {
            found.put(find(list, field, value));
        }
        return found;
    }

    private JSONObject useSerialCode(Request r, JSONObject campaign) throws JSONException, Failure {
        String code = r.json().getString("serial_code");
        JSONArray used = array(player(r), "used_serial_codes");
        if (!campaign.optJSONArray("serial_codes").toString().contains("\"" + code + "\"")) {
            throw new Failure(404, "SERIAL_CODE_NOT_FOUND", "No serial code " + code);
        }
        for (int i = 0; i < used.length(); i++) {
            if (code.equals(used.getString(i))) {
                throw new Failure(409, "SERIAL_CODE_ALREADY_USED", "Serial code used " + code);
            }
        }
        used.put(code);
        return new JSONObject().put("campaign_id", campaign.getInt("id")).put("serial_code", code)
                .put("serial_code_group_id", r.json().opt("serial_code_group_id")).put("prizes", campaign.opt("prizes"));
    }

    /** The player's saved data under the names, with the CDRF token when asked for. */
    private JSONObject loadData(Request r, String names) throws JSONException, Failure {
        JSONObject result = new JSONObject();
        for (String name : names.split(",")) {
            result.put(name, object(player(r), "data").opt(name));
        }
        if ("1".equals(r.query.get("with_token"))) {
            result.put("token", UUID.randomUUID().toString());
        }
        return result;
    }

    private JSONObject playersData(String ids, String names) throws JSONException, Failure {
        JSONArray result = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject one = new JSONObject().put("player_id", Integer.parseInt(id));
            for (String name : names.split(",")) {
                one.put(name, object(player(id), "data").opt(name));
            }
            result.put(one);
        }
        return new JSONObject().put("players", result);
    }

    /**
     * Saves the names' data from the body (PUT replaces, PATCH merges), after what the path also
     * does: receive inventories, set the friend limit, send or delete messages.
     */
    private JSONObject savePlayer(Request r, String[] s) throws JSONException, Failure {
        JSONObject body = r.json();
        JSONObject result = new JSONObject();
        JSONObject saved = body;
        if (s.length > 4 && s[3].equals("inventories")) {
            result.put("inventories", playerInventories(r, s[4], true));
        } else if (s.length > 4 && s[3].equals("friends")) {
            result.put("friend_limit", player(r).put("friend_limit", body.getInt("friend_limit")).getInt("friend_limit"));
            saved = body.getJSONObject("player_saved_data");
        } else if (s.length > 3 && s[3].equals("achievements")) {
            result = claimAchievements(r, body.getJSONArray("keys"));
            saved = body.getJSONObject("player_saved_data");
        } else if (s.length > 4 && s[4].equals("send")) {
            result = sendMessages(r, body);
            saved = body.getJSONObject("player_save_data");
        } else if (s.length > 4) {
            result = deleteMessages(r, s[4]);
        }
        return saveData(r, s[2], saved, result);
    }

    /** Saves the names' data (PATCH merges into what is saved, else it replaces) and puts each into the result. */
    private JSONObject saveData(Request r, String names, JSONObject saved, JSONObject result) throws JSONException, Failure {
        JSONObject data = object(player(r), "data");
        for (String name : names.split(",")) {
            Object value = saved.opt(name);
            if (r.method.equals("PATCH") && value instanceof JSONObject && data.opt(name) instanceof JSONObject) {
                JSONObject merged = data.getJSONObject(name);
                for (String key : keys((JSONObject) value)) {
                    merged.put(key, ((JSONObject) value).get(key));
                }
            } else if (value != null) {
                data.put(name, value);
            }
            result.put(name, data.opt(name));
        }
        return result;
    }

    /** Players whose saved value under the key matches the one condition given. */
    private JSONObject search(Request r) throws JSONException, Failure {
        Map<String, String> q = r.query;
        JSONArray found = new JSONArray();
        JSONObject me = player(r);
        for (JSONObject p : players.values()) {
            if (q.containsKey("friend_only") && !object(me, "friends").has(p.getString("player_id"))) {
                continue;
            }
            JSONObject data = object(p, "data");
            for (String name : q.containsKey("namespaces") ? q.get("namespaces").split(",") : keys(data).toArray(new String[0])) {
                JSONObject space = data.optJSONObject(name);
                Object value = space == null ? null : space.opt(q.get("key"));
                boolean match = value != null && (q.containsKey("query") ? q.get("query").equals(String.valueOf(value))
                        : q.containsKey("starts_with") ? String.valueOf(value).startsWith(q.get("starts_with"))
                        : value instanceof Number && ((Number) value).doubleValue() >= Double.parseDouble(q.get("from"))
                                && ((Number) value).doubleValue() <= Double.parseDouble(q.get("to")));
                if (match) {
                    found.put(new JSONObject().put("player_id", p.getInt("player_id")).put(name, space));
                    break;
                }
            }
        }
        return page(found, r, "players");
    }

    /** The player's inventories, each new player starting with the data file's. */
    private JSONArray allInventories(Request r) throws JSONException, Failure {
        JSONObject me = player(r);
        if (!me.has("inventories")) {
            me.put("inventories", new JSONArray(list("inventories").toString()));
        }
        return me.getJSONArray("inventories");
    }

    private JSONObject inventories(Request r) throws JSONException, Failure {
        JSONArray found = new JSONArray();
        JSONArray all = allInventories(r);
        String types = r.query.get("type");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if ((types == null || ("," + types + ",").contains("," + item.optString("type") + ","))
                    && (!"false".equals(r.query.get("only_unreceived")) ? !item.optBoolean("received") : true)) {
                found.put(item);
            }
        }
        return page(found, r, "inventories");
    }

    /** The inventories of the ids; receiving them adds their virtual currency to the balances. */
    private JSONArray playerInventories(Request r, String ids, boolean receive) throws JSONException, Failure {
        JSONArray items = findAll(allInventories(r), "id", ids.split(","));
        for (int i = 0; receive && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.optBoolean("received")) {
                item.put("received", true);
                JSONObject balances = object(player(r), "balances");
                String currency = item.optString("virtual_currency_id", null);
                if (currency != null) {
                    balances.put(currency, balances.optInt(currency) + item.optInt("amount"));
                }
            }
        }
        return items;
    }

    private JSONObject loginBonusStatus(Request r, String[] ids) throws JSONException, Failure {
        JSONArray statuses = new JSONArray();
        for (String id : ids) {
            JSONObject bonus = find(list("login_bonuses"), "id", id);
            int count = object(player(r), "login_counts").optInt(id);
            JSONArray prizes = bonus.getJSONArray("prizes");
            statuses.put(new JSONObject().put("id", bonus.getInt("id")).put("login_count", count)
                    .put("prize", count == 0 ? JSONObject.NULL : prizes.get((count - 1) % prizes.length())));
        }
        return new JSONObject().put("login_bonuses", statuses);
    }

    private JSONArray friendList(JSONObject me) throws JSONException {
        JSONArray friends = new JSONArray();
        for (String id : keys(object(me, "friends"))) {
            friends.put(new JSONObject().put("player_id", Integer.parseInt(id)).put("favorite", object(me, "friends").getInt(id)));
        }
        return friends;
    }

    private void befriend(JSONObject a, JSONObject b) throws JSONException {
        object(a, "friends").put(b.getString("player_id"), 0);
        object(b, "friends").put(a.getString("player_id"), 0);
    }

    /** Requests go from a sender's "sent" to the receiver's "received"; blocking moves them aside. */
    private JSONObject friendRequests(Request r, String[] s) throws JSONException, Failure {
        JSONObject me = player(r);
        String myId = me.getString("player_id");
        if (r.method.equals("GET")) {
            JSONArray ids = array(me, s[2].replace("_request", ""));
            JSONArray requests = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                requests.put(new JSONObject().put("player_id", ids.getInt(i)));
            }
            return page(requests, r, "friend_requests");
        }
        for (String id : s[2].split(",")) {
            JSONObject other = player(id);
            if (r.method.equals("POST")) {
                if (contains(array(other, "blocked"), me.getInt("player_id"))) {
                    throw new Failure(403, "FRIEND_REQUEST_BLOCKED", "Blocked by " + id);
                }
                if ("true".equals(r.query.get("auto_acception"))) {
                    befriend(me, other);
                } else {
                    array(me, "sent").put(other.getInt("player_id"));
                    array(other, "received").put(me.getInt("player_id"));
                }
            } else if (r.method.equals("DELETE")) {
                remove(array(me, "sent"), other.getInt("player_id"));
                remove(array(other, "received"), me.getInt("player_id"));
            } else if (s[3].equals("unblock")) {
                remove(array(me, "blocked"), other.getInt("player_id"));
            } else {
                if (!remove(array(me, "received"), other.getInt("player_id"))) {
                    throw new Failure(404, "FRIEND_REQUEST_NOT_FOUND", "No request from " + id);
                }
                remove(array(other, "sent"), me.getInt("player_id"));
                if (s[3].equals("acception")) {
                    if (object(me, "friends").length() >= me.optInt("friend_limit", 50)) {
                        throw new Failure(409, "FRIEND_LIMIT_EXCEEDED", "Friend limit reached");
                    }
                    befriend(me, other);
                } else if (s[3].equals("block")) {
                    array(me, "blocked").put(other.getInt("player_id"));
                }
            }
        }
        return new JSONObject().put("player_id", Integer.parseInt(myId));
    }

    private static boolean remove(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                ids.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Puts the message in each target player's queue. */
    private JSONObject sendMessages(Request r, JSONObject body) throws JSONException, Failure {
        JSONArray targets = body.getJSONArray("player_ids");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < targets.length(); i++) {
            int id = nextId++;
            array(player(targets.getString(i)), "messages").put(new JSONObject().put("id", id)
                    .put("from_player_id", player(r).getInt("player_id")).put("message", body.get("message"))
                    .put("label", body.opt("label")).put("expired_at", body.opt("expired_at"))
                    .put("server_delete_flag", body.optBoolean("server_delete_flag")));
            ids.put(id);
        }
        return new JSONObject().put("message_queue_ids", ids);
    }

    private JSONObject deleteMessages(Request r, String ids) throws JSONException, Failure {
        JSONArray messages = array(player(r), "messages");
        JSONArray deleted = findAll(messages, "id", ids.split(","));
        for (int i = 0; i < deleted.length(); i++) {
            for (int j = 0; j < messages.length(); j++) {
                if (messages.getJSONObject(j) == deleted.get(i)) {
                    messages.remove(j);
                }
            }
        }
        return new JSONObject().put("message_queues", deleted);
    }

    /** Counts of the masters for the players: {"counters": [{player_id, name, count}]}. */
    private JSONObject counters(String[] playerIds, String[] masters) throws JSONException, Failure {
        JSONArray counters = new JSONArray();
        for (String id : playerIds) {
            for (String master : masters) {
                find(list("player_counter_masters"), "name", master);
                counters.put(new JSONObject().put("player_id", Integer.parseInt(id)).put("player_counter_master_name", master)
                        .put("count", object(player(id), "counters").optInt(master)));
            }
        }
        return new JSONObject().put("counters", counters);
    }

    /** Scores of the ranking, best first, each with its rank. */
    private JSONArray ranking(String id, JSONObject friendsOf) throws JSONException, Failure {
        find(list("rankings"), "id", id);
        JSONObject scores = rankingScores.containsKey(id) ? rankingScores.get(id) : new JSONObject();
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        for (String player : keys(scores)) {
            if (friendsOf == null || player.equals(friendsOf.getString("player_id")) || object(friendsOf, "friends").has(player)) {
                sorted.add(new JSONObject(scores.getJSONObject(player).toString()));
            }
        }
        sorted.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        JSONArray ranked = new JSONArray();
        for (JSONObject entry : sorted) {
            ranked.put(entry.put("rank", ranked.length() + 1));
        }
        return ranked;
    }

    private JSONObject rankOf(String id, JSONObject player) throws JSONException, Failure {
        JSONArray ranked = ranking(id, null);
        for (int i = 0; i < ranked.length(); i++) {
            if (ranked.getJSONObject(i).getInt("player_id") == player.getInt("player_id")) {
                return ranked.getJSONObject(i);
            }
        }
        return new JSONObject().put("player_id", player.getInt("player_id"));
    }

    /** top / friend_top pages, around / friend_around from..to places about the player's rank. */
    private JSONObject ranks(Request r, String id, String kind) throws JSONException, Failure {
        JSONArray ranked = ranking(id, kind.startsWith("friend") ? player(r) : null);
        if (kind.endsWith("top")) {
            return page(ranked, r, "ranks");
        }
        int at = -1;
        for (int i = 0; i < ranked.length(); i++) {
            if (ranked.getJSONObject(i).getInt("player_id") == player(r).getInt("player_id")) {
                at = i;
            }
        }
        return around(ranked, at, r);
    }

    /** The ranks from..to places about the rank at the index (none when the player has no rank). */
    private static JSONObject around(JSONArray ranked, int at, Request r) throws JSONException {
        JSONArray around = new JSONArray();
        for (int i = at + Integer.parseInt(r.query.get("from")); at >= 0 && i <= at + Integer.parseInt(r.query.get("to")); i++) {
            if (i >= 0 && i < ranked.length()) {
                around.put(ranked.get(i));
            }
        }
        return new JSONObject().put("ranks", around);
    }

    /** Categories, a category's targets, a target's ranks, or the ranks around a player. */
    private JSONObject regularRanking(Request r, String[] s) throws JSONException, Failure {
        JSONArray categories = list("regular_ranking_categories");
        if (s.length == 3) {
            JSONArray names = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                names.put(new JSONObject().put("id", categories.getJSONObject(i).getString("id"))
                        .put("name", categories.getJSONObject(i).optString("name")));
            }
            return page(names, r, "categories");
        }
        JSONObject targets = find(categories, "id", s[3]).getJSONObject("targets");
        if (s.length == 4) {
            List<String> ids = keys(targets);
            java.util.Collections.sort(ids);
            if ("desc".equals(r.query.get("sort_by_target_id"))) {
                java.util.Collections.reverse(ids);
            }
            JSONArray list = new JSONArray();
            for (String target : ids) {
                list.put(new JSONObject().put("target_id", target).put("entries", targets.getJSONArray(target).length()));
            }
            return page(list, r, "targets");
        }
        List<JSONObject> sorted = new ArrayList<JSONObject>();
        JSONArray entries = targets.getJSONArray(s[4]);
        for (int i = 0; i < entries.length(); i++) {
            sorted.add(new JSONObject(entries.getJSONObject(i).toString()));
        }
        sorted.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        JSONArray ranked = new JSONArray();
        int at = -1;
        String player = r.query.containsKey("player_id") ? r.query.get("player_id") : player(r).getString("player_id");
        for (JSONObject entry : sorted) {
            if (entry.getString("player_id").equals(player)) {
                at = ranked.length();
            }
            ranked.put(entry.put("rank", ranked.length() + 1));
        }
        if (s.length == 5) {
            return page(ranked, r, "ranks");
        }
        return around(ranked, at, r);
    }

    /** The player's inquiries: list, one, the count of replies matching a query, flag, send. */
    private JSONObject inquiry(Request r, String[] s) throws JSONException, Failure {
        JSONArray mine = array(player(r), "inquiries");
        if (r.method.equals("POST")) {
            JSONObject body = r.json();
            JSONObject sent = new JSONObject().put("uid", nextId++).put("subject", body.getString("subject"))
                    .put("body", body.getString("body")).put("in_reply_to", body.opt("uid")).put("flag", 0);
            mine.put(sent);
            return sent;
        }
        if (s.length == 2) {
            return page(mine, r, "inquiries");
        }
        if (s[2].equals("num_replies")) {
            int count = 0;
            for (int i = 0; i < mine.length(); i++) {
                JSONObject one = mine.getJSONObject(i);
                if (!one.isNull("in_reply_to") && (one.getString("subject") + one.getString("body")).contains(r.query.get("search_query"))) {
                    count++;
                }
            }
            return new JSONObject().put("num_replies", count);
        }
        JSONObject one = find(mine, "uid", s[2]);
        return r.method.equals("PUT") ? one.put("flag", r.json().getInt("flag")) : one;
    }

    /** "under_16", "16_to_19" or "20_and_over" from the birthday; PLAYER_AGE_UNKNOWN without one. */
    private static String ageZone(JSONObject player) throws JSONException, Failure {
        JSONObject birthday = player.optJSONObject("birthday");
        if (birthday == null) {
            throw new Failure(403, "PLAYER_AGE_UNKNOWN", "No birthday");
        }
        java.time.LocalDate now = java.time.LocalDate.now();
        int age = now.getYear() - birthday.getInt("year") - (now.getMonthValue() < birthday.getInt("month") ? 1 : 0);
        return age < 16 ? "under_16" : age < 20 ? "16_to_19" : "20_and_over";
    }

    private JSONArray achievements(Request r) throws JSONException, Failure {
        JSONArray all = new JSONArray(list("achievements").toString());
        for (int i = 0; i < all.length(); i++) {
            all.getJSONObject(i).put("claimed", object(player(r), "claimed_achievements").has(all.getJSONObject(i).getString("key")));
        }
        return all;
    }

    private JSONObject claimAchievements(Request r, JSONArray keys) throws JSONException, Failure {
        JSONArray claimed = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject achievement = find(list("achievements"), "key", keys.getString(i));
            if (!object(player(r), "claimed_achievements").has(keys.getString(i))) {
                object(player(r), "claimed_achievements").put(keys.getString(i), true);
                claimed.put(achievement);
            }
        }
        return new JSONObject().put("achievements", claimed);
    }

    /** Threads with their comments and each comment's marks by type. */
    private JSONObject bbs(Request r, String[] s) throws JSONException, Failure {
        JSONObject me = player(r);
        if (s.length == 3) {
            if (r.method.equals("POST")) {
                JSONObject thread = r.json().put("id", threads.size() + 1).put("owner_id", me.getInt("player_id"))
                        .put("comments", new JSONArray()).put("deleted", false);
                threads.add(thread);
                return thread;
            }
            JSONArray found = new JSONArray();
            for (JSONObject thread : threads) {
                boolean owner = !r.query.containsKey("filter_by_thread_owner_id")
                        || r.query.get("filter_by_thread_owner_id").equals(thread.getString("owner_id"));
                boolean group = !r.query.containsKey("filter_by_thread_group")
                        || r.query.get("filter_by_thread_group").equals(thread.optString("thread_group"));
                if (!thread.getBoolean("deleted") && ("or".equals(r.query.get("filter_op")) ? owner || group : owner && group)) {
                    found.put(thread);
                }
            }
            return page(found, r, "threads");
        }
        JSONObject thread = find(new JSONArray(threads), "id", s[3]);
        JSONArray comments = thread.getJSONArray("comments");
        if (s.length == 4) {
            switch (r.method) {
                case "POST":
                    JSONObject comment = r.json().put("index", comments.length() + 1).put("writer_id", me.getInt("player_id"))
                            .put("marks", new JSONObject()).put("deleted", false);
                    comments.put(comment);
                    return comment;
                case "PUT":
                    for (String key : keys(r.json())) {
                        thread.put(key, r.json().get(key));
                    }
                    return thread;
                case "DELETE":
                    return thread.put("deleted", true);
                default:
                    JSONArray listed = new JSONArray();
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject c = comments.getJSONObject("desc".equals(r.query.get("sort_order")) ? comments.length() - 1 - i : i);
                        if ((!r.query.containsKey("writer_id") || r.query.get("writer_id").equals(c.getString("writer_id")))
                                && !("1".equals(r.query.get("exclude_deleted")) && c.getBoolean("deleted"))) {
                            listed.put(c);
                        }
                    }
                    return page(listed, r, "comments");
            }
        }
        JSONObject comment = find(comments, "index", s[5]);
        if (s.length == 8) {
            JSONArray markers = comment.getJSONObject("marks").optJSONArray(s[7]);
            return page(markers != null ? markers : new JSONArray(), r, "marks");
        }
        if (s.length == 7) {
            JSONObject body = r.json();
            String type = body.has("mark_type") ? body.getString("mark_type") : body.getString("unmark_type");
            JSONArray markers = array(comment.getJSONObject("marks"), type);
            remove(markers, me.getInt("player_id"));
            if (body.has("mark_type")) {
                markers.put(me.getInt("player_id"));
            }
            return comment;
        }
        if (r.method.equals("PUT")) {
            for (String key : keys(r.json())) {
                comment.put(key, r.json().get(key));
            }
        } else if (r.method.equals("DELETE")) {
            comment.put("deleted", true);
        }
        return comment;
    }

    /** Products of the currency (and label, type, lot or not, and master group) asked for. */
    private JSONArray products(Request r) throws JSONException {
        JSONArray found = new JSONArray();
        String currency = r.query.containsKey("currency_id") ? r.query.get("currency_id") : "1";
        for (int i = 0; i < list("products").length(); i++) {
            JSONObject product = list("products").getJSONObject(i);
            if (currency.equals(product.getString("currency_id"))
                    && (!r.query.containsKey("label") || r.query.get("label").equals(product.optString("label")))
                    && (!r.query.containsKey("type") || r.query.get("type").equals(product.optString("type")))
                    && (!r.query.containsKey("lot") || r.query.get("lot").equals("true") == (product.optInt("type") == 1))
                    && (!r.query.containsKey("master_group_name") || r.query.get("master_group_name").equals(product.optString("master_group_name")))) {
                found.put(product);
            }
        }
        return found;
    }

    private JSONObject product(String id) throws Failure {
        try {
            return find(list("products"), "id", id);
        } catch (Failure e) {
            throw new Failure(404, "PRODUCT_NOT_FOUND", "No product " + id);
        }
    }

    private JSONObject transaction(Request r, String id) throws Failure, JSONException {
        JSONObject transaction = transactions.get(id);
        if (transaction == null || transaction.getInt("player_id") != player(r).getInt("player_id")) {
            throw new Failure(404, "TRANSACTION_NOT_FOUND", "No transaction " + id);
        }
        if (!transaction.getString("state").equals("created")) {
            throw new Failure(409, "TRANSACTION_INVALID", "Transaction is " + transaction.getString("state"));
        }
        return transaction;
    }

    /** Closes the transaction: the store's receipt must carry a valid signature for the game's key. */
    private JSONObject closeTransaction(Request r, JSONObject transaction, JSONObject iab) throws JSONException, Failure {
        if (iab != null) {
            boolean valid;
            try {
                java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(
                        Base64.getDecoder().decode(data.getJSONObject("setting").getString("android_game_base64_encoded_public_key"))));
                java.security.Signature verifier = java.security.Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(iab.getString("receipt").getBytes(StandardCharsets.UTF_8));
                valid = verifier.verify(Base64.getDecoder().decode(iab.getString("signature")));
            } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
                valid = false;
            }
            if (!valid) {
                throw new Failure(400, "PLATFORM_RECEIPT_INVALID", "Receipt signature does not verify");
            }
        }
        transaction.put("state", "closed");
        return grant(player(r), find(list("products"), "id", transaction.getString("product_id")), transaction.getInt("quantity"))
                .put("transaction_id", transaction.getString("transaction_id"));
    }

    /** Gives the player the product's virtual currency and records the purchase. */
    private JSONObject grant(JSONObject player, JSONObject product, int quantity) throws JSONException {
        JSONObject balances = object(player, "balances");
        JSONArray items = product.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            String currency = items.getJSONObject(i).optString("virtual_currency_id", null);
            if (currency != null) {
                balances.put(currency, balances.optInt(currency) + items.getJSONObject(i).getInt("amount") * quantity);
            }
        }
        array(player, "purchases").put(new JSONObject().put("product_id", product.getInt("id")).put("quantity", quantity));
        return new JSONObject().put("product_id", product.getInt("id")).put("quantity", quantity)
                .put("items", items).put("balances", balances);
    }

    /** A lot product's box by round; the player's box starts at round 1 and upgrades a round at a time. */
    private JSONObject lotBox(Request r, String[] s) throws JSONException, Failure {
        JSONArray rounds = find(list("lot_products"), "id", s[3]).getJSONArray("rounds");
        JSONObject playerRounds = object(player(r), "lot_rounds");
        int round = s[4].equals("box_master") ? Integer.parseInt(r.query.get("round")) : playerRounds.optInt(s[3], 1);
        if (s.length == 6) {
            if (round >= rounds.length()) {
                throw new Failure(409, "LOT_BOX_MAX_ROUND", "Box is at its last round");
            }
            playerRounds.put(s[3], ++round);
        }
        if (round < 1 || round > rounds.length()) {
            throw new Failure(404, "RECORD_NOT_FOUND", "No round " + round);
        }
        return new JSONObject().put("lot_product_id", Integer.parseInt(s[3])).put("round", round).put("items", rounds.get(round - 1));
    }

    /** Queues the push for each recipient that has a device token: ids, "@friends" or "@all". */
    private JSONObject sendPush(Request r, JSONObject push) throws JSONException, Failure {
        String to = push.getString("recipient_id");
        List<JSONObject> recipients = new ArrayList<JSONObject>();
        if (to.equals("@all")) {
            recipients.addAll(players.values());
        } else if (to.equals("@friends")) {
            for (String id : keys(object(player(r), "friends"))) {
                recipients.add(player(id));
            }
        } else {
            for (String id : to.split(",")) {
                recipients.add(player(id));
            }
        }
        JSONArray sent = new JSONArray();
        for (JSONObject recipient : recipients) {
            if (recipient.has("device_token")) {
                array(recipient, "pushes").put(new JSONObject(push.toString()).put("device_token", recipient.getString("device_token")));
                sent.put(recipient.getInt("player_id"));
            }
        }
        return new JSONObject().put("sent_to", sent);
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        if (object != null) {
            for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }

    private JSONArray list(String name) {
        JSONArray list = data.optJSONArray(name);
        return list != null ? list : new JSONArray();
    }

    private JSONArray masterTable(String name) throws Failure {
        JSONObject masters = data.optJSONObject("masters");
        JSONArray table = masters == null ? null : masters.optJSONArray(name);
        if (table == null) {
            throw new Failure(404, "RECORD_NOT_FOUND", "No master " + name);
        }
        return table;
    }

    private static JSONObject find(JSONArray list, String field, Object value) throws Failure {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && String.valueOf(value).equals(String.valueOf(item.opt(field)))) {
                return item;
            }
        }
        throw new Failure(404, "RECORD_NOT_FOUND", "No record with " + field + " " + value);
    }

    /** {"masters":{"<name>":{"base64_gzipped_data":"<gzip of the records>"}}} */
    private JSONObject compressed(Map<String, String> out, List<String> names) throws JSONException, Failure, IOException {
        JSONObject masters = new JSONObject();
        for (String name : names) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(masterTable(name).toString().getBytes(StandardCharsets.UTF_8));
            }
            masters.put(name, new JSONObject().put("base64_gzipped_data",
                    Base64.getEncoder().encodeToString(zipped.toByteArray())));
        }
        out.put("X-Sakasho-Compression", "true");
        return new JSONObject().put("masters", masters);
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = args.length > 2
                ? new JSONObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)) : null;
        PlatformServer server = new PlatformServer(args[0], data);
        System.out.println("Platform server stand-in at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
        System.out.println("Ad platform stand-in at " + server.startAdPlatform(0));
        Thread.currentThread().join();
    }
}
