/*
 * Receives transfer events for an outgoing share from the nearby SDK's binder callback and passes
 * most of them on to the app's FileTransferCallback. Along the way it updates the peer's profile
 * state in SuperDeviceManager, changes the Wi-Fi mode, reports data and shows toasts. Every
 * forwarding path checks the callback for null, so once status 1011 clears it, later events are
 * only logged. onStatus decides per status code whether to forward the event, update the profile
 * by share protocol ("MTA", "IOS" or anything else), or both. Head images sent by the receiver are
 * written to app-private files, with a save time kept in shared preferences.
 */
package com.hihonor.android.elnedor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.nearbysdk.DTCP.ITransmitCallback;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.nearbysdk.NearbyRecvBean;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.event.TalroRelInterfaceProxy;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosTransBigDataReporter;
import app.elnedor.utils.SendFilesSizeUtil;
import app.elnedor.utils.ShareUiUtils;
import app.share.settings.BusyBusinessManager;
import app.share.settings.SuperDeviceManager;

public class SendTransmitCallback extends ITransmitCallback.Stub {
    /**
     * Set to null by clearCallback after status 1011; from then on nothing is forwarded.
     */
    private FileTransferCallback callback;
    /**
     * Peer of the transfer. onError and the profile-updating branches of onStatus dereference it
     * directly, so it must be non-null whenever those run.
     */
    private NearbyDevice device;
    /**
     * Either this or localTransfer being true keeps Wi-Fi untouched for large transfers in
     * shouldKeepWifi.
     */
    private boolean distributedGallery;
    private boolean localTransfer;
    /**
     * Taken from the application context when the object is built; used for Wi-Fi mode calls and
     * toasts.
     */
    private Context context = ElneDorApplication.getAppContext();

    public SendTransmitCallback(FileTransferCallback callBack, NearbyDevice nearbyDevice, boolean isSharePicLongWidthImg,
            boolean localRecord) {
        this.callback = callBack;
        this.device = nearbyDevice;
        this.distributedGallery = isSharePicLongWidthImg;
        this.localTransfer = localRecord;
    }

    /**
     * Once the reference is dropped, every later SDK event reaches only the log.
     */
    private void clearCallback() {
        ElneDorLog.detailLog("SendTransCallback", "Remove send transmitCallback");
        if (this.callback != null) {
            this.callback = null;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so an existing file with the same name is overwritten. Write
     * errors are logged and can leave a partial file or none at all. The stream is closed in
     * finally whether or not the write succeeded.
     */
    private void saveHeadImage(String avatarPath, byte[] image) {
        FileOutputStream fileOutputStream = null;
        try {
            ElneDorLog.detailLog("SendTransCallback", "start save file:", avatarPath);
            fileOutputStream = ElneDorApplication.getAppContext().openFileOutput(avatarPath, 0);
            fileOutputStream.write(image);
        } catch (FileNotFoundException e) {
            ElneDorLog.logError("SendTransCallback", "saveHeadImage: File does not exist");
        } catch (IOException e) {
            ElneDorLog.logError("SendTransCallback", "saveHeadImage IOException");
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    ElneDorLog.logError("SendTransCallback", "saveHeadImage finally IOException");
                }
            }
        }
    }

    /**
     * The key is the avatar file name and the value is the current wall-clock time in
     * milliseconds. commit writes synchronously on the calling binder thread.
     */
    private void saveImageTimestamp(String fileName) {
        SharedPreferences.Editor editor = ElneDorApplication.getAppContext()
                .getSharedPreferences("instantshare_cache_picture_pref", Context.MODE_PRIVATE).edit();
        editor.putLong(fileName, System.currentTimeMillis());
        editor.commit();
    }

    // Whether Wi-Fi must stay connected even for a very large transfer.
    private boolean shouldKeepWifi() {
        // True if any of these holds: a local transfer, the distributed-gallery flag, a device
        // type of 3, 6 or 7, or ShareUtils saying a Wi-Fi disconnect can be ignored. A null device
        // skips only the type test.
        return this.localTransfer || this.distributedGallery
                || (this.device != null && (this.device.getDeviceType() == 3 || this.device.getDeviceType() == 6
                        || this.device.getDeviceType() == 7))
                || ShareUtils.shouldIgnoreWifiDisconnect(this.context);
    }

    public void onError(int errorCode, int originErrorCode) {
        ElneDorLog.logWarn("SendTransCallback", "onError errorCode = " + errorCode + ", originErrorCode: " + originErrorCode);
        // A code found in intentFlags shows the fixed busy toast 1014, which is the same code
        // onStatus uses for one of its toasts. The error is still forwarded below either way.
        if (ElneDorConstants.intentFlags.contains(errorCode)) {
            ElneDorLog.detailLog("SendTransCallback", "Local busy,convert airLink code = ",
                    Integer.toHexString(errorCode));
            BusyBusinessManager.getInstance().showAbnormalToast(this.context, 1014, this.device.getBluetoothMac(), "");
        }
        if (this.callback != null) {
            this.callback.onError(errorCode, originErrorCode);
        }
    }

