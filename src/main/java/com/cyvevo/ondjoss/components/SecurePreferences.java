/*
 * Reads string and boolean settings stored Base64-encoded and processed by CipherUtils.pre2 in
 * private SharedPreferences. getString decodes through decrypt, and getBoolean builds on
 * getString. No method here writes values except clear.
 */
package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cyvevo.ondjoss.utils.CipherUtils;

import app.util.Utils;

public class SecurePreferences {
    private final SharedPreferences prefs;

    public SecurePreferences(Context appCtx, String prefsName) {
        prefs = appCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private String decrypt(String str) {
        if (str == null) return null;
        try {
            byte[] bs = android.util.Base64.decode(str.getBytes(), Base64.NO_WRAP);
            // The same array is read afterwards, so pre2's result is taken from bs itself.
            CipherUtils.pre2(bs, bs.length, 0, 0);
            bs = Utils.removePadding(bs);
            return new String(bs);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defVal) {
        String val = getString(key, null);
        // A missing key or failed decrypt gives defVal; Boolean.parseBoolean treats anything but
        // "true" (any case) as false.
        if (val == null) return defVal;
        return Boolean.parseBoolean(val);
    }

    public String getString(String key, String defVal) {
        String val = prefs.getString(key, defVal);
        // A stored value equal to defVal is returned as is, without decrypting.
        if (val == null || val.equals(defVal)) return defVal;
        return decrypt(val);
    }
}
