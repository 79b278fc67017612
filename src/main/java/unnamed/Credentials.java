/*
 * Holds four mutable OAuth strings that start empty; the copy constructor copies all four from
 * another instance.
 */
package unnamed;

public final class Credentials {
  public String consumerKey = "";
  public String consumerSecret = "";
  public String token = "";
  public String tokenSecret = "";
  public Credentials() {}

  public Credentials(final Credentials c) {
    consumerKey = c.consumerKey;
    consumerSecret = c.consumerSecret;
    token = c.token;
    tokenSecret = c.tokenSecret;
  }
}
