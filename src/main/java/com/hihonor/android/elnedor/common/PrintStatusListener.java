/*
 * Callback that receives a numeric status type together with its print job.
 */
package com.hihonor.android.elnedor.common;

import com.hihonor.print.HwPrintJob;

public interface PrintStatusListener {
    void onStatus(int type, HwPrintJob job);
}
