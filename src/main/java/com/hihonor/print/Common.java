/*
 * Builds FileInfo records from file paths and from file or content URIs, checks a print job's
 * files against a printer's supported types, and formats printer ids and names for logs with only
 * half of each value shown. parseUri picks a route by scheme: file URIs are read through
 * java.io.File, and content URIs through two ContentResolver queries with a file-path fallback.
 * The two half-string helpers share a cached system-property value that decides whether anything
 * is shown at all, and toPrinterIdString and FileInfo.toString rely on them.
 */
package com.hihonor.print;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.print.PrinterId;
import android.provider.MediaStore;

import com.hihonor.android.os.SystemPropertiesEx;

import java.io.File;
import java.util.ArrayList;

public class Common {

    public static final int ACTION_PRINTER_FOUND = 0;
    public static final int ACTION_PRINTER_LOST = 1;
    public static final int ACTION_PRINTER_CHANGE = 2;
    public static final int ACTION_PRINTER_CONNECT_FAILED = 3;

    private static final String TAG = "Common";

    /**
     * Initial StringBuilder capacity for toPrinterIdString; it only presizes the buffer and sets
     * no limit.
     */
    private static final int EXPECTED_BUFFER_DATA = 256;

    /**
     * Length cap for the localId front half: a half of 64 or more characters is cut to its first
     * 63.
     */
    private static final int MAX_DATA = 64;

    /**
     * Cached user-type property; an empty string means not read yet, so an empty property is read
     * again on every call.
     */
    private static String userType = "";

    private static final String SYSTEM_USERTYPE = "ro.logsystem.usertype";
    private static final String CHINA_BETA_USER = "3";
    private static final String GLOBAL_BETA_USER = "5";

    public final static boolean DEV_MODE = false;

