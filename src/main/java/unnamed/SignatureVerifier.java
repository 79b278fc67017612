package unnamed;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies that a data string was signed with the private key matching the given
 * encoded X.509 RSA public key, using SHA1withRSA.
 */
public final class SignatureVerifier {
    /**
     * Returns false without parsing when any argument is null or empty. The first parameter is
     * handed to an RSA key factory, so it must be a Base64 X.509 RSA key.
     */
    public static boolean verifySignature(String base64PublicKey, String data, String signature) {
        boolean returnVal = false;
        if (!TextUtils.isEmpty(data) &&
                !TextUtils.isEmpty(base64PublicKey) &&
                !TextUtils.isEmpty(signature)) {
            // A malformed key is not caught here: parsePublicKey throws IllegalArgumentException,
            // which reaches the caller instead of yielding false.
            PublicKey publicKey = parsePublicKey(base64PublicKey);
            returnVal = verifySignatureWithKey(publicKey, data, signature);
        }
        return returnVal;
    }

    private static PublicKey parsePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A runtime without RSA key support is treated as unrecoverable rather than as a
            // failed check.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Any algorithm, key, signature or Base64 failure leaves the result false, so a caller cannot
     * tell a bad signature from a verification error.
     */
    private static boolean verifySignatureWithKey(PublicKey publicKey, String data, String signature) {
        boolean returnVal = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the bytes hashed depend on the
            // device encoding for non-ASCII data.
            sig.update(data.getBytes());
            if (sig.verify(Base64.decode(signature))) {
                returnVal = true;
            } else {
                returnVal = false;
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (Base64DecoderException e) {
        }
        return returnVal;
    }
}
