package com.hihonor.hwddmp.servicebus;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.util.Log;

import channel.ChannelInfo;
import channel.FileChannel;
import channel.IChannelListener;
import channel.ProxyMessage;
import channel.SessionAttribute;
import channel.StubChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor's data-bus system service ("DdmpDataBusService", IDataBus). Session
 * servers register by name; opening a session to a server registered here gives a proxy channel
 * with two ends (one per side, same session key) and tells both servers' listeners on the bus's
 * own thread; a proxy message written on one end arrives at the other end's listener; closing an
 * end tells the other one; a device going offline (deviceOffline) is told to every server; a
 * proxy channel's lease is taken while the channel is open. The peer is this same device. The
 * calls of other channel kinds (nstackx, files, sheer) fail with -1.
 */
public class DataBusService extends Binder implements IDataBus {
    public static final Class<IDataBus> INTERFACE = IDataBus.class;
    public static final String NAME = "DdmpDataBusService";
    private static final String TAG = "DataBusService";
    private static final String LOCAL_DEVICE = "local";

    private final Map<String, IChannelListener> servers = new ConcurrentHashMap<>();
    private final Map<Long, End> ends = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    private static final class End {
        final IChannelListener listener;
        final long peerId;

        End(IChannelListener listener, long peerId) {
            this.listener = listener;
            this.peerId = peerId;
        }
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
    public int listEntries(long session, List<String> files, List<String> names) {
        return -1;
    }

    @Override
    public int queryState(long session) {
        return -1;
    }

    @Override
    public int releaseSession(long session) {
        return -1;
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
        return -1;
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

    @Override
    public int writeData(long session, ProxyMessage message) {
        return -1;
    }
}