    /**
     * Unlike parsePath, this does not check that the file exists: File.length() yields 0 for a
     * missing file, so a FileInfo with size 0 is still returned. Null comes back only for a null
     * path or a SecurityException.
     */
    private static FileInfo getFileInfo(String path) {
        if (path == null) {
            HwLog.e(TAG, "FileInfo, path is null");
            return null;
        }
        FileInfo info = new FileInfo();
        try {
            File file = new File(path);
            info.setPath(path);
            info.setFileSize(file.length());
            info.setFileName(file.getName());
            return info;
        } catch (SecurityException e) {
            HwLog.e(TAG, "getFileInfo " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Check whether there is at least one printable file or not
     */
    public static boolean hasFilePrintable(HwPrintJob job, HwPrinterInfo info) {
        ArrayList<FileInfo> fl = job.getFileInfos();
        // Returns true at the first file whose suffix maps to a type the printer lists; files with
        // unknown suffixes are skipped, and an empty list gives false.
        int nSize = fl.size();
        for (int i = 0; i < nSize; ++i) {
            FileInfo fInfo = fl.get(i);
            FileType type = FileType.parseFileTypeBySuffix(fInfo.getFileName());
            if (type == null) {
                continue;
            } else {
                HwLog.d(TAG, "FileType: " + type);
                if (info.getSupportFileType().contains(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    static FileInfo parsePath(String path) {
        FileInfo info = new FileInfo();
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        info.setPath(path);
        info.setFileName(file.getName());
        info.setFileSize(file.length());
        return info;
    }

    /**
     * get file information
     */
    static FileInfo parseUri(Uri uri, Context context) {
        if (uri == null) {
            HwLog.e(TAG, "Ignore null uri");
            return null;
        }
        String scheme = uri.getScheme();
        FileInfo info;
        // File URIs are read from disk and keep the URI, content URIs go through the resolver, and
        // any other or missing scheme gives null.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            info = getFileInfo(uri.getPath());
            if (info != null) {
                info.setUri(uri);
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            info = getFileInfo(context, uri);
        } else {
            HwLog.w(TAG, "Unsupport uri");
            return null;
        }
        return info;
    }

    /**
     *
     * hide half string if the uerType is 3 or 5
     *
     * @param string string maybe null
     * @return hide half content
     */
    public static String toBackHalfString(String string) {
        if (string == null) {
            return "";
        }
        // Colons are removed first, so "AA:BB:CC" becomes "AABBCC" (6 chars) and this returns
        // "BCC"; for odd lengths the back half is the longer one, so "ABCDE" gives "CDE".
        string = string.replace(":", "");
        if ("".equals(userType)) {
            userType = SystemPropertiesEx.get(SYSTEM_USERTYPE);
        }
        // Outside the two listed user types nothing is revealed and an empty string is returned.
        if (!CHINA_BETA_USER.equals(userType) && !GLOBAL_BETA_USER.equals(userType)) {
            return "";
        }
        return string.substring(string.length() / 2);
    }

    /**
     *
     * show half string if the uerType is 3 or 5
     *
     * @param string string maybe null
     * @return show half content
     */
    public static String toFrontHalfString(String string) {
        if (string == null) {
            return "";
        }
        string = string.replace(":", "");
        if ("".equals(userType)) {
            userType = SystemPropertiesEx.get(SYSTEM_USERTYPE);
        }
        if (!CHINA_BETA_USER.equals(userType) && !GLOBAL_BETA_USER.equals(userType)) {
            return "";
        }
        // "ABCDE" gives "AB", so together with toBackHalfString the two halves rebuild the
        // colon-free string.
        return string.substring(0, string.length() / 2);
    }

    /**
     * Returns an empty string for a null id; otherwise the service component plus the front half
     * of the local id, which is empty unless the user-type check in toFrontHalfString passes.
     */
    public static String toPrinterIdString(PrinterId printerId) {
        StringBuilder builder = new StringBuilder(EXPECTED_BUFFER_DATA);

        if (printerId == null) {
            return builder.toString();
        }

        builder.append("PrinterId{");
        if (printerId.getServiceName() != null) {
            builder.append("serviceName=");
            builder.append(printerId.getServiceName().flattenToString());
        }

        String localId = printerId.getLocalId();
        String frontHalf = toFrontHalfString(localId);
        // A null localId yields "" from toFrontHalfString, so this null check is what keeps a ",
        // localId=" part out of the output.
        if (localId != null && frontHalf != null) {
            if (frontHalf.length() < MAX_DATA) {
                builder.append(", localId=");
                builder.append(frontHalf);
            } else {
                builder.append(", localId=");
                builder.append(frontHalf.substring(0, MAX_DATA - 1));
            }
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Reads the MIME type, then name and size from one query, then the path from a second DATA
     * query that has its own try, so a failure there keeps the name and size already found. Null
     * is returned only on an exception outside that inner block.
     */
    private static FileInfo getFileInfo(Context context, Uri uri) {
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            FileInfo info = new FileInfo();
            info.setMimeType(context.getContentResolver().getType(uri));
            cursor = context.getContentResolver().query(uri, new String[]{
                            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE}, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info.setUri(uri);
                info.setFileName(cursor.getString(0));
                info.setFileSize(cursor.getLong(1));
            }
            try {
                cursor2 = context.getContentResolver()
                        .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                String path = null;
                if (cursor2 != null && cursor2.moveToFirst()) {
                    path = cursor2.getString(0);
                    info.setPath(path);
                }
                // if the name or size is not valid, the backup data will be used
                if (((info.getFileName() == null || info.getFileName().length() == 0)
                        || (0L == info.getFileSize())) && path != null) {
                    HwLog.d(TAG, "retry to get the file name");
                    // The path-based re-read replaces the whole FileInfo, so the MIME type set
                    // above is dropped in this branch.
                    info = getFileInfo(path);
                    info.setUri(uri);
                }
            } catch (Exception e) {
                HwLog.e(TAG, "get file path fail " + e.getLocalizedMessage());
            } finally {
                // Runs even after an inner failure: an empty path falls back to the file name, so
                // the path is non-empty whenever the name is.
                if (info.getPath() == null || "".equals(info.getPath())) {
                    info.setPath(info.getFileName());
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
            return info;
        } catch (SQLiteException e) {
            HwLog.e(TAG, "SQLiteException Query file fail:uri");
            return null;
        } catch (Exception e) {
            HwLog.e(TAG, "Query file exception:uri " + e.getLocalizedMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
