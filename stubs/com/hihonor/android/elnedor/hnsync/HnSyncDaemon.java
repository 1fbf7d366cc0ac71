package com.hihonor.android.elnedor.hnsync;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's Samba daemon (hnsyncd), the "hnsync" system service. It keeps what the app
 * pushes (share name, whether a login is needed, shared folders, user and password, old password, soft
 * links) and serves only while started. A computer (login/logout/writeFile, called by the host or a
 * test) is let in when the server runs and, with login required, its user and password match; the
 * daemon then reports to the app's callbacks as the real one does.
 */
public class HnSyncDaemon extends IHnSyncService.ServiceStub {
    private static final String TAG = "hnsyncd";

    private final List<IHnSyncCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, DeviceInfo> sessions = new ConcurrentHashMap<>();
    private final List<LinkDirectory> links = new ArrayList<>();
    private String discoveryName;
    private byte auth;
    private Directory[] dirs = new Directory[0];
    private String userName;
    private String password;
    private String oldPassword;
    private boolean running;
    private int nextPid = 1000;

    @Override
    public void registerCallback(IHnSyncCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized void setSambaConfig(SambaConfig config) {
        // Read as the daemon reads it: from the parcel the app writes.
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        discoveryName = parcel.readString();
        auth = parcel.readByte();
        Directory[] read = parcel.createTypedArray(Directory.CREATOR);
        dirs = read == null ? new Directory[0] : read;
        parcel.recycle();
        Log.i(TAG, "config: name=" + discoveryName + ", auth=" + auth + ", shares=" + shares());
    }

    @Override
    public synchronized void setUserInfo(UserInfo userInfo) {
        userName = userInfo.getUserName();
        password = userInfo.getPassWord();
        Log.i(TAG, "user: " + userName);
    }

    @Override
    public synchronized void setUserOldPwd(String oldPwd) {
        oldPassword = oldPwd;
    }

    @Override
    public synchronized void clearSoftLinkDirs(LinkDirectory[] dirsToClear) {
        for (LinkDirectory link : dirsToClear) {
            links.removeIf(old -> old.getLinkName() != null && old.getLinkName().equals(link.getLinkName()));
        }
    }

    @Override
    public synchronized void setSoftLinkDirs(LinkDirectory[] dirsToSet) {
        links.addAll(Arrays.asList(dirsToSet));
    }

    @Override
    public void startSambaServer() {
        int ret;
        synchronized (this) {
            // Nothing can be served without a name to be found by, nor a login to check.
            running = discoveryName != null && (auth == 0 || userName != null);
            ret = running ? 1 : 0;
        }
        Log.i(TAG, "start: " + (ret == 1 ? "serving \\\\" + discoveryName : "no configuration"));
        for (IHnSyncCallback callback : callbacks) {
            callback.onSambaServerStart(ret);
        }
    }

    @Override
    public void stopSambaServer() {
        synchronized (this) {
            running = false;
            sessions.clear();
        }
        Log.i(TAG, "stop");
        for (IHnSyncCallback callback : callbacks) {
            callback.onSambaServerStop(1);
        }
    }

    /** A computer logs in; answers its session, or null when it is turned away. */
    public DeviceInfo login(String mac, String ip, String user, String pwd) {
        DeviceInfo device;
        boolean accepted;
        synchronized (this) {
            if (!running) {
                return null;
            }
            device = new DeviceInfo(mac, ip, user, nextPid++);
            accepted = auth == 0 || (user.equals(userName) && pwd.equals(password));
            if (accepted) {
                sessions.put(device.getPid(), device);
            }
        }
        Log.i(TAG, "login " + user + "@" + ip + (accepted ? " ok" : " refused"));
        for (IHnSyncCallback callback : callbacks) {
            if (accepted) {
                callback.onSambaDeviceConnect(device);
            } else {
                // 1: wrong user or password
                callback.onSambaDeviceConnectFail(device, 1);
            }
        }
        return accepted ? device : null;
    }

    public void logout(DeviceInfo device) {
        if (sessions.remove(device.getPid()) == null) {
            return;
        }
        for (IHnSyncCallback callback : callbacks) {
            callback.onSambaDeviceDisconnect(device);
        }
    }

    /** The computer's session goes idle (type 2) or stops answering echoes (type 1), or is active again. */
    public void idle(DeviceInfo device, int inactiveType) {
        for (IHnSyncCallback callback : callbacks) {
            callback.onSambaDeviceInactive(inactiveType, device);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized String getDiscoveryName() {
        return discoveryName;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized String getOldPassword() {
        return oldPassword;
    }

    /** The shared folders as name=path, then the soft links. */
    public synchronized String shares() {
        StringBuilder text = new StringBuilder();
        for (Directory dir : dirs) {
            text.append(dir.mName).append('=').append(dir.mPath).append(' ');
        }
        for (LinkDirectory link : links) {
            text.append(link.getLinkName()).append("->").append(link.getSourceDir()).append(' ');
        }
        return text.toString().trim();
    }
}
