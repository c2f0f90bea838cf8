/*
 * Reads facts about the device and the game through Android's settings, its package manager and
 * the Build fields, and turns digests into lowercase hex. When a lookup fails or has no context,
 * it answers an empty string or zero instead of throwing. md5 and encryptHmacSha256 share toHex
 * for their output.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Facts about the device and the game, and the SDK's hashes.
 */
public class DeviceUtils {

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        // A null context and a missing setting both give the empty string, so callers never get
        // null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        // Any failure, such as an unknown package, becomes null, which the version getters turn
        // into an empty name or code 0.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getGameVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getGameVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The int cast keeps only the low 32 bits of the long version code.
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The text is hashed as UTF-8, and the result is 32 hex characters. A null text throws
            // NullPointerException.
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptHmacSha256(String text, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two digits, with a leading zero where needed: 10 gives "0a" and -1
            // gives "ff". So 32 bytes give 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
