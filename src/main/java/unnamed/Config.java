/*
 * Holds fixed SDK identity strings plus mutable static app credentials, which are null until
 * something assigns them.
 */
package unnamed;

public final class Config {

	public static final String SDK_TYPE = "sakasho-ad-android";

	public static final String SDK_VERSION = "1.15.0";

	public static String appId;

	public static String appKey;

	public static String appSecret;
}
