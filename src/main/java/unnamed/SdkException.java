package unnamed;

/**
 * Checked failure raised while the ad SDK loads its configuration. getInstance catches it and
 * returns null.
 */
public final class SdkException extends Exception {

	/** serialVersionUID */
	private static final long serialVersionUID = 7756793136728889420L;

	/**
	 * コンストラクタ
	 * @param message message
	 */
	public SdkException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ
	 * @param message message
	 * @param cause cause
	 */
	public SdkException(String message, Throwable cause) {
		super(message, cause);
	}

}
