/*
 * Wraps one key, either an RSA pair or a secret key, and builds a Cipher whose algorithm is chosen
 * by the SDK version passed to setSdkVersion. The branch must match the constructor used: 23 and
 * up needs the secret key (AES/GCM), 18 to 22 the key pair (RSA), and below 18 the secret key
 * (AES/CBC).
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds the KeyPair or SecretKey for pre / post Android M crypto
 */

public class CryptoKeyHolder {

    private KeyPair keyPair;
    private SecretKey secretKey;
    /**
     * Stays 0 until setSdkVersion is called, and 0 selects the AES/CBC branch.
     */
    private int sdkVersion;

    CryptoKeyHolder(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    CryptoKeyHolder(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Creates a {@link Cipher} within the context of SDK version
     * @param cryptoMode of the returned cypher. i.e. {@link javax.crypto.Cipher#ENCRYPT_MODE}
     */
    @SuppressLint("NewApi")
    public Cipher createCipher(int cryptoMode) throws GeneralSecurityException {
        Cipher cipher;
        if (sdkVersion >= Build.VERSION_CODES.M) {

            String TRANSFORMATION = "AES/GCM/NoPadding";

            cipher = Cipher.getInstance(TRANSFORMATION);
            // The 12-byte GCM IV is the first 12 bytes of the transformation name, with a 128-bit
            // tag, so it is the same for every cipher built here.
            cipher.init(cryptoMode, secretKey, new GCMParameterSpec(128, TRANSFORMATION.getBytes(), 0, 12));
        } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // DECRYPT_MODE is initialised with the public key and every other mode with the
            // private key.
            if (cryptoMode == Cipher.DECRYPT_MODE) {
                cipher.init(cryptoMode, keyPair.getPublic());
            } else {
                cipher.init(cryptoMode, keyPair.getPrivate());
            }
        } else {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(cryptoMode, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        }
        return cipher;
    }

    void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
