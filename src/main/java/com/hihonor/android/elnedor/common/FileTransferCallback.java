/*
 * Declares the callbacks a file transfer reports through: resolved file info, import start and
 * progress, speed, overall progress, status, total length, received ids and error codes.
 */
package com.hihonor.android.elnedor.common;

/**
 * file transfer callback
 */
public interface FileTransferCallback {
    void onSuccess(String[] ids);

    void onFilesResolved(int type, String[] shortInfos, String[] longinfos);

    void onImportStarted();

    void onSpeed(int speed);

    void onProgress(int progress);

    void onImportProgress(int progress);

    void onStatus(int status);

    void onTotalFileLength(long fileLength);

    void onError(int errCode, int cycleCount);
}
