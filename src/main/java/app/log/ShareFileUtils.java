/*
 * Manages small text files kept in a "shared" directory under the app's private files directory.
 * saveTextToFile creates that directory when needed and replaces the named file with the given
 * text. readTextFromFile reads a file back as one string. deleteTempShareFiles removes two fixed
 * temporary files from the same directory.
 */
package app.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class ShareFileUtils {

    /**
     * Returns quietly for a null context or when the shared directory does not exist. Each of the
     * two fixed files is removed only if it is present.
     */
    public static void deleteTempShareFiles(Context context) {
        if (context == null) {
            return;
        }
        try {
            String sharePath = context.getFilesDir().getCanonicalPath() + File.separator + "shared";
            File shareFile = new File(sharePath);
            if (!shareFile.exists()) {
                return;
            }
            File fileOtSharetmpappdata = new File(shareFile, "otShare_tmp_appdata.txt");
            if (fileOtSharetmpappdata.exists()) {
                fileOtSharetmpappdata.delete();
            }
            File fileOtShareTmpLink = new File(shareFile, "otShare_tmp_link.txt");
            if (fileOtShareTmpLink.exists()) {
                fileOtShareTmpLink.delete();
            }
        } catch (IOException e) {
            OneTouchLog.error("FileUtils", "saveTextToFile: IOException: " + e);
        }
    }

    /**
     * Returns null for a null or missing file, but returns the text read so far on an I/O error.
     * Line breaks are dropped when lines are joined, so a file holding "a\nb" yields "ab".
     */
    public static String readTextFromFile(File srcFile) {
        if (srcFile == null || !srcFile.exists()) {
            return null;
        }
        StringBuilder jsonStr = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(srcFile));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                jsonStr.append(line);
            }
        } catch (IOException e) {
            OneTouchLog.error("FileUtils", "readJsonStr: IOException");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    OneTouchLog.error("FileUtils", "readJsonStr: close IOException");
                }
            }
        }
        return jsonStr.toString();
    }

    /**
     * Unlike deleteTempShareFiles, there is no null check, so context, destFileName and content
     * must be non-null. An existing file of that name is deleted and recreated, leaving only
     * content, encoded with the platform default charset. Returns null on IOException.
     */
    public static File saveTextToFile(Context context, String destFileName, String content) {
        FileOutputStream outputStream = null;
        try {
            String sharePath = context.getFilesDir().getCanonicalPath() + File.separator + "shared";
            File shareFile = new File(sharePath);
            if (!shareFile.exists()) {
                shareFile.mkdirs();
            }
            File destFile = new File(shareFile, destFileName);
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.createNewFile();
            outputStream = new FileOutputStream(destFile, false);
            outputStream.write(content.getBytes());
            return destFile;
        } catch (IOException e) {
            OneTouchLog.error("FileUtils", "saveTextToFile: IOException: " + e.getLocalizedMessage());
            return null;
        } finally {
            // The stream is closed on both the success and the IOException path, after the return
            // value has been chosen.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    OneTouchLog.error("FileUtils", "saveTextToFile: close IOException");
                }
            }
        }
    }
}
