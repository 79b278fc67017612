/*
 * Robolectric tests of the ad platform's HTTP classes, each exercised directly without a server.
 * JsonResponseHandler must route non-object replies and replies carrying an error code to onError.
 * ResponseHandler must deliver a null body for 204. HttpRequestData must survive Java
 * serialization, OAuthHttpClient must refuse incomplete credentials, and JsonParser must accept an
 * exponent number and an empty string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the ad platform's HTTP path: requests, replies and credentials. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    @Test
    public void repliesThatAreNoObjectOrCarryATextCodeAreErrors() {
        // Both replies, a bare JSON string and an object with Error.Code, must each reach onError
        // once, giving two entries.
        final List<String> seen = new ArrayList<String>();
        JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            public void onError(ServiceError error, JSONObject json) {
                seen.add("error " + error.code);
            }
        };
        handler.onSuccess("\"maintenance\"");
        handler.onSuccess("{\"Error\":{\"Code\":\"E12\",\"Message\":\"down\"}}");
        assertEquals(2, seen.size());

        // Starts as "unset" so the check proves onSuccess ran, and ran with null for a 204 reply
        // that has no entity.
        final String[] body = {"unset"};
        new ResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                body[0] = responseBody;
            }
        }.handleResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"));
        // Idling the main looper lets any callback posted there run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, body[0]);
    }

    @Test
    public void queuedRequestKeepsItsMethodAndBodyAndOddCredentialsAreRefused() throws Exception {
        // A POST with a JSON body is serialized and read back; the rebuilt request must still be
        // an HttpPost with the same body.
        HttpRequestData request = new HttpRequestData();
        request.setMethod("POST");
        request.setEntity(new JsonBodyEntity("{\"id\":1}"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(request);
        HttpRequestData read = (HttpRequestData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        HttpPost post = (HttpPost) read.buildRequest("http://127.0.0.1/");
        assertEquals("{\"id\":1}", EntityUtils.toString(post.getEntity()));

        // A null consumer key with a secret set must make the constructor throw
        // InvalidCredentialsException; reaching fail means it did not.
        Credentials credentials = new Credentials();
        credentials.consumerKey = null;
        credentials.consumerSecret = "secret";
        try {
            new OAuthHttpClient(credentials, null, 1, null, null, "127.0.0.1", "client", "1", "44010");
            fail();
        } catch (InvalidCredentialsException expected) {
        }

        // The listener ignores members; only parse's return value is checked.
        JsonParser.MemberListener members = new JsonParser.MemberListener() {
            @Override
            public void onMember(byte[] data, int keyStart, int keyEnd, int valStart, int valEnd, int level) {
            }
        };
        assertTrue(new JsonParser("{\"weight\":1.5e7,\"base64_gzipped_data\":\"\"}".getBytes()).parse(members));
    }
}
