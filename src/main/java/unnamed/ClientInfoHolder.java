/*
 * Holds one Credentials object; setSdkIdentifiers overwrites its consumer key and secret in place.
 */
package unnamed;

public final class ClientInfoHolder {
    public Credentials info = new Credentials();

    ClientInfoHolder() {}

    public final void setSdkIdentifiers(final String clientKey, final String clientSecret) {
        this.info.consumerKey = clientKey;
        this.info.consumerSecret = clientSecret;
    }

}
