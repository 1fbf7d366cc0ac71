package com.hihonor.android.elnedor.ui;

import android.net.Uri;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;

import java.util.List;

/**
 * Callback contract for the share UI. Device events carry the NearByDeviceEx they concern, and
 * button state is set through two separate enabled flags.
 */
public interface ShareTransferCallback {
    void cancelTransfer();

    void finishTransfer();

    boolean isDeviceReady(NearByDeviceEx nearByDeviceEx);

    boolean isShareIdValid(String shareId);

    void onDeviceError(NearByDeviceEx nearByDeviceEx, int errorCode);

    void onDeviceProgress(NearByDeviceEx nearByDeviceEx, int progress);

    void onDeviceRemoved(NearByDeviceEx nearByDeviceEx);

    void onDeviceSelected(NearByDeviceEx nearByDeviceEx);

    void onDeviceStateChanged(NearByDeviceEx nearByDeviceEx, int state);

    void sendBean(SendBean sendBean);

    void sendFiles(List<Uri> uris, boolean firstFlag, String text, int value, boolean secondFlag);

    void showMessage(CharSequence charSequence, boolean flag);

    void showSendingView();

    void showShareId(String shareId);

    void updateButtons(boolean firstEnabled, boolean secondEnabled);

    void hideSendingView();
}
