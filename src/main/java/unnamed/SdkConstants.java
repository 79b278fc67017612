package unnamed;

/**
 * The ad SDK's client type and version, set when AdSdkManager starts.
 */
final class SdkConstants {
    /**
     * All three stay null until assigned, so reading them before that gives null.
     */
    static String clientType;
    static String platformClientType;
    static String sdkVersion;

    private SdkConstants() {
    }
}
