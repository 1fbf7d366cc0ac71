/*
 * Base for horizontal scrolling rows of nearby-device items. It keeps one ContentUsersItemView per
 * device id in deviceViews, plus up to two pinned views. Status and progress updates first resolve
 * a device to its item: file-circulation devices only reuse an existing view, and other devices
 * get a view added. The status is then pushed to that item along with a printer flag. Device ids
 * come from the PrinterId for printers and from the address for other devices, printer icon colors
 * are cached per id in a caller-supplied map, and initLayoutAnimator sets the add and remove
 * animations for a container.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.print.PrinterId;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;
import com.hihonor.print.Common;

import widget.BaseHorzScrollView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseUserHorzScrollView extends BaseHorzScrollView
    implements ContentUsersView {
    /**
     * Item views keyed by device id; read by isEmpty, refreshFileCirculationAvatars and
     * setEnabled, and checked first by updateItemProgress.
     */
    protected Map<String, ContentUsersItemView> deviceViews = new HashMap<>();
    protected ContentUsersItemView firstPinnedView;
    protected ContentUsersItemView secondPinnedView;
    protected Map<String, Integer> deviceColors = new HashMap<>();
    protected ShareTransferCallback itemClickListener;
    /**
     * Last value passed to setEnabled; volatile so a read on another thread sees the latest write.
     */
    protected volatile boolean isViewEnable = false;

    public BaseUserHorzScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseUserHorzScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards the status and value to the item, with a third argument of 1 for printer devices
     * and 0 for every other device.
     */
    private void updateDeviceStatus(int status, int uiStatusValue, NearByDeviceEx device,
        ContentUsersItemView userItem) {
        boolean isPrint = HwPrintUtils.isPrintDevice(device);
        userItem.updateStatus(status, uiStatusValue, isPrint ? 1 : 0);
    }

    @Override
    public void addItemWithStatus(NearByDeviceEx device) {
        if (device == null) {
            return;
        }
        ElneDorLog.debugLog("UserHorzScrollView", "addUserWithStatus");
        ContentUsersItemView userItem;
        // File-circulation devices are only looked up here, never added, so when findItemView
        // returns null no status is applied.
        if (device.getIsFileCirculation()) {
            userItem = findItemView(device);
        } else {
            userItem = addItem(device);
        }
        if (userItem != null) {
            updateDeviceStatus(device.getUiStatus(), device.getUiStatusValue(), device, userItem);
        }
    }

    @Override
    public void refreshFileCirculationAvatars() {
        Collection<ContentUsersItemView> views = deviceViews.values();
        for (ContentUsersItemView view : views) {
            view.refreshFileCirculationAvatar();
        }
    }

    @Override
    public abstract void setViewStatusInterface(InstantshareUi myView);

    @Override
    public void updateItemProgress(NearByDeviceEx remoteDevice, int status, int progress) {
        // A device already in deviceViews reuses its view whatever its type; only a miss falls
        // back to the same find-or-add choice as addItemWithStatus.
        ContentUsersItemView userItem = deviceViews.get(HwPrintUtils.getDeviceId(remoteDevice));
        if (userItem == null) {
            if (remoteDevice.getIsFileCirculation()) {
                userItem = findItemView(remoteDevice);
            } else {
                userItem = addItem(remoteDevice);
            }
        }
        if (userItem != null) {
            updateDeviceStatus(status, progress, remoteDevice, userItem);
        }
    }

    @Override
    public boolean isEmpty() {
        return deviceViews.isEmpty();
    }

    @Override
    public void setEnabled(boolean enabled) {
        isViewEnable = enabled;
        Collection<ContentUsersItemView> views = deviceViews.values();
        for (ContentUsersItemView view : views) {
            view.setEnabled(enabled);
        }
        // Pinned views are updated explicitly, in addition to the mapped items.
        if (firstPinnedView != null) {
            firstPinnedView.setEnabled(enabled);
        }
        if (secondPinnedView != null) {
            secondPinnedView.setEnabled(enabled);
        }
        // The row itself is toggled last, after all of its items.
        super.setEnabled(enabled);
    }

    @Override
    public void setItemClickListener(ShareTransferCallback listener) {
        itemClickListener = listener;
    }

    /**
     * Returns null for a null device. Printers are keyed by PrinterId.toString() and every other
     * device by its address, so lookups only match if a device always takes the same branch.
     */
    protected String getDeviceId(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logError("UserHorzScrollView", "getDeviceId, device is null");
            return null;
        }
        String deviceId;

        if (HwPrintUtils.isPrintDevice(device)) {
            PrinterId printerId = device.getHwPrinterInfo().getId();
            deviceId = printerId.toString();
            ElneDorLog.debugLog("UserHorzScrollView", "deviceId=", Common.toPrinterIdString(printerId));
        } else {
            deviceId = device.getAddress();
            ElneDorLog.debugLog("UserHorzScrollView", "deviceId=", Common.toFrontHalfString(deviceId));
        }
        return deviceId;

    }

    /**
     * Returns a color resource id, not a color value. A printer's id is mapped to
     * R.color.device_color_print on its first request and read back from the map afterwards.
     * Non-printers, a null device and a null map all give 0. For example, two calls for printer id
     * P add one map entry and both return the same resource id.
     */
    protected int getPrintColor(NearByDeviceEx device, String deviceId,
        Map<String, Integer> iconColorMap) {
        if (device == null) {
            ElneDorLog.logError("UserHorzScrollView", "getPrintColor, device is null");
            return 0;
        }
        if (iconColorMap == null) {
            ElneDorLog.logError("UserHorzScrollView", "getPrintColor, iconColorMap is null");
            return 0;
        }
        if (HwPrintUtils.isPrintDevice(device)) {
            if (!iconColorMap.containsKey(deviceId)) {
                iconColorMap.put(deviceId, R.color.device_color_print);
            }
            return iconColorMap.get(deviceId);
        } else {
            return 0;
        }
    }

    /**
     * Does nothing for a null group. Otherwise the custom appear and disappear animators run on
     * added and removed items, and sibling movement is tuned to their durations.
     */
    protected void initLayoutAnimator(ViewGroup viewGroup) {
        if (viewGroup == null) {
            ElneDorLog.logError("UserHorzScrollView", "initAnimator, viewGroup is null");
            return;
        }
        LayoutTransition layoutTransition = new LayoutTransition();
        AppearAnimator appearAnimator = new AppearAnimator(getContext());
        layoutTransition.setAnimator(LayoutTransition.APPEARING, appearAnimator);
        layoutTransition.setDuration(LayoutTransition.APPEARING, appearAnimator.getDuration());

        // A null animator means siblings get no slide when an item appears, although the duration
        // is still set to match the appear animation.
        layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
        layoutTransition.setDuration(LayoutTransition.CHANGE_APPEARING, appearAnimator.getDuration());

        DisappearAnimator disappearAnimator = new DisappearAnimator(getContext());
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, disappearAnimator.getDuration());
        // Siblings begin closing the gap only after the disappear animation has run its full
        // duration, so they do not move under the fading item.
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, disappearAnimator.getDuration());

        viewGroup.setLayoutTransition(layoutTransition);
    }
}
