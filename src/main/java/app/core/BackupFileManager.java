/*
 * Stores backup events as string entries in the "backup_event" store through one shared instance.
 * It keeps a running in-memory total of their lengths so callers can check a 5 MiB cap.
 */
package app.core;

import app.storage.CurrentStore;

public class BackupFileManager {


    private static BackupFileManager instance = new BackupFileManager();

    private volatile long backupSize = 0L;

    private boolean initialized = false;

    private BackupFileManager() {
    }

    public static BackupFileManager getInstance() {
        return instance;
    }

    public synchronized void remove(String key) {
        // Reads the stored value, or an empty string when the key is absent, so removing an
        // unknown key subtracts nothing.
        long bytes = CurrentStore.getString("backup_event", key, "").length();
        CurrentStore.remove("backup_event", key);
        backupSize -= bytes;
    }

    public synchronized void append(String data, String key) {
        CurrentStore.putString("backup_event", key, data);
        backupSize += data.length();
    }


    public synchronized boolean hasSpace() {
        int BACKUP_MAX_SIZE = 5 * 1024 * 1024;
        if (initialized) {
            return backupSize < BACKUP_MAX_SIZE;
        }
        // 硬盘上备份文件的大小
        long diskBackupSize = CurrentStore.getPrefsFile(ConfigAccess.getContext(), "backup_event").length();
        // On the first check, a zero in-memory total with a store file over 1 KiB means the disk
        // holds data the count does not include. That data is cleared so the two agree.
        if (backupSize == 0 && diskBackupSize > 1024) {
            DebugLog.info("BackupFileManager", "have some data in the backup file, begin clear it");
            CurrentStore.clear("backup_event");
        }
        initialized = true;
        // The first call always reports space, whatever was found on disk.
        return true;
    }
}
