/*
 * Holds the recipient rows in two containers, one for rows still in progress and one for failed
 * rows, and tracks each row in itemViews. addUser inflates a row, binds it and shows status 108;
 * later calls find the row through findItemView and forward status, progress, device refresh and
 * finish events to it. A failed finish moves the row into the failed container. For
 * file-circulation devices, deviceIdToAddress maps a device id to the address the row was stored
 * under, so a lookup that misses by the key from HwPrintUtils.getDeviceId can still reach the same
 * row.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;

public class FloatContentUsersListView extends LinearLayout {
    /**
     * addUser stores rows under the device address, while lookups use the key from
     * HwPrintUtils.getDeviceId, so a direct hit needs the two to match.
     */
    protected Map<String, FloatContentUsersListItemView> itemViews = new HashMap<String, FloatContentUsersListItemView>();
    protected ConcurrentHashMap<String, String> deviceIdToAddress = new ConcurrentHashMap<>(); // only for instant shareFileCirculation
    /**
     * Created on the first addUser call.
     */
    private LayoutInflater inflater;
    /**
     * Both containers are found in onFinishInflate; every method that adds or removes rows needs
     * that to have run.
     */
    private LinearLayout contentLayout;
    private LinearLayout failedLayout;

    public FloatContentUsersListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatContentUsersListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tries the direct key first. On a miss, and only for file-circulation devices, it maps the
     * device id to an address and looks that up. For example, with id "A" mapped to address "B",
     * the first lookup misses and the row stored under "B" is returned. It returns null, with a
     * log line, when neither step finds a row.
     */
    private FloatContentUsersListItemView findItemView(NearByDeviceEx nearbyDevice) {
        if (nearbyDevice == null) {
            return null;
        }

        String deviceKey = HwPrintUtils.getDeviceId(nearbyDevice);
        FloatContentUsersListItemView itemView = itemViews.get(deviceKey);
        if (itemView == null) { // can not find itemView with address, so try to find it with deviceId
            if (!isFileCirculationDevice(nearbyDevice)) {
                return null;
            }
            String address = deviceIdToAddress.get(nearbyDevice.getDeviceId());
            if (TextUtils.isEmpty(address)) {
                ElneDorLog.logWarn("FloatContentUsersListView", "[MagicRingTag]"
                        + " getSendingUserItemView: " + CommTransUtils.maskName(nearbyDevice
                        .getBtName()) + " not in map.");
                return null;
            }
            // get the itemView with the address mapped to the deviceId
            itemView = itemViews.get(address);
            if (itemView == null) {
                ElneDorLog.logWarn("FloatContentUsersListView", "[MagicRingTag]"
                        + " getSendingUserItemView: can not get view of " + CommTransUtils
                        .maskName(nearbyDevice.getBtName()));
            }
        }
        return itemView;
    }

    /**
     * Requires the file-circulation flag, then either business type 1 or a nonempty address equal
     * to the device id.
     */
    private boolean isFileCirculationDevice(NearByDeviceEx nearbyDevice) {
        if (nearbyDevice == null) {
            return false;
        }
        if (!nearbyDevice.getIsFileCirculation()) {
            return false;
        }
        // when businessType==1 the device is instantShareFileCirculation
        if (nearbyDevice.getBusinessType() == 1) {
            return true;
        }
        // when Address and deviceId both not is null and they are equal, the device is instantShareFileCirculation
        return !TextUtils.isEmpty(nearbyDevice.getAddress())
                && !TextUtils.isEmpty(nearbyDevice.getDeviceId()) &&
                nearbyDevice.getAddress().equals(nearbyDevice.getDeviceId());
    }

    /**
     * A null device is ignored. An unfinished row for the same device is kept as is, so repeating
     * addUser mid-transfer does not reset its progress; a finished row is removed and a fresh one
     * built. The new row is added only if the inflated root is this item type, and it replaces any
     * earlier entry under the same address.
     */
    public void addUser(NearByDeviceEx nearbyDevice, IInstantshareWidgetService binder) {
        if (nearbyDevice == null) {
            ElneDorLog.logWarn("FloatContentUsersListView", "addUser, device is null");
            return;
        }
        if (inflater == null) {
            inflater = LayoutInflater.from(this.getContext());
        }
        FloatContentUsersListItemView itemView = findItemView(nearbyDevice);
        if (itemView != null) {
            if (!itemView.isFinished()) {
                return;
            }
            // The row may sit in either container, and removeView does nothing for a view that is
            // not a child, so both calls are made.
            contentLayout.removeView(itemView);
            failedLayout.removeView(itemView);
        }
        View view = inflater.inflate(R.layout.lay_out_float_content_user_item, contentLayout, false);
        if (view instanceof FloatContentUsersListItemView) {
            itemView = (FloatContentUsersListItemView) view;
            itemView.setDevice(nearbyDevice);
            itemView.setWidgetServiceBinder(binder);
            // Starts the row on the string mapped to 108 in primary style with progress reset.
            itemView.updateStatus(108, 0);
            contentLayout.addView(itemView);
            itemViews.put(nearbyDevice.getAddress(), itemView);
            if (nearbyDevice.getIsFileCirculation() && nearbyDevice.getBusinessType() == 1) {
                // only deal with instant sendFileCirculation to record deviceId and address
                deviceIdToAddress.put(nearbyDevice.getDeviceId(), nearbyDevice.getAddress());
            }
        }
    }

    public void updateDevice(NearByDeviceEx nearbyDevice, int connectType) {
        FloatContentUsersListItemView itemView = findItemView(nearbyDevice);
        if (itemView == null) {
            ElneDorLog.detailLog("FloatContentUsersListView", "device is not in layout");
            return;
        }
        itemView.refreshDevice(nearbyDevice, connectType);
    }

    /**
     * Looks up only by the direct key, without the id-to-address fallback. The mapping is dropped
     * only when a row was found and the device qualifies as file circulation; the key is removed
     * from itemViews in every case.
     */
    public void removeUser(NearByDeviceEx device) {
        String deviceKey = HwPrintUtils.getDeviceId(device);
        FloatContentUsersListItemView itemView = itemViews.get(deviceKey);
        // only remove instant shareFileCirculation device id to address mapping
        if (itemView != null && isFileCirculationDevice(device)) {
            deviceIdToAddress.remove(device.getDeviceId());
        }
        if (itemView != null) {
            contentLayout.removeView(itemView);
            failedLayout.removeView(itemView);
        }
        itemViews.remove(deviceKey);
    }

    /**
     * Successful rows stay where they are. A failed row is detached from both containers before
     * being appended to the failed one, since adding a view that still has a parent throws;
     * repeated failure calls therefore move the row to the end rather than duplicating it.
     */
    public void updateFinishedStatus(NearByDeviceEx device, boolean isSuccess) {
        if (device == null) {
            ElneDorLog.logWarn("FloatContentUsersListView",
                "updateFinishedStatus, device is null");
            return;
        }
        FloatContentUsersListItemView itemView = findItemView(device);
        if (itemView == null) {
            ElneDorLog.logWarn("FloatContentUsersListView",
                "updateFinishedStatus: device view is null");
            return;
        }
        itemView.updateFinishedStatus(isSuccess);
        if (!isSuccess) {
            contentLayout.removeView(itemView);
            failedLayout.removeView(itemView);
            failedLayout.addView(itemView);
        }
    }

    /**
     * Null devices and devices without a row are logged and dropped.
     */
    public void updateStatus(NearByDeviceEx device, int status, int size) {
        if (device == null) {
            ElneDorLog.logWarn("FloatContentUsersListView", "updateStatus, device is null");
            return;
        }
        FloatContentUsersListItemView itemView = findItemView(device);
        if (itemView == null) {
            ElneDorLog.logWarn("FloatContentUsersListView", "updateStatus, view is null");
            return;
        }
        itemView.updateStatus(status, size);
    }

    @Override
    protected void onFinishInflate() {
        ElneDorLog.detailLog("FloatContentUsersListView", "onFinishInflate");
        super.onFinishInflate();
        contentLayout = findViewById(R.id.float_view_content_user_content);
        failedLayout = findViewById(R.id.float_view_content_user_failed_content);
    }
}
