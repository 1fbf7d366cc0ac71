/*
 * Receives link callbacks from the nearby SDK as an ILinkListener binder stub and passes each one
 * on. LinkWithIosManager is told first, then, for most events, every registered ShareListener in
 * list order. Connection, BLE and session events also record per-device metrics in
 * IosTransBigDataReporter, keyed by the device summary string. Connect success and failure take
 * this path only for devices whose share protocol is "IOS" or when the device is null; other
 * devices just get a status code sent through TalroRelInterfaceProxy. onHotspotExist and
 * onSessionIdCreated reach LinkWithIosManager but no listener.
 */
package app.link;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.nearbysdk.ConnectInfo;
import com.hihonor.nearbysdk.ILinkListener;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.NearbyDevice;

import java.util.ArrayList;
import java.util.List;

import app.event.TalroRelInterfaceProxy;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosTransBigDataReporter;

public class DtcpLinkListener extends ILinkListener.Stub {
    private static final String TAG = "DtcpLinkListener";
    /**
     * Starts empty, so callbacks that arrive before setListeners iterate over nothing.
     */
    private List<ShareAdapter.ShareListener> listeners = new ArrayList<>();

    /**
     * set listeners
     * @param listeners list of listener
     */
    public void setListeners(List<ShareAdapter.ShareListener> listeners) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // change which listeners the callbacks reach.
        this.listeners = listeners;
    }

    @Override
    public void onBleConnected(String udid, ILinkReceiver receiver) throws RemoteException {
        ElneDorLog.logInfo(TAG, "onBleConnected");
        // The manager is told first, before metrics and listeners, and gets the receiver even when
        // it is null.
        LinkWithIosManager.getInstance().onBleConnected(udid, receiver);

        // The BLE timestamp is recorded only when a sender device with a non-empty summary exists,
        // because the summary is the reporter's key.
        if (receiver != null && receiver.getSenderDevice() != null
            && !TextUtils.isEmpty(receiver.getSenderDevice().getSummary())) {
            IosTransBigDataReporter.getInstance().setBleConnectedTimestamp(
                receiver.getSenderDevice().getSummary(), System.currentTimeMillis());
        }

        for (ShareAdapter.ShareListener listener : listeners) {
            listener.onBleConnected(udid, receiver);
        }
    }

    @Override
    public void onConnectFailure(NearbyDevice nearbyDevice, int reason) {
        ElneDorLog.logInfo(TAG, "onConnectFailure: " + reason);
        // A null device also takes the IOS branch, so the manager and listeners must handle a null
        // device.
        if (nearbyDevice == null || TextUtils.equals("IOS", nearbyDevice.getShareProtocol())) {
            LinkWithIosManager.getInstance().onConnectFailure(nearbyDevice, reason);
            for (ShareAdapter.ShareListener listener : listeners) {
                listener.onConnectFailure(nearbyDevice, reason);
            }
        } else {
            // Non-IOS devices bypass the manager and listeners entirely; only code 1004 and the
            // reason are forwarded.
            TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(nearbyDevice, 1004, reason);
        }
    }

    @Override
    public void onConnectSuccess(NearbyDevice nearbyDevice, int confirmTime, Bundle info) {
        ElneDorLog.logInfo(TAG, "onConnectSuccess, confirmTime: " + confirmTime);
        // devices not using the IOS protocol only get their status forwarded
        if (nearbyDevice == null || TextUtils.equals("IOS", nearbyDevice.getShareProtocol())) {
            // The frequency is read from the bundle before the manager is notified; a null bundle
            // or missing key yields 0.
            int freq = readChannelFreq(info);
            LinkWithIosManager.getInstance().onConnectSuccess(nearbyDevice, confirmTime);
            if (nearbyDevice != null && !TextUtils.isEmpty(nearbyDevice.getSummary())) {
                // The link type is read from the manager after it has handled the success, then
                // refined by frequency; for example type 3 at 5180 becomes 7.
                int linkType = LinkWithIosManager.getInstance().getLinkType();
                int convertedLinkType = convertLinkType(linkType, freq);
                ElneDorLog.logWarn(TAG, "onConnectSuccess, linkType: " + linkType +
                    ", after convert: " + convertedLinkType);
                IosTransBigDataReporter.getInstance().setLinkType(nearbyDevice.getSummary(), convertedLinkType);
                IosTransBigDataReporter.getInstance().setConnSuccessTimestamp(nearbyDevice.getSummary(),
                    System.currentTimeMillis());
                IosTransBigDataReporter.getInstance().setConfirmTime(nearbyDevice.getSummary(), confirmTime);
            }
            for (ShareAdapter.ShareListener listener : listeners) {
                // Listeners receive only the device, not confirmTime or the bundle.
                listener.onConnectSuccess(nearbyDevice);
            }
        } else {
            // Non-IOS devices get code 1006 with a zero reason in place of the manager, metrics
            // and listeners.
            TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(nearbyDevice, 1006, 0);
        }
    }

    @Override
    public void onDisconnect(NearbyDevice nearbyDevice, int reason) {
        ElneDorLog.logInfo(TAG, "onDisconnect: " + reason);
        // Disconnect is forwarded for every protocol, unlike connect success and failure.
        LinkWithIosManager.getInstance().onDisconnect(nearbyDevice, reason);
        for (ShareAdapter.ShareListener listener : listeners) {
            listener.onDisconnect(nearbyDevice, reason);
        }
    }

    @Override
    public void onHotspotExist(ILinkReceiver receiver) throws RemoteException {
        ElneDorLog.logInfo(TAG, "onHotspotExist");
        // Only the manager learns of an existing hotspot; listeners are not called.
        LinkWithIosManager.getInstance().onHotspotExist(receiver);
    }

    @Override
    public void onHotspotStartFail(int reason) {
        ElneDorLog.logInfo(TAG, "onHotspotStartFail: " + reason);
        LinkWithIosManager.getInstance().onHotspotStartFail(reason);
        for (ShareAdapter.ShareListener listener : listeners) {
            listener.onHotspotStartFail(reason);
        }
    }

    @Override
    public void onHotspotStarted(ConnectInfo connectInfo) {
        ElneDorLog.logInfo(TAG, "onHotspotStarted");
        LinkWithIosManager.getInstance().onHotspotStarted(connectInfo);
        for (ShareAdapter.ShareListener listener : listeners) {
            listener.onHotspotStarted(connectInfo);
        }
    }

    @Override
    public void onHotspotStopped() {
        ElneDorLog.logInfo(TAG, "onHotspotStopped");
        LinkWithIosManager.getInstance().onHotspotStopped();
        for (ShareAdapter.ShareListener listener : listeners) {
            listener.onHotspotStopped();
        }
    }

    @Override
    public void onSessionIdCreated(NearbyDevice nearbyDevice, String sessionId, Bundle info) throws RemoteException {
        ElneDorLog.logInfo(TAG, "onSessionIdCreated, traceId: " + sessionId);
        String remoteAppVersion = readRemoteAppVersion(info);
        // The manager gets the session id even when the device is null or has no summary; only the
        // metrics need the summary.
        LinkWithIosManager.getInstance().onSessionIdCreated(nearbyDevice, sessionId);
        if (nearbyDevice == null || TextUtils.isEmpty(nearbyDevice.getSummary())) {
            ElneDorLog.logWarn(TAG, "onSessionIdCreated, illegal params");
        } else {
            String summary = nearbyDevice.getSummary();
            IosTransBigDataReporter.getInstance().setSessionId(summary, sessionId);
            // The BLE-connected time is stamped here as well, with the session creation time,
            // under the same summary key that onBleConnected uses.
            IosTransBigDataReporter.getInstance().setBleConnectedTimestamp(summary,
                System.currentTimeMillis());
            IosTransBigDataReporter.getInstance().setRemoteAppVersion(summary, remoteAppVersion);
        }
    }

    @Override
    public void onStaConnected(String sessionId) {
        ElneDorLog.logInfo(TAG, "onStaConnected");
        LinkWithIosManager.getInstance().onStaConnected(sessionId);
        for (ShareAdapter.ShareListener listener : listeners) {
            listener.onStaConnected(sessionId);
        }
    }

    /**
     * Returns the ChannelFreq entry, or 0 for a null bundle or missing key; LocalWifiChannelFreq
     * is read only for the log line.
     */
    private int readChannelFreq(Bundle info) {
        if (info == null) {
            ElneDorLog.logWarn(TAG, "attachChannelFreq, Bundle is empty");
            return 0;
        }
        int freq = info.getInt("ChannelFreq", 0);
        ElneDorLog.logWarn(TAG, "ChannelFreq: " + freq +
            ", LocalWifiChannelFreq: " + info.getInt("LocalWifiChannelFreq", 0));
        return freq;
    }

    // maps the link type to its 2.4G or 5G variant depending on the channel frequency
    private int convertLinkType(int linkType, int freq) {
        ElneDorLog.logWarn(TAG, "attachRealLinkType, linkType: " + linkType + ", freq: " + freq);
        // Below 2412, including the 0 from a missing frequency, the type passes through unchanged.
        // From 2412 to 5169, type 3 becomes 6 and any other type becomes 4. From 5170 up, type 3
        // becomes 7 and others become 5. Example: type 1 at 2437 gives 4.
        if (freq < 2412) {
            ElneDorLog.logInfo(TAG, "freq is invalid. no need convert");
        } else if (freq < 5170) {
            ElneDorLog.logInfo(TAG, "freq is 2.4g.start convert");
            linkType = (linkType == 3) ? 6 : 4;
        } else {
            ElneDorLog.logInfo(TAG, "freq is 5g. start convert");
            linkType = (linkType == 3) ? 7 : 5;
        }
        return linkType;
    }

    /**
     * Returns PeerOsVersion, or an empty string when the bundle is null or the key is absent or
     * mapped to null, so the reporter gets no null from here.
     */
    private String readRemoteAppVersion(Bundle info) {
        if (info == null) {
            ElneDorLog.logWarn(TAG, "attachRemoteAppVersion, Bundle is empty");
            return "";
        }
        String remoteAppVersion = info.getString("PeerOsVersion", "");
        ElneDorLog.logWarn(TAG, "remoteAppVersion: " + remoteAppVersion);
        return remoteAppVersion;
    }
}
