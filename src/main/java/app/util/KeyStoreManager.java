/*
 * Supplies the app's single encryption key as a CryptoKeyHolder, kept in one of three stores
 * chosen by the SDK version recorded on the first getKey call. Version 23 and up uses an AES key
 * in AndroidKeyStore, 18 to 22 an RSA pair there, and below 18 an AES key in a password-protected
 * keystore file named ".spref" in app storage. The "ku" preferences hold that version under "ksv"
 * and a failure flag under "kufp". Once the flag is set, later instances return null without
 * touching any store.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.utils.CipherUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {

    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile KeyStoreManager instance;
    private final SharedPreferences prefs;
    /**
     * Read once in the constructor and final, so a failure recorded during getKey only takes
     * effect in a new instance, which with the singleton means after the process restarts.
     */
    private final boolean keyFailed;
    /**
     * -1 means no version has been recorded yet; getKey replaces it with the running SDK level and
     * saves it.
     */
    private int keyStoreVersion;

    private KeyStoreManager() {
        this.prefs = AppShell.appContext.
                getSharedPreferences("ku", Context.MODE_PRIVATE);
        this.keyStoreVersion = prefs.getInt("ksv", -1);
        this.keyFailed = prefs.getBoolean("kufp", false);

    }

    @TargetApi(18)
    private CryptoKeyHolder getRsaKeyPair(Context context, KeyStore keyStore) {

        try {
            // The pair is created only when the alias is missing, self-signed for 100 years from
            // now, with serial number 10 and a subject built from the alias.
            if (!keyStore.containsAlias("com.cyvevo.ondjoss")) {
                // Generate a key pair for encryption
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 100);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("com.cyvevo.ondjoss")
                        .setSubject(new X500Principal("CN=com.cyvevo.ondjoss"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        "RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // Generation errors are logged but not returned, so the method still tries to read the
            // entry below.
            AppLog.logException(e);
        }

        try {
            // When no entry exists under the alias, getEntry gives null and the dereference throws
            // NullPointerException, which these catch clauses don't cover; it reaches the
            // catch-all in getKey.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("com.cyvevo.ondjoss", null);
            return new CryptoKeyHolder(new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey()));
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            AppLog.logException(e);
        }
        return null;
    }

    @TargetApi(23)
    private CryptoKeyHolder getAesKey(KeyStore keyStore) {
        try {
            if (!keyStore.containsAlias("com.cyvevo.ondjoss")) {
                final KeyGenerator keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // The key allows only GCM without padding. Randomized encryption is turned off so
                // that CryptoKeyHolder can supply its own GCM IV when encrypting.
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        "com.cyvevo.ondjoss",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());

                // A newly generated key is returned at once; an existing alias falls through to
                // reading the stored entry.
                return new CryptoKeyHolder(keyGenerator.generateKey());
            }
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            AppLog.logException(e);
        }

        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(
                    "com.cyvevo.ondjoss", null);
            return new CryptoKeyHolder(secretKeyEntry.getSecretKey());
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            AppLog.logException(e);
        }
        return null;
    }

    private CryptoKeyHolder loadLegacyKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The file password comes from CipherUtils.encode, and the same chars protect both the
            // file and the entry.
            String password = CipherUtils.encode("keyStore".getBytes("UTF-8"));
            char[] passwordChar = password.toCharArray();

            boolean loaded = loadKeyStoreFile(context, keyStore, passwordChar);
            KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(passwordChar);

            // A missing or unreadable file, or one without the alias, is replaced by a new file
            // holding a fresh AES key, so any key it held before can no longer be read.
            if (!loaded || !keyStore.containsAlias("com.cyvevo.ondjoss")) {
                saveKeyStoreFile(context, keyStore, passwordChar, pp);
            }

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(
                    "com.cyvevo.ondjoss", pp);

            return new CryptoKeyHolder(secretKeyEntry.getSecretKey());

        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            AppLog.logException(e);
        }
        return null;
    }

    public static KeyStoreManager getInstance() {
        // The unsynchronized read covers the common case. The second read inside the lock stops
        // two threads that both saw null from building two instances.
        KeyStoreManager localInstance = instance;
        if (localInstance == null) {
            synchronized (KeyStoreManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new KeyStoreManager();
                }
            }
        }
        return localInstance;
    }

    private boolean loadKeyStoreFile(Context context, KeyStore store, char[] passwordChar)  {

        FileInputStream stream;
        try {
            // A missing file is the normal first-run case and returns false without going through
            // AppLog.
            stream = context.openFileInput(".spref");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // try-with-resources closes the stream whether load succeeds or throws.
        try (FileInputStream in = stream) {
            store.load(in, passwordChar);
            return true;
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            AppLog.logException(e);
        }
        return false;
    }

    private void saveKeyStoreFile(Context context, KeyStore store, char[] passwordChar, KeyStore.ProtectionParameter pp) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

        SecretKey secretKey = KeyGenerator.getInstance("AES").generateKey();
        final KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKey);

        // load(null) resets the store to empty before the entry is added, so the written file
        // holds only this one key.
        store.load(null);
        store.setEntry("com.cyvevo.ondjoss", secretKeyEntry, pp);

        try (FileOutputStream flS = context.openFileOutput(".spref", Context.MODE_PRIVATE)) {
            store.store(flS, passwordChar);
        }
    }

    public CryptoKeyHolder getKey() throws GeneralSecurityException {
        try {
            // Example: a first call on SDK 21 stores 21, and later calls keep using the RSA path
            // even after the device moves to SDK 26, so the key already stored stays readable.
            if (this.keyStoreVersion == -1) {
                this.keyStoreVersion = Build.VERSION.SDK_INT;
                prefs.edit().putInt("ksv", keyStoreVersion).apply();
            }

            // Checked after the version is recorded, so an instance marked as failed still saves
            // "ksv".
            if (keyFailed) {
                return null;
            }

            // The key type follows the SDK version stored when the key was first created
            CryptoKeyHolder retKey = null;
            if (keyStoreVersion >= 23) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    retKey = getAesKey(keyStore);
                    if (retKey == null) {
                        // A null key from any branch sets "kufp", but this instance keeps trying
                        // on later calls because keyFailed changes only on construction.
                        prefs.edit().putBoolean("kufp", true).apply();
                    }
                } catch (KeyStoreException e) {
                    // Only KeyStoreException is handled here. Other load failures, such as
                    // IOException, go to the outer catch, which returns null without setting
                    // "kufp".
                    e.printStackTrace();
                    prefs.edit().putBoolean("kufp", true).apply();
                }
            } else if (keyStoreVersion < 18){
                retKey = loadLegacyKey( AppShell.appContext);
                if (retKey == null) {
                    prefs.edit().putBoolean("kufp", true).apply();
                }
            } else {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    retKey = getRsaKeyPair( AppShell.appContext, keyStore);
                    if (retKey == null) {
                        prefs.edit().putBoolean("kufp", true).apply();
                    }
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    prefs.edit().putBoolean("kufp", true).apply();
                }
            }

            // Passes the recorded version, not the running one, so the cipher branch matches the
            // kind of key returned.
            if (retKey != null) {
                retKey.setSdkVersion(keyStoreVersion);
            }

            return retKey;
        } catch (Throwable e) {
            // Any throwable, errors included, yields null.
            return null;
        }
    }

}
