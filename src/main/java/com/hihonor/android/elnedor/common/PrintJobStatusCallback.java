/*
 * Passes print job status changes from the print service's binder callback on to a local
 * PrintStatusListener. Each update reports the state read from the job itself.
 */
package com.hihonor.android.elnedor.common;

import com.hihonor.print.HwPrintJob;
import com.hihonor.print.IHwPrintJobChangeCallback;

import app.elnedor.utils.ElneDorLog;

public class PrintJobStatusCallback extends IHwPrintJobChangeCallback.Stub {
    private PrintStatusListener listener;

    public PrintJobStatusCallback(PrintStatusListener printStatusListener) {
        this.listener = printStatusListener;
    }

    @Override
    public void onStatus(int status, HwPrintJob hwPrintJob) {
        // The incoming status is only logged; the listener gets hwPrintJob.getState() instead.
        ElneDorLog.detailLog("HwPrintJobStatusCallback", "onStatus = ", status);
        if (hwPrintJob == null) {
            ElneDorLog.logError("HwPrintJobStatusCallback", "onStatus, paramHwPrintJob is null ");
            return;
        }
        // The listener may be null, and then updates are dropped after the null-job check.
        PrintStatusListener printStatusListener = this.listener;
        if (printStatusListener != null) {
            printStatusListener.onStatus(hwPrintJob.getState(), hwPrintJob);
        }
    }
}
