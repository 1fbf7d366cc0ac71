package com.hihonor.android.elnedor.ui;

/**
 * Clicks on a device's avatar: onReset when the avatar is touched, onProgress with the colour
 * the icon is drawn in.
 */
interface IconClickListener extends ProgressListener {
    void onReset();
}
