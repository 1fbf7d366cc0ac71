/*
 * Keeps the folders offered for sync and the configured soft links, and tells WifiSyncStateMachine
 * when either set changes. The constructor builds both sets in a fixed order: it looks up
 * StorageVolume.getPath by reflection, reads soft links from a bundled JSON resource, lists the
 * samba share plus each storage volume, then registers a receiver for media events. That receiver
 * adds or drops volume folders as media mounts and ejects, and it sends message 15; link observer
 * callbacks send message 16. The soft-link list and the observer are guarded by this object's
 * lock, while the folder list is not locked.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDirManager implements LinkDirectoryListener {
    private static final String TAG = "SyncDirManager";

    /**
     * Cap of 10,000,000 characters on the JSON text; reading aborts with no links loaded once one
     * more character arrives past it.
     */
    private static final int MAX_JSON_FILE_SIZE = 10 * 1000 * 1000;

    private Context context = null;

    /**
     * Null when reflection fails; loadShareFolders then lists only the samba share.
     */
    private Method volumeGetPathMethod = null;

    /**
     * Links read from the JSON resource, each pointing into /data/samba_share; startLinkObserver
     * copies them.
     */
    private List<LinkDirectory> linkDirectories = new ArrayList<>();

    /**
     * Non-null only between startLinkObserver and stopLinkObserver.
     */
    private LinkDirectoryObserver linkObserver;

    /**
     * Samba share first, then storage volumes; SdCardReceiver edits it and getDirectories copies
     * it, with no lock.
     */
    private List<Directory> directories = new ArrayList<>();

    public SyncDirManager() {
        context = HnSyncUtil.getContext();

        try {
            volumeGetPathMethod = StorageVolume.class.getDeclaredMethod("getPath");
        } catch (NoSuchMethodException e) {
            ElneDorLog.e(TAG, e.getLocalizedMessage());
        }

        // Runs after the reflective lookup, since loadShareFolders reads volumeGetPathMethod.
        loadSoftLinkConfig();
        loadShareFolders();
        registerMediaReceiver();
    }

    /**
     * The samba share is added before any check, so it is listed even when volumes cannot be read.
     * A volume whose getPath call fails or gives no String is skipped and the loop goes on.
     */
    private void loadShareFolders() {
        ElneDorLog.l(TAG, "getShareFolders");
        // 增加samba专有的快传文件夹
        Directory sambaShare = new Directory(
                context.getString(R.string.quick_path),
                "/data/samba_share");
        directories.add(sambaShare);

        Optional<StorageManager> optional = getStorageManager();
        if (!optional.isPresent()) {
            ElneDorLog.e(TAG, "Error storage manager");
            return;
        }

        if (volumeGetPathMethod == null) {
            ElneDorLog.e(TAG, "volume getPath method unavailable");
            return;
        }
        List<StorageVolume> volumes = optional.get().getStorageVolumes();

        for (StorageVolume volume : volumes) {
            String description = volume.getDescription(context);
            try {
                Object obj = volumeGetPathMethod.invoke(volume);
                if (obj != null && obj instanceof String) {
                    String path = (String) obj;
                    Directory directory = new Directory(description, path);
                    directories.add(directory);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                ElneDorLog.l(TAG, "get volume getPathMethod failed!");
            }
        }
    }

    /**
     * Empty when the service is missing or is not a StorageManager.
     */
    private Optional<StorageManager> getStorageManager() {
        Object systemStorageManager = context.getSystemService(Context.STORAGE_SERVICE);
        if (systemStorageManager == null) {
            ElneDorLog.e(TAG, "Get storagemanager failed.");
            return Optional.empty();
        }
        if (systemStorageManager instanceof StorageManager) {
            return Optional.of((StorageManager)systemStorageManager);
        }
        return Optional.empty();
    }

    /**
     * Expects an object with a "soft_links" array whose items hold "real_path" and "name". A
     * missing key or bad JSON throws JSONException and stops the loop; links added before that
     * point stay in the list.
     */
    private void loadSoftLinkConfig() {
        ElneDorLog.d(TAG, "Preload soft link config");
        BufferedReader reader = null;
        InputStream streamReader = null;
        InputStreamReader inputStreamReader = null;
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            if (cl == null) {
                ElneDorLog.e(TAG, "classLoader == null , Soft links cannot work!");
                return;
            }
            streamReader = cl.getResourceAsStream("res/raw/hnsync_samba_config.json");
            inputStreamReader = new InputStreamReader(streamReader, "utf-8");
            reader = new BufferedReader(inputStreamReader);
            StringBuilder content = new StringBuilder();
            int ch;
            while ((ch = reader.read()) != -1) {
                // The size is checked before each append, so the text can reach exactly
                // MAX_JSON_FILE_SIZE characters; the next character returns without parsing.
                if (content.length() < MAX_JSON_FILE_SIZE) {
                    content.append((char) ch);
                } else {
                    ElneDorLog.e(TAG, "json file too large, cannot read!");
                    return;
                }
            }
            JSONObject responseObj = new JSONObject(content.toString());
            JSONArray librarys = responseObj.getJSONArray("soft_links");

            for (int i = 0, len = librarys.length(); i < len; i++) {
                JSONObject library = librarys.getJSONObject(i);
                LinkDirectory linkDirectory = new LinkDirectory(
                        library.getString("real_path"),
                        "/data/samba_share", // 保存指向samba的共享目录下
                        library.getString("name")
                );
                // Locked because startLinkObserver reads this list under the same lock.
                synchronized (this) {
                    linkDirectories.add(linkDirectory);
                }
            }
        } catch (IOException e) {
            ElneDorLog.l(TAG, "read json file failed!");
        } catch (JSONException e) {
            ElneDorLog.l(TAG, "parse json file failed");
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    ElneDorLog.l(TAG, "close streamReader failed");
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    ElneDorLog.l(TAG, "close streamReader failed");
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ElneDorLog.l(TAG, "close reader failed");
                }
            }
        }
    }

    /**
     * Matches six media actions on file-scheme intents. Only eject and mount change the folder
     * list; the other four log an error but still send message 15.
     */
    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.registerReceiver(new SdCardReceiver(), filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Compare-and-set on a stored int that defaults to 0 when absent: it writes after only if the
     * stored value equals before. Eject moves 1 to 0 and mount moves 0 to 1; commit writes at
     * once.
     */
    private void updateSdCardPermissionPrompt(int before, int after) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
        int prompt = sharedPreferences.getInt("hwsync_sdcard_permission_prompt", 0);
        if (prompt == before) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("hwsync_sdcard_permission_prompt", after);
            editor.commit();
        }
    }

    private class SdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The mount path comes from the data URI, so intents without one are ignored.
            if (intent == null || intent.getData() == null) {
                return;
            }

            String action = intent.getAction();
            String path = intent.getData().getPath();
            if (path == null) {
                return;
            }

            ElneDorLog.h(TAG, "SdCardReceiver: " + action);
            if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                // Removes every entry whose path matches exactly, including duplicates.
                Iterator<Directory> dirIter = directories.iterator();
                while (dirIter.hasNext()) {
                    Directory dir = dirIter.next();
                    if (dir.mPath.equals(path)) {
                        dirIter.remove();
                    }
                }
                updateSdCardPermissionPrompt(1, 0);
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Optional<StorageManager> optional = getStorageManager();
                if (!optional.isPresent()) {
                    ElneDorLog.e(TAG, "Error storage manager");
                    return;
                }
                StorageManager storageManager = optional.get();
                // A path with no matching volume returns before the prompt update and before
                // message 15.
                StorageVolume volume = storageManager.getStorageVolume(new File(path));
                if (volume == null) {
                    ElneDorLog.e(TAG, "volume== null, return !");
                    return;
                }
                updateSdCardPermissionPrompt(0, 1);
                String description = volume.getDescription(SyncDirManager.this.context);
                ElneDorLog.d(TAG, "SdCardReceiver decription: ", description);
                // Not checked for duplicates, so a repeated mount of the same path adds a second
                // entry.
                Directory directory = new Directory(description, path);
                directories.add(directory);
            } else {
                ElneDorLog.e(TAG, "Error action");
            }

            // Sent for each action that passes the checks above, handled or not.
            WifiSyncStateMachine.peekInstance().sendEmptyMessage(15);
        }
    }

    @Override
    public void onLinkAdded(LinkDirectory dir) {
        ElneDorLog.b(TAG, "Create directory: name = ", dir.mLinkName);
        // Adding and removing a link both send the same message 16.
        WifiSyncStateMachine.peekInstance().sendEmptyMessage(16);
    }

    @Override
    public void onLinkRemoved(LinkDirectory dir) {
        ElneDorLog.b(TAG, "Remove directory: name = ", dir.mLinkName);
        WifiSyncStateMachine.peekInstance().sendEmptyMessage(16);
    }

    public Directory[] getDirectories() {
        // Returns a copy, so later mounts or ejects do not change an array already handed out.
        return directories.toArray(new Directory[directories.size()]);
    }

    /**
     * Gives an empty array before startLinkObserver or after stopLinkObserver.
     */
    synchronized LinkDirectory[] getSoftLinks() {
        if (linkObserver != null) {
            return linkObserver.getLinks();
        } else {
            ElneDorLog.b(TAG, "getSoftLinks:mLinkFileObserver is null");
            return new LinkDirectory[]{};
        }
    }

    synchronized void startLinkObserver() {
        // Copy the configured links for the observer
        LinkDirectory[] directories = new LinkDirectory[linkDirectories.size()];
        // Copies the three fields into new objects, so the observer does not hold the configured
        // LinkDirectory instances.
        for (int i = 0; i < directories.length; i++) {
            LinkDirectory src = linkDirectories.get(i);
            directories[i] = new LinkDirectory();
            directories[i].mSrcDir = src.mSrcDir;
            directories[i].mLinkDir = src.mLinkDir;
            directories[i].mLinkName = src.mLinkName;
        }
        linkObserver = new LinkDirectoryObserver(directories, this);
        linkObserver.startWatchingAll();
    }

    synchronized void stopLinkObserver() {
        if (linkObserver == null) {
            return;
        }

        linkObserver.stopWatchingAll();
        // Clearing the field makes getSoftLinks return an empty array until the observer is
        // started again.
        linkObserver = null;
    }
}
