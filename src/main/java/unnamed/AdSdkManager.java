/*
 * Lazily builds one process-wide SDK manager that reads the app's ad configuration and derives the
 * identity and host settings that other code reads through its getters. getInstance creates the
 * instance and runs init. init parses the bundled XML asset into a name-to-text map, checks that
 * appId, serverType and verifier are present, maps serverType to a ServerMode and decrypts the
 * verifier into a consumer secret. It then fills the shared SdkConstants fields, the device id,
 * the network operator, the app version, the client credentials and a JpServerConfig, and lets
 * DebugConfig adjust the hosts last. On an SdkException getInstance clears the instance and
 * returns null, so the next call starts over.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.ServerConfig.Region;
import unnamed.ServerConfig.ServerMode;

public final class AdSdkManager {
	/** initialized */
	private boolean initialized;

    /**
     * Created on the first getInstance call and reset to null when init fails with an
     * SdkException.
     */
    private static AdSdkManager instance = null;
	private static final String SERVER_TYPE_KEY = "serverType";
	private static final String VERIFIER_KEY = "verifier";
	private static final String APPID_KEY = "appId";

	/**
	 * Becomes true once the config file has been read and checked and its verifier decrypted.
	 */
	private boolean configLoaded = false;
	private ServerMode serverMode;
	private Region region;

    private ClientInfoHolder clientInfo;
    /**
     * Only the JP branch of init assigns this; for any other region it stays null.
     */
    private HostConfig serverConfig;

	/** sdk app id (raw string) */
	private String appId;

	/**
	 * UUID string from DeviceIdProvider, set during init.
	 */
	private String deviceId;
	/**
	 * Operator name from TelephonyManager, or "unknown" when none is available or it is empty.
	 */
	private String networkOperator;
	/** App Version Code */
	private int appVersionCode;
	/** App Version Name */
	private String appVersionName;

	/**
	 * コンストラクタ
	 */
    AdSdkManager() {
	}

    /**
     * Returns the shared manager, creating and initializing it on the first call. If init throws
     * SdkException, a long toast with the message is shown unless the mode is PRODUCTION_SERVICE,
     * and null is returned.
     */
    public static AdSdkManager getInstance(final Context context) {
        if (instance == null) {
            instance = new AdSdkManager();
            try {
                instance.init(context);
            } catch (final SdkException e) {
                // serverMode is assigned only after the config checks and decryption succeed, so
                // an SdkException from those steps leaves it null and the toast is shown.
                if (instance.serverMode != ServerMode.PRODUCTION_SERVICE) {
                    Toast.makeText(context, "Failed to initialize AdSDK: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                instance = null;
            }
        }
        return instance;
    }

	/**
	 * 初期化
	 * @param context コンテキスト
	 */
    private void init(final Context context) throws SdkException {
        // Step 1: Parse config xml file
        final Map<String, String> configMap;
        // The config values are read and validated before any field is stored, so a bad file
        // throws before the manager changes; read and parse failures are wrapped in SdkException
        // naming the file.
        try {
            if (context != null && context.getResources() != null && context.getResources().getAssets() != null) {
                // The asset is closed in the finally block whether parsing succeeds or throws.
                final InputStream config = context.getResources().getAssets().open("sakasho_ad_config.xml");
                try {
                    configMap = parseConfigXml(config);
                } finally {
                    config.close();
                }
            } else {
                configMap = null;
            }
        } catch (final IOException e) {
            throw new SdkException("Failed to read sakasho_ad_config.xml", e);
        } catch (final XmlPullParserException e) {
            throw new SdkException("Failed to parse sakasho_ad_config.xml", e);
        }

        // Step 2: Check values
        final Region configRegion = Region.JP;

        // Missing keys read as null and are rejected below in the order appId, serverType,
        // verifier, so only the first missing one is reported.
        final String configAppId = configMap.get(APPID_KEY);
        final String configServerType = configMap.get(SERVER_TYPE_KEY);
        // Built before the null check; for appId "123" this is "sdk_app_id:123", which is later
        // stored as the consumer key.
        final String configSdkAppId = "sdk_app_id:" + configAppId;
        final String configVerifier = configMap.get(VERIFIER_KEY);

        if (configAppId == null) {
            throw new SdkException("appId is not found");
        } else if (configServerType == null) {
            throw new SdkException("serverType is not found");
        } else if (configVerifier == null) {
            throw new SdkException("verifier is not found");
        }

        final ServerMode configServerMode;
        if (configRegion != Region.JP) {
            throw new RuntimeException("only JP region available");
        }
        // Accepted serverType values: "prod_service" and "production" both give
        // PRODUCTION_SERVICE, "prod_sandbox" and "sandbox" both give PRODUCTION_SANDBOX, and each
        // other mode has one spelling. Matching is case-sensitive, so "Production" is rejected.
        if (configServerType.equals("prod_service") || configServerType.equals("production")) {
            configServerMode = ServerMode.PRODUCTION_SERVICE;
        } else if (configServerType.equals("prod_sandbox") || configServerType.equals("sandbox")) {
            configServerMode = ServerMode.PRODUCTION_SANDBOX;
        } else if (configServerType.equals("prod_service_nossl")) {
            configServerMode = ServerMode.PRODUCTION_SERVICE_NO_SSL;
        } else if (configServerType.equals("stg_service")) {
            configServerMode = ServerMode.STAGING_SERVICE;
        } else if (configServerType.equals("stg_sandbox")) {
            configServerMode = ServerMode.STAGING_SANDBOX;
        } else if (configServerType.equals("test_service")) {
            configServerMode = ServerMode.TESTING_SERVICE;
        } else if (configServerType.equals("test_sandbox")) {
            configServerMode = ServerMode.TESTING_SANDBOX;
        } else if (configServerType.equals("dev_service")) {
            configServerMode = ServerMode.DEVELOPMENT_SERVICE;
        } else if (configServerType.equals("dev_sandbox")) {
            configServerMode = ServerMode.DEVELOPMENT_SANDBOX;
        } else {
            configServerMode = null;
        }
        if (configServerMode == null) {
            throw new SdkException("Unable to parse severType: " + configServerType);
        }

        // Step 3: Proceed
        String consumerSecret;
        try {
            // AesDecryptor.decrypt turns the verifier into the consumer secret; a
            // GeneralSecurityException is wrapped in SdkException.
            consumerSecret = AesDecryptor.decrypt(configVerifier);
        } catch (final GeneralSecurityException e) {
            throw new SdkException("Failed to decrypt verifier", e);
        }
        // An empty result is rejected, so the stored secret is never empty.
        if (consumerSecret.length() == 0) {
            throw new SdkException("Consumer secret length is zero");
        }

        this.appId = configAppId;
        this.serverMode = configServerMode;
        this.region = configRegion;
        // initialized is set to true again only at the end of the JP block, so it tells whether
        // the full setup ran.
        this.initialized = false;
        this.configLoaded = true;

        // Read here and applied at the end of the JP block, after the default hosts for the mode
        // have been set.
        final JSONObject jsonObject = DebugConfig.readDebugConfig();

        if (region == Region.JP) {
            // CookieSyncManager.createInstance must run before any CookieSyncManager.getInstance
            // call in the process.
            CookieSyncManager.createInstance(context);

            final Resources resources = context.getResources();
            final String packageName = context.getPackageName();

            // getIdentifier returns 0 for an absent resource, which is why the test is stringId >
            // 0.
            int stringId = resources.getIdentifier("MobageSDKType", "string", packageName);
            // platformClientType is clientType with "-android" appended. Without the resource,
            // clientType is "sakasho-ad" and platformClientType is "sakasho-ad-android".
            SdkConstants.platformClientType = (stringId > 0
            ? (SdkConstants.clientType = resources.getString(stringId))
                    : (SdkConstants.clientType = "sakasho-ad"))
                    + "-android";

            stringId = resources.getIdentifier("MobageSDKVersion", "string", packageName);
            // Same lookup for the version; without the resource the built-in version string is
            // used.
            SdkConstants.sdkVersion = stringId > 0
            ? resources.getString(stringId)
                    : "1.15.0";

            switch (region) {
            case JP:
                // do nothing
                break;
            default: {
                break;
            }
            }

            // DeviceIdProvider supplies a UUID, and its string form is stored.
            deviceId = DeviceIdProvider.getInstance().getUuid(context).toString();

            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService can return null on devices without telephony; there is no operator
            // name then.
            final String operator = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
            // An empty operator name is also replaced by "unknown".
            if (operator == null || operator.length() <= 0) {
                networkOperator = "unknown";
            } else {
                networkOperator = operator;
            }

            // Fills appVersionCode and appVersionName; both keep 0 and null if the package lookup
            // fails.
            loadAppVersion(context);

            this.clientInfo = new ClientInfoHolder();
            // Pairs the "sdk_app_id:"-prefixed app id, as consumer key, with the decrypted secret.
            this.clientInfo.setSdkIdentifiers(configSdkAppId, consumerSecret);

            switch (region) {
            case JP:
                // A new JpServerConfig starts as PRODUCTION_SANDBOX with no hosts, and
                // setServerMode fills in the hosts for configServerMode.
                this.serverConfig = new JpServerConfig();
                ((JpServerConfig) this.serverConfig).setServerMode(configServerMode);
                break;
            default:
                break;
            }

            if (region == Region.JP || region == Region.KR) {
                this.clientInfo.setSdkIdentifiers(
                        configSdkAppId,
                        consumerSecret

                        );
            }

            // Apply the JP host configuration
            DebugConfig.applyHostConfig(serverConfig, region, configServerMode, jsonObject);

            // Initialization has completed
            this.initialized = true;
        }

	}

    public final ClientInfoHolder getClientInfo() {
        return this.clientInfo;
    }
    public final HostConfig getServerConfig() {
        return this.serverConfig;
    }

	/**
	 * Gets the sdk app id (raw string).
	 * @return the sdk app id.
	 */
	public final String getAppId() {
		return appId;
	}

	/**
	 * Gets the network operator.
	 * @return the network operator.
	 */
	public final String getNetworkOperator() {
		return networkOperator;
	}

	/**
	 * Gets the device identifier.
	 * @return the device identifier.
	 */
	public final String getDeviceId() {
		return deviceId;
	}

	/**
	 * Gets the sdk version.
	 * @return the sdk version.
	 */
    public static String getSdkVersion() {
		return SdkConstants.sdkVersion;
	}

	/**
	 * Gets the application version Code.
	 * @return the application version.
	 */
	public final int getAppVersionCode() {
		return this.appVersionCode;
	}

    /**
     * Gets the application version Name.
     * @return the application version.
     */
    public final String getAppVersionName() {
        return this.appVersionName;
    }

	/**
	 * Calculates the application version.
	 */
	private void loadAppVersion(final Context context) {
		// Try to get the application's package name.
		final String packageName = context.getPackageName();
		// Try to read package information.
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			// versionCode and versionName come from the running app's own package.
			this.appVersionCode = packageInfo.versionCode;
			this.appVersionName = packageInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Gets the android CPU architecture.
	 * @return the cpu architecture.
	 */
    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Gets the Android version.
     * @return the android version.
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

	/**
     * parse configuration xml file.
     *
     * Entries are read as follows:
     *  - <string name="appId">APP_ID</string>
     *  - <string name="serverType">sever_type</string>
     *  - <string name="verifier">verifier</string>
     *
     * @param inputStream stream of assets/sakasho_ad_config.xml
     * @return map of entry names to their trimmed text
     * @throws IOException
     * @throws XmlPullParserException
     */
    private static Map<String, String> parseConfigXml(final InputStream inputStream) throws IOException, XmlPullParserException {
        // Collects the text of each <string name="..."> element into a map keyed by the name
        // attribute. For example, <string name="appId"> abc </string> yields appId -> "abc". A
        // later element with the same name overwrites the earlier value, and a <string> without a
        // name adds nothing.
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(inputStream));

        final Map<String, String> result = new HashMap<String, String>();

        // These remember the last <string> start tag and are not reset at end tags.
        String entryName = "";
        int stringTagDepth = 0;
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            switch (e) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("string")) {
                        entryName = parser.getAttributeValue(null, "name");
                        if (entryName != null) {
                            stringTagDepth = parser.getDepth();
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // For a TEXT event, getDepth is the depth of the enclosing element, so this
                    // matches text directly inside the remembered <string>; whitespace between
                    // sibling elements sits one level higher and is skipped.
                    if (parser.getDepth() == stringTagDepth) {
                        final String text = parser.getText().trim();
                        // Names that are blank after trimming are not stored, while
                        // whitespace-only text is stored as an empty string.
                        if (entryName != null && entryName.trim().length() != 0) {
                            result.put(entryName, text);
                        }
                    }
                    break;
            }
        }

        return result;
    }

}
