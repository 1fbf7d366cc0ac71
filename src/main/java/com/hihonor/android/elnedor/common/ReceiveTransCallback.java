/*
 * Adapts the nearby SDK's binder transmit callback for a receiving transfer. It forwards progress,
 * success, errors, selected statuses and import events to a FileTransferCallback. The wrapped
 * callback is the only state. Status 2006 resets SuperDeviceManager's profile status and drops the
 * callback, after which every forwarding method only logs. Each forwarder reads the field into a
 * local before the null check, so a concurrent clear cannot null it between the check and the
 * call.
 */
package com.hihonor.android.elnedor.common;

import com.hihonor.nearbysdk.DTCP.ITransmitCallback;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.nearbysdk.NearbyRecvBean;

import app.elnedor.utils.ElneDorLog;

import app.share.settings.SuperDeviceManager;

public class ReceiveTransCallback extends ITransmitCallback.Stub {
    private static final String TAG = "ReceiveTransCallback";
    /**
     * Set at construction and nulled only by clearCallback; never replaced.
     */
    private FileTransferCallback callback;

    public ReceiveTransCallback(FileTransferCallback callback) {
        this.callback = callback;
    }

    /**
     * Clearing is one-way: nothing in this class sets the callback again, so this instance stops
     * reporting for good.
     */
    private void clearCallback() {
        ElneDorLog.detailLog(TAG, "Remove recv transmitCallback");
        if (this.callback != null) {
            this.callback = null;
        }
    }

    /**
     * Total-length and speed reports are accepted and dropped.
     */
    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onTotalFileLength(long totalFileLength) {
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onProgress(int percent) {
        ElneDorLog.detailLog(TAG, "progress percent", percent);
        FileTransferCallback fileTransferCallback = this.callback;
        if (fileTransferCallback != null) {
            fileTransferCallback.onProgress(percent);
        }
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onSuccess(String[] filesName) {
        ElneDorLog.detailLog(TAG, "onSuccess ");
        FileTransferCallback fileTransferCallback = this.callback;
        if (fileTransferCallback != null) {
            fileTransferCallback.onSuccess(filesName);
        }
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onError(int errorCode, int originErrorCode) {
        ElneDorLog.logWarn(TAG, "FTS onError errorCode =" + errorCode + ", originErrorCode: " + originErrorCode);
        FileTransferCallback fileTransferCallback = this.callback;
        if (fileTransferCallback != null) {
            fileTransferCallback.onError(errorCode, originErrorCode);
        }
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onStatus(int status) {
        ElneDorLog.detailLog(TAG, "onStatus", status);
        // Only 2003, 2004, 2007 and 2012 reach the wrapped callback. 2001, 2002 and 2005 are
        // logged as unused, 2006 ends the session, and any other value is dropped after the entry
        // log.
        switch (status) {
            case 2001:
            case 2002:
            case 2005:
                ElneDorLog.detailLog(TAG, "onStatus is received ,but not use!");
                return;
            case 2003:
            case 2004:
            case 2007:
            case 2012:
                break;
            case 2006:
                // Resets the shared profile state before clearing, so later events from this
                // transfer reach no listener.
                SuperDeviceManager.getInstance().updateProfileStatus(0);
                SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
                clearCallback();
                return;
            default:
                return;
        }
        FileTransferCallback fileTransferCallback = this.callback;
        if (fileTransferCallback != null) {
            fileTransferCallback.onStatus(status);
        }
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onSpeed(int speed) {
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onRecvSuccess(NearbyRecvBean recvBean) {
        ElneDorLog.detailLog(TAG, "On receive success.");
        FileTransferCallback fileTransferCallback = this.callback;
        // A null callback is only logged. A null bean falls back to onSuccess(null) instead of
        // onFilesResolved.
        if (fileTransferCallback == null) {
            ElneDorLog.logWarn(TAG, "Callback is null.");
        } else if (recvBean != null) {
            // Passes the send type, received file paths and new-directory array straight from the
            // bean.
            fileTransferCallback.onFilesResolved(recvBean.getSendType(), recvBean.getFilePathList(), recvBean.getNewDirArray());
        } else {
            fileTransferCallback.onSuccess(null);
        }
    }

    /**
     * The head image bytes are ignored; only the device is logged.
     */
    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onHwIDHeadImageReceive(NearbyDevice device, byte[] imageBytes) {
        ElneDorLog.detailLog(TAG, "FTS onHwIDHeadImageReceive is call! recvDevice = ", device);
    }

    /**
     * Import start and progress are forwarded like transfer progress, with the same null guard.
     */
    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onImportStarted() {
        ElneDorLog.detailLog(TAG, "Start import files.");
        FileTransferCallback fileTransferCallback = this.callback;
        if (fileTransferCallback != null) {
            fileTransferCallback.onImportStarted();
        }
    }

    @Override // com.hihonor.nearbysdk.DTCP.ITransmitCallback
    public void onImportProgress(int percent) {
        ElneDorLog.detailLog(TAG, "Import progress percent = " + percent);
        FileTransferCallback fileTransferCallback = this.callback;
        if (fileTransferCallback != null) {
            fileTransferCallback.onImportProgress(percent);
        }
    }
}
