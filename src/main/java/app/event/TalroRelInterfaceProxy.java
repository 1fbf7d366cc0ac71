/*
 * Process-wide bridge that forwards nearby file-transfer events to a remote OneTouchWidgetCallback
 * installed through setShareService. Until a callback is set, every query returns false and every
 * notification is dropped. Device checks pass the sender's summary, share protocol and device type
 * to the callback's block and allow queries. sendPreviewInfo records the current target, and
 * dispatchShare forwards state updates only for that target, so updates for a transfer reach the
 * callback only after its preview has been sent. A RemoteException is logged and treated as a
 * negative answer or a dropped update.
 */
package app.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.nearbysdk.NearbyDevice;

import app.elnedor.utils.ElneDorLog;
import app.onetouch.ipc.OneTouchWidgetCallback;

public class TalroRelInterfaceProxy {

    /**
     * Remote callback that receives all forwarded calls; null disables forwarding.
     */
    private  OneTouchWidgetCallback shareService;

    /**
     * Target of the last preview sent. dispatchShare and isCurrentTarget compare against it, and
     * nothing here clears it.
     */
    private String currentTarget;

    /**
     * The holder class is initialised on first getInstance call, giving lazy, thread-safe creation
     * without locking.
     */
    private static final class InstanceHolder {
        private static final TalroRelInterfaceProxy INSTANCE = new TalroRelInterfaceProxy();
    }

