/*
 * Holds the state of one transfer task: the peer device's identity and version, the task id and
 * file paths, and the counters, status and error code that change as the task runs. The class is
 * plain getters and setters with no checks. Getters return the stored collections themselves, not
 * copies, so callers share and can change them.
 */
package app.filetrans;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TransferTaskInfo {
    /**
     * Public, mutable statics with no final modifier. Any code can change them.
     */
    public static int baseVersion = 1;
    /**
     * Starts at 0.
     */
    public static int defaultVersion;

    private String sourceDevice;
    private String deviceId;
    private String deviceName;
    private int deviceType;
    /**
     * Copied from defaultVersion when the object is created, so changing defaultVersion later
     * affects only tasks created afterwards.
     */
    private int version = defaultVersion;
    private String appVersion;

    private String taskId;
    private ArrayList<String> filePaths;
    /**
     * Stored separately from filePaths. Nothing here keeps the two in step.
     */
    private int totalCount;

    /**
     * status, progress and errorCode are plain ints with no range checks.
     */
    private int status;
    private int progress;
    private int errorCode;
    private ArrayList<String> pendingPaths;
    /**
     * A concurrent map, so entries can be changed from several threads. Replacing the field
     * through setFileMap is a plain assignment.
     */
    private ConcurrentHashMap<String, ArrayList<String>> fileMap;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ConcurrentHashMap<String, ArrayList<String>> getFileMap() {
        return fileMap;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getVersion() {
        return version;
    }

    public ArrayList<String> getPendingPaths() {
        return pendingPaths;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getSourceDevice() {
        return sourceDevice;
    }

    public int getStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getProgress() {
        return progress;
    }

    public void setFileMap(ConcurrentHashMap<String, ArrayList<String>> fileMap) {
        this.fileMap = fileMap;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setPendingPaths(ArrayList<String> pendingPaths) {
        this.pendingPaths = pendingPaths;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFilePaths(ArrayList<String> filePaths) {
        this.filePaths = filePaths;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setSourceDevice(String sourceDevice) {
        this.sourceDevice = sourceDevice;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
