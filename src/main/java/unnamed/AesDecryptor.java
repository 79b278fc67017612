package unnamed;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {

    //Scrambled AES key (placeholder value).
    private static final byte[] keyData = new byte[32];

    //Scrambled AES initialization vector (placeholder value).
    private static final byte[] ivData = new byte[16];

    /**
     * Decrypt a Base64-encoded message that was encrypted with AES/CBC/PKCS5Padding using the built-in key and
     * initialization vector.
     * @param encrypted the encrypted message, encoded using base64
     * @return the message
     */
    public static String decrypt(String encrypted) throws GeneralSecurityException {
        // A malformed Base64 input surfaces as an IllegalArgumentException from decode, not as a
        // GeneralSecurityException.
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        
        // The key and IV are unscrambled on every call so the plain bytes are never held in the
        // static fields.
        IvParameterSpec iv = new IvParameterSpec(unscramble(ivData));
        SecretKeySpec key = new SecretKeySpec(unscramble(keyData), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] decrypted = cipher.doFinal(data);
        return new String(decrypted);
    }
    
    // XORs each byte with its index plus 80.
    private static byte[] unscramble(byte[] scrambled) {
        byte[] decrypted = new byte[scrambled.length];
        
        for (int i = 0; i < scrambled.length; ++i) {
            // The mask is (i + 80) truncated to a byte, so index 0 uses 80 and index 31 uses 111;
            // applying it twice restores the input.
            decrypted[i] = (byte)(scrambled[i] ^ (i + 80));
        }
        
        return decrypted;
    }
}