    public static TalroRelInterfaceProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Asks the callback whether the sender is blocked. A null receiver, missing sender, unset
     * callback or RemoteException all answer false, meaning the transfer is not rejected.
     */
    public boolean isNeedRejectReceive(IDTCPReceiver dtcpReceiver) {
        if (dtcpReceiver == null) {
            return false;
        }
        try {
            NearbyDevice sender = dtcpReceiver.getSenderDevice();
            if (sender != null && shareService != null) {
                return shareService.isPackageBlocked(
                        sender.getSummary(), sender.getShareProtocol(), sender.getDeviceType());
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("TalroRelInterfaceProxy", "isNeedRejectRecvOneTouchDev: RemoteException.");
        }
        return false;
    }

    /**
     * Resolves the sender from the receiver and defers to isOneTouchDevice; a RemoteException
     * while fetching the sender yields false.
     */
    public boolean isOneTouchReceiver(IDTCPReceiver dtcpReceiver) {
        if (dtcpReceiver == null) {
            return false;
        }
        try {
            NearbyDevice sender = dtcpReceiver.getSenderDevice();
            return isOneTouchDevice(sender);
        } catch (RemoteException e) {
            ElneDorLog.logError("TalroRelInterfaceProxy", "isOneTouchDev: RemoteException.");
        }
        return false;
    }

    /**
     * True only when the callback is set and reports the device's summary, protocol and type as
     * allowed.
     */
    public boolean isOneTouchDevice(NearbyDevice device) {
        if (device!= null && shareService != null) {
            try {
                return shareService.isPackageAllowed(
                    device.getSummary(), device.getShareProtocol(), device.getDeviceType());
            } catch (RemoteException e) {
                ElneDorLog.logError("TalroRelInterfaceProxy", "isOneTouchReceive: RemoteException.");
            }
        }
        return false;
    }

    /**
     * A null or empty target never matches, even when currentTarget is also empty.
     */
    public boolean isCurrentTarget(String target) {
        return !TextUtils.isEmpty(target) && target.equals(currentTarget);
    }

    /**
     * Sends an empty target with fixed state and code values and no extras. This calls the
     * callback directly, so it is not limited to currentTarget as dispatchShare is.
     */
    public void cancelReceive() {
        if (shareService == null) {
            return;
        }
        try {
            shareService.onWidgetUpdated("", 103, -1000002, null);
        } catch (RemoteException e) {
            ElneDorLog.logError("TalroRelInterfaceProxy", "isOneTouchReceive: RemoteException.");
        }
    }


    /**
     * Forwards the two values to onWidgetSizeChanged only for devices the callback reports as
     * allowed; other devices are ignored.
     */
    public void sendIosConnectStatus(NearbyDevice device, int removeSession, int virtualIdentifier) {
        if (shareService == null || device == null) {
            return;
        }
        try {
            if (shareService.isPackageAllowed(
                device.getSummary(), device.getShareProtocol(), device.getDeviceType())) {
                shareService.onWidgetSizeChanged(removeSession, virtualIdentifier);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("TalroRelInterfaceProxy", "sendIosConnectStatusToOneTouch RemoteException");
        }
    }

    /**
     * Builds the preview Bundle and sends it as state 101 for this target. It returns false on an
     * empty target, null preview or null context, or when forwarding fails.
     */
    public boolean sendPreviewInfo(Context context, String target, BaseFilePreviewInfo previewInfo,
        boolean isNewOneTouch, IDTCPReceiver dtcpReceiver, boolean isSameAccount) {
        if (TextUtils.isEmpty(target) || previewInfo == null || context == null) {
            return false;
        }
        ElneDorLog.logInfo("TalroRelInterfaceProxy", "[talroRel] sendPreviewInfoToOneTouch.");
        Bundle extras = new Bundle();

        // Stored as 1 or 0 rather than a boolean.
        extras.putInt("isSameAccount", isSameAccount ? 1 : 0);
        // Only when isNewOneTouch is false does the Bundle get sender name, size, count, file name
        // and thumbnail; otherwise it carries just the account flag and device fields.
        if (!isNewOneTouch) {
            try {
                NearbyDevice deviceInfo = dtcpReceiver.getSenderDevice();
                if (deviceInfo != null) {
                    extras.putString("sendDeviceName", deviceInfo.getBtName());
                }
            } catch (Exception e) {
                ElneDorLog.logInfo("TalroRelInterfaceProxy", "[talroRel] NearbyDevice : " + e.getMessage());
            }
            // Converts the byte count into a human-readable size string for the given context's
            // locale.
            String fileSize = Formatter.formatFileSize(context, previewInfo.getFileSize());
            extras.putString("fileSize", fileSize);
            int fileNum = previewInfo.getFileNum();
            extras.putInt("fileNum", fileNum);
            extras.putString("senderName", previewInfo.getSender());
            extras.putString("fileName", previewInfo.getFileName());
            // Non-media previews are marked as file type, and their thumbnail bytes are decoded to
            // a Bitmap before being put in the Bundle.
            if (!(previewInfo instanceof MediaPreviewInfo)) {
                ElneDorLog.logInfo("TalroRelInterfaceProxy", "mPreviewInfo is fileType");
                extras.putBoolean("isFileType", true);
                byte[] thumbNailBytes = previewInfo.getThumbnail();
                ElneDorLog.logInfo("TalroRelInterfaceProxy", "sendPreviewInfoToOneTouch thumbNailBytes: " + thumbNailBytes);
                if (thumbNailBytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(thumbNailBytes, 0, thumbNailBytes.length);
                    ElneDorLog.logInfo("TalroRelInterfaceProxy", "sendPreviewInfoToOneTouch thumbNail: " + bitmap);
                    extras.putParcelable("thumbNail", bitmap);
                }
            } else {
                MediaPreviewInfo mediaPreviewInfo = (MediaPreviewInfo) previewInfo;
                if (mediaPreviewInfo.getThumbnail() != null) {
                    byte[] thumbnail = mediaPreviewInfo.getThumbnail();
                    extras.putParcelable("thumbNail", BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
                }
                // Per-type counts are included only for up to 500 files. For example, fileNum 500
                // adds apkNum, imageNum and videoNum, while 501 omits all three.
                if (fileNum <= 500) {
                    int apkNum = mediaPreviewInfo.getApkNum();
                    int imageNum = mediaPreviewInfo.getImageNum();
                    int videoNum = mediaPreviewInfo.getVideoNum();
                    extras.putInt("apkNum", apkNum);
                    extras.putInt("imageNum", imageNum);
                    extras.putInt("videoNum", videoNum);
                }
            }
        }
        // Device type and share protocol are added in both modes, so the receiver can tell the
        // sending device type.
        try {
            NearbyDevice device = dtcpReceiver.getSenderDevice();
            if (device != null) {
                extras.putInt("NearbyDevType", device.getDeviceType());
                extras.putString("ShareProtocol", device.getShareProtocol());
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("TalroRelInterfaceProxy", "isOneTouchReceive: RemoteException.");
        }

        // Recording the target first makes the target check in dispatchShare pass. With that check
        // met, the result depends only on the callback being set and the remote call succeeding.
        currentTarget = target;
        return dispatchShare(target, 101, 0, extras);
    }

    /**
     * Sends the bytes through onWidgetDataChanged without any target check; a null array is still
     * placed in the Bundle.
     */
    public void sendProfilePicture(byte[] profilePictureBytes) {
        ElneDorLog.logInfo("TalroRelInterfaceProxy", "sendProfilePicture, bytes: " + profilePictureBytes);
        Bundle extras = new Bundle();
        extras.putByteArray("profilePicture", profilePictureBytes);
        if (shareService != null) {
            try {
                shareService.onWidgetDataChanged(extras);
            } catch (RemoteException e) {
                ElneDorLog.logError("TalroRelInterfaceProxy", "sendProfilePicture: RemoteException.");
            }
        }
    }

    /**
     * Returns true only when the callback is set, target equals the non-empty currentTarget, and
     * the remote call does not throw. Updates for any other target are silently dropped.
     */
    public boolean dispatchShare(String target, int state, int transferFileLength, Bundle extras) {
        try {
            if (shareService != null && !TextUtils.isEmpty(currentTarget) && currentTarget.equals(target)) {
                shareService.onWidgetUpdated(target, state, transferFileLength, extras);
                return true;
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("TalroRelInterfaceProxy", "isOneTouchReceive: RemoteException.");
        }
        return false;
    }

    /**
     * Reports status only for devices whose trigger type is the G-sensor or NFC one-touch type,
     * keyed by the device summary; other devices and a null device return at once.
     */
    public void sendDeviceStatus(NearbyDevice device, int state, int progress) {
        boolean isOneTouchDev = device != null
                && (device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR
                || device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC);
        if (!isOneTouchDev) {
            return;
        }
        if (shareService != null) {
            try {
                shareService.onWidgetClicked(device.getSummary(), state, progress);
            } catch (RemoteException e) {
                ElneDorLog.logError("TalroRelInterfaceProxy", "RemoteException," + e.getMessage());
            }
        }
    }

    /**
     * Installs or replaces the callback; passing null stops all further forwarding.
     */
    public void setShareService(OneTouchWidgetCallback shareService) {
        this.shareService = shareService;
    }

}
