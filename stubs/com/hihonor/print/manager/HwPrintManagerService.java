/*
 * Each job's callback is kept in jobs and each printer's running job in busy, and print claims the
 * printer with putIfAbsent. Step runs on the main looper, handling one file per call and posting
 * itself again a second later. A job that cancelPrint has removed from jobs stops at its next
 * step. Report sends nothing once a job's callback has been removed, so cancelPrint reports the
 * canceled state before it removes the job.
 */
package com.hihonor.print.manager;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrinterId;
import android.util.Log;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.print.Common;
import com.hihonor.print.FileFailReason;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's print service (package com.hihonor.printservice), handed to the app by the
 * host. Its printers come from the system property "print.printers" (names separated by ',', each
 * optionally "NAME/TYPE", WIFI by default; every printer takes every file type). Discovery reports
 * them found. A printer prints one job at a time, a file a second on the main looper: the app's job adapter
 * writes each file into a spool file (spool()/PRINTER/NAME), the job reports its progress, and it ends
 * completed, or failed when no file could be printed (an encrypted PDF is refused), or canceled when the
 * app cancels it first. A job sent to a printer that is printing another is answered busy.
 */
public class HwPrintManagerService extends IHwPrintManager.Stub {
    public static final String ACTION = "com.hihonor.print.PRINT_MANAGER_SERVICE";
    public static final ComponentName COMPONENT =
            new ComponentName("com.hihonor.printservice", "com.hihonor.print.manager.HwPrintManagerService");
    private static final String TAG = "HwPrintManagerService";

    private static final long FILE_TIME = 1000;
    private static File spool;

    private final Map<HwPrintJob, IHwPrintJobChangeCallback> jobs = new ConcurrentHashMap<>();
    private final Map<PrinterId, HwPrintJob> busy = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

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

    /** The folder the printers spool into, one folder a printer, made once a process. */
    public static synchronized File spool() {
        if (spool == null) {
            try {
                spool = Files.createTempDirectory("spool").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return spool;
    }

    @Override
    public void print(HwPrintJob printJob, HwPrinterInfo printerInfo, IHwPrintJobAdapter adapter,
            IHwPrintJobChangeCallback callback) {
        jobs.put(printJob, callback);
        if (busy.putIfAbsent(printerInfo.getId(), printJob) != null) {
            Log.i(TAG, printerInfo.getName() + " is busy with another job");
            handler.post(() -> {
                report(printJob, HwPrintJob.STATE_PRINT_BUSY);
                jobs.remove(printJob);
            });
            return;
        }
        handler.post(() -> {
            report(printJob, HwPrintJob.STATE_STARTED);
            step(printJob, printerInfo, adapter, 0, 0);
        });
    }

    private void step(HwPrintJob job, HwPrinterInfo printer, IHwPrintJobAdapter adapter, int index, int printed) {
        List<FileInfo> files = job.getFileInfos();
        if (!jobs.containsKey(job)) {
            return;
        }
        if (index == files.size()) {
            report(job, printed > 0 ? HwPrintJob.STATE_COMPLETED : HwPrintJob.STATE_FAILED);
            jobs.remove(job);
            busy.remove(printer.getId(), job);
            return;
        }
        FileInfo file = files.get(index);
        job.setmCurrentFileName(file.getFileName());
        File out = new File(new File(spool(), printer.getName()), file.getFileName());
        byte[] bytes = pull(adapter, file, out);
        if (bytes.length > 0 && new String(bytes, StandardCharsets.ISO_8859_1).startsWith("%PDF")
                && new String(bytes, StandardCharsets.ISO_8859_1).contains("/Encrypt")) {
            Log.i(TAG, "refused " + file.getFileName() + ": encrypted PDF");
            job.setReasonCode(HwPrintJob.FAIL_REASON_ENCRYPTED_PDF);
            job.updateFailMap(file, new FileFailReason("", HwPrintJob.FAIL_REASON_ENCRYPTED_PDF, FileFailReason.CONVERT_PERIOD));
        } else {
            Log.i(TAG, "printed " + file.getFileName() + " (" + bytes.length + " bytes, " + job.getCopies()
                    + " copies) on " + printer.getName() + " from " + out);
            printed++;
        }
        job.setProgress((index + 1) / (float) files.size());
        report(job, HwPrintJob.STATE_STARTED);
        int done = printed;
        handler.postDelayed(() -> step(job, printer, adapter, index + 1, done), FILE_TIME);
    }

    private static byte[] pull(IHwPrintJobAdapter adapter, FileInfo file, File out) {
        try {
            out.getParentFile().mkdirs();
            adapter.transferFileContent(file, ParcelFileDescriptor.open(out,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE));
            return Files.readAllBytes(out.toPath());
        } catch (IOException | RemoteException e) {
            Log.e(TAG, "reading the file failed: " + e);
            return new byte[0];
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
        busy.values().remove(printJob);
    }
}
