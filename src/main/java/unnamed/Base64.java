package unnamed;

/**
 * Base64 decoding that reports bad input as a checked exception.
 */
final class Base64 {
    private Base64() {
    }

    static byte[] decode(String s) throws Base64DecoderException {
        try {
            // DEFAULT accepts line breaks in the text. Input it cannot decode throws
            // IllegalArgumentException.
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Only the message is kept, not the cause.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
