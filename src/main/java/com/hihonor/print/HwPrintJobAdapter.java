package com.hihonor.print;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.elnedor.utils.ElneDorLog;

/**
 * Hands the print service the content of each file of a print job: the service names the file
 * and passes a descriptor, and the file's content is copied into it.
 */
public class HwPrintJobAdapter extends IHwPrintJobAdapter.Stub {
    private static final String TAG = "HwPrintJobAdapter";

    private final Context context;

    private final HwPrintJob printJob;

    public HwPrintJobAdapter(Context context, HwPrintJob printJob) {
        this.context = context;
        this.printJob = printJob;
    }

    @Override
    public void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor fileDescriptor) {
        if (fileInfo == null || fileInfo.getUri() == null || fileDescriptor == null) {
            ElneDorLog.logError(TAG, "transferFileContent, invalid params");
            return;
        }
        ElneDorLog.detailLog(TAG, "transferFileContent ", fileInfo.getFileName(), " of ", printJob);
        try (InputStream in = context.getContentResolver().openInputStream(fileInfo.getUri());
             OutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
            if (in == null) {
                ElneDorLog.logError(TAG, "transferFileContent, cannot open the file");
                return;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | SecurityException e) {
            ElneDorLog.logError(TAG, "transferFileContent failed: " + e.getMessage());
        } finally {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                ElneDorLog.logError(TAG, "close descriptor failed");
            }
        }
    }
}
