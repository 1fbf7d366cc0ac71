/*
 * Lists the integer error codes for a page render: negative codes for an unknown error or a
 * password-protected or malformed PDF, positive codes for a missing or unsupported file.
 */
package com.hihonor.print;

public class RenderPageCallbackUtil {
    private static final String TAG = "RenderPageCallbackUtil";

    /**
     * Unknown error.
     */
    public static final int ERROR_UNKNOWN = -3;

    /**
     * 文件为有密码的PDF文件
     */
    public static final int ERROR_SECURE_PDF_FILE = -2;

    /**
     * 文件为损坏的PDF文件
     */
    public static final int ERROR_MALFORMED_PDF_FILE = -1;

    /**
     * 文件未找到
     */
    public static final int ERROR_FILE_NOT_FOUND = 1;

    /**
     * 文件格式不支持
     */
    public static final int ERROR_FILE_NOT_SUPPORT = 2;

}
