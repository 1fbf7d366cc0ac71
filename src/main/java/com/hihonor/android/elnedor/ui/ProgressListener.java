/*
 * Declares a callback that receives a single integer progress value.
 */
package com.hihonor.android.elnedor.ui;

interface ProgressListener {
    void onProgress(int progress);
}
