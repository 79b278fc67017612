/*
 * Creates an OAuth HTTP client from values held by the AdSdkManager singleton, and checks network
 * connectivity. createSession collects the credentials, app id, version names and carrier, and
 * constructs the client. It then sets the client's base URL before calling initialize, so
 * initialization runs with the API URL already in place.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class SessionFactory {

    public static OAuthHttpClient createSession(Context context, boolean isAnonymous) throws SdkException {

        AdSdkManager sdkManager = AdSdkManager.getInstance(context);
        String connectUrl = sdkManager.getServerConfig().getPfApiDomain();
        Credentials credentials = sdkManager.getClientInfo().info;
        OAuthHttpClient session;

        String consumerKey = sdkManager.getAppId();
        String consumerVersion = sdkManager.getAppVersionName();
        String platformVersion = AdSdkManager.getSdkVersion();
        String carrier = sdkManager.getNetworkOperator();
        
        try {
            // A credentials rejection is turned into an SdkException with a fixed message; the
            // original exception is not chained.
            session = new OAuthHttpClient(
                credentials, null,
                1,
                null, null, consumerKey, consumerVersion, platformVersion, carrier);
        } catch (InvalidCredentialsException e) {
            throw new SdkException("Credentials are invalid");
        }

        // baseUrl has to be assigned before initialize(context) runs.
        String apiUrl = UrlBuilder.buildUrl(connectUrl, true, sdkManager.getServerConfig());
        session.baseUrl = apiUrl;
        session.initialize(context);
        return session;
    }

    /**
     * Returns whether the device is currently connected to a network.
     */
    public static boolean isNetworkConnected(Context c) {
        
        // A null context, a missing connectivity service or no active network all return false.
        if (c != null) {
            ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                return (networkInfo != null) && networkInfo.isConnected();
            }
        }
        
        return false;
    }

}
