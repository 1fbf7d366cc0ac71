/*
 * Turns link events for a connected iOS peer into profile status updates on SuperDeviceManager,
 * and handles them all on the IosLinkThread looper. Callers post a LinkEvent through postLinkState
 * and ProfileHandler dispatches it. Station-connected or hotspot-started reports a waiting state
 * and arms a 195-second timeout, while connect success cancels that timeout and reports the
 * connected state. If the timeout fires first, the shared profile status is reset. The handler is
 * built lazily by getHandler or by init, and deInit drops it so that the next call builds a fresh
 * one.
 */
package app.link;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.nearbysdk.NearbyDevice;

import app.capability.LinkWithIosUtil;
import app.elnedor.utils.ElneDorLog;
import app.share.settings.SuperDeviceManager;

public class IosProfileManager {
    private static final String LINK_WITH_IOS_PROFILE_MANAGER = "LinkWithIOSProfileManager";

    private static final int MSG_TYPE_LINK_STATE = 1;

    private static final int MSG_TYPE_CONNECT_IOS_TIMEOUT = 2;

    /**
     * 195000 ms is 3 min 15 s between entering the waiting state and a reset, unless
     * CONNECT_SUCCESS arrives first.
     */
    private static final long TIMEOUT_FOR_ACCEPT_CONNECTING_STATUS = 195000L;

    private static final String PROFILE_TYPE_IOS = "IOS";

    /**
     * Passed as the status argument of updateShare2otherProfileStatus: waiting is reported first,
     * connected later.
     */
    private static final int STATE_CONNECTED = 1;

    private static final int STATE_WAIT_CONNECT = 2;

    /**
     * Link type 3 maps to physical type 2; every other link type maps to 4, as worked out in
     * getPhysicalConnectType.
     */
    private static final int LINK_TYPE_P2P = 3;

    private static final int PHY_CONN_TYPE_WIFI_P2P = 2;

    private static final int PHY_CONN_TYPE_WLAN = 4;

    /**
     * Shared by the synchronized getHandler, init and deInit; null until first use and again after
     * deInit.
     */
    private Handler handler;
    private boolean initialized;

