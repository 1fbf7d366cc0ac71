package com.hihonor.android.elnedor.ui;

import com.hihonor.android.elnedor.common.NearByDeviceEx;

/**
 * The share panel's device list (a strip or a grid of ContentUsersItemView), as InstantshareView
 * drives it. Implemented by views, so the View members it uses are declared here too.
 */
public interface ContentUsersView {
    ContentUsersItemView findItemView(NearByDeviceEx device);

    ContentUsersItemView addItem(NearByDeviceEx device);

    void refreshItem(NearByDeviceEx device);

    void addItemWithStatus(NearByDeviceEx device);

    void refreshFileCirculationAvatars();

    void updateItemProgress(NearByDeviceEx device, int status, int progress);

    boolean isEmpty();

    void setItemClickListener(ShareTransferCallback listener);

    void setViewStatusInterface(InstantshareUi viewStatus);

    void setEnabled(boolean enabled);

    void setVisibility(int visibility);

    int getVisibility();

    void setAlpha(float alpha);

    void setBackgroundColor(int color);
}
