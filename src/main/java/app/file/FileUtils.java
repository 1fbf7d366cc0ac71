/*
 * Static helpers that turn file and content URIs into FileInfo objects, read sizes and paths
 * through ContentResolver, find MediaStore entries for a path, and do plain file tasks such as
 * pruning old files, reading text and saving bitmaps. parseUri chooses by scheme between
 * getFileInfoFromPath and getFileInfoFromUri. getFileInfoFromUri can itself fall back to
 * getFileInfoFromPath through the _data column, and parseUri then sets the FileType from the
 * resolved name. Nothing is shared between calls. Most failures are logged and turned into null,
 * "" or 0, while a few unchecked errors are rethrown after the cursor or stream is closed.
 */
package app.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.elnedor.utils.ElneDorLog;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Null is ignored and an IOException from close is only logged, so this can be called in
     * cleanup paths without its own try block.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                ElneDorLog.logError(TAG, "closing occur io exception");
            }
        }
    }

    // Deletes the files in the directory that were last modified more than one day ago.
    public static void deleteExpiredFiles(String strPath) {
        if (strPath == null) {
            return;
        }
        File fileFolder = new File(strPath);
        if (fileFolder.exists()) {
            // listFiles returns null when the path is not a readable directory; in that case
            // nothing is deleted and nothing is logged.
            File[] fileArray = fileFolder.listFiles();
            if (fileArray != null) {
                for (File file : fileArray) {
                    boolean isOverdueFile = false;
                    // With one day equal to 86,400,000 ms, a file last modified 25 hours ago is
                    // deleted and one modified 23 hours ago is kept. Delete results are not
                    // checked, and the info log is written whenever the listing succeeds.
                    if ((System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(1))) {
                        isOverdueFile = true;
                    }
                    if (isOverdueFile) {
                        file.delete();
                    }
                }
                ElneDorLog.logInfo(TAG, "delete Expired Files success");
            }
        } else {
            ElneDorLog.logError(TAG, "Directory does not exist");
        }
    }

    /**
     * Missing files and failed deletions produce no log and no error.
     */
    public static void deleteFile(String filePath) {
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Resolves "." and ".." segments and symbolic links; returns null for a null file or on
     * IOException.
     */
    public static String getCanonicalPath(File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "getCanonicalPath fail has IOException");
            return null;
        }
    }


    /**
     * Returns the app-specific external directory with the given name, creating it if needed. It
     * returns "" for null arguments, unmounted external storage, an unavailable directory or a
     * failed mkdirs, so callers must test for the empty string, not null.
     */
    public static String getFileCirculationDirPath(Context context, String fileCirculationDirName) {
        if (context == null || fileCirculationDirName == null) {
            ElneDorLog.logError(TAG, "getFileCirculationDirPath: context or subDir is null.");
            return "";
        }
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            ElneDorLog.logError(TAG, "getFileCirculationDirPath: Media is not present");
            return "";
        }
        File externalFile = context.getExternalFilesDir(fileCirculationDirName);
        if (externalFile == null) {
            ElneDorLog.logError(TAG, "getFileCirculationDirPath: externalFile is null");
            return "";
        }
        String pathFile = externalFile.getPath();
        File fileCirculationDir = new File(pathFile);
        if (fileCirculationDir.exists() || fileCirculationDir.mkdirs()) {
            return pathFile;
        }
        return "";
    }

    /**
     * Builds a FileInfo for a content URI from the provider's display-name and size columns, and
     * falls back to the file-system path in the _data column when no name comes back. Returns null
     * when the first query throws, or when the fallback finds a path but getFileInfoFromPath
     * returns null.
     */
    private static FileInfo getFileInfoFromUri(Context context, Uri uri) {
        FileInfo fileinfo = new FileInfo();
        // The MIME type is recorded before the query, so it is kept even when no row comes back,
        // but it is lost if the fallback below replaces the object.
        fileinfo.setMimeType(context.getContentResolver().getType(uri));
        // The order of this projection fixes the indexes read below: 0 is the display name and 1
        // is the size.
        String[] proj = {"_display_name", "_size"};
        ContentResolver contentResolver = context.getContentResolver();
        String filePath = null;
        try {
            Cursor cursor = contentResolver.query(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                    // With no row, the URI stays unset and the name stays empty, which sends
                    // control into the fallback below.
                    if (cursor.moveToFirst()) {
                        fileinfo.setUri(uri);
                        fileinfo.setFileName(cursor.getString(0));
                        fileinfo.setFileSize(cursor.getLong(1));
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException sqlException) {
            ElneDorLog.logError(TAG, "Query file fail");
            fileinfo = null;
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "Query file Exception");
            fileinfo = null;
        }
        // Fall back to the "_data" column when the display name could not be read.
        if (fileinfo != null && (fileinfo.getFileName() == null || fileinfo.getFileName().isEmpty())) {
            try (Cursor cursor2 = contentResolver.query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor2 != null) {
                    if (cursor2.moveToFirst()) {
                        filePath = cursor2.getString(0);
                        fileinfo.setPath(filePath);
                    }
                }
                // This check runs only when the name was empty, so a named entry with size 0 is
                // kept as it is. When it runs and a path was found, the result is rebuilt from the
                // file: the URI is carried over but the MIME type is not.
                if (fileinfo.getFileName() == null || fileinfo.getFileName().isEmpty() || fileinfo.getFileSize() == 0) {
                    if (filePath != null) {
                        ElneDorLog.detailLog(TAG, "retry to get the file name");
                        FileInfo info = getFileInfoFromPath(filePath);
                        if (info != null) {
                            info.setUri(uri);
                            fileinfo = info;
                        } else {
                            fileinfo = null;
                        }
                    }
                }
            } catch (SQLiteException sql) {
                ElneDorLog.logError(TAG, "get file path fail has SQLiteException");
            } catch (Exception e2) {
                ElneDorLog.logError(TAG, "get path fail, unknow err ");
            }
        }
        return fileinfo;
    }

    /**
     * File.length gives 0 for a file that does not exist, so a missing path still yields an object
     * with size 0 and the last path segment as its name. Null comes back only for a null path or a
     * SecurityException.
     */
    private static FileInfo getFileInfoFromPath(String path) {
        if (path == null) {
            return null;
        }
        FileInfo fileInfo = null;
        try {
            FileInfo fileInfoTmp = new FileInfo();
            File file = new File(path);
            fileInfoTmp.setPath(path);
            fileInfoTmp.setFileSize(file.length());
            fileInfoTmp.setFileName(file.getName());
            fileInfo = fileInfoTmp;
        } catch (SecurityException e) {
            ElneDorLog.logError(TAG, "getFileInfo has SecurityException");
        }
        return fileInfo;
    }

    /**
     * Returns null when there is no dot or the dot is the last character. Otherwise it lower-cases
     * the extension and asks MimeTypeMap, e.g. "photo.PNG" becomes "png" and then "image/png".
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf(".");
        if (index < 0) {
            return null;
        }
        if (index >= path.length() - 1) {
            return null;
        }
        String extension = path.substring(index + 1);
        String extension2 = extension.toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension2);
    }

    /**
     * A backslash takes precedence, and the last slash is used only when no backslash is present.
     * So "C:\dir/a.txt" gives "dir/a.txt" while "/sdcard/a.txt" gives "a.txt"; a path with neither
     * separator is returned whole, and null gives "".
     */
    public static String getFileNameByPath(String filePath) {
        if (filePath == null) {
            ElneDorLog.logError(TAG, "filePath is null!");
            return "";
        }
        String fileName = filePath;
        int startIndex = fileName.lastIndexOf('\\');
        if (startIndex == -1) {
            startIndex = fileName.lastIndexOf('/');
        }
        if (startIndex != -1) {
            try {
                fileName = fileName.substring(startIndex + 1);
            } catch (StringIndexOutOfBoundsException e) {
                ElneDorLog.logError(TAG, "getFileNameByPath: e:" + e.getMessage());
            }
        }
        return fileName;
    }

    /**
     * Returns 0 whenever the size cannot be learned: null arguments, no row, a failed query, a
     * missing file or a SecurityException.
     */
    public static long getFileSize(Uri uri, Context context) {
        if (uri == null || context == null) {
            ElneDorLog.logError(TAG, "getFileSize, uri or context is null");
            return 0;
        }
        long fileSize = 0;
        // Content URIs are sized from the provider's _size column; every other scheme is treated
        // as a local file.
        if ("content".equals(uri.getScheme())) {
            String[] proj = {"_size"};
            try {
                Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            fileSize = cursor.getLong(0);
                        }
                    } catch (Throwable traducingException) {
                        try {
                            cursor.close();
                        } catch (Throwable th) {
                            traducingException.addSuppressed(th);
                        }
                        throw traducingException;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (SQLiteException e) {
                ElneDorLog.logError(TAG, "Query file fail");
            } catch (Exception e2) {
                ElneDorLog.logError(TAG, "Query file Exception");
            }
        } else {
            try {
                // The file scheme uses the URI path. Any other non-content scheme uses the whole
                // URI string as the path, so a bare "/sdcard/a.txt" parsed with no scheme still
                // resolves.
                String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
                File file = new File(path);
                if (file.exists()) {
                    fileSize = file.length();
                }
            } catch (SecurityException e3) {
                ElneDorLog.logError(TAG, "getFileSize has SecurityException");
            }
        }
        return fileSize;
    }

    /**
     * The result depends on the case. An empty or null string, or a result without a _data column,
     * gives "". The file scheme gives the URI path, and a found row gives its _data value. No row,
     * or a NullPointerException such as a null context causes, gives null. Other exceptions reach
     * the caller.
     */
    public static String getFilePathForMedia(Context context, String imageUri) {
        String result = null;
        if (TextUtils.isEmpty(imageUri)) {
            return "";
        }
        Uri uri = Uri.parse(imageUri);
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals("file")) {
            return uri.getPath();
        }
        String[] proj = {"_data"};
        try {
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("_data");
                        if (columnIndex >= 0) {
                            result = cursor.getString(columnIndex);
                        } else {
                            // Closed here because this early return skips the close further down.
                            cursor.close();
                            return "";
                        }
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (NullPointerException e) {
            ElneDorLog.logError(TAG, "getFilepathForMedia has NullPointerException");
        }
        return result;
    }

    /**
     * Looks for the image row whose _data equals the path exactly and returns the images media URI
     * with that row's _id appended. Returns null when an argument is null, no row matches, or the
     * query is refused with a SecurityException.
     */
    public static Uri getMediaImageUriByFilePath(Context context, String path) {
        if (context == null || path == null) {
            ElneDorLog.logError(TAG, "getMediaImageUriByFilePath params error!");
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{path}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            // _id is in the projection, so getColumnIndex finds it.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            Uri withAppendedPath = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
            cursor.close();
            return withAppendedPath;
        } catch (SecurityException e) {
            ElneDorLog.logWarn(TAG, "No permission to query!");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Does the same exact-path lookup as the image variant, but against the video table, and
     * builds a video media URI from the _id.
     */
    public static Uri getMediaVideoUriByFilePath(Context context, String path) {
        if (context == null || path == null) {
            ElneDorLog.logError(TAG, "getMediaVideoUriByFilePath params error!");
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{path}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            Uri withAppendedPath = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), "" + id);
            cursor.close();
            return withAppendedPath;
        } catch (SecurityException e) {
            ElneDorLog.logWarn(TAG, "No permission to query!");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Maps the MIME type to its extension and returns true only for doc, docx, xls, xlsx, ppt,
     * pptx, txt and pdf; an unknown type gives a null extension and therefore false.
     */
    public static boolean isDocument(String mime) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (!"doc".equals(extension) && !"docx".equals(extension) && !"xls".equals(extension) && !"xlsx".equals(extension) && !"ppt".equals(extension) && !"pptx".equals(extension) && !"txt".equals(extension)) {
            if (!"pdf".equals(extension)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses by scheme: file URIs are read from the file system, content URIs go through the
     * provider, and other schemes are logged and give null. The FileType comes from the resolved
     * name and is null when its extension is not listed in FileType.
     */
    public static FileInfo parseUri(Uri uri, Context context) {
        if (uri == null) {
            ElneDorLog.logError(TAG, "parseUri, Ignore null uri");
            return null;
        } else if (context == null) {
            ElneDorLog.logError(TAG, "parseUri, context is null");
            return null;
        } else {
            FileInfo fileInfo = null;
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                fileInfo = getFileInfoFromPath(uri.getPath());
                if (fileInfo != null) {
                    fileInfo.setUri(uri);
                    fileInfo.setFileType(FileType.fromFileName(fileInfo.getFileName()));
                }
            } else if ("content".equals(scheme)) {
                fileInfo = getFileInfoFromUri(context, uri);
                if (fileInfo != null) {
                    fileInfo.setFileType(FileType.fromFileName(fileInfo.getFileName()));
                }
            } else {
                ElneDorLog.logWarn(TAG, "Unsupport uri = " + uri);
            }
            return fileInfo;
        }
    }

    /**
     * Joins every line with its line break removed. Returns null only for a null or missing file;
     * after a read error it returns whatever was read so far, which may be "".
     */
    public static String readJsonStr(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                result.append(line);
            }
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "readJsonStr: IOException");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    ElneDorLog.logError(TAG, "readJsonStr: close IOException");
                }
            }
        }
        return result.toString();
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to a new file. It returns false and leaves an
     * existing file untouched, because createNewFile returns false when the file is already there.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath) {
        if (bitmap == null || filePath == null) {
            ElneDorLog.logError(TAG, "bitmap or filePath is null,return");
            return false;
        }
        FileOutputStream fileoutputstream = null;
        try {
            File file = new File(filePath);
            if (!file.createNewFile()) {
                closeQuietly(null);
                return false;
            }
            fileoutputstream = new FileOutputStream(file);
            // When compress fails, the just-created file is deleted so no empty file is left
            // behind, and the result of that delete is logged.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream)) {
                ElneDorLog.logError(TAG, "bitmap.compress failed, delete empty file:" + file.delete());
                closeQuietly(fileoutputstream);
                return false;
            }
            fileoutputstream.flush();
            closeQuietly(fileoutputstream);
            return true;
        } catch (IOException e) {
            ElneDorLog.logWarn(TAG, "save bitmap thumbnail failed.");
            closeQuietly(fileoutputstream);
            return false;
        } catch (Throwable th) {
            closeQuietly(fileoutputstream);
            throw th;
        }
    }
}
