/*
 * Checked exception with no message, thrown when credentials fail validation.
 */
package unnamed;

public final class InvalidCredentialsException extends Exception {
	private static final long serialVersionUID = 1L;
}
