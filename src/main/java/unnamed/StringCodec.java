/*
 * UTF-8 conversions between strings and bytes, plus an int joiner; null input to either converter
 * returns null.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class StringCodec {

    /**
     * UTF-8 bytes of an empty JSON object, made once when the class loads.
     */
    public static final byte[] EMPTY_JSON_BYTES = stringToBytes("{}");

    public static String bytesToString(byte[] input) {
        try {
            return input == null ? null : new String(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Can't happen!", e);
        }
    }

    public static String joinInts(int[] ints, String token) {
        // The token goes only between elements: {1, 2, 3} with "," gives "1,2,3", and an empty
        // array gives an empty string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ints.length; i++) {
            if (i > 0) {
                b.append(token);
            }
            b.append(ints[i]);
        }
        return b.toString();
    }

    public static byte[] stringToBytes(String str) {
        try {
            return str == null ? null : str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Can't happen!", e);
        }
    }

}
