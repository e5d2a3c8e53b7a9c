/*
 * Wraps a private SharedPreferences file as a small string key-value store with checks on keys and
 * sizes. attach must run first; before that, every access fails the key check with
 * STORAGE_KEY_INVALID. Writes use commit, so they are synchronous and a failed write is thrown
 * rather than lost.
 */
package com.melrovia.nativebridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class NativeStorageBridge {
    private static SharedPreferences preferences;
    private static boolean debug;

    /**
     * 32 lowercase hex characters.
     */
    public static String randomHex() { return UUID.randomUUID().toString().replace("-", ""); }
    /** 返回空字符串时不进行局域网调试探测。 */
    public static String debugLanHost() { return ""; }

    public static void attach(Context context) {
        debug = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        preferences = context.getApplicationContext()
                .getSharedPreferences("melrovia-client", Context.MODE_PRIVATE);
    }

    private static void check(String key) {
        // A key must be non-null, at most 200 characters long and start with "melrovia".
        if (preferences == null || key == null || key.length() > 200 || !key.startsWith("melrovia")) {
            throw new IllegalArgumentException("STORAGE_KEY_INVALID");
        }
    }

    public static String getItem(String key) {
        check(key); return preferences.getString(key, null);
    }

    public static void setItem(String key, String value) {
        check(key);
        // Values are limited to 16384 characters. Null is rejected, so removeItem is the only way
        // to delete a key.
        if (value == null || value.length() > 16384) throw new IllegalArgumentException("STORAGE_SIZE_LIMIT");
        if (!preferences.edit().putString(key, value).commit()) throw new IllegalStateException("STORAGE_COMMIT_FAILED");
    }

    public static void removeItem(String key) {
        check(key);
        if (!preferences.edit().remove(key).commit()) throw new IllegalStateException("STORAGE_COMMIT_FAILED");
    }
}
