package com.hihonor.android.elnedor.ui;

/**
 * Receives the colour of a device's small (brand) icon through onProgress.
 */
interface SmallIconColorListener extends ProgressListener {
}