    private IosProfileManager() {

    }
    /**
     * Synchronized so that concurrent callers cannot create two handlers on the link thread.
     */
    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new ProfileHandler(IosLinkThread.obtainLooper());
        }

        return handler;
    }

    /**
     * The holder class creates the instance on the first call, and the JVM's class initialization
     * makes that creation thread-safe.
     */
    public static IosProfileManager getInstance() {
        return ProfileHolder.instance;
    }
    /**
     * Falls back to a generated name when there is no device or its summary is null or empty, so
     * the status update always receives a non-empty summary.
     */
    private String attachSummary(NearbyDevice nearbyDevice) {
        // 设备为空或者设备名称为空，使用默认名称设置
        if (nearbyDevice == null || TextUtils.isEmpty(nearbyDevice.getSummary())) {
            ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "attachSummary device is null, use default summary");
            return getDefaultDeviceSummary();
        }
        // 设备不为空并且设备名称不为空，使用对端连接的设备名称
        return nearbyDevice.getSummary();
    }

    /**
     * Produces "IOS_Device_" followed by the current epoch milliseconds, so fallback names
     * generated at different moments differ.
     */
    private String getDefaultDeviceSummary() {
        StringBuilder deviceSummary = new StringBuilder();
        deviceSummary.append("IOS_Device");
        deviceSummary.append("_");
        deviceSummary.append(System.currentTimeMillis());
        return deviceSummary.toString();
    }

    /**
     * Both STA_CONNECTED and HOTSPOT_STARTED lead to the waiting state; any other LinkEvent is
     * only logged.
     */
    private void handleLinkState(LinkEvent state) {
        switch (state) {
            case STA_CONNECTED:
                // fall through
            case HOTSPOT_STARTED:
                handleStaConnected();
                break;
            case CONNECT_SUCCESS:
                handleConnectSuccess();
                break;
            default:
                ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "illegal state: " + state);
                break;
        }
    }

    /**
     * Uses the nearby device, which is not yet connected, and always reports Wi-Fi P2P as the
     * physical type. Any earlier timeout is removed before a new one is added, so repeated events
     * restart the 195 s window instead of stacking timers.
     */
    private void handleStaConnected() {
        NearbyDevice device = LinkWithIosDeviceManager.getInstance().getNearbyDevice();
        String summary = attachSummary(device);
        SuperDeviceManager.getInstance().updateShare2otherProfileStatus(
                PROFILE_TYPE_IOS, STATE_WAIT_CONNECT,
                summary, LinkWithIosManager.getInstance().getLinkRole(), PHY_CONN_TYPE_WIFI_P2P);
        removeConnectingTimeout();
        // If the delayed message cannot be queued, the waiting state would have no timeout, so the
        // status is reset immediately instead.
        if (!addConnectingTimeout()) {
            // 添加连接超时任务失败直接断链
            ElneDorLog.logError(LINK_WITH_IOS_PROFILE_MANAGER, "add timeout for connecting status failed, reset profile status");
            SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
        }
    }

    /**
     * Cancels the timeout first so that it cannot later reset a status that has just become
     * connected; the summary comes from the connected device rather than the nearby one.
     */
    private void handleConnectSuccess() {
        removeConnectingTimeout();
        NearbyDevice device = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        String summary = attachSummary(device);
        String linkRole = LinkWithIosManager.getInstance().getLinkRole();
        int physicalConnectType = getPhysicalConnectType();
        SuperDeviceManager.getInstance().updateShare2otherProfileStatus(
                PROFILE_TYPE_IOS, STATE_CONNECTED, summary,
                linkRole, physicalConnectType);
    }

    /**
     * Example: linkType 3 gives 2 (Wi-Fi P2P); 1 or any other value gives 4 (WLAN).
     */
    private int getPhysicalConnectType(){
        int linkType = LinkWithIosManager.getInstance().getLinkType();
        ElneDorLog.logInfo(LINK_WITH_IOS_PROFILE_MANAGER, "getPhysicalConnectTypeFromLinkType linkType: " + linkType);
        if(linkType == LINK_TYPE_P2P){
            ElneDorLog.logInfo(LINK_WITH_IOS_PROFILE_MANAGER, "getPhysicalConnectTypeFromLinkType physicalConnectType: p2p");
            return PHY_CONN_TYPE_WIFI_P2P;
        }else{
            ElneDorLog.logInfo(LINK_WITH_IOS_PROFILE_MANAGER, "getPhysicalConnectTypeFromLinkType physicalConnectType: wlan");
            return PHY_CONN_TYPE_WLAN;
        }
    }

    private void handleConnectTimeout() {
        ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "handleConnectingTimeout, disconnect device");
        SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
    }

    /**
     * Returns false when the looper refuses the delayed message. It does not clear an existing
     * timeout, so a caller that wants a single timer calls removeConnectingTimeout first, as
     * handleStaConnected does.
     */
    public boolean addConnectingTimeout() {
        ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "addTimeoutForConnectingStatus");
        return getHandler().sendEmptyMessageDelayed(MSG_TYPE_CONNECT_IOS_TIMEOUT,
                TIMEOUT_FOR_ACCEPT_CONNECTING_STATUS);
    }

    /**
     * Acts only on timeout messages queued on the current handler; when none is queued it only
     * logs and has no other effect for the caller.
     */
    public void removeConnectingTimeout() {
        if (getHandler().hasMessages(MSG_TYPE_CONNECT_IOS_TIMEOUT)) {
            ElneDorLog.logInfo(LINK_WITH_IOS_PROFILE_MANAGER, "has connecting timeout message, remove it");
            getHandler().removeMessages(MSG_TYPE_CONNECT_IOS_TIMEOUT);
        } else {
            ElneDorLog.logError(LINK_WITH_IOS_PROFILE_MANAGER, "removeConnectingTimeout no message");
        }
    }

    /**
     * Always drops the pending timeout; the shared profile status is reset only when
     * needToResetState is true.
     */
    public void cancelConnecting(boolean needToResetState) {
        IosProfileManager.getInstance().removeConnectingTimeout();
        if (needToResetState) {
            SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
        }
    }

    /**
     * 初始化
     */
    public synchronized void init() {
        if (initialized) {
            ElneDorLog.logInfo(LINK_WITH_IOS_PROFILE_MANAGER, "already init.");
            return;
        }
        // Init proceeds only when LinkWithIosUtil.checkCapability passes; otherwise initialized
        // stays false, and a later init call repeats the check.
        boolean isUnderRecordBooting = LinkWithIosUtil.checkCapability();
        if (!isUnderRecordBooting) {
            ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "checkCapability not pass, no need init.");
            return;
        }

        if (handler == null) {
            handler = new ProfileHandler(IosLinkThread.obtainLooper());
        }
        initialized = true;
    }

    /**
     * 去初始化
     */
    public synchronized void deInit() {
        if (!initialized) {
            ElneDorLog.logInfo(LINK_WITH_IOS_PROFILE_MANAGER, "already deInit.");
            return;
        }
        // The same capability check guards deInit, so if it fails the manager stays initialized.
        boolean isUnderRecordBooting = LinkWithIosUtil.checkCapability();
        if (!isUnderRecordBooting) {
            ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "checkCapability not pass, no need deInit.");
            return;
        }
        // Clearing the field makes the next getHandler call build a new ProfileHandler on the same
        // singleton link thread.
        handler = null;
        initialized = false;
    }

    private static final class ProfileHolder {
        private static final IosProfileManager instance = new IosProfileManager();
    }

    private class ProfileHandler extends Handler  {
        ProfileHandler(Looper looper) {
            // A null callback means every message reaches handleMessage, which runs on the link
            // thread.
            super(looper, null);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_LINK_STATE:
                    // An obj that is not a LinkEvent, including null, is logged and dropped.
                    if (msg.obj instanceof LinkEvent) {
                        LinkEvent state = (LinkEvent) msg.obj;
                        handleLinkState(state);
                    } else {
                        ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "illegal params");
                    }
                    break;
                case MSG_TYPE_CONNECT_IOS_TIMEOUT:
                    handleConnectTimeout();
                    break;
                default:
                    ElneDorLog.logWarn(LINK_WITH_IOS_PROFILE_MANAGER, "illegal msg: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Can be called from any thread: the event is handled later, in posting order, on the link
     * thread, and not inside this call.
     */
    public synchronized void postLinkState(LinkEvent state) {
        Message message = getHandler().obtainMessage(MSG_TYPE_LINK_STATE, state);
        getHandler().sendMessage(message);
    }
}
