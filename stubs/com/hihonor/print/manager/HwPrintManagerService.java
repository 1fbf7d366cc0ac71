package com.hihonor.print.manager;

import android.content.ComponentName;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrinterId;
import android.util.Log;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.print.Common;
import com.hihonor.print.FileInfo;
import com.hihonor.print.FileType;
import com.hihonor.print.HwPrintJob;
import com.hihonor.print.HwPrinterInfo;
import com.hihonor.print.IHwPrintDiscoveryCallback;
import com.hihonor.print.IHwPrintJobAdapter;
import com.hihonor.print.IHwPrintJobChangeCallback;
import com.hihonor.print.IHwPrintManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's print service (package com.hihonor.printservice), handed to the app by the
 * host. Its printers come from the system property "print.printers" (names separated by ',', each
 * optionally "NAME/TYPE", WIFI by default; every printer takes every file type). Discovery reports
 * them found; a print job has the app's job adapter write each file into a spool file, counts its bytes, and is
 * reported completed (or canceled when the app cancels it first).
 */
public class HwPrintManagerService extends IHwPrintManager.Stub {
    public static final String ACTION = "com.hihonor.print.PRINT_MANAGER_SERVICE";
    public static final ComponentName COMPONENT =
            new ComponentName("com.hihonor.printservice", "com.hihonor.print.manager.HwPrintManagerService");
    private static final String TAG = "HwPrintManagerService";

    private final Map<HwPrintJob, IHwPrintJobChangeCallback> jobs = new ConcurrentHashMap<>();

    private static HwPrinterInfo[] printers() {
        String setting = SystemPropertiesEx.get("print.printers", "");
        if (setting.isEmpty()) {
            return new HwPrinterInfo[0];
        }
        String[] entries = setting.split(",");
        HwPrinterInfo[] printers = new HwPrinterInfo[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] nameType = entries[i].trim().split("/", 2);
            printers[i] = new HwPrinterInfo(new PrinterId(COMPONENT, "printer-" + i), nameType[0],
                    nameType.length > 1 ? nameType[1] : "WIFI", Arrays.asList(FileType.values()));
        }
        return printers;
    }

    @Override
    public void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException {
        for (HwPrinterInfo printer : printers()) {
            Log.i(TAG, "found " + printer.getName());
            callback.onPrinterStatusChange(Common.ACTION_PRINTER_FOUND, printer);
        }
    }

    @Override
    public void stopDiscovery(IHwPrintDiscoveryCallback callback) {
        Log.i(TAG, "discovery stopped");
    }

    @Override
    public void print(HwPrintJob printJob, HwPrinterInfo printerInfo, IHwPrintJobAdapter adapter,
            IHwPrintJobChangeCallback callback) {
        jobs.put(printJob, callback);
        new Thread(() -> run(printJob, printerInfo, adapter), "print-job").start();
    }

    private void run(HwPrintJob job, HwPrinterInfo printer, IHwPrintJobAdapter adapter) {
        report(job, HwPrintJob.STATE_STARTED);
        int done = 0;
        for (FileInfo file : job.getFileInfos()) {
            if (!jobs.containsKey(job)) {
                return;
            }
            job.setmCurrentFileName(file.getFileName());
            long bytes = pull(adapter, file);
            Log.i(TAG, "printed " + file.getFileName() + " (" + bytes + " bytes, " + job.getCopies()
                    + " copies) on " + printer.getName());
            job.setProgress(++done / (float) job.getFileInfos().size());
        }
        report(job, HwPrintJob.STATE_COMPLETED);
        jobs.remove(job);
    }

    private static long pull(IHwPrintJobAdapter adapter, FileInfo file) {
        try {
            File spool = File.createTempFile("spool", ".prn");
            try {
                adapter.transferFileContent(file, ParcelFileDescriptor.open(spool,
                        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE));
                return spool.length();
            } finally {
                spool.delete();
            }
        } catch (IOException | RemoteException e) {
            Log.e(TAG, "reading the file failed: " + e);
            return 0;
        }
    }

    private void report(HwPrintJob job, int state) {
        IHwPrintJobChangeCallback callback = jobs.get(job);
        if (callback == null) {
            return;
        }
        job.setState(state);
        try {
            callback.onStatus(state, job);
        } catch (RemoteException e) {
            Log.e(TAG, "status callback failed");
        }
    }

    @Override
    public void cancelPrint(HwPrintJob printJob) {
        report(printJob, HwPrintJob.STATE_CANCELED);
        jobs.remove(printJob);
    }
}
