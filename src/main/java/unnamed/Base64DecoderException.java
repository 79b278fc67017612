package unnamed;

/**
 * Thrown by Base64.decode for text that is not Base64.
 */
class Base64DecoderException extends Exception {
    Base64DecoderException(String message) {
        // The message comes from Android's decoder and may be null.
        super(message);
    }
}
