/*
 * Resolves shared content into local files and URI lists for a sending side, and holds small
 * helpers for file types, log masking and cleanup. getFilePathByUri picks a strategy by URI
 * authority: media store URIs go through getFilePathFromMediaProvider, and the rest go through
 * getAbsoluteUri, which strips a prefix from the URI path, then falls back to getCanonicalPath and
 * finally to copying the content into a cache file via getPrivateFileUriPath. Bulk and per-album
 * URI lists come from content providers whose URIs are carried in a SendBean; the album path runs
 * queryAlbumsInfo, then queryAlbumsPictureNum for each album, then querySingleAlbumUriList. The
 * state shared between methods is the "magicring/cache/" directory, written by saveTextToFile and
 * the copy fallback and removed by deleteMagicRingCacheDir and releaseShareResources. Most
 * failures are logged and returned as empty strings, empty lists or null.
 */
package app.elnedor.utils;

import static app.elnedor.utils.ElneDorLog.logError;
import static app.elnedor.utils.ElneDorLog.logInfo;
import static app.elnedor.utils.ElneDorLog.logWarn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.print.Common;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.capsule.CapsuleManager;
import app.file.FileInfo;
import app.file.FileUtils;
import app.link.LinkWithIosManager;

/**
 * Comm Trans Utils
 *
 */
public class CommTransUtils {
    /**
     * TAG
     */
    private static final String TAG = "CommTransUtils";

    /**
     * image suffixes list
     */
    public static final ArrayList<String> imageSuffixes = new ArrayList<>(Arrays.asList(
        ".bmp", ".gif", ".heic", ".heif", ".jpg", ".jpeg", ".png", ".webp", ".svg"));

    /**
     * video suffixes list
     */
    public static final ArrayList<String> videoSuffixes = new ArrayList<>(Arrays.asList(
        ".3gp", ".avi", ".asf", ".m4u", ".m4v", ".mov", ".mp4", ".mpe", ".mpeg", ".mpg", ".mpg4",
        ".rmvb", ".wmv"));

    /**
     * document suffixes list
     */
    public static final ArrayList<String> documentSuffixes = new ArrayList<>(Arrays.asList(
        ".doc", ".docx", ".hdoc", ".pdf", ".pps", ".ppt", ".pptx", ".txt", ".xls", ".xlsx"));

    /**
     * audio suffixes list
     */
    public static final ArrayList<String> audioSuffixes = new ArrayList<>(Arrays.asList(
        ".m3u", ".m4a", ".m4b", ".mp2", ".mp3", ".mpga", ".ogg", ".wav", ".wma"));

    /**
     * app suffixes list
     */
    public static final ArrayList<String> appSuffixes = new ArrayList<>(Arrays.asList(
        ".aar", ".apk", ".appx", ".bat", ".bin", ".exe", ".deb", ".jar", ".msix", ".pkg", ".rpm"));

    /**
     * archive suffixes list
     */
    private static final ArrayList<String> archiveSuffixes = new ArrayList<>(Arrays.asList(
        ".7z", ".bz2", ".gz", ".iso", ".rar", ".tar", ".zip"));

    /**
     * Asks the provider named by sendBean's selected query URI for up to getTotalNum() rows,
     * passing the selected query id, a start of 0 and the total as selection arguments with no
     * selection string, so how they filter is up to that provider. Each row's "uri" column is
     * parsed and kept, and rows without a usable value are skipped. Early checks return an empty
     * list, a caught exception returns whatever URIs were read before it, and the cursor is closed
     * in every case.
     */
    public static ArrayList<Uri> queryMassiveFileUris(Context context, SendBean sendBean) {
        // Query the URIs of the selected files through the provider given in sendBean
        ArrayList<Uri> urisList = new ArrayList<>();
        // Both the query URI and the query id must be non-empty; otherwise no query is made at
        // all.
        if (context == null || sendBean == null
            || TextUtils.isEmpty(sendBean.getSelectedQueryUri())
            || TextUtils.isEmpty(sendBean.getSelectedQueryId())) {
            logWarn(TAG, "queryUriListForMassiveFile: param is null.");
            return urisList;
        }
        Cursor queryMassiveUriCursor = null;
        try {
            Uri selectedUri = Uri.parse(sendBean.getSelectedQueryUri());
            if (selectedUri == null) {
                logWarn(TAG, "queryUriListForMassiveFile: selectedUri is null.");
                return urisList;
            }
            // A total of zero or less would ask for nothing, so the method ends here before
            // touching the provider.
            long endIndex = sendBean.getTotalNum();
            if (endIndex <= 0) {
                logWarn(TAG, "queryUriListForMassiveFile: endIndex is error: " + endIndex);
                return urisList;
            }
            // Projection, selection and sort order are null, so the provider decides which columns
            // exist and in what order rows arrive; the "uri" column is therefore looked up by name
            // on each row.
            queryMassiveUriCursor = context.getContentResolver().query(selectedUri,
                null, null,
                new String[] {
                    sendBean.getSelectedQueryId(),
                    Long.toString(0),
                    Long.toString(endIndex)
                },
                null);
            if (queryMassiveUriCursor != null) {
                while (queryMassiveUriCursor.moveToNext()) {
                    int uriId = queryMassiveUriCursor.getColumnIndex("uri");
                    // A provider without a "uri" column yields an empty list, because every row is
                    // skipped here.
                    if (uriId < 0) {
                        continue;
                    } else {
                        String uriStr = queryMassiveUriCursor.getString(uriId);
                        if (TextUtils.isEmpty(uriStr)) {
                            continue;
                        }
                        Uri uri = Uri.parse(uriStr);
                        if (uri == null) {
                            continue;
                        }
                        urisList.add(uri);
                    }
                }
                logInfo(TAG, "queryUriListForMassiveFile: urisList size: " + urisList.size());
            } else {
                logWarn(TAG, "queryUriListForMassiveFile: get queryMassiveUriCursor failed.");
            }
        } catch (SQLiteException e) {
            logError(TAG, "queryUriListForMassiveFile: catch SQLiteException.");
        } catch (SecurityException e) {
            logError(TAG, "queryUriListForMassiveFile: catch SecurityException.");
        } catch (IllegalStateException e) {
            logError(TAG, "queryUriListForMassiveFile: catch IllegalStateException.");
        } finally {
            if (queryMassiveUriCursor != null) {
                queryMassiveUriCursor.close();
            }
        }
        return urisList;
    }

