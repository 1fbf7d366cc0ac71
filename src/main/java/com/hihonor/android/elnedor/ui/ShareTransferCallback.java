package com.hihonor.android.elnedor.ui;

import android.net.Uri;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;

import java.util.List;

/**
 * Events from the share view to the manager behind it. The view reports its own start, stop and
 * destruction, hands over the content to share (a SendBean, uris or text) and the share id to mark,
 * and passes on taps on the scan icon and on user items. User items also pass on their avatar and
 * icon colours, and ask whether a device can be sent to. The background is set through an enable
 * flag and a protect flag.
 */
public interface ShareTransferCallback {
    /** The view starts or restarts (startView), and also each time this listener is set on it. */
    void onStartView();

    /** The view is detached from its window; the manager releases the service and its threads. */
    void onDestroy();

    boolean isDeviceReady(NearByDeviceEx nearByDeviceEx);

    boolean isShareIdValid(String shareId);

    /**
     * A user item's icon colour changed to color, already set on the device; told to the service.
     */
    void changeIconColor(NearByDeviceEx nearByDeviceEx, int color);

    /** A tap on a user item: action 200 sends to the device, 201 cancels, 300 prints. */
    void onUserItemClick(NearByDeviceEx nearByDeviceEx, int action);

    /** Removes the device from the user list, after its item's delayed timeout. */
    void removeOneTouchDevice(NearByDeviceEx nearByDeviceEx);

    /** A user item shows its custom avatar; passed on to the service. */
    void changeIconAvatar(NearByDeviceEx nearByDeviceEx);

    /**
     * A user item's small icon colour changed to color, already set on the device; told to the
     * service.
     */
    void changeSmallIconColor(NearByDeviceEx nearByDeviceEx, int color);

    /** Sets the content to share as a ready-made SendBean. */
    void setSendBean(SendBean sendBean);

    /**
     * Sets the content to share as a list of uris; null is ignored. lowVersionToast is shown when a
     * receiver is below minNearbyVersion (0 turns that check off).
     */
    void setShareUris(List<Uri> uris, boolean isDistributedGallery, String lowVersionToast,
                      int minNearbyVersion, boolean fromThirdShare);

    /** Sets the content to share as text. */
    void setShareText(CharSequence text, boolean fromThirdShare);

    /** The scan icon was tapped; the manager enables the service. */
    void onScanIconClick();

    /** Passes the share id given as the view status on to the service. */
    void setViewStatus(String shareId);

    /** Passes the two flags, with the current sharing state, on to the service's setBackGround. */
    void updateBackground(boolean enable, boolean protect);

    /** The view stops (stopView); discovery stops and activation ends. */
    void onStopView();
}
