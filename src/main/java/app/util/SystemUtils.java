/*
 * Provides static helpers for hex encoding, message digests, package signatures and a lock-guarded
 * application context. getPackageSignature chains a PackageManager lookup, digest and bytesToHex
 * to turn a package's first signing certificate into a lowercase SHA-256 hex string.
 * getPackageName chooses between the stored context's package name and the fixed nearby name based
 * on the two guarded fields.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemUtils {
    /**
     * This monitor is taken around the reads of appContext and contextCleared below.
     */
    private static final Object lock = new Object();
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static boolean contextCleared = false;
    private static Context appContext = null;

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            Log.e("SystemUtils", "byteArrayToHexString input invalid");
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking to 0-255 lets negative bytes index the table. For example, byte -1 becomes
            // 255 and gives "ff", and 10 gives "0a" from its high and low nibbles.
            int value = bytes[i] & 255;
            int index = i * 2;
            char[] digits = HEX_DIGITS;
            chars[index] = digits[value >>> 4];
            chars[index + 1] = digits[value & 15];
        }
        return new String(chars);
    }

    public static Context getAppContext() {
        Context context;
        synchronized (lock) {
            context = appContext;
        }
        return context;
    }

    public static String getPackageSignature(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            Log.e("SystemUtils", "getPackageSignature invalid input");
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        Signature[] signatures;
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which is needed for packageInfo.signatures
            // to be filled in.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 64);
            if (packageInfo == null) {
                Log.e("SystemUtils", "getPackageSignature package info");
                return "";
            }
            signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                Log.e("SystemUtils", "null sign info");
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SystemUtils", "failed to get packageInfo:" + e.getMessage());
            return "";
        }
        // Only the first signature is hashed. If SHA-256 is unavailable, digest returns an empty
        // array and bytesToHex turns it into null, unlike the empty string returned on the other
        // failure paths.
        return bytesToHex(digest(signatures[0].toByteArray(), "SHA-256"));
    }

    public static String getPackageName() {
        Context context = getAppContext();
        // The fixed nearby name is returned while isContextSet is true (that is, while
        // contextCleared is false) or when no context is stored. Only otherwise is the stored
        // context's package name used.
        if (isContextSet() || context == null) {
            return "com.hihonor.nearby";
        }
        return context.getApplicationContext().getPackageName();
    }

    public static byte[] digest(byte[] data, String algorithm) {
        try {
            MessageDigest instance = MessageDigest.getInstance(algorithm);
            instance.update(data, 0, data.length);
            return instance.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("SystemUtils", "no algo supported");
            return new byte[0];
        }
    }

    public static boolean isContextSet() {
        boolean result;
        synchronized (lock) {
            result = !contextCleared;
        }
        return result;
    }
}
