package com.hihonor.hwddmp.servicebus;

import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SharedMemory;
import android.util.Log;

import channel.ChannelInfo;
import channel.FileChannel;
import channel.IChannelListener;
import channel.NstackxStubChannel;
import channel.ProxyMessage;
import channel.SessionAttribute;
import channel.StubChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor's data-bus system service ("DdmpDataBusService", IDataBus). Session
 * servers register by name; opening a session to a server registered here gives a proxy channel
 * with two ends (one per side, same session key) and tells both servers' listeners on the bus's
 * own thread; a proxy message written on one end arrives at the other end's listener; closing an
 * end tells the other one; a device going offline (deviceOffline) is told to every server; a
 * proxy channel's lease is taken while the channel is open. A session goes to the device on the bus
 * (addDevice) named by its node id; a node the bus doesn't know is offline: the open fails. A device
 * with no folder runs this same app: its sessions reach the servers registered here. One with a
 * folder is reached over an nstackx channel and runs this app's file-circulation servers: it
 * answers a send request as its copy of the app does (confirm, or busy while busy), a cancel with
 * its reply, and keeps the files sent to it (listEntries) in its folder at a link's pace, reporting
 * progress and the end to the sender; a closed channel is told closed. The calls of other
 * channel kinds (files, sheer) fail with -1.
 */
public class DataBusService extends Binder implements IDataBus {
    public static final Class<IDataBus> INTERFACE = IDataBus.class;
    public static final String NAME = "DdmpDataBusService";
    private static final String TAG = "DataBusService";
    private static final String LOCAL_DEVICE = "local";

    private final Map<String, IChannelListener> servers = new ConcurrentHashMap<>();
    private final Map<Long, End> ends = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final Executor thread = task -> post(task, 0);
    private Handler looper;

    private static final class End {
        final IChannelListener listener;
        final long peerId;

        End(IChannelListener listener, long peerId) {
            this.listener = listener;
            this.peerId = peerId;
        }
    }

    /** Another device on the bus: its folder and whether its app is busy. */
    private static final class Device {
        final File folder;
        final boolean busy;

        Device(File folder, boolean busy) {
            this.folder = folder;
            this.busy = busy;
        }
    }

    private static final int BLOCK = 512 * 1024;
    private volatile int linkSpeed = 8 * 1024 * 1024; // bytes a second between devices
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<Long, IChannelListener> toDevices = new ConcurrentHashMap<>();
    private final Map<Long, Device> channelDevices = new ConcurrentHashMap<>();

