/*
 * Loads a saved Google Sign-In account from a private SharedPreferences file through one shared,
 * lazily created instance. getInstance builds that instance under a static lock from the
 * application context, so later calls reuse it and ignore their own context. getSavedAccount does
 * a two-step lookup: the value under a fixed default key names the account, and a key built from
 * that value by makeKey holds the serialized account. Every preference read goes through
 * getString, which holds a per-instance lock.
 */
package auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountCache {
    @GuardedBy("sLk")
    private static SignInAccountCache instance;

    private static final Lock instanceLock = new ReentrantLock();
    private final Lock prefsLock = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    SignInAccountCache(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInAccountCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        Lock lock = instanceLock;
        lock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountCache(context.getApplicationContext());
            }
            SignInAccountCache result = instance;
            return result;
        } finally {
            lock.unlock();
        }
    }

    private static final String makeKey(String prefix, String value) {
        // For example, makeKey("googleSignInAccount", "x") returns "googleSignInAccount:x".
        return prefix + ":" + value;
    }

    // Returns null when no account is stored or the stored JSON cannot be parsed.
    public GoogleSignInAccount getSavedAccount() {
        GoogleSignInAccount googleSignInAccount;
        String savedRefreshToken = getString("defaultGoogleSignInAccount");
        // TextUtils.isEmpty covers both a missing key, where getString yields null, and an empty
        // stored value.
        if (TextUtils.isEmpty(savedRefreshToken)) {
            return null;
        }
        String serializedAccount = getString(makeKey("googleSignInAccount", savedRefreshToken));
        if (serializedAccount != null) {
            try {
                googleSignInAccount = GoogleSignInAccount.zab(serializedAccount);
            } catch (JSONException e) {
                googleSignInAccount = null;
            }
            return googleSignInAccount;
        }
        return null;
    }

    protected final String getString(String key) {
        this.prefsLock.lock();
        try {
            // A missing key yields the default, null.
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