    public void onHwIDHeadImageReceive(NearbyDevice recvDevice, byte[] headImage) {
        if (headImage == null || recvDevice == null) {
            ElneDorLog.logError("SendTransCallback", "headImage or recvDevice is null");
            return;
        }
        // With no avatar path for the device, the image is dropped and no timestamp is stored.
        String avatarPath = ShareUiUtils.getAvatarPath(recvDevice);
        if (avatarPath == null) {
            ElneDorLog.logError("SendTransCallback", "onHwIDHeadImageReceive: avatarPath is null");
            return;
        }
        // The timestamp is stored even if the file write failed, because saveHeadImage only logs
        // its errors.
        saveHeadImage(avatarPath, headImage);
        saveImageTimestamp(avatarPath);
    }

    /**
     * Import events have no use on the sending side; both handlers do nothing.
     */
    public void onImportProgress(int progress) {
    }

    public void onImportStarted() {
    }

    public void onProgress(int percent) {
        ElneDorLog.detailLog("SendTransCallback", "progress percent", percent);
        // Percent 0 is logged as the start of sending; every value, including 0, is forwarded.
        if (percent == 0) {
            ElneDorLog.detailLog("SendTransCallback", "sender start");
        }
        if (this.callback != null) {
            this.callback.onProgress(percent);
        }
    }

    public void onRecvSuccess(NearbyRecvBean recvBean) {
        ElneDorLog.detailLog("SendTransCallback", "On receive success.");
        if (this.callback != null) {
            // A null bean is forwarded as onSuccess(null), so the outer callback must accept a
            // null path list.
            if (recvBean != null) {
                this.callback.onSuccess(recvBean.getFilePathList());
            } else {
                this.callback.onSuccess(null);
            }
        }
    }

    public void onSpeed(int bytesPerSecond) {
        ElneDorLog.detailLog("SendTransCallback", "send bytesPerSecond:", bytesPerSecond);
        if (this.callback != null) {
            this.callback.onSpeed(bytesPerSecond);
        }
    }

