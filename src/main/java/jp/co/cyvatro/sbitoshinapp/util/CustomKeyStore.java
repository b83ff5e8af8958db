package jp.co.cyvatro.sbitoshinapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import jp.co.cyvatro.sbitoshinapp.SbiToshinApplication;

/**
 * The key that the page stores its data under (MainActivity.setSecretKey). It is made once per
 * install and kept, so the page can read back what it stored.
 */
public class CustomKeyStore {
    private static final String PREFERENCES = "CustomKeyStore";
    private static final String KEY_FOR_DEFAULT_KEY = "default_key";
    private static final int KEY_BYTES = 32;

    public synchronized String getDefaultKey() {
        SharedPreferences pref = SbiToshinApplication.getInstance()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = pref.getString(KEY_FOR_DEFAULT_KEY, null);
        if (key == null) {
            byte[] bytes = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            pref.edit().putString(KEY_FOR_DEFAULT_KEY, key).commit();
        }
        return key;
    }
}
