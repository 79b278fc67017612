package unnamed;

/** URL Builder
 *
 *
 */
public final class UrlBuilder {
  /**
   * Construct URL based on the input params.
   *
   * @param host The default host
   * @param isSecure The request requires HTTPS
   * @param cfg current configuration
   * @return The URL
   */
  public static String buildUrl(final String host, final boolean isSecure, final HostConfig cfg) {
    String scheme = "http";
    String domain = host;

    // https and the "ssl." host prefix apply only to production modes when isSecure is set; every
    // other mode uses plain http.
    switch (cfg.getServerMode()) {
    case PRODUCTION_SERVICE:
    case PRODUCTION_SANDBOX:
      if (isSecure) {
        scheme = "https";
        domain = "ssl." + domain;
      }
      break;
    default:
      break;
    }
    StringBuilder result = new StringBuilder();
    result.append(scheme).append("://").append(domain).append("/social/api/jsonrpc/v2.03");
    return result.toString();
  }
}
