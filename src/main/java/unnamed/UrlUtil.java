/*
 * URL and Base64 encoding helpers; ThreadApi uses urlEncode for the thread group query value.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlUtil {

    /** URLエンコードを行う。 */
    public static String urlEncode(String str) {
        try {
            return str == null ? null : URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Can't happen!", e);
        }
    }

    /**
     * Each element is encoded but the token is not: {"a b", "c"} with "," gives "a+b,c", and a
     * null element encodes to null and is appended as "null".
     */
    public static String joinEncoded(String[] strings, String token) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                b.append(token);
            }
            b.append(urlEncode(strings[i]));
        }
        return b.toString();
    }

    public static String base64Encode(byte[] input) {
        return input == null ? null : Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(byte[] input, int offset, int len) {
        byte[] decoded;
        try {
            // Any failure, malformed Base64 included, is swallowed and gives an empty array, while
            // null input gives null.
            decoded = input == null ? null : Base64.decode(input, offset, len, Base64.DEFAULT);
        } catch (Throwable t) {
            decoded  = new byte[0];
        }
        return decoded;
    }

}
