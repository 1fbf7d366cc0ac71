/*
 * Streams the content of a print job's files to the print service over binder. When the service
 * calls transferFileContent with a file and a descriptor, the adapter opens the file by content
 * URI if it has one, or by path otherwise. It copies the file into the descriptor, then closes the
 * descriptor normally on success or with an error message on failure, so the reading side learns
 * the outcome.
 */
package com.hihonor.print;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's side of a print job: the print service asks it for each file of the job and it writes the
 * file's bytes into the descriptor the service passes.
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
    public void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor fileDescriptor) throws RemoteException {
        // With nothing to read or write there is no transfer; the descriptor, if given, is still
        // closed so the other end is not left open.
        if (fileInfo == null || fileDescriptor == null) {
            HwLog.e(TAG, "transferFileContent: no file or descriptor, job " + printJob.getId());
            closeQuietly(fileDescriptor);
            return;
        }
        // Set only after the whole copy succeeds; the finally block uses it to choose between a
        // normal close and closeWithError.
        boolean transferred = false;
        try (OutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor());
             InputStream in = fileInfo.getUri() != null
                     ? context.getContentResolver().openInputStream(fileInfo.getUri())
                     : new FileInputStream(fileInfo.getPath())) {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            transferred = true;
        } catch (IOException | SecurityException e) {
            HwLog.e(TAG, "transferFileContent failed: " + e.getClass().getSimpleName());
        } finally {
            if (transferred) {
                closeQuietly(fileDescriptor);
            } else {
                closeWithErrorQuietly(fileDescriptor, "transferFileContent failed");
            }
        }
    }

    private static void closeWithErrorQuietly(ParcelFileDescriptor fileDescriptor, String message) {
        try {
            fileDescriptor.closeWithError(message);
        } catch (IOException e) {
            HwLog.e(TAG, "close failed");
        }
    }

    private static void closeQuietly(ParcelFileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            return;
        }
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            HwLog.e(TAG, "close failed");
        }
    }
}
