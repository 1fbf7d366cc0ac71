/*
 * Carries the fields of one file-transfer message and turns them into a JSON string through
 * toString. toString calls the private toJsonObject, which writes only the fields that pass their
 * own presence checks and nests the JSON of the attached TransferFilesInfo. Setters store values
 * as given. The string getters turn null into an empty string.
 */
package app.filetrans;

import android.text.TextUtils;

import java.util.Optional;

import app.elnedor.utils.ElneDorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferMessage {
    private String msgType;
    private String udid;
    private String deviceName;
    private int deviceType;
    private TransferFilesInfo filesInfo;
    private long taskStartTime;

    /**
     * Each field is written only when it looks set: strings must be non-empty, deviceType must not
     * be negative, and taskStartTime must be positive. The identifier goes under the key "UDID".
     */
    private Optional<JSONObject> toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(msgType)) {
                jsonObject.put("msgType", msgType);
            }
            if (!TextUtils.isEmpty(udid)) {
                jsonObject.put("UDID", udid);
            }
            if (!TextUtils.isEmpty(deviceName)) {
                jsonObject.put("deviceName", deviceName);
            }
            // An unset deviceType is 0, which passes this check, so a message with no type set
            // still carries "deviceType": 0.
            if (deviceType >= 0) {
                jsonObject.put("deviceType", deviceType);
            }
            // If the files info produces no JSON (for example, no serializable file), the key is
            // left out rather than written empty.
            if (filesInfo != null) {
                Optional<JSONObject> filesInfoJson = filesInfo.toJsonObject();
                if (filesInfoJson.isPresent()) {
                    jsonObject.put("filesInfo", filesInfoJson.get());
                }
            }
            if (taskStartTime > 0) {
                jsonObject.put("taskStartTime", taskStartTime);
            }
            return Optional.of(jsonObject);
        } catch (JSONException e) {
            ElneDorLog.logError("CommonTransFileMsg", "toJsonObjOpt: catch JSONException.");
            return Optional.empty();
        }
    }

    /**
     * Never returns null, which lets callers concatenate or compare without checking.
     */
    public String getDeviceName() {
        return TextUtils.isEmpty(deviceName) ? "" : deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public TransferFilesInfo getFilesInfo() {
        return filesInfo;
    }

    public long getTaskStartTime() {
        return taskStartTime;
    }

    public String getUdid() {
        return TextUtils.isEmpty(udid) ? "" : udid;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setFilesInfo(TransferFilesInfo filesInfo) {
        this.filesInfo = filesInfo;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setTaskStartTime(long taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    /**
     * Returns an empty string when building the JSON failed, so an empty result means the message
     * could not be serialized.
     */
    @Override
    public String toString() {
        Optional<JSONObject> jsonObject = toJsonObject();
        if (!jsonObject.isPresent()) {
            return "";
        } else {
            return jsonObject.get().toString();
        }
    }
}
