/*
 * Keeps a horizontal row of per-device item views inside an inner LinearLayout, inflating one item
 * per nearby device and reusing it when the same device key returns. Two add paths share the
 * bind-and-register steps but place items differently: findItemView inserts just after the last
 * file-circulation item, while addItem inserts ahead of any pinned help item. Each new item is
 * recorded in deviceItemMap (keyed by device object) and in the inherited deviceViews (keyed by id
 * or address), and refreshItem removes it from both. Pinned help items are appended when the first
 * device arrives and removed when the last one goes. onFinishInflate must run first, since every
 * layout step uses contentLayout.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;

import app.brand.BrandConstantUtils;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.log.OtShareUtils;
import talrorel.TalroRel;

import java.util.concurrent.ConcurrentHashMap;

public class ContentUsersListView extends BaseUserHorzScrollView {
    /**
     * Keyed by the device object, so lookups and removals rely on NearByDeviceEx equality; its
     * size decides when help items are added (exactly one device) and removed (none left).
     */
    private final ConcurrentHashMap<NearByDeviceEx, ContentUsersItemView> deviceItemMap = new ConcurrentHashMap<>();
    /**
     * Inner row holding both device items and pinned help items; it is null until onFinishInflate
     * finds it by id.
     */
    private LinearLayout contentLayout;

    /**
     * Created lazily from the view's context on the first add call.
     */
    private LayoutInflater inflater;

    /**
     * Both paddings are read from dimension resources by initPadding and applied as relative start
     * and end padding, so they swap sides in right-to-left layouts.
     */
    private int paddingEnd;

    private int paddingStart;

    /**
     * Handed to every item created from now on, pinned help items included.
     */
    private InstantshareUi viewStatusInterface;

    private Context context;

    public ContentUsersListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setContext(context);
    }

    /**
     * Runs only right after the map reaches exactly one device, and only when both brand-sharing
     * flags are on. Each qualifying call inflates a fresh item into firstPinnedView and appends it
     * at the end of the row, after the first device.
     */
    private void addFindHelpItemView() {
        if (deviceItemMap.size() != 1) {
            return;
        }
        if (BrandConstantUtils.supportShareWithIOS
                && BrandConstantUtils.supportShareWithMTA) {
            ElneDorLog.detailLog("UsersListView", "addFindHelpItemView");
            firstPinnedView = getExtItemView();
            if (firstPinnedView == null) {
                return;
            }
            firstPinnedView.showHelpFindItem();
            contentLayout.addView(firstPinnedView);
        } else {
            ElneDorLog.detailLog("UsersListView", "addFindHelpItemView not support ");
        }
    }

    /**
     * Needs the one-touch feature to report support and the current user to be the main user.
     * Callers run this before addFindHelpItemView, so when both apply the row reads device,
     * one-touch item, find-help item.
     */
    private void addOneTouchHelpItemView() {
        if (deviceItemMap.size() != 1) {
            return;
        }
        if (TalroRel.getInstance().isSupported()
                && OtShareUtils.isMainUser()) {
            ElneDorLog.detailLog("UsersListView", "addOneTouchHelpItemView");
            secondPinnedView = getExtItemView();
            if (secondPinnedView == null) {
                return;
            }
            secondPinnedView.showOneTouchHelpItem();
            contentLayout.addView(secondPinnedView);
        } else {
            ElneDorLog.detailLog("UsersListView", "addOneTouchHelpItemView not support ");
        }
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * The configuration path and the status path are separate entry points, but both only redo
     * initPadding.
     */
    private void refreshPaddingOnConfigChange() {
        initPadding();
    }

    private void refreshPaddingOnStatusChange() {
        initPadding();
    }

    /**
     * Rebinds an existing item to the newest device object and color. Print devices are looked up
     * under the given id and others under their address, matching how the item was stored.
     * deviceItemMap is repointed at the new object. It returns null when nothing is stored under
     * that key, and callers then fall back to deviceViews.get(id).
     */
    private ContentUsersItemView updateItem(String str, int i, NearByDeviceEx namearByDeviceEx) {
        ContentUsersItemView findItemView;
        ElneDorLog.detailLog("UsersListView", "update item", str);
        if (HwPrintUtils.isPrintDevice(namearByDeviceEx)) {
            findItemView = deviceViews.get(str);
        } else {
            findItemView = deviceViews.get(namearByDeviceEx.getAddress());
        }
        if (findItemView != null) {
            findItemView.bindDeviceWithColor(namearByDeviceEx, i);
            deviceItemMap.put(namearByDeviceEx, findItemView);
        }
        return findItemView;
    }

    /**
     * Builds a pinned help item from the same layout as device items, with the same click
     * listener, status interface and enabled state. It returns null if the layout root is not a
     * ContentUsersItemView. attachToRoot false gives the view the row's layout params without
     * adding it yet.
     */
    private ContentUsersItemView getExtItemView() {
        View findViewById = inflater.inflate(
                R.layout.layout_instantshare_content_user_item, contentLayout, false);
        if (!(findViewById instanceof ContentUsersItemView)) {
            return null;
        }
        ContentUsersItemView contentUsersItemView = (ContentUsersItemView) findViewById;
        contentUsersItemView.setItemClickListener(itemClickListener);
        contentUsersItemView.setViewStatusInterface(viewStatusInterface);
        contentUsersItemView.setEnabled(isViewEnable);
        return contentUsersItemView;
    }

    /**
     * Returns the slot just after the last file-circulation item currently in the layout, or 0
     * when there is none. The result is capped at childCount, so it may append after the last
     * child. Example: children [A(fc), B, help] gives 0 + 1 = 1, cap 3, so 1. An empty layout
     * gives min(0, 0) = 0.
     */
    private int getInsertIndex() {
        int maxIndex = -1;
        for (NearByDeviceEx device : deviceItemMap.keySet()) {
            // Only file circulation devices are counted
            if (!device.getIsFileCirculation()) {
                continue;
            }

            ContentUsersItemView itemView = deviceItemMap.get(device);
            if (itemView == null) {
                continue;
            }

            // indexOfChild gives -1 for an item that has already been removed from the row, and
            // such items are skipped.
            int index = contentLayout.indexOfChild(itemView);
            if (index < 0) {
                continue;
            }

            maxIndex = Math.max(maxIndex, index);
        }

        int result = maxIndex + 1; // Insert after it
        ElneDorLog.detailLog("UsersListView", "[MagicRingTag] getInsertIndex: " + result
                + ", ChildCount: " + contentLayout.getChildCount());
        return Math.min(result, contentLayout.getChildCount());
    }

    /**
     * Re-reads both dimensions on every call, so values that change with configuration are picked
     * up. contentLayout must already have been set by onFinishInflate.
     */
    void initPadding() {
        paddingStart = getContext().getResources()
                .getDimensionPixelSize(R.dimen.user_list_view_padding_default);
        paddingEnd = getContext().getResources()
                .getDimensionPixelSize(R.dimen.user_list_view_padding_default_end);
        contentLayout.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        ElneDorLog.detailLog("UsersListView", "initPadding:{", paddingStart, paddingEnd);
    }

    /**
     * True as soon as any tracked item reports sending state, and false for an empty map. Pinned
     * help items are never put in deviceViews, so they never count.
     */
    public boolean hasActiveUserItem() {
        if (deviceViews.isEmpty()) {
            return false;
        }
        for (ContentUsersItemView itemView : deviceViews.values()) {
            if (itemView.isSendingState()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ContentUsersItemView findItemView(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logError("UsersListView", "[MagicRingTag] addMagicRingUser, device is null");
            return null;
        }

        ElneDorLog.detailLog("UsersListView", "[MagicRingTag] addMagicRingUser: "
                + CommTransUtils.maskName(device.getDeviceName())
                + ", status: " + device.getUiStatus()
                + ", statusValue: " + device.getUiStatusValue());

        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }

        // The id from getDeviceId is the reuse key, and the color is picked from deviceColors for
        // this device and id.
        final String deviceId = getDeviceId(device);
        final int color = getPrintColor(device, deviceId, deviceColors);

        // Reuse the existing item of a known device
        if (deviceViews.containsKey(deviceId)) {
            ContentUsersItemView newItem = updateItem(deviceId, color, device);
            if (newItem != null) {
                deviceViews.put(deviceId, newItem);
                return newItem;
            }
            return deviceViews.get(deviceId);
        }

        View inflate = inflater.inflate(R.layout.layout_instantshare_content_user_item,
                contentLayout, false);
        if (!(inflate instanceof ContentUsersItemView)) {
            return null;
        }
        ContentUsersItemView contentUsersItemView = (ContentUsersItemView) inflate;
        contentUsersItemView.bindDevice(device, color);
        contentUsersItemView.setItemClickListener(itemClickListener);
        contentUsersItemView.setViewStatusInterface(viewStatusInterface);
        contentUsersItemView.setEnabled(isViewEnable);
        // The index is taken before this item joins deviceItemMap, so it lands after the existing
        // file-circulation items. Example: with two of them at indices 0 and 1, the new item goes
        // to index 2.
        int insertIndex = getInsertIndex();
        contentLayout.addView(contentUsersItemView, insertIndex);
        deviceItemMap.put(device, contentUsersItemView);
        // Print devices are stored under their id and others under their address, the same split
        // updateItem uses for lookups.
        if (HwPrintUtils.isPrintDevice(device)) {
            deviceViews.put(deviceId, contentUsersItemView);
        } else {
            deviceViews.put(device.getAddress(), contentUsersItemView);
        }
        // Runs after the put, so the size-one check sees this device when it is the first.
        addOneTouchHelpItemView();
        addFindHelpItemView();
        return contentUsersItemView;
    }

    @Override
    public ContentUsersItemView addItem(NearByDeviceEx device) {
        int indexOfChild;
        if (device == null) {
            ElneDorLog.logError("UsersListView", "addUser, device is null");
            return null;
        }
        ElneDorLog.detailLog("UsersListView", "addUser:", device.getCommonDeviceId());
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        String deviceId = getDeviceId(device);
        int printColor = getPrintColor(device, deviceId, deviceColors);
        if (deviceViews.containsKey(deviceId)) {
            ContentUsersItemView updateItem = updateItem(deviceId, printColor, device);
            if (updateItem != null) {
                deviceViews.put(deviceId, updateItem);
                return updateItem;
            } else {
                return deviceViews.get(deviceId);
            }
        }
        View inflate = inflater.inflate(R.layout.layout_instantshare_content_user_item,
                contentLayout, false);
        if (!(inflate instanceof ContentUsersItemView)) {
            return null;
        }
        ContentUsersItemView contentUsersItemView = (ContentUsersItemView) inflate;
        contentUsersItemView.bindDevice(device, printColor);
        contentUsersItemView.setItemClickListener(itemClickListener);
        contentUsersItemView.setViewStatusInterface(viewStatusInterface);
        contentUsersItemView.setEnabled(isViewEnable);
        if (secondPinnedView != null
                && contentLayout.indexOfChild(secondPinnedView) >= 0) {
            indexOfChild = contentLayout.indexOfChild(secondPinnedView);
            ElneDorLog.detailLog("UsersListView", "addUser index=" + indexOfChild);
            contentLayout.addView(contentUsersItemView, indexOfChild);
        } else if (firstPinnedView != null
                && contentLayout.indexOfChild(firstPinnedView) >= 0) {
            indexOfChild = contentLayout.indexOfChild(firstPinnedView);
            ElneDorLog.detailLog("UsersListView", "addUser index=" + indexOfChild);
            contentLayout.addView(contentUsersItemView, indexOfChild);
        } else {
            contentLayout.addView(contentUsersItemView);
        }
        deviceItemMap.put(device, contentUsersItemView);
        if (HwPrintUtils.isPrintDevice(device)) {
            deviceViews.put(deviceId, contentUsersItemView);
        } else {
            deviceViews.put(device.getAddress(), contentUsersItemView);
        }
        addOneTouchHelpItemView();
        addFindHelpItemView();
        return contentUsersItemView;
    }

    @Override
    public void refreshItem(NearByDeviceEx device) {
        if (device == null) {
            return;
        }

        String deviceId = HwPrintUtils.getDeviceId(device);
        ContentUsersItemView itemView = deviceViews.get(deviceId);
        contentLayout.removeView(itemView);
        deviceViews.remove(deviceId);
        deviceItemMap.remove(device);
        if (deviceItemMap.isEmpty()) {
            if (firstPinnedView != null && contentLayout.indexOfChild(firstPinnedView) >= 0) {
                ElneDorLog.detailLog("UsersListView", "removeUser, remove find item");
                contentLayout.removeView(firstPinnedView);
            }
            if (secondPinnedView != null && contentLayout.indexOfChild(secondPinnedView) >= 0) {
                ElneDorLog.detailLog("UsersListView", "removeUser, remove one touch item");
                contentLayout.removeView(secondPinnedView);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted to the view's message queue, so the padding refresh runs after this callback
        // returns.
        post(() -> refreshPaddingOnConfigChange());
    }

    @Override
    protected void onFinishInflate() {
        ElneDorLog.detailLog("UsersListView", "onFinishInflate");
        super.onFinishInflate();
        // Every add, remove and padding step depends on this lookup having run.
        contentLayout = findViewById(R.id.listview_content_user_list_content);
        initLayoutAnimator(contentLayout);
    }

    @Override
    public void setViewStatusInterface(InstantshareUi viewStatusInterface2) {
        this.viewStatusInterface = viewStatusInterface2;
        post(() -> refreshPaddingOnStatusChange());
    }
}
