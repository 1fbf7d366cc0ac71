/*
 * Bridges the app and a native sync daemon reached over Binder, which runs a Samba file-sharing
 * server. A single lazily created instance finds the service through reflected ServiceManager and
 * SystemProperties calls, starts and stops the daemon through control properties, and pushes user,
 * password, directory and soft-link settings to it. The daemon reports device and file events
 * through serviceCallback. These events update the nested DeviceCache, which tracks connections by
 * IP and process id and keeps encrypted device history on disk. Each event then posts a Message
 * carrying fresh device counts to WifiSyncStateMachine. File events queue media paths that
 * refreshMediaScan later hands to the media scanner in one batch.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.LruCache;

import app.file.FileUtils;
import app.elnedor.utils.ElneDorLog;
import com.hihonor.android.elnedor.ui.hnsync.PasswordTipsActivity;
import com.hihonor.print.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ShareManager implements IBinder.DeathRecipient {
    /**
     * Log tag shared by this class and the nested DeviceCache.
     */
    private static final String TAG = "SyncController";

    /**
     * Lazily created singleton; getInstance guards creation with the class lock.
     */
    private static ShareManager instance;

    /**
     * Cached service proxy. getHnSyncService fills it, and binderDied or a failed callback
     * registration sets it back to null so the next call looks it up again.
     */
    private IHnSyncService hnSyncService;
    /**
     * Reflected handle to the hidden ServiceManager class; null if the constructor's lookup
     * failed.
     */
    private Class<?> serviceManagerClass;
    private Method getServiceMethod;

    /**
     * Reflected SystemProperties members, used to start or stop the daemon and to read the debug
     * switch in startSambaServer.
     */
    private Class<?> systemPropertiesClass;
    private Method getBooleanMethod;
    private Method setPropertyMethod;

    /**
     * Live connection state plus persisted login history for client devices.
     */
    private DeviceCache deviceCache;
    /**
     * Supplies the shared directories and soft links pushed to the service, and owns the link
     * observer that is started and stopped with the server.
     */
    private SyncDirManager sambaDirectories;

    /**
     * Scans a renamed path together with its old path; used only for file operation type 3.
     */
    private FileMediaScanner mediaLinkManager;
    /**
     * Canonical paths waiting for a batched media scan; every access locks on the list itself
     * because binder callbacks and refreshMediaScan run on different threads.
     */
    private final List<String> pendingMediaFiles = new ArrayList<String>();

    /**
     * Reflection failures are only logged, so the matching Method fields stay null. Building
     * DeviceCache here also loads its saved history from disk.
     */
    private ShareManager() {
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            setPropertyMethod = systemPropertiesClass.getMethod("set", String.class, String.class);
            getBooleanMethod = systemPropertiesClass.getMethod("getBoolean", String.class, boolean.class);
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            ElneDorLog.logWarn(TAG, "get SystemProperties class failed!");
        }

        try {
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            ElneDorLog.logWarn(TAG, "get ServiceManager class failed!");
        }

        deviceCache = new DeviceCache();
        sambaDirectories = new SyncDirManager();

        Context context = HnSyncUtil.getContext();
        mediaLinkManager = new FileMediaScanner(context);
    }

    /**
     * Locking on the class for the whole check-then-create makes concurrent first calls share one
     * instance.
     */
    static ShareManager getInstance() {
        synchronized (ShareManager.class) {
            if (instance == null) {
                instance = new ShareManager();
            }

            return instance;
        }
    }

    /**
     * Plain snapshot of three counters filled by DeviceCache.getCounts and copied into each
     * state-machine message bundle.
     */
    static class DeviceCounts {
        int deviceNum;
        int activeNum;
        int echoInactiveNum;
    }

    /**
     * Keeps two views of clients. The live view maps process id to IP and IP to the pids on it,
     * with an active flag and last socket event per IP. The history view holds two MAC-keyed LRU
     * caches that are mirrored to JSON files. All public-facing methods are synchronized on the
     * cache instance.
     */
    private static class DeviceCache {
        /**
         * File names under the app's files directory; loadHistory reads both, and saveHistory
         * rewrites either one from its cache.
         */
        String connectedDevicesFile = "hwsync_connected_devices.cfg";
        String oldPasswdDevicesFile = "hwsync_old_passwd_devices.cfg";
        /**
         * Process id to normalized IP, filled on connect; the activity and disconnect handlers use
         * it before falling back to the IP in the report.
         */
        private ArrayMap<Integer, String> pidToIp = new ArrayMap<Integer, String>();
        /**
         * Normalized IP to its connected pids. The outer size is the device count, so several pids
         * from one IP count as one device.
         */
        private ArrayMap<String, ArrayMap<Integer, DeviceInfo>> ipToDevices = new ArrayMap<String,
                ArrayMap<Integer, DeviceInfo>>();
        /**
         * Per-IP active flag, present exactly while the IP has an entry in ipToDevices;
         * countActiveDevices counts the TRUE values.
         */
        private ArrayMap<String, Boolean> ipActiveState = new ArrayMap<String, Boolean>();
        /**
         * Last socket event per IP; countEchoInactiveDevices counts entries equal to
         * SOCKET_DEVICE_ECHO_INACTIVE.
         */
        private ArrayMap<String, HnSyncUtil.SocketEvent> ipSocketState = new ArrayMap<String,
                HnSyncUtil.SocketEvent>();

        /**
         * MAC to device for clients that logged in with the current credentials. It holds at most
         * 20 entries, and LruCache evicts the least recently used beyond that.
         */
        private LruCache<String, DeviceInfo> loginCache = new LruCache<String, DeviceInfo>(20);
        /**
         * MAC to device for clients that were logged in before the last credential change, also
         * capped at 20; connect-failure handling checks it.
         */
        private LruCache<String, DeviceInfo> oldPasswdCache = new LruCache<String, DeviceInfo>(20);

        /**
         * History is read once, at construction; later changes only write the files.
         */
        public DeviceCache() {
            loadHistory();
        }

        private int countActiveDevices() {
            int val = 0;
            int size = ipActiveState.size();

            for (int i = 0; i < size; ++i) {
                if (ipActiveState.valueAt(i)) {
                    ++val;
                }
            }

            return val;
        }

        private int countEchoInactiveDevices() {
            int val = 0;
            int size = ipSocketState.size();

            for (int i = 0; i < size; ++i) {
                if (ipSocketState.valueAt(i) == HnSyncUtil.SocketEvent.SOCKET_DEVICE_ECHO_INACTIVE) {
                    ++val;
                }
            }

            return val;
        }

        // Keeps only digits and dots of the reported address
        private static String normalizeIp(String ip) {
            return ip.replaceAll("[^\\d.]+", "");
        }

        /**
         * Entries without a MAC are skipped because both caches are keyed by MAC. A missing file
         * yields null and leaves that cache empty.
         */
        private synchronized void loadHistory() {
            ElneDorLog.detailLog(TAG, "loadHistory");
            List<DeviceInfo> deviceInfos = loadDevices(connectedDevicesFile);
            if (deviceInfos != null) {
                for (DeviceInfo deviceInfo : deviceInfos) {
                    if (deviceInfo.getMac() != null) {
                        loginCache.put(deviceInfo.getMac(), deviceInfo);
                    }
                }
            }

            List<DeviceInfo> deviceInfos2 = loadDevices(oldPasswdDevicesFile);
            if (deviceInfos2 != null) {
                for (DeviceInfo deviceInfo : deviceInfos2) {
                    if (deviceInfo.getMac() != null) {
                        oldPasswdCache.put(deviceInfo.getMac(), deviceInfo);
                    }
                }
            }
        }

        /**
         * Reads one JSON object. The per-device "Key" is Base64-decoded and used to decrypt the
         * "Mac" and "Ip" values that follow it. If "Key" comes after them, readEncryptedField gets
         * a null key and those fields come back null. "Name" is stored as plain text, and unknown
         * names are skipped.
         */
        private DeviceInfo readDevice(JsonReader reader) throws IOException {
            byte[] key = null;
            String name = null;
            String ip = null;
            String mac = null;
            DeviceInfo deviceInfo = new DeviceInfo();

            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                switch (name) {
                    case "Key": {
                        key = Base64.decode(reader.nextString(), 0);
                        ElneDorLog.debugLog(TAG, "getKey");
                        break;
                    }

                    case "Mac": {
                        mac = readEncryptedField(key, reader);
                        deviceInfo.setMac(mac);
                        ElneDorLog.debugLog(TAG, "readDevice Mac: ", Common.toFrontHalfString(mac));
                        break;
                    }

                    case "Ip": {
                        ip = readEncryptedField(key, reader);
                        deviceInfo.setIp(ip);
                        ElneDorLog.debugLog(TAG, "readDevice ip: ", Common.toFrontHalfString(ip));
                        break;
                    }

                    case "Name": {
                        name = reader.nextString();
                        deviceInfo.setName(name);
                        ElneDorLog.debugLog(TAG, "readDevice Name: ", Common.toFrontHalfString(mac));
                        break;
                    }

                    default: {
                        reader.skipValue();
                    }
                }
            }

            reader.endObject();
            return deviceInfo;
        }

        /**
         * An IllegalStateException from malformed JSON stops reading but keeps the devices already
         * parsed, so a partly valid file still loads its leading entries.
         */
        private List<DeviceInfo> readDeviceList(JsonReader reader) throws IOException {
            List<DeviceInfo> list = new LinkedList<DeviceInfo>();
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(readDevice(reader));
                }

                reader.endArray();
            } catch (IllegalStateException illegalStateException) {
                ElneDorLog.logWarn(TAG, "read error");
            }

            return list;
        }

        /**
         * Every value is read from the stream, even when it cannot be decrypted, so the reader
         * stays positioned on the next name. The result is null when the key is null or decryption
         * throws CryptoException.
         */
        private String readEncryptedField(byte[] key, JsonReader reader) throws IOException {
            String tmpString = reader.nextString();
            String result = null;
            if (key != null) {
                byte[] decode = Base64.decode(tmpString, 0);
                try {
                    byte[] cipherText = CbcCipher.decryptWithRootKey(decode, key);
                    result = new String(cipherText, "UTF-8");
                } catch (CbcCipher.CryptoException e1) {
                    ElneDorLog.logError(TAG, "EncryptCfbFailException");
                }
            }

            return result;
        }

        /**
         * Returns null when the file is absent or opening it throws IOException, and otherwise the
         * list from readDeviceList. The reader is closed in finally, whatever happened.
         */
        private List<DeviceInfo> loadDevices(String connectedDevicesFile) {
            List<DeviceInfo> list = null;
            JsonReader reader = null;
            File file = new File(HnSyncUtil.getContext().getFilesDir(), connectedDevicesFile);

            if (!file.exists()) {
                ElneDorLog.logWarn(TAG, "file not exist");
                return null;
            }

            try {
                reader = new JsonReader(
                    new InputStreamReader(HnSyncUtil.getContext().openFileInput(connectedDevicesFile),
                        "UTF-8"));

                list = readDeviceList(reader);
            } catch (IOException exception) {
                ElneDorLog.logError(TAG, "IOException HwLog.e(TAG, \"IOException close\");");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException exception) {
                        ElneDorLog.logError(TAG, "IOException close");
                    }
                }
            }

            return list;
        }

        /**
         * Rewrites the whole file from a snapshot of the given cache. FileOutputStream truncates
         * the file, so removed entries disappear from disk.
         */
        private void saveHistory(String deviceFile, LruCache<String, DeviceInfo> oldPasswdCache) {
            ElneDorLog.detailLog(TAG, "saveHistory");

            OutputStream outputStream = null;
            try {
                File file = new File(HnSyncUtil.getContext().getFilesDir(), deviceFile);
                if (!file.exists()) {
                    ElneDorLog.detailLog(TAG, "create file :", Boolean.valueOf(file.createNewFile()));
                }

                outputStream = new FileOutputStream(file);
                writeDevices(outputStream, oldPasswdCache.snapshot());
            } catch (IOException exception) {
                ElneDorLog.logError(TAG, "IOException");
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException exception) {
                        ElneDorLog.logError(TAG, "IOException close");
                    }
                }
            }
        }

        /**
         * A fresh random 32-byte key is made for each device on every save and stored
         * Base64-encoded beside the IP and MAC it encrypts. If encryption fails, the method
         * returns before beginObject, so that device is left out of the array.
         */
        private void writeDevice(JsonWriter writer, DeviceInfo deviceInfo) throws IOException {
            ElneDorLog.debugLog(TAG, "write: ", Common.toFrontHalfString(deviceInfo.getMac()));

            byte[] byteArray = HmacUtil.randomBytes(32);
            String encodeToString = Base64.encodeToString(byteArray, 0);
            String ip = deviceInfo.getIp();
            String mac = deviceInfo.getMac();
            String name = deviceInfo.getName();

            String encryptedMac = null;
            String encryptedIp = null;
            try {
                byte[] encryptedIpBytes = CbcCipher.encryptWithRootKey(ip.getBytes("UTF-8"), byteArray);
                encryptedIp = Base64.encodeToString(encryptedIpBytes, 0);

                byte[] encryptedMacBytes = CbcCipher.encryptWithRootKey(mac.getBytes("UTF-8"), byteArray);
                encryptedMac = Base64.encodeToString(encryptedMacBytes, 0);
            } catch (CbcCipher.CryptoException e1) {
                ElneDorLog.logError(TAG, "EncryptCfbFailException");
                return;
            }

            writer.beginObject();
            writer.name("Key").value(encodeToString);
            writer.name("Mac").value(encryptedMac);
            writer.name("Ip").value(encryptedIp);
            writer.name("Name").value(name);
            writer.endObject();
        }

        /**
         * Writes a JSON array with two-space indent. Closing the writer in finally also closes the
         * stream that saveHistory passed in.
         */
        private void writeDevices(OutputStream outputStream, Map<String, DeviceInfo> oldPasswdDevices) {
            JsonWriter writter = null;
            try {
                writter = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writter.setIndent("  ");

                writter.beginArray();
                for (DeviceInfo deviceInfo : oldPasswdDevices.values()) {
                    writeDevice(writter, deviceInfo);
                }

                writter.endArray();
            } catch (IOException exception) {
                ElneDorLog.logError(TAG, "IOException");
            } finally {
                if (writter != null) {
                    try {
                        writter.close();
                    } catch (IOException exception) {
                        ElneDorLog.logError(TAG, "IOException close");
                    }
                }
            }
        }

        /**
         * Clears only the live connection maps. Both history caches and their files are kept.
         */
        synchronized void clearAll() {
            ipToDevices.clear();
            ipActiveState.clear();
            ipSocketState.clear();
            pidToIp.clear();
        }

        synchronized DeviceCounts getCounts() {
            DeviceCounts cnt = new DeviceCounts();

            cnt.deviceNum = ipToDevices.size();
            cnt.activeNum = countActiveDevices();
            cnt.echoInactiveNum = countEchoInactiveDevices();

            return cnt;
        }

        /**
         * True only when the device's MAC is still in oldPasswdCache, that is, it was logged in
         * before the credential change and has not connected since.
         */
        synchronized boolean wasConnectedBeforePwdChange(DeviceInfo deviceInfo) {
            if (deviceInfo == null) {
                ElneDorLog.detailLog(TAG, "isConnectedBeforeChangePwd, info is null");
                return false;
            }

            return oldPasswdCache.get(deviceInfo.getMac()) != null;
        }

        /**
         * Resolves the IP from the pid first, then from the normalized reported IP. Only an IP
         * that is already connected changes state, so an unknown IP changes nothing. Returns the
         * active count either way.
         */
        synchronized int markDeviceActive(DeviceInfo deviceInfo) {
            int pid = deviceInfo.getPid();
            String ip = pidToIp.get(pid);

            if (ip == null) {
                ElneDorLog.logError(TAG, "onDeviceActive: cannot get ip from pid, use ip report!");
                if (deviceInfo.getIp() == null) {
                    ElneDorLog.logError(TAG, "onDeviceActive: cannot get ip, return!");
                    return countActiveDevices();
                }
                ip = normalizeIp(deviceInfo.getIp());
            }

            if (ipActiveState.containsKey(ip)) {
                ipActiveState.put(ip, Boolean.TRUE);
                ipSocketState.put(ip, HnSyncUtil.SocketEvent.SOCKET_DEVICE_ACTIVE);
            }

            return countActiveDevices();
        }

        /**
         * Adds one connection and returns the number of distinct connected IPs. A report without
         * an IP, or a pid already mapped, leaves the state as it is.
         */
        synchronized int markDeviceConnected(DeviceInfo deviceInfo) {
            if (deviceInfo.getIp() == null) {
                ElneDorLog.logError(TAG, "onDeviceConnect: cannot get ip, return!");
                return ipToDevices.size();
            }

            String ipStr = normalizeIp(deviceInfo.getIp());
            int pidNum = deviceInfo.getPid();

            if (pidToIp.containsKey(pidNum)) {
                ElneDorLog.logWarn(TAG, "A device with same pid report connecting multiple times!");
                return ipToDevices.size();
            }

            // The pid is recorded before the IP branch, so later activity or disconnect reports
            // with this pid resolve to this IP.
            pidToIp.put(pidNum, ipStr);
            // The first pid on a new IP also updates history. The MAC goes into loginCache, and
            // the file is rewritten only when put returned null, meaning the MAC was not cached
            // before. Removing the MAC from oldPasswdCache marks the device as logged in again
            // under the new credentials.
            if (!ipToDevices.containsKey(ipStr)) {
                ArrayMap<Integer, DeviceInfo> pidToDevMap = new ArrayMap<Integer, DeviceInfo>();
                pidToDevMap.put(pidNum, deviceInfo);
                ipToDevices.put(ipStr, pidToDevMap);

                ipActiveState.put(ipStr, Boolean.TRUE);
                ipSocketState.put(ipStr, HnSyncUtil.SocketEvent.SOCKET_COMMAND_CONNECTED);

                if (loginCache.put(deviceInfo.getMac(), deviceInfo) == null) {
                    saveHistory(connectedDevicesFile, loginCache);
                }

                if (oldPasswdCache.remove(deviceInfo.getMac()) != null) {
                    saveHistory(oldPasswdDevicesFile, oldPasswdCache);
                }
            } else {
                // Another pid on an IP that is already known only joins its pid map; the device
                // count does not change.
                ArrayMap<Integer, DeviceInfo> devmap = ipToDevices.get(ipStr);
                if (!devmap.containsKey(pidNum)) {
                    devmap.put(pidNum, deviceInfo);
                    ipToDevices.put(ipStr, devmap);
                }
            }

            // Either branch leaves the IP active with the connected socket event, which also
            // reactivates an IP that had been marked inactive.
            if (ipActiveState.containsKey(ipStr)) {
                ipActiveState.put(ipStr, Boolean.TRUE);
                ipSocketState.put(ipStr, HnSyncUtil.SocketEvent.SOCKET_COMMAND_CONNECTED);
            }

            return ipToDevices.size();
        }

        /**
         * Removes one pid and drops the IP's entries only when its last pid is gone. Example: pids
         * 7 and 8 on one IP; disconnecting 7 leaves the count at 1, and disconnecting 8 then
         * brings it to 0.
         */
        synchronized int markDeviceDisconnected(DeviceInfo deviceInfo) {
            int pidNum = deviceInfo.getPid();
            String disconnectedIp = pidToIp.get(pidNum);

            if (disconnectedIp == null) {
                ElneDorLog.logError(TAG, "onDeviceDisconnect: cannot get ip from pid, use ip report!");
                if (deviceInfo.getIp() == null) {
                    ElneDorLog.logError(TAG, "onDeviceDisconnect: cannot get ip, return!");
                    return ipToDevices.size();
                }
                disconnectedIp = normalizeIp(deviceInfo.getIp());
            }

            ArrayMap<Integer, DeviceInfo> pidMap = ipToDevices.get(disconnectedIp);
            if (pidMap == null) {
                ElneDorLog.logError(TAG, "onDeviceDisconnect: cannot node from ip, return!");
                return ipToDevices.size();
            }

            if (pidMap.containsKey(pidNum)) {
                pidMap.remove(pidNum);
            }
            // The pid mapping is removed even when the IP's map did not hold that pid, so a stale
            // pid cannot resolve later.
            pidToIp.remove(pidNum);

            if (pidMap.size() == 0) {
                ipToDevices.remove(disconnectedIp);
                ipActiveState.remove(disconnectedIp);
                ipSocketState.remove(disconnectedIp);
            }

            return ipToDevices.size();
        }

        /**
         * Same IP lookup as markDeviceActive. It clears the active flag and records the
         * echo-inactive event, so the IP stops counting as active and starts counting as
         * echo-inactive.
         */
        synchronized int markEchoInactive(DeviceInfo deviceInfo) {
            int pid = deviceInfo.getPid();
            String ip = pidToIp.get(pid);

            if (ip == null) {
                ElneDorLog.logError(TAG, "onDeviceEchoInactive: cannot get ip from pid, use ip report!");
                if (deviceInfo.getIp() == null) {
                    ElneDorLog.logError(TAG, "onDeviceEchoInactive: cannot get ip, return!");
                    return countActiveDevices();
                }
                ip = normalizeIp(deviceInfo.getIp());
            }

            if (ipActiveState.containsKey(ip)) {
                ipActiveState.put(ip, Boolean.FALSE);
                ipSocketState.put(ip, HnSyncUtil.SocketEvent.SOCKET_DEVICE_ECHO_INACTIVE);
            }

            return countActiveDevices();
        }

        /**
         * Like markEchoInactive but records SOCKET_DEVICE_INACTIVE, so the IP counts as neither
         * active nor echo-inactive.
         */
        synchronized int markDeviceInactive(DeviceInfo deviceInfo) {
            int pid = deviceInfo.getPid();
            String ip = pidToIp.get(pid);

            if (ip == null) {
                ElneDorLog.logError(TAG, "onDeviceInActive: cannot get ip from pid, use ip report!");
                if (deviceInfo.getIp() == null) {
                    ElneDorLog.logError(TAG, "onDeviceInActive: cannot get ip, return!");
                    return countActiveDevices();
                }
                ip = normalizeIp(deviceInfo.getIp());
            }

            if (ipActiveState.containsKey(ip)) {
                ipActiveState.put(ip, Boolean.FALSE);
                ipSocketState.put(ip, HnSyncUtil.SocketEvent.SOCKET_DEVICE_INACTIVE);
            }

            return countActiveDevices();
        }

        // Moves all logged-in devices to the old-password list
        synchronized void refreshLoginMap() {
            // After this, every device that logged in before will match
            // wasConnectedBeforePwdChange until it connects again.
            ElneDorLog.detailLog(TAG, "refreshLoginMap(), size = ", loginCache.size());
            if (loginCache.size() != 0) {
                for (Map.Entry<String, DeviceInfo> entry : loginCache.snapshot().entrySet()) {
                    oldPasswdCache.put(entry.getKey(), entry.getValue());
                }

                // The connected-devices file is deleted rather than rewritten empty, and the
                // merged old-password cache is saved first. Nothing happens when loginCache is
                // already empty.
                loginCache.evictAll();
                saveHistory(oldPasswdDevicesFile, oldPasswdCache);

                File oldDeviceInfoFile = new File(HnSyncUtil.getContext().getFilesDir(), connectedDevicesFile);
                if (oldDeviceInfoFile.exists()) {
                    boolean ret = oldDeviceInfoFile.delete();
                    ElneDorLog.logInfo(TAG, "refreshLoginMap, delete old device info map result: " + ret);
                }
            }
        }
    }

    /**
     * Binder callbacks from the service. Each device callback updates deviceCache when a
     * DeviceInfo is given, takes fresh counts, and posts them to WifiSyncStateMachine under the
     * keys num, active_num and echo_inactive_num with its own message code. A null DeviceInfo
     * still produces a message with unchanged counts. Every callback returns 0.
     */
    private IHnSyncCallback serviceCallback = new IHnSyncCallback.CallbackStub() {
        @Override
        public int onSambaDeviceActive(DeviceInfo deviceInfo) {
            if (deviceInfo != null) {
                ElneDorLog.debugLog(TAG, "native service report samba device onDeviceActive, name = ",
                    Common.toFrontHalfString(deviceInfo.getSpecialIp()), ", pid = ", deviceInfo.getPid());
                deviceCache.markDeviceActive(deviceInfo);
            }
            // Counts are read under a separate lock after the update, so another callback may
            // change them in between.
            DeviceCounts cnt = deviceCache.getCounts();
            ElneDorLog.logInfo(TAG, "onDeviceActive, device num: " + cnt.deviceNum + ", active num: " + cnt.activeNum
                + ", echo inactive num: " + cnt.echoInactiveNum);

            Message msg = Message.obtain();
            msg.what = 26;
            Bundle data = new Bundle();
            data.putInt("num", cnt.deviceNum);
            data.putInt("active_num", cnt.activeNum);
            data.putInt("echo_inactive_num", cnt.echoInactiveNum);

            msg.setData(data);
            WifiSyncStateMachine.peekInstance().sendMessage(msg);
            return 0;
        }

        @Override
        public int onSambaDeviceConnect(DeviceInfo deviceInfo) {
            if (deviceInfo != null) {
                ElneDorLog.debugLog(TAG, "native service report samba device onDeviceConnect, name = ",
                    Common.toFrontHalfString(deviceInfo.getSpecialIp()), ", pid = ", deviceInfo.getPid());
                deviceCache.markDeviceConnected(deviceInfo);
            }
            DeviceCounts cnt = deviceCache.getCounts();
            ElneDorLog.logInfo(TAG, "onDeviceConnect, device num: " + cnt.deviceNum + ", active num: " + cnt.activeNum
                + ", echo inactive num: " + cnt.echoInactiveNum);

            Message msg = Message.obtain();
            msg.what = 12;
            Bundle data = new Bundle();
            data.putInt("num", cnt.deviceNum);
            data.putInt("active_num", cnt.activeNum);
            data.putInt("echo_inactive_num", cnt.echoInactiveNum);

            msg.setData(data);

            // Login is confirmed through HnSyncUtil before the connect message is posted.
            HnSyncUtil.clientConfirmLogin();
            WifiSyncStateMachine.peekInstance().sendMessage(msg);
            return 0;
        }

        @Override
        public int onSambaDeviceConnectFail(DeviceInfo deviceInfo, int failType) {
            ElneDorLog.detailLog(TAG, "onSambaDeviceConnectFail: failType = ", failType);

            String user2 = HnSyncUtil.getUserName();
            // A failType of 4 whose device name equals getUserName() returns without any tip.
            if (failType == 4 && deviceInfo != null && user2.equals(deviceInfo.getName())) {
                return 0;
            }

            boolean done = HnSyncUtil.getOldPwdOrNameLoginConfirmStatus();
            boolean hasConnected = deviceCache.wasConnectedBeforePwdChange(deviceInfo);
            if (!hasConnected || done) {
                return 0;
            }

            // Checking isShown and calling markShown under one lock keeps two failing devices from
            // both starting the activity.
            synchronized (this) {
                if (!PasswordTipsActivity.isShown()) {
                    HnSyncUtil.confirmOldPwdOrNameLogin();
                    PasswordTipsActivity.markShown();

                    Intent intent = new Intent();
                    intent.setClass(HnSyncUtil.getContext(), PasswordTipsActivity.class);
                    // NEW_TASK is needed because the activity is started from a non-activity
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HnSyncUtil.getContext().startActivity(intent);
                }
            }

            return 0;
        }

        @Override
        public int onSambaDeviceDisconnect(DeviceInfo deviceInfo) {
            if (deviceInfo != null) {
                ElneDorLog.debugLog(TAG, "native service report samba device onDeviceDisconnect, name = ",
                    Common.toFrontHalfString(deviceInfo.getSpecialIp()), ", pid = ", deviceInfo.getPid());
                deviceCache.markDeviceDisconnected(deviceInfo);
            }
            DeviceCounts cnt = deviceCache.getCounts();
            ElneDorLog.logInfo(TAG, "onDeviceDisconnect, device num: " + cnt.deviceNum + ", active num: "
                + cnt.activeNum + ", echo inactive num: " + cnt.echoInactiveNum);

            Message msg = Message.obtain();
            msg.what = 13;
            Bundle data = new Bundle();
            data.putInt("num", cnt.deviceNum);
            data.putInt("active_num", cnt.activeNum);
            data.putInt("echo_inactive_num", cnt.echoInactiveNum);

            msg.setData(data);
            WifiSyncStateMachine.peekInstance().sendMessage(msg);
            return 0;
        }

        @Override
        public int onSambaDeviceFileOperation(FileOperationInfo fileOperationInfo) {
            ElneDorLog.debugLog(TAG, "native service report samba device onDeviceFileOperation, optype = ",
                fileOperationInfo.mOpType, ", file_name = ", fileOperationInfo.mPath, ", old_file_name = ",
                fileOperationInfo.mOldPath);

            File fileName = new File(fileOperationInfo.mPath);
            String file = fileName.getName();
            if (file.startsWith("._") || file.endsWith(".tmp") || ".DS_Store".equals(file)) {
                ElneDorLog.debugLog(TAG, "Filter file : ", Common.toFrontHalfString(file));
                return 0;
            }

            int opType = fileOperationInfo.mOpType;
            if (opType == 3) {
                mediaLinkManager.scanPath(fileOperationInfo.mPath, fileOperationInfo.mOldPath);
            } else if (opType == 1 || opType == 4) {
                synchronized (pendingMediaFiles) {
                    // A path whose canonical form cannot be resolved returns 0 and is not queued.
                    String path = FileUtils.getCanonicalPath(fileName);
                    if (path == null) {
                        return 0;
                    }

                    pendingMediaFiles.add(path);
                }

                Message msg = Message.obtain();
                msg.what = 24;
                // Each queued file posts a message delayed by 3000 ms. Once refreshMediaScan has
                // drained the list, the later messages find it empty and return early, so a burst
                // of writes becomes one scan.
                WifiSyncStateMachine.peekInstance().sendMessageDelayedWithMsg(msg, 3000L);
            } else {
                ElneDorLog.logError(TAG, "Wrong file operation");
            }

            return 0;
        }

        @Override
        public int onSambaDeviceInactive(int inactiveType, DeviceInfo deviceInfo) {
            if (deviceInfo != null) {
                ElneDorLog.debugLog(TAG, "native service report samba device onDeviceInactive, name = ",
                    Common.toFrontHalfString(deviceInfo.getSpecialIp()), ", pid = ", deviceInfo.getPid());
                // Type 2 goes to markDeviceInactive and type 1 to markEchoInactive. Any other type
                // only logs, but the counts message is still sent.
                if (inactiveType == 2) {
                    deviceCache.markDeviceInactive(deviceInfo);
                } else if (inactiveType == 1) {
                    deviceCache.markEchoInactive(deviceInfo);
                } else {
                    ElneDorLog.detailLog(TAG, "inactiveType is not COMMON_INACTVE and ECHO_INACTVE");
                }
            }

            DeviceCounts cnt = deviceCache.getCounts();
            ElneDorLog.logInfo(TAG, "onDeviceInactive, device num: " + cnt.deviceNum + ", active num: "
                + cnt.activeNum + ", echo inactive num: " + cnt.echoInactiveNum);

            Message msg = Message.obtain();
            msg.what = 27;
            Bundle data = new Bundle();
            data.putInt("num", cnt.deviceNum);
            data.putInt("active_num", cnt.activeNum);
            data.putInt("echo_inactive_num", cnt.echoInactiveNum);
            msg.setData(data);
            WifiSyncStateMachine.peekInstance().sendMessage(msg);
            return 0;
        }

        @Override
        public int onSambaServerStart(int retCode) {
            ElneDorLog.logInfo(TAG, "native service report samba server start, retCode = " + retCode);

            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("retCode", retCode);
            msg.setData(data);
            msg.what = 3;

            WifiSyncStateMachine.peekInstance().sendMessage(msg);
            return 0;
        }

        @Override
        public int onSambaServerStop(int retCode) {
            ElneDorLog.logInfo(TAG, "native service report samba server stop, retCode = " + retCode);

            // Only a return code of 1 stops the link observer and clears live device state;
            // message code 5 is sent for every code.
            if (retCode == 1) {
                sambaDirectories.stopLinkObserver();
                deviceCache.clearAll();
            }

            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("retCode", retCode);
            msg.setData(data);
            msg.what = 5;

            WifiSyncStateMachine.peekInstance().sendMessage(msg);
            return 0;
        }
    };

    /**
     * Looks up the "hnsync" binder on first use through the reflected static getService, where the
     * receiver argument is ignored. It links to death before registering the callback, so the
     * death of the service is caught from then on.
     */
    private IHnSyncService getHnSyncService() {
        if (this.hnSyncService == null) {
            try {
                this.hnSyncService = IHnSyncService.ServiceStub
                    .asInterface((IBinder) getServiceMethod.invoke(this.serviceManagerClass, "hnsync"));
            } catch (IllegalAccessException | InvocationTargetException exception) {
                ElneDorLog.logWarn(TAG, "Failed to get Samba service");
            }

            if (this.hnSyncService != null) {
                try {
                    ElneDorLog.logInfo(TAG, "mHnSyncService.registerCallback()");
                    this.hnSyncService.asBinder().linkToDeath(this, 0);
                    this.hnSyncService.registerCallback(serviceCallback);
                } catch (RemoteException exception) {
                    ElneDorLog.logWarn(TAG, "Failed to register Samba callback");
                    // Registration failed, so the proxy is dropped and the next call retries the
                    // whole lookup.
                    this.hnSyncService = null;
                }
            } else {
                ElneDorLog.logWarn(TAG, "hnsync service not availabe!");
            }
        }

        return this.hnSyncService;
    }

    /**
     * Every config sent to the service carries the current shared directories.
     */
    private void applyDirectory(SambaConfig sambaConfig) {
        sambaConfig.setDirectory(sambaDirectories.getDirectories());
    }

    /**
     * Returns false only when the service cannot be reached. A RemoteException from the call is
     * logged and the method still returns true.
     */
    private boolean setSambaConfig(SambaConfig sambaConfig) {
        ElneDorLog.logInfo(TAG, "set SambaConfig");

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.logWarn(TAG, "set SambaConfig: no hnsync service");
            return false;
        }

        applyDirectory(sambaConfig);
        try {
            ElneDorLog.detailLog(TAG, "service.setSambaConfig");
            hnSyncService.setSambaConfig(sambaConfig);
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "setSambaConfig failed");
        }

        return true;
    }

    /**
     * Full push used after a credential change. The order is: move logged-in devices to the
     * old-password list, send user info, send the old password if there is one, send config, then
     * clear and re-set soft links. A RemoteException skips the remaining steps but the method
     * still returns true.
     */
    private boolean syncUserInfoAndSambaConfig() {
        ElneDorLog.logInfo(TAG, "sync UserInfo & SambaConfig");

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.logWarn(TAG, "sync UserInfoAndSambaConfig: no hnsync service");
            return false;
        }

        AuthInfo authInfo = HnSyncUtil.getBasicInfo();
        LinkDirectory2 userAccount = HnSyncUtil.getUserInfo();
        String oldPassword = HnSyncUtil.getOldPassword();
        deviceCache.refreshLoginMap();

        try {
            hnSyncService.setUserInfo(new UserInfo(userAccount));
            if (oldPassword != null) {
                hnSyncService.setUserOldPwd(oldPassword);
            }

            SambaConfig sambaConfig = new SambaConfig();
            sambaConfig.setDiscoveryName(authInfo.name);
            sambaConfig.setAuth(authInfo.type);

            applyDirectory(sambaConfig);
            hnSyncService.setSambaConfig(sambaConfig);

            ElneDorLog.detailLog(TAG, "service.updateSoftLink, link size = ", sambaDirectories.getSoftLinks().length);
            // Clearing before setting makes the service's link list match getSoftLinks exactly.
            hnSyncService.clearSoftLinkDirs(sambaDirectories.getSoftLinks());
            hnSyncService.setSoftLinkDirs(sambaDirectories.getSoftLinks());
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "sync UserInfo failed");
        }

        return true;
    }

    @Override
    public void binderDied() {
        ElneDorLog.logWarn(TAG, "hnsyncd died");
        this.hnSyncService = null;
        WifiSyncStateMachine.peekInstance().sendEmptyMessage(11);
        sambaDirectories.stopLinkObserver();
        deviceCache.clearAll();
    }

    void clearDeviceInfo() {
        ElneDorLog.detailLog(TAG, "clear device info");
        deviceCache.clearAll();
    }

    /**
     * Drains the queue filled by onSambaDeviceFileOperation under its lock and passes all paths to
     * MediaScannerConnection.scanFile in one call, with no MIME types and no completion callback.
     */
    void refreshMediaScan() {
        Context context = HnSyncUtil.getContext();
        synchronized (pendingMediaFiles) {
            if (pendingMediaFiles.size() == 0) {
                return;
            }

            ElneDorLog.logInfo(TAG, "refreshUponFileOp, size = " + pendingMediaFiles.size());
            MediaScannerConnection.scanFile(context,
                pendingMediaFiles.toArray(new String[pendingMediaFiles.size()]), null, null);
            pendingMediaFiles.clear();
        }
    }

    /**
     * Builds a config from HnSyncUtil's discovery name and auth type; setSambaConfig then adds the
     * directories and sends it.
     */
    boolean applySambaConfig() {
        SambaConfig sambaConfig = new SambaConfig();
        AuthInfo authInfo = HnSyncUtil.getBasicInfo();

        sambaConfig.setDiscoveryName(authInfo.name);
        sambaConfig.setAuth(authInfo.type);
        return setSambaConfig(sambaConfig);
    }

    /**
     * Like applySambaConfig, but the auth byte comes from the argument, 1 when auth is needed and
     * 0 otherwise.
     */
    boolean setSambaAuth(boolean needAuth) {
        SambaConfig sambaConfig = new SambaConfig();
        sambaConfig.setAuth(needAuth ? (byte) 1 : (byte) 0);

        AuthInfo authInfo = HnSyncUtil.getBasicInfo();
        sambaConfig.setDiscoveryName(authInfo.name);
        return setSambaConfig(sambaConfig);
    }

    /**
     * Moves the logged-in devices to the old-password list before sending the new user info, so
     * their next failed login can show the tips screen. Returns true once the service is reached,
     * even if the call throws.
     */
    boolean setUserInfo(UserInfo userInfo) {
        ElneDorLog.logInfo(TAG, "set UserInfo");

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.logWarn(TAG, "set UserInfo: no hnsync service");
            return false;
        }

        deviceCache.refreshLoginMap();
        try {
            ElneDorLog.detailLog(TAG, "service.setUserInfo");
            hnSyncService.setUserInfo(userInfo);
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "setUserInfo failed");
        }

        return true;
    }

    boolean setUserOldPassword(String oldPassword) {
        ElneDorLog.logInfo(TAG, "set User Old Password");

        // A null password returns false without contacting the service.
        if (oldPassword == null) {
            return false;
        }

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.logWarn(TAG, "set User Old Password: no hnsync service");
            return false;
        }

        try {
            ElneDorLog.detailLog(TAG, "service.setUserOldPwd");
            hnSyncService.setUserOldPwd(oldPassword);
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "setUserOldPwd failed");
        }

        return true;
    }

    /**
     * Asks init to start the daemon through the ctl.start property. The finally block always posts
     * message code 2 after 50 ms, even when the reflective call fails.
     */
    void startHnSyncd() {
        try {
            ElneDorLog.detailLog(TAG, "start hnsyncd");
            setPropertyMethod.invoke(systemPropertiesClass, "ctl.start", "hnsyncd");
        } catch (IllegalAccessException | InvocationTargetException exception) {
            ElneDorLog.logWarn(TAG, "start hnsyncd failed!");
        } finally {
            WifiSyncStateMachine.peekInstance().sendMessageDelayed(2, 50L);
        }
    }

    /**
     * Without a service, it posts message code 2 again after 50 ms and returns. Otherwise it
     * starts the link observer, pushes settings when the debug switch allows, then starts the
     * server.
     */
    void startSambaServer() {
        ElneDorLog.logInfo(TAG, "start Samba Server");

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.detailLog(TAG, "start Samba Server: no hnsync service");
            WifiSyncStateMachine.peekInstance().sendMessageDelayed(2, 50L);
            return;
        }

        sambaDirectories.startLinkObserver();

        boolean shouldSync = true;
        try {
            // The debug.sync_samba_config property defaults to true, and a reflection failure also
            // leaves syncing on.
            Object obj = getBooleanMethod.invoke(systemPropertiesClass, "debug.sync_samba_config", Boolean.TRUE);
            if (obj instanceof Boolean) {
                shouldSync = (Boolean) obj;
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            shouldSync = true;
        }

        if (shouldSync) {
            ElneDorLog.detailLog(TAG, "service.syncUserInfoAndSambaConfig");
            // A pending credential change gets the full user and config push, and the flag is then
            // cleared. Otherwise only soft links and the basic config are refreshed.
            if (HnSyncUtil.getPasswdChanged()) {
                syncUserInfoAndSambaConfig();
                HnSyncUtil.setPasswdChanged(false);
            } else {
                updateSoftLink();
                applySambaConfig();
            }
        }

        try {
            ElneDorLog.detailLog(TAG, "service.startSambaServer");
            hnSyncService.startSambaServer();
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "startSambaServer failed");
        }
    }

    /**
     * Mirror of startHnSyncd through ctl.stop, but it posts no follow-up message.
     */
    void stopHnSyncd() {
        try {
            ElneDorLog.detailLog(TAG, "stop hnsyncd");
            setPropertyMethod.invoke(systemPropertiesClass, "ctl.stop", "hnsyncd");
        } catch (IllegalAccessException | InvocationTargetException exception) {
            ElneDorLog.logWarn(TAG, "stop hnsyncd failed!");
        }
    }

    /**
     * Does nothing beyond logging when the service cannot be reached; daemon and cache state are
     * left unchanged.
     */
    void stopSambaServer() {
        ElneDorLog.logInfo(TAG, "stop Samba Server");

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.logWarn(TAG, "stop Samba Server: no hnsync service");
            return;
        }

        try {
            ElneDorLog.detailLog(TAG, "service.stopSambaServer");
            hnSyncService.stopSambaServer();
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "stopSambaServer failed");
        }
    }

    /**
     * Same clear-then-set soft-link step as syncUserInfoAndSambaConfig. Returns false only when
     * the service cannot be reached.
     */
    boolean updateSoftLink() {
        ElneDorLog.logInfo(TAG, "updateSoftLink");

        IHnSyncService hnSyncService = getHnSyncService();
        if (hnSyncService == null) {
            ElneDorLog.logWarn(TAG, "updateSoftLink: no hnsync service");
            return false;
        }

        try {
            ElneDorLog.detailLog(TAG, "service.updateSoftLink, link size = ", sambaDirectories.getSoftLinks().length);
            hnSyncService.clearSoftLinkDirs(sambaDirectories.getSoftLinks());
            hnSyncService.setSoftLinkDirs(sambaDirectories.getSoftLinks());
        } catch (RemoteException remoteException) {
            ElneDorLog.logError(TAG, "updateSoftLink failed");
        }

        return true;
    }
}
