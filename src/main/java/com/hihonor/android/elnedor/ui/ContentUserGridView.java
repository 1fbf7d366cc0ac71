/*
 * Lays out nearby-device items in a GridLayout inside a scroll view, using as many fixed-width
 * columns as fit. findItemView and addItem return an item already registered for the device.
 * Otherwise they inflate one, bind the device, listener and enabled state, add it to the grid and
 * record it in two maps: the base class's deviceViews, keyed by print id or address, and
 * userViewsByDevice, keyed by the device object. findItemView inserts new items after existing
 * file-circulation items, while addItem appends them; refreshItem removes an item from the grid
 * and from both maps. onMeasure recomputes the column count and centring padding on each pass once
 * a width is known.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

import java.util.concurrent.ConcurrentHashMap;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

public class ContentUserGridView extends BaseUserHorzScrollView {
    private LayoutInflater inflater;

    private GridLayout gridLayout;

    private int gridPadding;

    private InstantshareUi viewStatusInterface;

    /**
     * Keyed by the device object, so lookups and removal depend on NearByDeviceEx equality;
     * getInsertIndex scans it to find file-circulation items.
     */
    private final ConcurrentHashMap<NearByDeviceEx, ContentUsersItemView> userViewsByDevice = new ConcurrentHashMap<>();

    private final boolean shareFromThird;

    private Context context;

    public ContentUserGridView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ContentUserGridView(Context context, AttributeSet attributeSet, int paramInt) {
        super(context, attributeSet, paramInt);
        this.context = context;
        shareFromThird = ShareUtils.getBooleanAttribute(context, attributeSet);
    }

    private boolean shouldAdjustPadding() {
        // Extra padding is subtracted only on near-square screens outside multi-window mode.
        return ShareUiUtils.isNearSquareScreen(context, null) && !InstantshareView.isInMultiWindowMode();
    }

    /**
     * Returns the slot just after the last file-circulation item already in the grid, or 0 when
     * there is none. With 3 children and that item at index 2, the result is 3, after it. With
     * an empty grid the result is 0.
     */
    private int getInsertIndex() {
        int result = -1;
        for (NearByDeviceEx item : userViewsByDevice.keySet()) {
            if (!item.getIsFileCirculation()) {
                continue;
            }
            ContentUsersItemView itemView = userViewsByDevice.get(item);
            if (itemView == null) {
                continue;
            }
            // Items whose view is not a child of this grid give -1 and are skipped.
            int itemIndex = gridLayout.indexOfChild(itemView);
            if (itemIndex < 0) {
                continue;
            }
            result = Math.max(result, itemIndex);
        }
        result++;
        ElneDorLog.detailLog("UserGridView", "[MagicRingTag] getInsertIndex: " + result +
                ", ChildCount: " + gridLayout.getChildCount());
        // Clamped to the child count, which addView accepts as the end position.
        return Math.min(result, gridLayout.getChildCount());
    }

    /**
     * Before the count changes, every child's row and column spec is reset to the defaults of a
     * fresh LayoutParams. GridLayout then places the children again in order instead of keeping
     * positions fixed for the old count.
     */
    private void applyColumnCount(int paramColumnCount) {
        GridLayout.LayoutParams layoutParams;

        // With the same count nothing changes, and children keep their current specs.
        if (gridLayout.getColumnCount() == paramColumnCount) {
            return;
        }
        int childCount = gridLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = gridLayout.getChildAt(index);
            if (child != null) {
                GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
                ViewGroup.LayoutParams layoutParams2 = child.getLayoutParams();
                if (layoutParams2 instanceof GridLayout.LayoutParams) {
                    layoutParams = (GridLayout.LayoutParams) layoutParams2;
                    layoutParams.columnSpec = gridParams.columnSpec;
                    layoutParams.rowSpec = gridParams.rowSpec;
                    child.setLayoutParams(layoutParams);
                }
            }
        }
        gridLayout.setColumnCount(paramColumnCount);
    }

    @Override
    public ContentUsersItemView findItemView(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logError("UserGridView", "addUser, device is null");
            return null;
        }

        ElneDorLog.detailLog("UserGridView", "[MagicRingTag] addMagicRingUser: " +
                CommTransUtils.maskName(device.getDeviceName()) + ", status: " +
                device.getUiStatus() + ", statusValue: " + device.getUiStatusValue());
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }

        String deviceId = getDeviceId(device);
        // An item already registered under this id is returned as is, and the device is not bound
        // to it again.
        if (deviceViews.containsKey(deviceId)) {
            ContentUsersItemView view = deviceViews.get(deviceId);
            return view;
        }

        View gridViewItem = inflater.inflate(R.layout.layout_instantshare_content_user_item,
                gridLayout, false);
        if (gridViewItem instanceof ContentUsersItemView) {
            ContentUsersItemView itemView = (ContentUsersItemView) gridViewItem;
            itemView.setShareFromeThird(shareFromThird);
            itemView.bindDevice(device, getPrintColor(device, deviceId, deviceColors));
            itemView.setItemClickListener(itemClickListener);
            itemView.setViewStatusInterface(viewStatusInterface);
            // New items take the enabled state currently held by the base class.
            itemView.setEnabled(isViewEnable);
            // place after the last file-circulation item
            int insertIndex = getInsertIndex();
            gridLayout.addView(itemView, insertIndex);
            userViewsByDevice.put(device, itemView);
            // Print devices are keyed by their device id and all others by address, so the lookup
            // above finds a non-print item only when getDeviceId returns that address.
            if (HwPrintUtils.isPrintDevice(device)) {
                deviceViews.put(deviceId, itemView);
            } else {
                deviceViews.put(device.getAddress(), itemView);
            }
            return itemView;
        }
        return null;
    }

    @Override
    public void refreshFileCirculationAvatars() {
        // Only items registered in deviceViews are refreshed.
        for (ContentUsersItemView itemView : deviceViews.values()) {
            itemView.refreshFileCirculationAvatar();
        }
    }

    @Override
    public ContentUsersItemView addItem(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logError("UserGridView", "addUser, device is null");
            return null;
        }
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }

        String deviceId = getDeviceId(device);
        if (deviceViews.containsKey(deviceId)) {
            ContentUsersItemView view = deviceViews.get(deviceId);
            return view;
        }

        View gridViewItem = inflater.inflate(R.layout.layout_instantshare_content_user_item,
                gridLayout, false);
        if (gridViewItem instanceof ContentUsersItemView) {
            ContentUsersItemView itemView = (ContentUsersItemView) gridViewItem;
            itemView.setShareFromeThird(shareFromThird);
            itemView.bindDevice(device, getPrintColor(device, deviceId, deviceColors));
            itemView.setItemClickListener(itemClickListener);
            itemView.setViewStatusInterface(viewStatusInterface);
            itemView.setEnabled(isViewEnable);
            // Appended at the end, unlike findItemView, which inserts after the file-circulation
            // items.
            gridLayout.addView(itemView);
            userViewsByDevice.put(device, itemView);
            if (HwPrintUtils.isPrintDevice(device)) {
                deviceViews.put(deviceId, itemView);
            } else {
                deviceViews.put(device.getAddress(), itemView);
            }
            return itemView;
        }
        return null;
    }

    @Override
    public void refreshItem(NearByDeviceEx device) {
        String deviceId = HwPrintUtils.getDeviceId(device);
        ContentUsersItemView itemView = deviceViews.get(deviceId);
        // The view is removed before the map entries, and the lookup uses HwPrintUtils.getDeviceId
        // rather than the base class's getDeviceId.
        gridLayout.removeView(itemView);
        deviceViews.remove(deviceId);
        userViewsByDevice.remove(device);
    }

    @Override
    protected void onFinishInflate() {
        ElneDorLog.detailLog("UserGridView", "onFinishInflate");
        super.onFinishInflate();
        gridPadding = getContext().getResources()
                .getDimensionPixelSize(R.dimen.user_list_view_padding_default_gallery);
        gridLayout = findViewById(R.id.listview_content_user_list_content);
        // The animator is set on the grid before any items are added, so items added later are
        // animated.
        initLayoutAnimator(gridLayout);

        HwScrollView scrollView = findViewById(R.id.scrollview);
        HwScrollbarView hwScrollbarView = findViewById(R.id.scrollbar);
        // Links the custom scrollbar to the scroll view so it tracks the scroll position.
        HwScrollbarHelper.bindScrollView(scrollView, hwScrollbarView);
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        // The width comes from the previous pass; on the first pass it is 0 and only the default
        // measure runs, so columns are set from the next pass on.
        int paramLineWidth = getMeasuredWidth();
        if (paramLineWidth == 0) {
            super.onMeasure(paramInt1, paramInt2);
            return;
        }

        if (shouldAdjustPadding()) {
            paramLineWidth -= getContext().getResources()
                    .getDimensionPixelSize(R.dimen.big_screen_no_multi_window_adjust_padding_third_share);
        }

        int userItemWidth = getContext().getResources()
                .getDimensionPixelSize(R.dimen.user_item_width);
        // With width 1080, gridPadding 24 and item width 200, the columns are (1080 - 48) / 200 =
        // 5 and the side padding is (1080 - 1000) / 2 = 40; an item width of 0 falls back to one
        // column.
        int i = userItemWidth != 0
                ? (paramLineWidth - (gridPadding * 2)) / userItemWidth : 1;
        int j = (paramLineWidth - (i * userItemWidth)) / 2;
        gridLayout.setPadding(j, 0, j, 0);
        applyColumnCount(i);
        int count = gridLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            View itemView = gridLayout.getChildAt(index);
            if (itemView instanceof ContentUsersItemView) {
                ((ContentUsersItemView) itemView).setMeasuredWidth(userItemWidth);
            }
        }
        super.onMeasure(paramInt1, paramInt2);
    }

    @Override
    public void setViewStatusInterface(InstantshareUi paramViewStatusInterface) {
        // Only items created after this call receive the new interface; existing items keep the
        // one they were given.
        viewStatusInterface = paramViewStatusInterface;
    }
}
