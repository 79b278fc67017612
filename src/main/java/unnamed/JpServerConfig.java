/*
 * Supplies the hosts for one ServerMode. setServerMode fills six host fields from a fixed table
 * per mode, applyConfigJson can then replace single fields with JSON values, and the getters
 * return the current values. Call order matters, because a later setServerMode with a listed mode
 * overwrites every host that applyConfigJson set. A new instance reports PRODUCTION_SANDBOX but
 * has null hosts until setServerMode runs.
 */
package unnamed;

import org.json.JSONObject;

import unnamed.ServerConfig.ServerMode;

public final class JpServerConfig extends HostConfig {

    /**
     * This is only the default mode; the hosts stay null until setServerMode is called.
     */
    protected ServerMode serverMode = ServerMode.PRODUCTION_SANDBOX;
    protected String webDomain = null;
    protected String webBaseUrl = null;
    protected String webSslUrl = null;
    protected String iapApiUrl = null;
    protected String pfApiDomain = null;
    protected String analyticsUrl = null;

    public final void setServerMode(final ServerMode serverMode) {
        this.serverMode = serverMode;
        switch (serverMode) {
        case PRODUCTION_SANDBOX:
            // In this mode both web URLs use http.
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
            this.webSslUrl = "https://ssl." + webDomain;
            this.iapApiUrl = "https://iap.portal.example";
            this.pfApiDomain = "sp.platform.example";
            this.analyticsUrl = "https://event-api.analytics.portal.example";
            break;
        case PRODUCTION_SERVICE_NO_SSL:
            // Same hosts as PRODUCTION_SERVICE except webSslUrl, which uses http instead of https.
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
            // The two testing modes share the web, IAP and platform hosts and differ only in
            // analyticsUrl.
            this.webDomain = "sp.test-pf.vendor.example";
            this.webBaseUrl = "http://" + webDomain;
            this.webSslUrl = "http://ssl." + webDomain;
            this.iapApiUrl = "http://iap.pay.dev.portal.example";
            this.pfApiDomain = "mstg.sp.platform.example";
            this.analyticsUrl = "https://dev-sb-event-api-dev6316.test.portal.example";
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
            // The development modes use https for webSslUrl, without the "ssl." prefix.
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
            // An unknown mode keeps the old hosts.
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
        // Each key is optional, and an absent key leaves the value from setServerMode in place.
        final String spWebDomain = jsonObject.optString("spWebDomain", null);
        final String spWebSSLUrl = jsonObject.optString("spWebSSLUrl", null);
        final String pfApiDomain = jsonObject.optString("pfApiDomain", null);
        // iapApiUrlV takes precedence over iapApiUrl when both are present.
        String iapApiUrl = jsonObject.optString("iapApiUrlV", null);
        if (iapApiUrl == null) {
            iapApiUrl = jsonObject.optString("iapApiUrl", null);
        }
        if (spWebDomain != null) {
            this.webDomain = spWebDomain;
            this.webBaseUrl = "http://" + spWebDomain;
        }
        if (spWebSSLUrl != null) {
            this.webSslUrl = spWebSSLUrl;
        }
        if (pfApiDomain != null) {
            this.pfApiDomain = pfApiDomain;
        }
        final String analyticsUrl = jsonObject.optString("analyticsUrl", null);
        if (analyticsUrl != null) {
            this.analyticsUrl = analyticsUrl;
        }
        if (iapApiUrl != null) {
            this.iapApiUrl = iapApiUrl;
        }
    }

}
