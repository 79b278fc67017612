package unnamed;

/**
 * Static fields with no initial value; they are null until set.
 */
public final class Config {

	public static String appId;

	public static String appKey;

	public static String appSecret;
}
