/*
 * Mutable holder for what a preview animation shows about an incoming transfer. It covers the
 * sender's name, device and picture, the file count and total size, per-file icons, names and
 * types, any text message, and a trigger type. It is filled through setters. Only the size, count,
 * icons and trigger type have getters. Strings default to empty rather than null, and arrays
 * default to null. toString gives a log-friendly dump that reports only whether the text message
 * is empty, never its content.
 */
package app.preview;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Record information required for preview animation
 */
public class PreviewAnimationInfo {
    private String senderName = ""; // Sending end name
    private String senderDeviceName = ""; // Sending end device name
    private Bitmap senderBitmap = null; // Sending end portrait
    private int fileCounts = 0; // Number of files
    private String allFileSize = ""; // Size of all files
    /**
     * Setters store this array by reference without copying, as they do for fileNames and
     * fileTypes, so later changes to the caller's array show through here.
     */
    private Bitmap[] previewBitmaps = null;// File icon collection
    private String[] fileNames = null;
    private int[] fileTypes = null;
    private String sendText = ""; // Text message content
    /**
     * Stays -1 until setTriggerType is called.
     */
    private int triggerType = -1;

    public String getAllFileSize() {
        return allFileSize;
    }

    public int getFileCounts() {
        return fileCounts;
    }

    public Bitmap[] getPreviewBitmaps() {
        return previewBitmaps;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setAllFileSize(String allFileSize) {
        this.allFileSize = allFileSize;
    }

    public void setFileCounts(int fileCounts) {
        this.fileCounts = fileCounts;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    public void setFileTypes(int[] fileTypes) {
        this.fileTypes = fileTypes;
    }

    public void setPreviewBitmaps(Bitmap[] previewBitmaps) {
        this.previewBitmaps = previewBitmaps;
    }

    public void setSendText(String sendText) {
        this.sendText = sendText;
    }

    public void setSenderBitmap(Bitmap senderBitmap) {
        this.senderBitmap = senderBitmap;
    }

    public void setSenderDeviceName(String senderDeviceName) {
        this.senderDeviceName = senderDeviceName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    @Override
    public String toString() {
        // Arrays.toString lists each element and prints "null" for an unset array. sendText is
        // replaced by an emptiness flag, so "hello" appears as false and "" appears as true.
        return "PreviewAnimationInfoBean{" +
                "senderName='" + senderName + '\'' +
                ", senderDeviceName='" + senderDeviceName + '\'' +
                ", senderBitmap=" + senderBitmap +
                ", fileCounts=" + fileCounts +
                ", allFileSize='" + allFileSize + '\'' +
                ", previewBitmaps=" + Arrays.toString(previewBitmaps) +
                ", fileNames=" + Arrays.toString(fileNames) +
                ", fileTypes=" + Arrays.toString(fileTypes) +
                ", sendText is empty ='" + TextUtils.isEmpty(sendText) + '\'' +
                ", triggerType=" + triggerType +
                '}';
    }
}
