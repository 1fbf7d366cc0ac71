package com.hihonor.print;

import android.util.Log;

/**
 * HwLog class
 */
public class HwLog {
    // Print tag
    private static final String TAG = "HnPrint SDK=>";
    /**
     * A byte prints as two hex digits: the high nibble comes from shifting right by 4, and the low
     * nibble from masking with 0xf.
     */
    private static final int BYTE_TO_HEX_HIGHER_OFFSET = 4;
    private static final int BYTE_TO_HEX_LOWER_MASK = 0xf;
    private static final int BYTE_MASK = 0xff;
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    // Define a switch,when debug disabled,not print.
    private static boolean sDebugMode = false;

    /**
     * Print Debug level information
     *
     * @param tag print tag
     * @param msg print message
     */
    public static void d(String tag, String msg) {
        // Every tag gets the SDK prefix, so one prefix filter catches all output.
        Log.d(TAG + tag, msg);
    }

    /**
     * Print Error level information
     *
     * @param tag print tag
     * @param msg print message
     */
    public static void e(String tag, String msg) {
        Log.e(TAG + tag, msg);
    }

    /**
     * Print information message
     *
     * @param tag print tag
     * @param msg print message
     */
    public static void i(String tag, String msg) {
        Log.i(TAG + tag, msg);
    }

    /**
     * Log bytes array data
     *
     * @param bytesTag tag for bytes array
     * @param msg message for bytes array
     * @param bytes bytes array
     */
    public static void logByteArray(String bytesTag, String msg, byte[] bytes) {
        // Only logged in debug mode
        if (!sDebugMode) {
            // Byte dumps and s() produce output only when sDebugMode is true, and it starts false.
            return;
        }
        if (bytes == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (msg != null) {
            sb.append(msg);
        }
        // For msg "hdr" and bytes {0x1B, -1} the output is "hdr len: 2 ##  0x1B 0xFF".
        sb.append(" len: ").append(bytes.length).append(" ## ");

        /*
         * Convert byte to hex string
         */
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255. Without it, -1 would shift to a
            // negative array index.
            int v = b & BYTE_MASK;
            sb.append(" 0x").append(hexArray[v >>> BYTE_TO_HEX_HIGHER_OFFSET])
                .append(hexArray[v & BYTE_TO_HEX_LOWER_MASK]);
        }
        // The bare prefix is the log tag here, and bytesTag moves into the message.
        Log.d(TAG, bytesTag + ":" + sb);
    }

    /**
     * Debug mode of the log
     *
     * @param tag print tag
     * @param msg print message
     */
    public static void s(String tag, String msg) {
        if (sDebugMode) {
            Log.d(TAG + tag, msg);
        }
    }

    /**
     * Print Warning information
     *
     * @param tag print tag
     * @param msg print message
     */
    public static void w(String tag, String msg) {
        Log.w(TAG + tag, msg);
    }

    /**
     * print Error message with Throwable
     *
     * @param tag print tag
     * @param msg print message
     * @param throwable print throwable information
     */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(TAG + tag, msg, throwable);
    }

    /**
     * print information message with Throwable
     *
     * @param tag print tag
     * @param msg print message
     * @param throwable print throwable information
     */
    public static void i(String tag, String msg, Throwable throwable) {
        Log.i(TAG + tag, msg, throwable);
    }

    /**
     * print Warning message with Throwable
     *
     * @param tag print tag
     * @param msg print message
     * @param throwable print throwable information
     */
    public static void w(String tag, String msg, Throwable throwable) {
        Log.w(TAG + tag, msg, throwable);
    }
}
