package unnamed;

import org.json.JSONObject;

import unnamed.ServerConfig.ServerMode;

/**
 * Host configuration for one region and server mode, used by the ad SDK for its platform and
 * analytics endpoints.
 */
public abstract class HostConfig {

    /**
     * JPSDKのserverModeを返す。
     */
    public abstract ServerMode getServerMode();

    /**
     * Both values depend on the server mode. applyConfigJson may replace the platform domain.
     */
    public abstract String getPfApiDomain();
    public abstract String getAnalyticsUrl();

    /**
     * <pre>
     * DefaultのHostConfigの設定値を設定ファイルの値で更新する。
     *
     * setEnvironmentで設定されたサーバーモードに依存した値を更新する。
     *
     * 使用するキー:
     *     spWebDomain, spWebSSLUrl, iapApiUrl, iapApiUrlV, pfApiDomain
     *
     * </pre>
     * @param jsonObject
     */
    public abstract void applyConfigJson(final JSONObject jsonObject);

}