    /**
     * Hands a task to the bus's own thread, a looper: tasks run in order, a delay on the looper's clock. Once the
     * host quits that looper (it does between tests), a new one takes over.
     */
    private synchronized void post(Runnable task, long delay) {
        if (looper == null || !looper.postDelayed(task, delay)) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.setDaemon(true);
            thread.start();
            looper = new Handler(thread.getLooper());
            looper.postDelayed(task, delay);
        }
    }

    /** The link's speed between devices, in bytes a second (8 MB/s unless set). */
    public void setRate(int bytesPerSecond) {
        linkSpeed = bytesPerSecond;
    }

    /** A device joins the bus under its node id: its folder, or null for one whose servers are those registered here. */
    public void addDevice(String nodeId, File folder, boolean busy) {
        devices.put(nodeId, new Device(folder, busy));
    }

    public DataBusService() {
        attachInterface(this, "com.hihonor.hwddmp.servicebus.IDataBus");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int subscribe(String pkgName, String sessionName, String versionJson, IChannelListener callback) {
        return callback == null ? -1 : 0;
    }

    @Override
    public int registerCallback(String pkgName, String sessionName, IChannelListener callback) {
        if (callback == null) {
            return -1;
        }
        servers.put(sessionName, callback);
        Log.i(TAG, "server " + sessionName + " of " + pkgName);
        return 0;
    }

    @Override
    public int addRecord(String pkgName, String sessionName) {
        return servers.remove(sessionName) == null ? -1 : 0;
    }

    @Override
    public int setTag(long channelId, String extrasJson) {
        return 0;
    }

    @Override
    public long openSession(String selfName, String peerName, String peerDeviceId, String groupId,
            SessionAttribute attributes) {
        IChannelListener self = servers.get(selfName);
        Device device = peerDeviceId == null ? null : devices.get(peerDeviceId);
        if (device == null) {
            Log.w(TAG, "open " + selfName + " -> " + peerDeviceId + ": device not on the bus");
            return -1;
        }
        if (device.folder != null && self != null) {
            return openToDevice(self, selfName, peerName, peerDeviceId, groupId, attributes);
        }
        IChannelListener peer = servers.get(peerName);
        if (self == null || peer == null) {
            Log.w(TAG, "open " + selfName + " -> " + peerName + ": no such server");
            return -1;
        }
        long clientId = nextId.getAndIncrement();
        long serverId = nextId.getAndIncrement();
        ends.put(clientId, new End(self, serverId));
        ends.put(serverId, new End(peer, clientId));
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        StubChannel serverEnd = channel(serverId, true, key, LOCAL_DEVICE, peerName, selfName, groupId);
        StubChannel clientEnd = channel(clientId, false, key, peerDeviceId, selfName, peerName, groupId);
        thread.execute(() -> {
            try {
                peer.openChannel(serverId, serverEnd);
                self.openChannel(clientId, clientEnd);
            } catch (RemoteException e) {
                Log.e(TAG, "openChannel failed", e);
            }
        });
        return clientId;
    }

    private long openToDevice(IChannelListener self, String selfName, String peerName, String nodeId,
            String groupId, SessionAttribute attributes) {
        Device device = devices.get(nodeId);
        long id = nextId.getAndIncrement();
        toDevices.put(id, self);
        channelDevices.put(id, device);
        JSONObject prop = new JSONObject();
        Parcel parcel = Parcel.obtain();
        try {
            prop.put("PEER_DEVICE_ID", nodeId).put("PEER_BUS_NAME", peerName).put("MY_BUS_NAME", selfName)
                    .put("GROUP_ID", groupId == null ? "" : groupId).put("BUS_VERSION", 1).put("ROUTE_TYPE", 2);
            parcel.writeLong(id);
            parcel.writeInt(attributes == null ? 2 : attributes.getSessionId()); // the session's kind
            parcel.writeInt(0);
            parcel.writeByteArray(null);
            parcel.writeString(prop.toString());
            parcel.writeInt(-1);
            parcel.setDataPosition(0);
            NstackxStubChannel end = NstackxStubChannel.CREATOR.createFromParcel(parcel);
            // on a binder thread of its own: an open from within a message callback must not wait on itself
            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    self.attachCallback(id, end);
                } catch (RemoteException e) {
                    Log.e(TAG, "attachCallback failed", e);
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            parcel.recycle();
        }
        Log.i(TAG, "session " + id + " to " + peerName + " on " + nodeId);
        return id;
    }

    private static byte[] data(ProxyMessage message) {
        Parcel parcel = Parcel.obtain();
        try {
            message.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.createByteArray();
        } finally {
            parcel.recycle();
        }
    }

    /** A message to a device: its app's answer to the file-circulation control messages. */
    @Override
    public int writeData(long session, ProxyMessage message) {
        IChannelListener app = toDevices.get(session);
        byte[] data = message == null ? null : data(message);
        if (app == null || data == null || data.length < 8) {
            return -1;
        }
        try {
            JSONObject got = new JSONObject(new String(data, 8, data.length - 8, StandardCharsets.UTF_8));
            int type = got.optInt("msgType");
            int answer = type == 1 ? (channelDevices.get(session).busy ? 10 : 2)
                    : type == 6 ? 7 : type == 8 && got.optInt("code") == -101 ? 9 : 0;
            Log.i(TAG, "device got message " + type + (answer == 0 ? "" : ", answers " + answer));
            if (answer != 0) {
                byte[] body = new JSONObject().put("msgType", answer).put("ver", 1)
                        .put("sessionId", got.optString("sessionId")).toString().getBytes(StandardCharsets.UTF_8);
                byte[] reply = ByteBuffer.allocate(body.length + 8).putShort((short) 1).putShort((short) 1)
                        .putInt(body.length).put(body).array();
                thread.execute(() -> {
                    try {
                        app.writeData(session, 0, reply);
                    } catch (RemoteException e) {
                        Log.e(TAG, "writeData failed", e);
                    }
                });
            }
        } catch (JSONException e) {
            Log.i(TAG, "device got " + data.length + " bytes");
        }
        return 0;
    }

    /**
     * Files sent to a device: copied into its folder a block at a time, each block once the link has carried the
     * last (its pace, on the looper's clock), with progress and the end told to the sender.
     */
    @Override
    public int listEntries(long session, List<String> files, List<String> names) {
        IChannelListener app = toDevices.get(session);
        if (app == null || files == null || names == null || files.size() != names.size()) {
            return -1;
        }
        File folder = channelDevices.get(session).folder;
        long total = files.stream().mapToLong(file -> new File(file).length()).sum();
        thread.execute(new Runnable() {
            private final byte[] block = new byte[BLOCK];
            private long done;
            private long due = SystemClock.uptimeMillis(); // when the link has carried what was written
            private int index;
            private InputStream in;
            private OutputStream out;

            @Override
            public void run() {
                int result = 0;
                try {
                    if (in != null) {
                        app.checkRange(session, done, total); // the block the link carried
                    }
                    for (; index < files.size(); index++, close()) {
                        if (in == null) {
                            File to = new File(folder, names.get(index));
                            to.getParentFile().mkdirs();
                            in = new FileInputStream(files.get(index));
                            out = new FileOutputStream(to);
                        }
                        int n = in.read(block);
                        if (n > 0) {
                            out.write(block, 0, n);
                            done += n;
                            due += n * 1000L / linkSpeed; // the link's pace
                            post(this, due - SystemClock.uptimeMillis());
                            return;
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "file copy failed: " + e);
                    result = -1;
                } catch (RemoteException e) {
                    Log.e(TAG, "progress notice failed", e);
                }
                close();
                try {
                    app.checkPermissions(session, result, names);
                } catch (RemoteException e) {
                    Log.e(TAG, "send-end notice failed", e);
                }
            }

            private void close() {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "file close failed: " + e);
                }
                in = null;
                out = null;
            }
        });
        return 0;
    }

    private static StubChannel channel(long id, boolean serverSide, byte[] key, String peerDevice,
            String myBus, String peerBus, String groupId) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("PEER_DEVICE_ID", peerDevice).put("PEER_BUS_NAME", peerBus)
                    .put("PEER_UID", Process.myUid()).put("PEER_PID", Process.myPid())
                    .put("MY_BUS_NAME", myBus).put("GROUP_ID", groupId == null ? "" : groupId)
                    .put("BUS_VERSION", 1).put("ROUTE_TYPE", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeLong(id);
            parcel.writeInt(serverSide ? 1 : 0);
            parcel.writeByteArray(key);
            parcel.writeString(prop.toString());
            parcel.writeInt(0);
            parcel.writeInt(-1);
            parcel.setDataPosition(0);
            return StubChannel.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public int writeBlock(long channelId, ProxyMessage message, int priority) {
        End end = ends.get(channelId);
        End peer = end == null ? null : ends.get(end.peerId);
        if (peer == null || message == null) {
            return -1;
        }
        Parcel parcel = Parcel.obtain();
        byte[] data;
        try {
            message.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            data = parcel.createByteArray();
        } finally {
            parcel.recycle();
        }
        if (data == null) {
            return -1;
        }
        thread.execute(() -> {
            try {
                peer.listener.sendBytes(end.peerId, data);
            } catch (RemoteException e) {
                Log.e(TAG, "sendBytes failed", e);
            }
        });
        return 0;
    }

    @Override
    public int closeSession(long channelId) {
        End end = ends.remove(channelId);
        if (end == null) {
            return -1;
        }
        End peer = ends.remove(end.peerId);
        if (peer != null) {
            thread.execute(() -> {
                try {
                    peer.listener.getCount(end.peerId);
                } catch (RemoteException e) {
                    Log.e(TAG, "close notice failed", e);
                }
            });
        }
        return 0;
    }

    /** The peer device left the network: every session server is told, as the bus does. */
    public void deviceOffline(String deviceId) {
        for (IChannelListener listener : servers.values()) {
            thread.execute(() -> {
                try {
                    listener.onDeviceOffline(deviceId);
                } catch (RemoteException e) {
                    Log.e(TAG, "offline notice failed", e);
                }
            });
        }
    }

    @Override
    public int batchUpdate(long session, List<String> uris, List<String> names, int count, List<String> status) {
        return -1;
    }

    @Override
    public void cancel(long session) {
    }

    @Override
    public int deleteKey(String pkgName) {
        return 0;
    }

    @Override
    public int exchangeSharedMemory(long session, SharedMemory paths, SharedMemory names, int count) {
        return -1;
    }

    @Override
    public int queryState(long session) {
        return -1;
    }

    @Override
    public int releaseSession(long session) {
        channelDevices.remove(session);
        IChannelListener app = toDevices.remove(session);
        if (app == null) {
            return -1;
        }
        thread.execute(() -> {
            try {
                app.getLinkState(session); // the channel is closed
            } catch (RemoteException e) {
                Log.e(TAG, "close notice failed", e);
            }
        });
        return 0;
    }

    @Override
    public int removeTag(String deviceId) {
        return -1;
    }

    @Override
    public int sendPayload(ChannelInfo info) {
        return -1;
    }

    @Override
    public int sendRequest(FileChannel channel) {
        return -1;
    }

    @Override
    public int setFlags(long session, int minutes) {
        return toDevices.containsKey(session) ? 0 : -1;
    }

    @Override
    public int setOption(String deviceId, String mac, int code) {
        return -1;
    }

    @Override
    public int setPriority(long session, int minutes) {
        return ends.containsKey(session) ? 0 : -1;
    }

    @Override
    public int writeBytes(long session, byte[] data, int flags) {
        return -1;
    }

}