    public void onStatus(int status) {
        ElneDorLog.detailLog("SendTransCallback", "onStatus status", status);
        // With no callback left, every status is dropped, including the profile updates in 1001,
        // 1002 and 1011.
        if (this.callback != null) {
            int wifiMode;
            switch (status) {
                // Status 1000 is only forwarded, with no side effects.
                case 1000:
                    this.callback.onStatus(status);
                    return;
                case 1005:
                case 1015:
                case 1016:
                case 1017:
                case 1021:
                case 2008:
                    ElneDorLog.detailLog("SendTransCallback", "onStatus is received,availability!");
                    this.callback.onStatus(status);
                    return;
                // Status 1001 is not forwarded; it only sets the profile state to 2. An "MTA" peer
                // calls updateShare2otherProfileStatus(protocol, 2, summary, "sink", 2), an "IOS"
                // peer updates nothing, and any other peer calls updateHonorProfileStatus(2, mac,
                // "source").
                case 1001:
                    if (TextUtils.equals("MTA", this.device.getShareProtocol())) {
                        SuperDeviceManager.getInstance().updateShare2otherProfileStatus(this.device.getShareProtocol(),
                                2, this.device.getSummary(), "sink", 2);
                        return;
                    } else if (TextUtils.equals("IOS", this.device.getShareProtocol())) {
                        ElneDorLog.logInfo("SendTransCallback", "share with ios, no need update profile there");
                        return;
                    } else {
                        SuperDeviceManager.getInstance().updateHonorProfileStatus(2, this.device.getBluetoothMac(),
                                "source");
                        return;
                    }
                // The same three-way protocol dispatch as 1001, but with state 1. The status then
                // goes to TalroRelInterfaceProxy instead of the outer callback.
                case 1002:
                    if (TextUtils.equals("MTA", this.device.getShareProtocol())) {
                        SuperDeviceManager.getInstance().updateShare2otherProfileStatus(this.device.getShareProtocol(),
                                1, this.device.getSummary(), "sink", 2);
                    } else if (TextUtils.equals("IOS", this.device.getShareProtocol())) {
                        ElneDorLog.logInfo("SendTransCallback", "share with ios, no need update profile there");
                    } else {
                        SuperDeviceManager.getInstance().updateHonorProfileStatus(1, this.device.getBluetoothMac(),
                                "source");
                    }
                    TalroRelInterfaceProxy.getInstance().sendDeviceStatus(this.device, 3, status);
                    return;
                // These codes are acknowledged but cause no action.
                case 1003:
                case 1006:
                case 1010:
                case 1012:
                    ElneDorLog.detailLog("SendTransCallback", "onStatus is received,but not use!");
                    return;
                case 1004:
                    // The mode is read once, so at most one of the two ifs below can fire: 1
                    // becomes 1006, 2 becomes 1008, and any other mode is left unchanged before
                    // the status is forwarded.
                    wifiMode = WifiManagerEx.getWifiMode(this.context);
                    ElneDorLog.detailLog("SendTransCallback", "onStatus:TCB_STATUS_SEND_PREVIEWOK, getWifiMode: " + wifiMode);
                    if (wifiMode == 1) {
                        ElneDorLog.detailLog("SendTransCallback", "set wifi mode 1006 in sendcallback");
                        WifiManagerEx.setWifiMode(this.context, 1006);
                    }
                    if (wifiMode == 2) {
                        WifiManagerEx.setWifiMode(this.context, 1008);
                        ElneDorLog.detailLog("SendTransCallback", "onStatus:TCB_STATUS_SEND_PREVIEWOK, setWifiMode: 1008");
                    }
                    ElneDorLog.detailLog("SendTransCallback", "onStatus is received ,availability!");
                    this.callback.onStatus(status);
                    return;
                case 1007:
                case 1008:
                case 1009:
                    ElneDorLog.detailLog("SendTransCallback", "sender RecvCancel");
                    this.callback.onStatus(status);
                    return;
                // The status is forwarded before clearCallback, so this is the last status the
                // outer callback receives. Reversing the two lines would lose it. The profile
                // state is then reset to 0 through the same protocol dispatch.
                case 1011:
                    this.callback.onStatus(status);
                    clearCallback();
                    if (TextUtils.equals("MTA", this.device.getShareProtocol())) {
                        SuperDeviceManager.getInstance().updateShare2otherProfileStatus(this.device.getShareProtocol(),
                                0, this.device.getSummary(), "sink", 0);
                    } else if (TextUtils.equals("IOS", this.device.getShareProtocol())) {
                        ElneDorLog.logInfo("SendTransCallback", "share with ios, no need update profile there");
                    } else {
                        SuperDeviceManager.getInstance().updateHonorProfileStatus(0, this.device.getBluetoothMac(),
                                "source");
                    }
                    TalroRelInterfaceProxy.getInstance().sendDeviceStatus(this.device, 3, status);
                    return;
                case 1013:
                case 1014:
                case 1018:
                case 1019:
                    // The toast uses the status code itself as its code, and then the status is
                    // forwarded.
                    BusyBusinessManager.getInstance().showAbnormalToast(this.context, status,
                            this.device.getBluetoothMac(), "");
                    this.callback.onStatus(status);
                    return;
                // Unlisted codes are dropped silently, with no forwarding.
                default:
                    return;
            }
        }
    }

    public void onSuccess(String[] path) {
        ElneDorLog.debugLog("SendTransCallback", "onSuccess");
        if (this.callback != null) {
            this.callback.onSuccess(path);
        }
    }

    public void onTotalFileLength(long length) {
        // True only when the share protocol is exactly "IOS".
        boolean isIOSDevice = this.device != null && !TextUtils.isEmpty(this.device.getShareProtocol())
                && "IOS".equals(this.device.getShareProtocol());
        ElneDorLog.detailLog("SendTransCallback", "send file bytes:", length, "isDistributedGallery is ",
                this.distributedGallery, " isIOSDevice:", isIOSDevice);
        // For iOS peers with a summary, the total size is recorded under that summary, even when
        // no callback remains.
        if (isIOSDevice && this.device != null && !TextUtils.isEmpty(this.device.getSummary())) {
            IosTransBigDataReporter.getInstance().setTotalFileSize(this.device.getSummary(), length);
        }
        if (this.callback != null) {
            // Strictly greater than 1,000,000,000 bytes. For example, 1,500,000,000 bytes to a
            // non-iOS peer with shouldKeepWifi false sets Wi-Fi mode 1005, reports device status
            // and enables SendFilesSizeUtil. Exactly 1,000,000,000 bytes changes nothing.
            if (!shouldKeepWifi() && length > 1000000000L) {
                if (isIOSDevice) {
                    ElneDorLog.logInfo("SendTransCallback", "[IOSTag] onTotalFileLength: ios device can not cut wifi");
                } else {
                    WifiManagerEx.setWifiMode(this.context, 1005);
                    ElneDorLog.detailLog("SendTransCallback", "set wifi mode 1005 in SendTransmitCallback");
                    DataReport.reportDeviceStatus(1, 1);
                    SendFilesSizeUtil.getInstance(this.context).setEnabled(true);
                }
            }
            // The length is forwarded whether or not the Wi-Fi mode was changed.
            this.callback.onTotalFileLength(length);
        }
    }
}
