/*
 * Describes a batch of files for transfer: the files, their count and total size, and a summary
 * type code that says whether all files share one type. fromFilePaths is the main entry point; it
 * builds a FileInfo for each usable path, adds up the sizes and works out the summary type,
 * skipping paths that fail. toJsonObject and toString serialize the batch, including each
 * FileInfo's own JSON. The URI list is only stored and returned; it is not serialized.
 */
package app.filetrans;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.CommTransUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferFilesInfo {
    /**
     * Set by fromFilePaths or setFiles. Only entries that serialize end up in the JSON.
     */
    private ArrayList<FileInfo> files;
    /**
     * Can differ from the number of files that serialize; toJsonObject logs the mismatch and
     * writes the larger of the two.
     */
    private int fileNum;
    private long totalSize;
    // 文件综合处理类型
    private int summaryType;
    /**
     * Not included in toJsonObject output.
     */
    private ArrayList<Uri> uris;

    /**
     * Returns null for a null or empty list. Null entries and entries whose JSON is null are
     * skipped, so the array can be shorter than the list.
     */
    private JSONArray createFileInfoArray(ArrayList<FileInfo> filesInfoList) {
        if (filesInfoList == null || filesInfoList.isEmpty()) {
            ElneDorLog.logWarn("CommonTransFilesInfo", "createFileInfoArray: filesInfoList is null.");
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < filesInfoList.size(); i++) {
            if (filesInfoList.get(i) != null) {
                JSONObject jsonObject = filesInfoList.get(i).toJsonObject();
                if (jsonObject != null) {
                    jsonArray.put(jsonObject);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Returns empty when the list is null or empty, or when no path yields a FileInfo. Otherwise
     * fileNum counts only the files that were accepted.
     */
    public static Optional<TransferFilesInfo> fromFilePaths(ArrayList<String> filePathList) {
        if (filePathList == null || filePathList.isEmpty()) {
            ElneDorLog.logWarn("CommonTransFilesInfo", "[MagicRingTag] getFilesInfo: filePathList is null.");
            return Optional.empty();
        }

        long totalSize = 0;
        ArrayList<TransferFilesInfo.FileInfo> fileInfoList = new ArrayList<>();
        // 0: type not yet known, 8: files of different types
        int filesSysType = 0;
        for (String filePath : filePathList) {
            Optional<FileInfo> fileObjOpt = FileInfo.fromPath(filePath);
            if (!fileObjOpt.isPresent()) {
                continue;
            }

            fileInfoList.add(fileObjOpt.get());
            totalSize += fileObjOpt.get().getFileSize();
            // Once the types are mixed, the state stays at 8, and the remaining files are still
            // counted and sized but not classified.
            if (filesSysType == 8) {
                continue;
            }

            int curSysType = CommTransUtils.getFileType(fileObjOpt.get().getFileSuffix());
            if (filesSysType == 0) {
                filesSysType = curSysType;
                continue;
            }

            // Example: types T, T, U become T, then T, then 8. A later file of type T does not
            // restore T.
            filesSysType = (filesSysType == curSysType) ? curSysType : 8;
        }
        if (fileInfoList.isEmpty()) {
            ElneDorLog.logWarn("CommonTransFilesInfo", "[MagicRingTag] getFilesInfo: fileInfoList is empty.");
            return Optional.empty();
        }

        // fileNum is the accepted count. If three paths are given and one is missing on disk,
        // fileNum is 2.
        TransferFilesInfo filesInfoObj = new TransferFilesInfo();
        filesInfoObj.setFileNum(fileInfoList.size());
        filesInfoObj.setTotalSize(totalSize);
        filesInfoObj.setFiles(fileInfoList);
        filesInfoObj.setSummaryType(filesSysType);
        return Optional.of(filesInfoObj);
    }

    public int getFileNum() {
        return fileNum;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * A null list yields a new empty list that is not stored, so adding to it does not change this
     * object.
     */
    public ArrayList<Uri> getUris() {
        return uris == null ? new ArrayList<>() : uris;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public void setFiles(ArrayList<FileInfo> files) {
        this.files = files;
    }

    public void setSummaryType(int summaryType) {
        this.summaryType = summaryType;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setUris(ArrayList<Uri> uris) {
        this.uris = uris;
    }

    /**
     * Returns empty when no file serializes, because the file list is required. totalSize and
     * filesSummaryType are written only when positive, so a summary type of 0 is left out.
     */
    public Optional<JSONObject> toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = createFileInfoArray(files);
            if (jsonArray == null || jsonArray.length() <= 0) {
                ElneDorLog.logError("CommonTransFilesInfo", "toJsonObjOpt: jsonArray is empty.");
                return Optional.empty();
            } else {
                jsonObject.put("filesInfoList", jsonArray);
                if (fileNum != jsonArray.length()) {
                    ElneDorLog.logWarn(
                        "CommonTransFilesInfo",
                        "toJsonObjOpt: FileNum: " + fileNum + " not equal jsonArray.length: " + jsonArray.length());
                }
                // Example: fileNum 3 with 2 serialized entries logs a warning and writes 3.
                jsonObject.put("fileNum", Math.max(fileNum, jsonArray.length()));

                if (totalSize > 0) {
                    jsonObject.put("totalSize", totalSize);
                }
                if (summaryType > 0) {
                    jsonObject.put("filesSummaryType", summaryType);
                }
                return Optional.of(jsonObject);
            }
        } catch (JSONException e) {
            ElneDorLog.logError("CommonTransFilesInfo", "toJsonObjOpt: catch JSONException.");
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        Optional<JSONObject> jsonObject = toJsonObject();
        if (!jsonObject.isPresent()) {
            return "";
        } else {
            return jsonObject.get().toString();
        }
    }

    /**
     * Metadata for one file on disk: name, path, size in bytes and suffix.
     */
    public static class FileInfo {
        private String fileName;
        private String filePath;
        private long fileSize;
        private String fileSuffix;

        /**
         * Accepts only an existing regular file with a non-empty name. Directories, missing files
         * and null or empty paths return empty.
         */
        public static Optional<FileInfo> fromPath(String filePath) {
            if (TextUtils.isEmpty(filePath)) {
                ElneDorLog.logWarn("CommonTransFilesInfo", "extractFileInfo: filePath is null.");
                return Optional.empty();
            }

            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                ElneDorLog.logWarn("CommonTransFilesInfo", "extractFileInfo: file not exists.");
                return Optional.empty();
            }

            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName)) {
                ElneDorLog.logWarn("CommonTransFilesInfo", "extractFileInfo: fileName is empty.");
                return Optional.empty();
            }

            TransferFilesInfo.FileInfo fileInfo = new TransferFilesInfo.FileInfo();
            fileInfo.setFileName(fileName);
            fileInfo.setFilePath(filePath);
            fileInfo.setFileSize(file.length());
            if (fileName.contains(".")) {
                // The suffix keeps the dot and starts at the last one: "report.final.pdf" gives
                // ".pdf", and ".bashrc" gives the whole name.
                String fileSuffix = fileName.substring(fileName.lastIndexOf("."));
                fileInfo.setFileSuffix(fileSuffix);
            } else {
                ElneDorLog.logWarn("CommonTransFilesInfo", "extractFileInfo: fileName not have suffix info.");
            }
            return Optional.of(fileInfo);
        }

        public long getFileSize() {
            return fileSize;
        }

        /**
         * Returns "" when the name had no dot. fromFilePaths passes this value to
         * CommTransUtils.getFileType.
         */
        public String getFileSuffix() {
            return TextUtils.isEmpty(fileSuffix) ? "" : fileSuffix;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setFileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }

        /**
         * Returns null, not an empty object, on a JSON error, and createFileInfoArray skips such
         * entries. The size check can fail only for a negative value set through setFileSize.
         */
        public JSONObject toJsonObject() {
            try {
                JSONObject jsonObject = new JSONObject();

                if (!TextUtils.isEmpty(fileName)) {
                    jsonObject.put("fileName", fileName);
                }
                if (!TextUtils.isEmpty(filePath)) {
                    jsonObject.put("filePath", filePath);
                }
                if (!TextUtils.isEmpty(fileSuffix)) {
                    jsonObject.put("fileSuffix", fileSuffix);
                }

                if (fileSize >= 0) {
                    jsonObject.put("fileSize", fileSize);
                }
                return jsonObject;
            } catch (JSONException e) {
                ElneDorLog.logError("CommonTransFilesInfo", "FileInfo toJsonObject: catch JSONException.");
                return null;
            }
        }

        @Override
        public String toString() {
            // A null JSON object, which means serialization failed, becomes an empty string.
            JSONObject jsonObject = toJsonObject();
            if (jsonObject == null) {
                return "";
            } else {
                return jsonObject.toString();
            }
        }
    }
}
