/*
 * Computes SHA-1 digests and HMAC-SHA1 signatures of strings and returns them as Base64 text on a
 * single line. Checked crypto exceptions are rethrown as RuntimeException, so callers do not have
 * to handle them.
 */
package unnamed;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Digests {

    public static String sha1Base64(String str) {

        String digest = null;

        try {

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on that charset.
            md.update(str.getBytes());

            // NO_WRAP keeps line breaks out of the Base64 text, which matters because OAuthSigner
            // places this value inside a parameter.
            digest = new String(Base64.encode(md.digest(), Base64.NO_WRAP)).trim();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return digest;
    }

    public static String hmacSha1Base64(String key, String str) {

        try {

            // The key string's bytes are used directly as the HMAC key. OAuthSigner passes the
            // consumer secret and token secret joined by '&'.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);


            byte[] buff = mac.doFinal(str.getBytes());
            return new String(Base64.encode(buff, Base64.NO_WRAP)).trim();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

}
