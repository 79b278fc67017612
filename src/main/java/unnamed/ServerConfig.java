package unnamed;

public final class ServerConfig {

    /**
     * The region of the game.
     */
    public enum Region {
        /**
         * The region for USA.
         */
        US,
        /**
         * The region for Japan.
         */
        JP,
        /**
         * The region for China.
         */
        CN,

        /**
         * The region for Korea.
         */
        KR;

        /**
         * Returns the same text as name(). Both DebugConfig lookups and the debug JSON keys depend
         * on these exact strings.
         */
        @Override
        public String toString() {
            switch (this) {
                case US:
                    return "US";
                case JP:
                    return "JP";
                case CN:
                    return "CN";
                case KR:
                    return "KR";
                // This branch cannot be reached with the four constants. Any region added later
                // maps to JP unless a case is added here.
                default:
                    // fallback to JP
                    return "JP";
            }
        }
    }

    /**
     * The server mode of the game.
     */
    public static enum ServerMode {
        /**
         * Only PRODUCTION_SERVICE blocks debug host overrides. Every other mode, including
         * INVALID, allows them.
         */
        PRODUCTION_SERVICE,
        PRODUCTION_SANDBOX,
        PRODUCTION_SERVICE_NO_SSL,
        TESTING_SERVICE,
        TESTING_SANDBOX,
        STAGING_SERVICE,
        STAGING_SANDBOX,
        DEVELOPMENT_SERVICE,
        DEVELOPMENT_SANDBOX,
        INVALID,
    }
}
