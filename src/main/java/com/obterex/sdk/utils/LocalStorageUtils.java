/*
 * Keeps strings in one private SharedPreferences file, and stores serializable objects there as
 * the Base64 text of their Java serialization. save and wipe use apply, so a change is seen at
 * once in memory while the disk write happens later. getFirstLaunchTs builds on retrieve and save
 * to keep the first timestamp it hands out.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Key-value storage of the SDK in the app's private preferences. Every call does nothing (or
 * answers the default) without a context.
 */
public class LocalStorageUtils {
    private static final String PREFS_NAME = "obterex_sdk";
    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";

    /**
     * Every caller checks the context first, because a null context here would throw.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        if (context != null) {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return prefs(context).getString(key, defaultValue);
    }

    public static void wipe(Context context, String key) {
        if (context != null) {
            prefs(context).edit().remove(key).apply();
        }
    }

    public static void writeObject(Context context, String key, Serializable object) {
        if (context == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the text on one line, and readObject decodes it with the same flag.
            save(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // A serialization failure, such as a field that isn't serializable, is only printed,
            // and nothing is saved under the key.
            e.printStackTrace();
        }
    }

    public static Object readObject(Context context, String key) {
        String stored = retrieve(context, key, null);
        if (stored == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Bad Base64 or a class that can't be read gives null, the same answer as a missing
            // key.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The time of the first call on this device, stored then.
     */
    public static long getFirstLaunchTs(Context context) {
        String stored = retrieve(context, KEY_FIRST_LAUNCH_TS, null);
        if (stored != null) {
            return Long.parseLong(stored);
        }
        // Without a context nothing is stored, so each such call answers the current time.
        long now = System.currentTimeMillis();
        save(context, KEY_FIRST_LAUNCH_TS, String.valueOf(now));
        return now;
    }
}