    /**
     * Rename the APK file name.
     * Get the APK's packageName and use this name as the new file name.
     * The old APK file is deleted after completing the file renaming and returning the new file path.
     *
     * @param context Context
     * @param filePath APK file path
     * @return Renamed file path
     */
    public static String renameApkFile(Context context, String filePath) {
        // Returns the input path unchanged on any failure, so callers can use the result either
        // way. Example: "/sdcard/Download/app.apk" whose archive declares package com.example.app
        // becomes "/sdcard/Download/com.example.app.apk".
        if (context == null || TextUtils.isEmpty(filePath)) {
            logWarn(TAG, "renameApkName: param is null.");
            return filePath;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            logWarn(TAG, "renameApkName: pm is null.");
            return filePath;
        }
        // Parses the archive file itself, so it must be a readable APK; otherwise pkgInfo is null,
        // packName stays empty and the path is returned as is.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        String packName = "";
        ApplicationInfo applicationInfo;
        if (pkgInfo != null && (applicationInfo = pkgInfo.applicationInfo) != null) {
            packName = applicationInfo.packageName;
        }
        if (TextUtils.isEmpty(packName)) {
            logWarn(TAG, "renameApkName: get packName failed.");
            return filePath;
        }
        String newFilePath = "";
        String[] split = filePath.split("/");
        // A path with no slash, such as "app.apk", splits into one part and has no directory to
        // rebuild, so it is left alone.
        if (split.length <= 1) {
            logWarn(TAG, "renameApkName: split.length error.");
            return filePath;
        }
        String name = split[split.length - 1];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length - 1; i++) {
            sb.append(split[i]).append('/');
        }
        String pathPrefix = sb.toString();
        // The rebuilt prefix plus name only matches the input when the path doesn't end in a
        // slash: "/a/b/" splits into ["", "a", "b"] and rebuilds as "/a/b", so no rename is
        // attempted.
        if (!TextUtils.isEmpty(pathPrefix + name) && filePath.equals(pathPrefix + name)) {
            newFilePath = pathPrefix + packName + ".apk";
        }
        if (TextUtils.isEmpty(newFilePath)) {
            logWarn(TAG, "renameApkName: newFilePath is empty.");
            return filePath;
        }
        File origApkFile = new File(filePath);
        File newApkFile = new File(newFilePath);
        // renameTo moves the file to the new name; only its result decides what is returned, while
        // the delete result is only logged.
        if (origApkFile.renameTo(newApkFile)) {
            boolean isSuccess = origApkFile.delete();
            logInfo(TAG, "renameApkName: rename success, delete origApkFile ret = " + isSuccess);
            return newFilePath;
        }
        logWarn(TAG, "renameApkName: rename failed.");
        return filePath;
    }

    /**
     * Swap the order of parts separated by colons
     *
     * @param str The string to be processed
     * @return Processed string
     */
    public static String reverseColonParts(String str) {
        // Only a string with exactly six colon-separated parts is reversed: "a:b:c:d:e:f" gives
        // "f:e:d:c:b:a", while "a:b:c" comes back unchanged. split drops trailing empty parts, so
        // "a:b:c:d:e:" counts five parts and is also returned as is. Null or empty input gives an
        // empty string.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        String[] parts = str.split(":");
        int partsLen = 6;
        if (parts.length != partsLen) {
            return str;
        }
        StringBuilder result = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            result.append(parts[i]);
            // Adds a colon after every part except the one written last (index 0), so the result
            // has no trailing separator.
            result.append(i > 0 ? ":" : "");
        }
        return result.toString();
    }

    /**
     * save text content to send
     *
     * @param context context
     * @param content text content send
     * @return share file cache text path
     */
    public static String saveTextToFile(Context context, String content) {
        // Writes the text under one fixed file name inside the shared cache directory, so each
        // call overwrites the previous text, and deleteMagicRingCacheDir removes it. Returns the
        // file path on success and an empty string for a null context, empty content, a missing
        // directory or any I/O failure.
        if (context == null || TextUtils.isEmpty(content)) {
            logWarn(TAG, "saveTextFile: param is null.");
            return "";
        }
        String saveDirPath = FileUtils.getFileCirculationDirPath(context,
            "magicring/cache/");
        if (TextUtils.isEmpty(saveDirPath)) {
            logError(TAG, "saveTextFile: get dirPath failed.");
            return "";
        }
        String textFileName = "HonorShare_content_share.txt";
        String savePath = saveDirPath + "/" + textFileName;
        long start = System.currentTimeMillis();
        boolean result = false;
        File saveFile;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            saveFile = new File(savePath);
            // An existing file is reused; FileOutputStream below truncates it before writing, so
            // no old text survives.
            if (!saveFile.exists() && !saveFile.createNewFile()) {
                logError(TAG, "saveTextFile: saveFile create failed.");
                return "";
            }
            // Stops when the path already exists as a directory, which createNewFile would not
            // replace.
            if (!saveFile.isFile()) {
                logError(TAG, "saveTextFile: savePath is not point to a file.");
                return "";
            }
            // Encodes with the platform default charset, then copies the bytes in 1024-byte chunks
            // until read returns -1 at the end of the array.
            inputStream = new ByteArrayInputStream(content.getBytes());
            outputStream = new FileOutputStream(saveFile);
            int byteNum;
            byte[] bytes = new byte[1024];
            while ((byteNum = inputStream.read(bytes)) >= 0) {
                outputStream.write(bytes, 0, byteNum);
            }
            result = true;
        } catch (IOException e) {
            logError(TAG, "saveTextFile: catch IOException.");
        } finally {
            // Both streams are closed whether or not the copy succeeded; closeStream ignores
            // nulls, so it doesn't matter which step failed.
            closeStream(inputStream);
            closeStream(outputStream);
        }
        long end = System.currentTimeMillis();
        long spendTime = end - start;
        // The elapsed time is split into whole seconds and leftover milliseconds, so 2345 ms logs
        // as "2s 345ms".
        logInfo(TAG, "saveTextFile: Spend Time: " + spendTime / 1000 + "s " + spendTime % 1000 + "ms");
        return result ? savePath : "";
    }

    /**
     * Closes a non-null stream and logs a close failure instead of rethrowing it, so finally
     * blocks can call it without a nested try.
     */
    private static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logError(TAG, "closeStream: catch IOException.");
            }
        }
    }

    /**
     * Copies the content behind a URI into savePath through the content resolver. Returns 0 on
     * success and -1 when the target can't be created, isn't a regular file, the resolver gives no
     * stream, or an IOException occurs. Runtime exceptions from openInputStream, such as
     * SecurityException, are not caught here.
     */
    private static int copyUriToFile(Context context, Uri uri, String savePath) {
        // ret stays -1 unless the whole copy loop finishes.
        int ret = -1;
        long start = System.currentTimeMillis();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        File saveFile;
        try {
            saveFile = new File(savePath);
            if (!saveFile.exists() && !saveFile.createNewFile()) {
                logError(TAG, "copyUriFile: saveFile create failed.");
                return ret;
            }
            if (!saveFile.isFile()) {
                logError(TAG, "copyUriFile: savePath is not point to a file.");
                return ret;
            }
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                outputStream = new FileOutputStream(saveFile);
                int byteNum;
                byte[] bytes = new byte[1024];
                // Same chunked copy as saveTextToFile: read returns -1 at the end of the stream,
                // which ends the loop.
                while ((byteNum = inputStream.read(bytes)) >= 0) {
                    outputStream.write(bytes, 0, byteNum);
                }
                ret = 0;
            } else {
                logError(TAG, "copyUriFile: inputStream is null.");
            }
        } catch (IOException e) {
            logError(TAG, "copyUriFile: catch IOException.");
        } finally {
            closeStream(inputStream);
            closeStream(outputStream);
        }
        long end = System.currentTimeMillis();
        long spendTime = end - start;
        logInfo(TAG, "copyUriFile Spend Time: " + spendTime / 1000 + "s " + spendTime % 1000 + "ms");
        return ret;
    }

    /**
     * Delete the file at this path
     *
     * @param dirPath The path of the file to be deleted
     */
    public static void deleteDir(String dirPath) {
        // A regular file is deleted directly. For a directory, only its direct children are
        // deleted with File.delete, which fails for a child directory that still has contents; the
        // directory itself then stays as well. An empty directory returns at the listFiles check
        // and is not deleted.
        if (TextUtils.isEmpty(dirPath)) {
            logError(TAG, "[CrossFileTag] deleteDir: dirPath is null.");
            return;
        }
        File dirFile = new File(dirPath);
        // Rejects paths that don't exist or that are neither a file nor a directory.
        if (!dirFile.exists() || (!dirFile.isFile() && !dirFile.isDirectory())) {
            logError(TAG, "[CrossFileTag] deleteDir: path parse error.");
            return;
        }
        String dirName = dirFile.getName();
        if (dirFile.isFile()) {
            boolean res = dirFile.delete();
            // Names pass through maskName before logging, so only their first half appears.
            logWarn(TAG, "[CrossFileTag] deleteDir: " + maskName(dirName)
                + " is a file, delete success: " + res);
            return;
        }
        File[] files = dirFile.listFiles();
        if (files == null || files.length <= 0) {
            logError(TAG, "[CrossFileTag] deleteDir: " + maskName(dirName) + " listFiles failed.");
            return;
        }
        for (File file : files) {
            boolean deleteRes = file.delete();
            if (!deleteRes) {
                logWarn(TAG, "[CrossFileTag] deleteDir: delete File Failed.");
            }
        }
        boolean dirDeleteRes = dirFile.delete();
        logInfo(TAG, "[CrossFileTag] deleteDir: delete directory: " + maskName(dirName)
            + " success: " + dirDeleteRes);
    }

    /**
     * Delete the file at this path
     *
     * @param filePath The path of the file to be deleted
     */
    public static void deleteFile(String filePath) {
        // Deletes a single file or an empty directory with File.delete; a non-empty directory is
        // left in place and false is logged.
        if (TextUtils.isEmpty(filePath)) {
            logError(TAG, "[CrossFileTag] deleteFile: filePath is null.");
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || (!file.isFile() && !file.isDirectory())) {
            logError(TAG, "[CrossFileTag] deleteFile: path parse error.");
            return;
        }
        boolean isDeleteSuccess = file.delete();
        logInfo(TAG, "[CrossFileTag] deleteFile: delete file success: " + isDeleteSuccess);
    }

    /**
     * delete magic ring share cache dir files
     *
     * @param context context
     */
    public static void deleteMagicRingCacheDir(Context context) {
        // Removes the same "magicring/cache/" directory that saveTextToFile and getCachePath write
        // into, so shared text and copied URI content go away together.
        if (context == null) {
            logWarn(TAG, "[MagicRingTag] deleteMagicRingCacheDir: context is null.");
            return;
        }
        logInfo(TAG, "[MagicRingTag] deleteMagicRingCacheDir.");
        String savePath = FileUtils.getFileCirculationDirPath(context,
            "magicring/cache/");
        deleteDir(savePath);
    }

    /**
     * extract file name from uri
     *
     * @param uri uri
     * @return file name
     */
    private static String extractFileNameFromUri(Uri uri) {
        // Takes the text after the last slash of the URI path: "/external/images/media/74312"
        // gives "74312". A path ending in a slash gives the segment before it, because split drops
        // trailing empty strings.
        if (uri == null) {
            logError(TAG, "extractFileNameFromUri: uri is null.");
            return "";
        }
        String[] uriPathSplit = uri.getPath().split("\\/");
        return uriPathSplit[uriPathSplit.length - 1];
    }

    /**
     * Strips as many leading characters from the URI path as the prefix has, without checking that
     * the path actually begins with it. With "/root", "/root/storage/emulated/0/a.jpg" becomes
     * "/storage/emulated/0/a.jpg". If that file exists it is returned; otherwise the path comes
     * from getCanonicalPath, and when that gives null the content is copied into the cache by
     * getPrivateFileUriPath.
     */
    private static String getAbsoluteUri(Context context, Uri uri, String fileUriPrefix) {
        if (uri == null || TextUtils.isEmpty(fileUriPrefix)) {
            logWarn(TAG, "getAbsoluteUri: param is null.");
            return "";
        }
        int absPathStartIndex = fileUriPrefix.length();
        String uriPath = uri.getPath();
        // A path shorter than the prefix has nothing after it to keep, so the raw URI path is
        // returned untrimmed.
        if (uriPath.length() < absPathStartIndex) {
            logWarn(TAG, "getAbsoluteUri: path length is invalid.");
            return uriPath;
        }
        String absPath = uri.getPath().substring(absPathStartIndex);
        File file = new File(absPath);
        if (!file.exists()) {
            String savePath = getCanonicalPath(context, uri);
            if (savePath == null) {
                logWarn(TAG, "getAbsoluteUri: localPath is null.");
                return getPrivateFileUriPath(context, uri);
            }
            return savePath;
        }
        logInfo(TAG, "getAbsoluteUri: get absPath success: " + !TextUtils.isEmpty(absPath));
        return absPath;
    }

    /**
     * mask name
     *
     * @param name input name
     * @return mask string, such as input is abc1234567, return abc12***
     */
    public static String maskName(String name) {
        // Keeps the first half, rounded down, and appends "***": "abcdef" gives "abc***". A
        // one-character name gives "*", so it is never shown in full.
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int nameLenIsShort = 2;
        if (name.length() < nameLenIsShort) {
            return "*";
        }
        // Display the former half there
        return name.substring(0, name.length() / nameLenIsShort) + "***";
    }

    /**
     * Builds the cache target for a URI with no usable local path. The file name comes from
     * FileUtils.parseUri, or, when that gives nothing, from the last segment of the URI path.
     * Returns directory + "/" + name, or an empty string when either part is missing.
     */
    private static String getCachePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            logError(TAG, "getCachePath: param is null.");
            return "";
        }
        FileInfo shareFileInfo = FileUtils.parseUri(uri, context);
        String fileName = "";
        if (shareFileInfo != null && !TextUtils.isEmpty(shareFileInfo.getFileName())) {
            // Reduced to its last path segment so a provider-supplied name can't add directories
            // to the joined path.
            fileName = toLastPathSegment(shareFileInfo.getFileName());
        }
        if (TextUtils.isEmpty(fileName)) {
            logWarn(TAG, "getCachePath: parse shareFileInfo failed, try extractFileNameFromUri.");
            fileName = toLastPathSegment(extractFileNameFromUri(uri));
        }
        String saveDirPath = FileUtils.getFileCirculationDirPath(context,
            "magicring/cache/");
        if (TextUtils.isEmpty(saveDirPath) || TextUtils.isEmpty(fileName)) {
            logError(TAG, "getCachePath: get dirPath or fileName failed.");
            return "";
        }
        return saveDirPath + "/" + fileName;
    }

    /**
     * Keeps only what follows the last separator, so "../../x.txt" gives "x.txt", and turns "." or
     * ".." into an empty string; the joined cache path then stays directly inside the cache
     * directory.
     */
    private static String toLastPathSegment(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String segment = new File(name).getName();
        if (".".equals(segment) || "..".equals(segment)) {
            return "";
        }
        return segment;
    }

    /**
     * get canonical path from uri
     *
     * @param context the context
     * @param uri the uri
     * @return the canonical path
     */
    public static String getCanonicalPath(Context context, Uri uri) {
        // Opens the URI read-only and maps the descriptor back to a file through
        // ParcelFileDescriptor.getFile, looked up by reflection and invoked with a null receiver,
        // so it runs as a static method. The canonical path is returned only when it can be read;
        // every failure, including an unreadable path, gives null, which getAbsoluteUri takes as
        // the signal to copy.
        logInfo(TAG, "getCanonicalPath, get path by getFile");
        String localPath = null;
        if (uri == null) {
            logError(TAG, "getCanonicalPath, uri is null");
            return localPath;
        }
        if (context == null) {
            logError(TAG, "getCanonicalPath, context is null");
            return localPath;
        }
        final String parcelFileDescriptorClassName = "android.os.ParcelFileDescriptor";
        final String parcelFileDescriptorMethodName = "getFile";
        // try-with-resources closes the descriptor on the early null returns and on every caught
        // exception too.
        try (AssetFileDescriptor assetFileDescriptor = context.getContentResolver()
            .openAssetFileDescriptor(uri, "r")) {
            if (assetFileDescriptor == null) {
                logError(TAG, "getCanonicalPath, assetFileDescriptor is null");
                return null;
            }
            FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
            if (fileDescriptor == null) {
                logWarn(TAG, "getCanonicalPath, fileDescriptor is null");
                return null;
            }
            Class<?> clazz = Class.forName(parcelFileDescriptorClassName);
            Method method = clazz.getMethod(parcelFileDescriptorMethodName, FileDescriptor.class);
            Object fileObject = method.invoke(null, fileDescriptor);
            // A result that isn't a File leaves localPath null.
            if (fileObject instanceof File) {
                File fileTemp = (File) fileObject;
                String path = fileTemp.getCanonicalPath();
                if (path != null && !new File(path).canRead()) {
                    logError(TAG, "getCanonicalPath, fail to access path " + Common.toFrontHalfString(path));
                } else {
                    localPath = path;
                }
            }
        } catch (IOException e) {
            logError(TAG, "getCanonicalPath, IOException occurred while get source file path");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            logError(TAG, "getCanonicalPath, Exception occurred while get ParcelFileDescriptor class");
        } catch (IllegalAccessException | InvocationTargetException e) {
            logError(TAG, "getCanonicalPath, Exception occurred while invoke getFile method");
        } catch (SecurityException e) {
            logError(TAG, "getCanonicalPath, SecurityException occurred while get source file path");
        }
        return localPath;
    }

    /**
     * get file provider authority
     *
     * @return file provider authority
     */
    private static String getFileProviderAuthority() {
        // Builds the file manager's share provider authority from the package that ShareUiUtils
        // reports, so the match in getFilePathByUri follows that package.
        return ShareUiUtils.getFileManagerPackage() + ".share.fileprovider";
    }

    /**
     * get file path by uri
     *
     * @param context context
     * @param uri uri
     * @return local file path
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        // Picks how to resolve a URI from its authority: media store URIs are looked up in
        // MediaStore, one third-party provider strips "/external_files/", and every other case,
        // including an empty authority, strips "/root". Null input gives an empty string; other
        // failures come back from whichever helper was used.
        if (context == null || uri == null) {
            logWarn(TAG, "getFilePathByUri: param is null.");
            return "";
        }
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return getAbsoluteUri(context, uri, "/root");
        } else if (authority.equals("media") || "0@media".
            equals(authority)) {
            // content://media/external/images/media/74312
            return getFilePathFromMediaProvider(context, uri);
        } else if (authority.equals(getFileProviderAuthority())
            || "com.android.gallery3d.provider".equals(authority)) {
            return getAbsoluteUri(context, uri, "/root");
        } else if ("com.tencent.mobileqq.fileprovider".equals(authority)) {
            // Strips 16 characters, the length of "/external_files/", before the file check in
            // getAbsoluteUri.
            return getAbsoluteUri(context, uri, "/external_files/");
        }
        return getAbsoluteUri(context, uri, "/root");
    }

    /**
     * Reads the DATA column of the first row for a single media URI; no row, a null cursor or a
     * caught exception gives an empty string. The cursor is closed in finally even when the method
     * returns from inside the try.
     */
    private static String getFilePathFromMediaProvider(Context context, Uri uri) {
        if (context == null || uri == null) {
            logWarn(TAG, "getFilePathFromMediaProvider: param is null.");
            return "";
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                    return cursor.getString(0);
                }
            }
            logWarn(TAG, "getFilePathFromMediaProvider: query failed.");
        } catch (IllegalArgumentException e) {
            logError(TAG, "getFilePathFromMediaProvider: catch IllegalArgumentException.");
        } catch (SQLiteException e) {
            logError(TAG, "getFilePathFromMediaProvider: catch SQLiteException.");
        } catch (SecurityException e) {
            logError(TAG, "getFilePathFromMediaProvider: catch SecurityException.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * get file suffix
     *
     * @param fileName file name
     * @return file suffix
     */
    public static String getFileSuffix(String fileName) {
        // Returns the text from the last dot on, lowercased: "Photo.JPG" gives ".jpg" and
        // "a.tar.gz" gives ".gz". A name with no dot gives an empty string, and a trailing dot, as
        // in "name.", gives ".".
        if (TextUtils.isEmpty(fileName)) {
            logWarn(TAG, "getFileSuffix: fileName is null");
            return "";
        }
        if (fileName.lastIndexOf(".") == -1) {
            logWarn(TAG, "getFileSuffix: not have suffix");
            return "";
        }
        String fileSuffix = fileName.substring(fileName.lastIndexOf("."));
        if (TextUtils.isEmpty(fileSuffix)) {
            logWarn(TAG, "getFileSuffix: suffix is null.");
            return "";
        }
        return fileSuffix.toLowerCase();
    }

    /**
     * Distinguish the type of file through the suffix
     *
     * @param fileSuffix File name suffix
     * @return 0: Unknown type
     * <p> 1: Picture
     * <p> 2: Video
     * <p> 3: Document
     * <p> 4: Audio type
     * <p> 5: Application
     * <p> 6: Archive file
     * <p> 7: Other
     */
    public static int getFileType(String fileSuffix) {
        // The lookup is exact, so the suffix must be lowercase with its leading dot, as
        // getFileSuffix produces; "jpg" or ".JPG" falls through to 7. The lists are checked in
        // this order and the first one that contains the suffix wins; only an empty suffix gives
        // 0.
        if (TextUtils.isEmpty(fileSuffix)) {
            return 0x0;
        }
        if (CommTransUtils.imageSuffixes.contains(fileSuffix)) {
            return 0x1;
        } else if (CommTransUtils.videoSuffixes.contains(fileSuffix)) {
            return 0x2;
        } else if (CommTransUtils.documentSuffixes.contains(fileSuffix)) {
            return 0x3;
        } else if (CommTransUtils.audioSuffixes.contains(fileSuffix)) {
            return 0x4;
        } else if (CommTransUtils.appSuffixes.contains(fileSuffix)) {
            return 0x5;
        } else if (CommTransUtils.archiveSuffixes.contains(fileSuffix)) {
            return 0x6;
        }
        return 0x7;
    }

    /**
     * Mask the nodeIdStr
     *
     * @param nodeIdStr nodeIdStr to be converted
     * @return Masked nodeId String
     */
    public static String maskNodeId(String nodeIdStr) {
        // Keeps the first four and the last four characters around eight asterisks: "0123456789"
        // gives "0123********6789". Strings shorter than four characters give an empty string.
        if (TextUtils.isEmpty(nodeIdStr)) {
            return "";
        }
        int nodeIdLenIsShort = 4;
        if (nodeIdStr.length() < nodeIdLenIsShort) {
            logWarn(TAG, "getPartNodeIdStr: nodeIdStr length is too short.");
            return "";
        }
        // Display the former four and the latter four
        StringBuilder sb = new StringBuilder();
        sb.append(nodeIdStr.substring(0, 4));
        sb.append("********");
        sb.append(nodeIdStr.substring(nodeIdStr.length() - nodeIdLenIsShort));
        return sb.toString();
    }

    /**
     * get the local file paths of media uris.
     *
     * @param context Context
     * @param uris uris
     * @return the path of uris file
     */
    public static ArrayList<String> getPathByMediaUri(Context context, ArrayList<Uri> uris) {
        ArrayList<String> localPathList = new ArrayList<>();
        if (context == null || uris == null || uris.isEmpty()) {
            logError(TAG, "[MagicRingTag] getPathByMediaUri: param is error.");
            return localPathList;
        }
        long start = System.currentTimeMillis();
        List<List<Uri>> uriListArray = new ArrayList<>();
        // query in batches of 3000 uris
        int querySpeedConstant = 3000;
        // Splits the input into subList views of at most 3000 URIs; 7000 URIs give batches of
        // 3000, 3000 and 1000. The views read the caller's list, so that list must not change size
        // while this runs.
        for (int i = 0; i < uris.size(); i += querySpeedConstant) {
            uriListArray.add(uris.subList(i, Math.min(i + querySpeedConstant, uris.size())));
        }
        logInfo(TAG, "[MagicRingTag][TransTag] getPathByMediaUri: uriList size: " + uris.size()
            + ", uriListArray Size: " + uriListArray.size());
        for (List<Uri> imageUriList : uriListArray) {
            List<String> imageUriIdList = new ArrayList<>();
            for (Uri currentUri : imageUriList) {
                if (!currentUri.toString().startsWith("content://media")) {
                    continue;
                }
                String id = currentUri.toString().split("/")[currentUri.toString().split("/").length - 1];
                // media ids are numeric; anything else would end up in the SQL of the query
                if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
                    continue;
                }
                imageUriIdList.add(id);
            }
            // One query per batch; a batch with no valid ids returns an empty list without
            // querying.
            ArrayList<String> pathList = getPathListByMediaIdList(context, imageUriIdList);
            if (!pathList.isEmpty()) {
                localPathList.addAll(pathList);
            }
            logInfo(TAG, "[MagicRingTag][TransTag] getPathByMediaUri: idList size: " +
                imageUriIdList.size() + ", pathList Size: " + pathList.size());
        }
        long end = System.currentTimeMillis();
        logInfo(TAG, "[MagicRingTag][TransTag] getPathByMediaUri: uriList size: " + uris.size() +
            ", localPathList size: " + localPathList.size() + ", speedTime: " + (end - start));
        return localPathList;
    }

    /**
     * Queries the external files table for every id of one batch with a single IN clause and
     * returns their DATA paths. The sort expression orders rows by where ",_id," appears in the
     * joined id string, so paths come back in the order the ids were given. For ids [74, 7] the
     * string is ",74,7,"; _id 74 matches at position 1 and _id 7 at position 4, so 74 comes first.
     * A repeated id yields its path once, and an id without a row is simply absent.
     */
    private static ArrayList<String> getPathListByMediaIdList(Context context, List<String> imageUriIdList) {
        ArrayList<String> localPathList = new ArrayList<>();
        if (context == null || imageUriIdList == null || imageUriIdList.isEmpty()) {
            logError(TAG, "[MagicRingTag] getPathListByMediaIdList: param is error.");
            return localPathList;
        }
        long start = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.Images.Media.DATA },
                MediaStore.Images.Media._ID + " IN " + "(" + TextUtils.join(",", imageUriIdList) + ")",
                null,
                "INSTR('," + String.join(",", imageUriIdList) + ",' ," +
                    "REPLACE(',*,', '*', _id))");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    localPathList.add(cursor.getString(0));
                }
            }
        } catch (IllegalArgumentException e) {
            logError(TAG, "[MagicRingTag] getPathListByMediaIdList: catch IllegalArgumentException.");
        } catch (SQLiteException e) {
            logError(TAG, "[MagicRingTag] getPathListByMediaIdList: catch SQLiteException.");
        } catch (SecurityException e) {
            logError(TAG, "[MagicRingTag] getPathListByMediaIdList: catch SecurityException.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long end = System.currentTimeMillis();
        logInfo(TAG, "[MagicRingTag] getPathListByMediaIdList: idList size: " + imageUriIdList.size() +
            ", localPathList size: " + localPathList.size() + ", speedTime: " + (end - start));
        return localPathList;
    }

    /**
     * Last resort for content URIs: copies the content to the path from getCachePath and returns
     * that path. Any other scheme, an empty cache path or a failed copy gives an empty string. An
     * earlier cache file with the same name is overwritten.
     */
    private static String getPrivateFileUriPath(Context context, Uri uri) {
        String savePath;
        if (uri.toString().startsWith("content://")) {
            savePath = getCachePath(context, uri);
            if (TextUtils.isEmpty(savePath)) {
                logWarn(TAG, "getPrivateFileUriPath: savePath is null.");
                return "";
            }
            if (copyUriToFile(context, uri, savePath) != 0) {
                logWarn(TAG, "getPrivateFileUriPath: copy failed.");
                return "";
            }
        } else {
            logWarn(TAG, "getPrivateFileUriPath: unable analyze uri.");
            return "";
        }
        return savePath;
    }

    /**
     * Get file type by fileName
     *
     * @param fileName File name with suffix
     * @return true: media file type
     */
    public static boolean isMediaFileType(String fileName) {
        // get file suffix
        String fileSuffix = CommTransUtils.getFileSuffix(fileName);
        // True only for image (1) or video (2) suffixes; a name without a dot is never media.
        if (TextUtils.isEmpty(fileSuffix)) {
            return false;
        }
        // Classify Types by Suffix
        int fileType = CommTransUtils.getFileType(fileSuffix);
        logError(TAG, "[IOSTag] isMediaFileType: fileSuffix: " + fileSuffix + ", fileType: " + fileType);
        return fileType == 0x1 || fileType == 0x2;
    }

    /**
     * Remove all cache files of the sender
     *
     * @param context: Context
     */
    public static void releaseShareResources(Context context) {
        // Tears down sender-side state in order: capsules when supported, the shared cache
        // directory, the live photo cache, then the LinkWithIosManager cache via deInit.
        if (CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().removeAllCapsule(true);
        }

        // delete share cache in local phone
        deleteMagicRingCacheDir(context);

        // delete livePhoto record cache
        IosShareUtils.deleteLivePhotoCacheDir(context);
        // deInit LinkWithIosManager cache
        LinkWithIosManager.getInstance().deInit();
    }

    /**
     * Adds one AlbumInfo per provider row that has non-empty "path" and "name" columns; the
     * selected query id is the only selection argument. Counts are not set here; callers fill them
     * with queryAlbumsPictureNum afterwards.
     */
    private static void queryAlbumsInfo(Context context, SendBean sendBean, ArrayList<AlbumInfo> albumInfoList) {
        if (context == null || sendBean == null || albumInfoList == null) {
            logWarn(TAG, "[MagicRingTag] queryAlbumsInfo: param is null.");
            return;
        }
        String albumListUriStr = sendBean.getSelectedQueryUri();
        if (albumListUriStr == null || albumListUriStr.isEmpty()) {
            logError(TAG, "[MagicRingTag] queryAlbumsInfo: getSelectedQueryUri is empty");
            return;
        }

        Uri uri = Uri.parse(albumListUriStr);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null,
                new String[] {sendBean.getSelectedQueryId()}, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AlbumInfo albumInfo = new AlbumInfo();
                    int pathId = cursor.getColumnIndex("path");
                    if (pathId < 0) {
                        continue;
                    } else {
                        String albumPathStr = cursor.getString(pathId);
                        if (TextUtils.isEmpty(albumPathStr)) {
                            continue;
                        }

                        int nameId = cursor.getColumnIndex("name");
                        if (nameId < 0) {
                            continue;
                        } else {
                            String nameStr = cursor.getString(nameId);
                            if (TextUtils.isEmpty(nameStr)) {
                                continue;
                            }

                            // Keeps the name from its last space on, space included; with no space
                            // lastIndexOf gives -1 and Math.max makes it the whole name. "Camera"
                            // stays "Camera", and "My photos" becomes " photos".
                            String printName = nameStr.substring(Math.max(0, nameStr.lastIndexOf(' ')));
                            albumInfo.setPath(albumPathStr);
                            albumInfo.setName(printName);
                            albumInfoList.add(albumInfo);
                        }
                    }
                }
            } else {
                logError(TAG, "[MagicRingTag] queryAlbumsInfo: cannot query the album info.");
            }
        } catch (SQLiteException e) {
            logError(TAG, "queryAlbumsInfo: catch SQLiteException: uri = " + albumListUriStr);
        } catch (SecurityException e) {
            logError(TAG, "queryAlbumsInfo: catch SecurityException: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            logError(TAG, "queryAlbumsInfo: catch IllegalStateException: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queries the album count URI with the album's path and stores the "instantshare_count" column
     * in albumInfo. With several rows the last one wins; with none the count stays 0, and callers
     * then skip the album.
     */
    private static void queryAlbumsPictureNum(Context context, SendBean sendBean, AlbumInfo albumInfo) {
        if (context == null || albumInfo == null || sendBean == null) {
            logError(TAG, "queryAlbumsPictureNum: param is null");
            return;
        }
        String albumCountUriStr = sendBean.getAlbumCountUri();
        if (albumCountUriStr == null || albumCountUriStr.isEmpty()) {
            logError(TAG, "queryAlbumsPictureNum: albumCountUri is null or empty");
            return;
        }

        Uri uri = Uri.parse(albumCountUriStr);

        Cursor queryAlbumCursor = null;
        try {
            queryAlbumCursor = context.getContentResolver().query(uri, null, null,
                new String[] {albumInfo.getPath()}, null);

            if (queryAlbumCursor != null) {
                while (queryAlbumCursor.moveToNext()) {
                    int numId = queryAlbumCursor.getColumnIndex("instantshare_count");
                    if (numId < 0) {
                        continue;
                    } else {
                        int num = queryAlbumCursor.getInt(numId);
                        logInfo(TAG, "[MagicRingTag] queryAlbumsPictureNum: " + num);
                        albumInfo.setCount(num);
                    }
                }
            } else {
                logError(TAG, "queryAlbumsPictureNum: cannot query the album picture number");
            }
        } catch (SQLiteException e) {
            logError(TAG, "queryAlbumsPictureNum: catch SQLiteException: uri = " + albumCountUriStr);
        } catch (SecurityException e) {
            logError(TAG, "queryAlbumsPictureNum: catch SecurityException: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            logError(TAG, "queryAlbumsPictureNum: catch IllegalStateException: " + e.getLocalizedMessage());
        } finally {
            if (queryAlbumCursor != null) {
                queryAlbumCursor.close();
            }
        }
    }

    /**
     * Obtain the uris of all pictures in all album through the content provider
     *
     * @param context Context
     * @param sendBean SendBean
     * @return URIs Array list
     */
    public static ArrayList<Uri> queryAlbumsUriList(Context context, SendBean sendBean) {
        // Runs the album queries in the order they depend on: album rows, then a count per album,
        // then each album's items from 0 up to its count. Albums with a count of 0 are skipped,
        // and all URIs are appended into one flat list in album order.
        ArrayList<Uri> urisList = new ArrayList<>();
        if (context == null || sendBean == null) {
            logWarn(TAG, "[MagicRingTag] queryAlbumsUriList: param is null.");
            return urisList;
        }
        ArrayList<AlbumInfo> albumInfoList = new ArrayList<>();
        queryAlbumsInfo(context, sendBean, albumInfoList);

        for (AlbumInfo album : albumInfoList) {
            queryAlbumsPictureNum(context, sendBean, album);
        }
        for (AlbumInfo album : albumInfoList) {
            if (album.getCount() == 0) {
                logWarn(TAG, "[MagicRingTag] this album is empty");
                continue;
            }
            ArrayList<Uri> singleAlbumUris = querySingleAlbumUriList(context, album, 0, album.getCount(), sendBean);

            if (!singleAlbumUris.isEmpty()) {
                urisList.addAll(singleAlbumUris);
            }
        }
        logInfo(TAG, "[MagicRingTag] queryAlbumsUriList: total num: " + urisList.size());
        return urisList;
    }

    /**
     * Obtain the albumName and the uris of pictures corresponding to the albumName through the content provider
     *
     * @param context Context
     * @param sendBean SendBean
     * @return Key(String) is albumName, Value(ArrayList of Uri) is uris of all pictures in the album
     */
    public static ConcurrentHashMap<String, ArrayList<Uri>> queryAlbumsUriListMap(Context context,
        SendBean sendBean) {
        // Same three query steps as queryAlbumsUriList, but each album's URIs are kept under its
        // name. Albums with no count, no name or no returned URIs are left out of the map.
        ConcurrentHashMap<String, ArrayList<Uri>> urisListMap = new ConcurrentHashMap<>();
        if (context == null || sendBean == null) {
            logWarn(TAG, "[MagicRingTag] queryAlbumsUriListMap: param is null.");
            return urisListMap;
        }
        ArrayList<AlbumInfo> albumInfoList = new ArrayList<>();
        queryAlbumsInfo(context, sendBean, albumInfoList);
        for (AlbumInfo album : albumInfoList) {
            queryAlbumsPictureNum(context, sendBean, album);
        }
        long albumIndex = 0;
        StringBuilder logMsg = new StringBuilder();
        for (AlbumInfo album : albumInfoList) {
            if (album.getCount() == 0) {
                logWarn(TAG, "[MagicRingTag] queryAlbumsUriListMap: this album is empty");
                continue;
            }
            if (TextUtils.isEmpty(album.getName())) {
                logWarn(TAG, "[MagicRingTag] queryAlbumsUriListMap: this albumName is null");
                continue;
            }
            ArrayList<Uri> singleAlbumUris = querySingleAlbumUriList(context, album, 0, album.getCount(),
                sendBean);
            if (!singleAlbumUris.isEmpty()) {
                // albumIndex counts only albums that produced URIs, and is used just for the log
                // line.
                albumIndex++;
                logMsg.append(", albumIndex: ").append(albumIndex);
                logMsg.append(", albumNum: ").append(album.getCount());
                String albumName = album.getName();
                String uniqueAlbumName = albumName;
                int i = 1;
                // Album names can repeat, so later ones get a numbered suffix: two albums named "
                // photos" are stored as " photos" and " photos(1)", and a third as " photos(2)".
                while (urisListMap.containsKey(uniqueAlbumName)) {
                    uniqueAlbumName = albumName + "(" + i + ")";
                    i++;
                }
                logInfo(TAG, "[MagicRingTag] queryAlbumsUriListMap：uniqueAlbumName is " + uniqueAlbumName);
                urisListMap.put(uniqueAlbumName, singleAlbumUris);
            }
        }
        logInfo(TAG, "[MagicRingTag] queryAlbumsUriListMap: " + logMsg.toString());
        return urisListMap;
    }

    /**
     * Obtain the URI of a single album
     *
     * @param context Context
     * @param album AlbumInfo
     * @param transToken start position of the query
     * @param count count
     * @param sendBean SendBean
     * @return URIs Array list
     */
    private static ArrayList<Uri> querySingleAlbumUriList(Context context, AlbumInfo album,
                                                      long transToken, long count, SendBean sendBean) {
        // Queries the album items URI with the album path, the start position and the count as
        // selection arguments, then keeps each non-empty "uri" column value. Both callers pass a
        // start of 0 and the album's full count. Errors are logged and the URIs read so far are
        // returned.
        ArrayList<Uri> albumUrisList = new ArrayList<>();
        if (context == null || album == null || sendBean == null) {
            logError(TAG, "querySingleAlbumUriList: param is null");
            return albumUrisList;
        }
        String albumItemUriStr = sendBean.getAlbumItemsUri();
        if (albumItemUriStr == null || albumItemUriStr.isEmpty()) {
            logError(TAG, "querySingleAlbumUriList: albumItemUriStr is null or empty");
            return albumUrisList;
        }
        Uri uri = Uri.parse(albumItemUriStr);
        Cursor queryAlbumUrisCursor = null;
        try {
            queryAlbumUrisCursor = context.getContentResolver().query(uri, null, null,
                new String[] {
                    album.getPath(),
                    Long.toString(transToken),
                    Long.toString(count)
                }, null);

            if (queryAlbumUrisCursor != null) {
                while (queryAlbumUrisCursor.moveToNext()) {
                    int uriId = queryAlbumUrisCursor.getColumnIndex("uri");
                    if (uriId < 0) {
                        continue;
                    } else {
                        String uriStr = queryAlbumUrisCursor.getString(uriId);
                        if (TextUtils.isEmpty(uriStr)) {
                            continue;
                        }
                        Uri itemUri = Uri.parse(uriStr);
                        if (itemUri == null) {
                            continue;
                        }
                        albumUrisList.add(itemUri);
                    }
                }
            } else {
                logError(TAG, "querySingleAlbumUriList: cannot query the album picture.");
            }
        } catch (SQLiteException e) {
            logError(TAG, "querySingleAlbumUriList: catch SQLiteException: uri=" + albumItemUriStr);
        } catch (SecurityException e) {
            logError(TAG, "querySingleAlbumUriList: catch SecurityException: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            logError(TAG, "querySingleAlbumUriList: catch IllegalStateException: " + e.getLocalizedMessage());
        } finally {
            if (queryAlbumUrisCursor != null) {
                queryAlbumUrisCursor.close();
            }
        }
        return albumUrisList;
    }

    /**
     * AlbumInfo
     *
     */
    private static class AlbumInfo {
        /**
         * Holds one album's provider path, used as the selection argument for the count and item
         * queries, its display name and its item count. count stays 0 until queryAlbumsPictureNum
         * sets it, and an album with count 0 is skipped.
         */
        private String path;
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        public String getPath() {
            return path;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
