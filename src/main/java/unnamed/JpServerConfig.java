package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;

import unnamed.ServerConfig.ServerMode;

/**
 * JP hosts per server mode. Defaults to PRODUCTION_SANDBOX hosts only after setServerMode; before
 * that, every URL is null.
 */
public final class JpServerConfig extends ServerConfig2 {

    protected ServerMode serverMode = ServerMode.PRODUCTION_SANDBOX;
    protected String webDomain = null;
    protected String webBaseUrl = null;
    protected String webSslUrl = null;
    protected String iapApiUrl = null;
    protected String pfApiDomain = null;
    protected String analyticsUrl = null;

    /**
     * Replaces all six host fields for the given mode. An unhandled mode keeps the previous
     * values.
     */
    public final void setServerMode(final ServerMode serverMode) {
        this.serverMode = serverMode;
        switch (serverMode) {
        case PRODUCTION_SANDBOX:
            this.webDomain = "sb-sp.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://" + webDomain;
            this.iapApiUrl = "http://sb.portal.example";
            this.pfApiDomain = "sb.sp.platform.example";
            this.analyticsUrl = "https://sb-event-api.analytics.portal.example";
            break;
        case PRODUCTION_SERVICE:
            this.webDomain = "sp.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            // Only production service uses an https SSL host. The no-SSL variant below differs
            // solely in using http for that URL.
            this.webSslUrl = "https://ssl." + webDomain;
            this.iapApiUrl = "https://iap.portal.example";
            this.pfApiDomain = "sp.platform.example";
            this.analyticsUrl = "https://event-api.analytics.portal.example";
            break;
        case PRODUCTION_SERVICE_NO_SSL:
            this.webDomain = "sp.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://ssl." + webDomain;
            this.iapApiUrl = "https://iap.portal.example";
            this.pfApiDomain = "sp.platform.example";
            this.analyticsUrl = "https://event-api.analytics.portal.example";
            break;
        case STAGING_SANDBOX:
            this.webDomain = "sp.sb.stg.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://" + webDomain;
            this.iapApiUrl = "http://sb.portal.example";
            this.pfApiDomain = "sb.sp.platform.example";
            this.analyticsUrl = "https://sb-event-api.analytics.portal.example";
            break;
        case STAGING_SERVICE:
            this.webDomain = "sp.stg.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://ssl." + webDomain;
            this.iapApiUrl = "https://iap.portal.example";
            this.pfApiDomain = "sp.platform.example";
            this.analyticsUrl = "https://event-api.analytics.portal.example";
            break;
        case TESTING_SANDBOX:
            this.webDomain = "sp.test-pf.vendor.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://ssl." + webDomain;
            this.iapApiUrl = "http://iap.pay.dev.portal.example";
            this.pfApiDomain = "mstg.sp.platform.example";
            this.analyticsUrl = "https://dev-sb-event-api-dev6316.test.portal.example";
            // The exception is created but never thrown
            new RuntimeException(
                    serverMode.name() + " in " + ServerConfig.Region.JP.name()
                    + " is not implemented yet."
                    + "  REPLACED WITH TESTING_SERVICE."
                    );
            break;
        case TESTING_SERVICE:
            this.webDomain = "sp.test-pf.vendor.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://ssl." + webDomain;
            this.iapApiUrl = "http://iap.pay.dev.portal.example";
            this.pfApiDomain = "mstg.sp.platform.example";
            this.analyticsUrl = "https://dev-event-api-dev6316.test.portal.example";
            break;
        case DEVELOPMENT_SANDBOX:
            this.webDomain = "dev-sb-sp.test.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "https://" + webDomain;
            this.iapApiUrl = "http://sbdev.vendor.example";
            this.pfApiDomain = "sbdev.sp.platform.example";
            this.analyticsUrl = "https://dev-sb-event-api-dev6316.test.portal.example";
            break;
        case DEVELOPMENT_SERVICE:
            this.webDomain = "dev-sp.test.portal.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "https://" + webDomain;
            this.iapApiUrl = "http://iap.pay.dev.portal.example";
            this.pfApiDomain = "mstg.sp.platform.example";
            this.analyticsUrl = "https://dev-event-api-dev6316.test.portal.example";
            break;
        default:
            // The exception is only constructed, never thrown, so an unknown mode silently keeps
            // the old hosts.
            new RuntimeException(
                    serverMode.name() + " in " + ServerConfig.Region.JP.name()
                            + " is not implemented yet."
            );
        }
    }

    @Override
    public final ServerMode getServerMode() {
        return this.serverMode;
    }

    @Override
    public final String getPfApiDomain() {
        return this.pfApiDomain;
    }

    @Override
    public final String getAnalyticsUrl() {
        return this.analyticsUrl;
    }

    @Override
    public final void applyConfigJson(final JSONObject jsonObject) {
        boolean updated = false;

        final String spWebDomain = jsonObject.optString("spWebDomain", null);
        final String spWebSSLUrl = jsonObject.optString("spWebSSLUrl", null);
        final String pfApiDomain = jsonObject.optString("pfApiDomain", null);
        // iapApiUrlV takes precedence over iapApiUrl when both are present.
        String iapApiUrl = jsonObject.optString("iapApiUrlV", null);
        if (iapApiUrl == null) {
            iapApiUrl = jsonObject.optString("iapApiUrl", null);
        }
        if (spWebDomain != null) {
            final String replacingDomain = "Replacing spWebDomain:" + this.webDomain;
            SakashoSystem.getLogger();
            final String replacingBaseUrl = "Replacing spWebBaseUrl:" + this.webBaseUrl;
            SakashoSystem.getLogger();
            this.webDomain = spWebDomain;
            this.webBaseUrl = "http://" + spWebDomain;
            final String newDomain = "New spWebDomain:" + this.webDomain;
            SakashoSystem.getLogger();
            final String newBaseUrl = "New spWebBaseUrl:" + this.webBaseUrl;
            SakashoSystem.getLogger();
            updated = true;
        }
        if (spWebSSLUrl != null) {
            final String replacingSslUrl = "Replacing spWebSSLUrl:" + this.webSslUrl;
            SakashoSystem.getLogger();
            this.webSslUrl = spWebSSLUrl;
            final String newSslUrl = "New spWebSSLUrl:" + this.webSslUrl;
            SakashoSystem.getLogger();
            updated = true;
        }
        if (pfApiDomain != null) {
            final String replacingPfApiDomain = "Replacing pfApiDomain:" + this.pfApiDomain;
            SakashoSystem.getLogger();
            this.pfApiDomain = pfApiDomain;
            final String newPfApiDomain = "New pfApiDomain:%s" + this.pfApiDomain;
            SakashoSystem.getLogger();
            updated = true;
        }
        final String analyticsUrl = jsonObject.optString("analyticsUrl", null);
        if (analyticsUrl != null) {
            this.analyticsUrl = analyticsUrl;
            SakashoSystem.getLogger();
            updated = true;
        }
        if (iapApiUrl != null) {
            final String replacingIapApiUrl = "Replacing iapApiUrl:" + this.iapApiUrl;
            SakashoSystem.getLogger();
            this.iapApiUrl = iapApiUrl;
            final String newIapApiUrl = "New iapApiUrl:" + this.iapApiUrl;
            SakashoSystem.getLogger();
            updated = true;
        }

        if (!updated) {
            final String noEffect =
                    "Mobage::JPHostConfig::loadConfigFromJson(" + jsonObject.toString()
                    + ") has no effect.";
            SakashoSystem.getLogger();
        }
    }

}
