package com.hihonor.devicemanager.utils;

import android.os.Looper;

/**
 * Thread check and the int/byte[] conversion used to serialize selectors.
 */
public final class Utils {
    private Utils() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Big-endian, 4 bytes.
     */
    public static byte[] toByteArray(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Reverse of toByteArray; a null or short array gives 0.
     */
    public static int toInt(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return 0;
        }
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }
}
