/*
 * File helpers for the one-step share flow: detecting APK files, turning a file path into a
 * content URI through a FileProvider, and opening scanned files in a fixed gallery activity.
 * scanMediaFile starts an asynchronous scan whose completion callback goes through onMediaScanned
 * to openGallery, all using the application context.
 */
package app.elnedor.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.hihonor.android.elnedor.common.ElneDorApplication;

import java.io.File;
import java.util.Locale;

public class OneStepShareUtils {

    /**
     * Test the file is apk file or not.
     *
     * @param path file path
     * @return true is apk file, else is not
     */
    public static boolean isApkFile(String path) {
        if (path == null) {
            ElneDorLog.detailLog("ElneDorOneStep", "isAppType path is null return ");
            return false;
        }
        // Looks up the MIME type from the path's extension; when the map knows none, it falls back
        // to a case-insensitive ".apk" suffix check, which "/x/A.APK" passes.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        if (mimeType == null) {
            return isApkName(path);
        } else {
            return mimeType.startsWith("application/vnd.android.package-archive");
        }
    }

    private static boolean isApkName(String path) {
        return path.toUpperCase(Locale.ENGLISH).endsWith(".APK");
    }

    /**
     * The scanned path is not used; only the URI from the scanner matters.
     */
    private static void onMediaScanned(String selectedPath, Uri uri) {
        OneStepShareUtils.openGallery(uri);
    }

    private static void openGallery(Uri uri) {
        ElneDorLog.detailLog("ElneDorOneStep", "Start to openGallery");
        // The scanner passes a null URI when the file could not be scanned.
        if (uri == null) {
            ElneDorLog.logError("ElneDorOneStep", "Media Scan Failed, the Uri is null.");
            return;
        }
        // The application context has no activity task, so NEW_TASK is required; CLEAR_TASK and
        // TASK_ON_HOME start the gallery in a fresh task that returns to home when closed.
        final int intentFlag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.setComponent(new ComponentName("com.hihonor.photos",
                "com.hihonor.gallery.app.SinglePhotoGalleryActivity"));
        intent.setFlags(intentFlag);
        try {
            Context context = ElneDorApplication.getAppContext();
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ElneDorLog.logError("ElneDorOneStep", "Open Gallery Failed, Activity Not Found");
        }
    }

    /**
     * Scan the file when it has been got.
     *
     * @param filePath file path
     */
    public static void scanMediaFile(String filePath) {
        Context context = ElneDorApplication.getAppContext();
        // A null MIME type lets the scanner infer it from the file; the callback runs once the
        // scan completes.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                (path, uri) -> OneStepShareUtils.onMediaScanned(path, uri));
    }

    /**
     * Get uri from selected file.
     *
     * @param selectedPath file path
     * @return uri with path
     */
    public static Uri getUriForFile(String selectedPath) {
        // Returns null for a null path, a missing file, or a file FileProvider refuses;
        // FileProvider throws IllegalArgumentException when the file lies outside the roots
        // configured for that authority.
        Uri uri = null;
        if (selectedPath == null) {
            return null;
        }
        File file = new File(selectedPath);
        if (!file.exists()) {
            ElneDorLog.logError("ElneDorOneStep", "file not exist");
            return null;
        }
        try {
            Context context = ElneDorApplication.getAppContext();
            uri = FileProvider.getUriForFile(context,
                    "com.hihonor.android.instantshare.onestep.provider", file);
        } catch (IllegalArgumentException e) {
            ElneDorLog.logErrorWithThrowable("ElneDorOneStep", "getUriForFile err :" + e.getMessage() + " and file path is \uff1a"
                    + selectedPath, e);
        }
        return uri;
    }
}
