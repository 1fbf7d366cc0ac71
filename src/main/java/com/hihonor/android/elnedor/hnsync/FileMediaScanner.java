/*
 * Asks the Android media scanner to rescan content that has moved from an old path to a new one.
 * scanPath walks the new path recursively and pairs each entry with the entry of the same name
 * under the old path. At each file it passes both locations to MediaScannerConnection, so the new
 * file and the old, now-moved entry are both rescanned.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.media.MediaScannerConnection;

import app.elnedor.utils.ElneDorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileMediaScanner {
    private Context context;

    public FileMediaScanner(Context context) {
        this.context = context;
    }

    /**
     * 更新对应多媒体库
     *
     * @param dirPath path to scan
     * @param oldDirPath previous path of the same content
     */
    public void scanPath(String dirPath, String oldDirPath) {
        ElneDorLog.b("HnSyncMediaScanner", "scanFile ,dirPath = ", dirPath,
                " oldDirPath = ", oldDirPath);

        List<String> paths = new ArrayList<>();
        File dir = new File(dirPath);

        // A missing path is neither a file nor a listable directory, so it ends at the null check
        // on listFiles below. The old path is passed as given here; only recursive calls
        // canonicalize it.
        if (dir.isFile()) {
            String dirCanonicalPath = app.file.FileUtils.getCanonicalPath(dir);
            if (dirCanonicalPath == null) {
                return;
            }
            paths.add(dirCanonicalPath);
            paths.add(oldDirPath);
            MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null,
                    null);
            return;
        } else {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            boolean needContinue = true;
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile() || file.isDirectory()) {
                    String fileName = file.getName();
                    // Builds the matching old location by name, e.g. new "/a/new" child "x.jpg"
                    // pairs with "/a/old/x.jpg", and the recursion scans both.
                    File destFile = new File(oldDirPath, fileName);
                    String dirCanonicalPath = app.file.FileUtils.getCanonicalPath(file);
                    String oldDirCanonicalPath = app.file.FileUtils.getCanonicalPath(destFile);
                    // If either canonical path fails, the loop stops, so later siblings are not
                    // scanned.
                    if (dirCanonicalPath == null || oldDirCanonicalPath == null) {
                        needContinue = false;
                        break;
                    }
                    scanPath(dirCanonicalPath, oldDirCanonicalPath);
                }
            }
            if (!needContinue) {
                return;
            }
        }
    }
}
