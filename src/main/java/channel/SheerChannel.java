/*
 * Implements a channel whose id and bus names arrive through a Parcel and whose traffic goes
 * through the NearbyInterface singleton. A copy read from a parcel is marked connected but not
 * enabled. enable must succeed before sendBytes will send, and close ends both states and asks
 * NearbyInterface to close the channel. Received bytes are handed straight to the session. The
 * Channel methods this type does not support only log an error and return a fixed value.
 */
package channel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;
import app.util.LogHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sheer channel的实现
 */
public class SheerChannel implements Channel, Parcelable {
    private long channelId;
    private String busName;
    private String peerBusName;
    private String deviceId;
    private String groupId;

    /**
     * Set only by readFromParcel and cleared by close; isAlive reports it.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Gates sendBytes; it is not written to the parcel, so every unparcelled copy starts disabled.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Serializes calls into sendSheerMessage for this channel object.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public SheerChannel() {
        channelId = -1;
    }

    @Override
    public int getChannelType() {
        return 2;
    }

    @Override
    public long getId() {
        return channelId;
    }

    @Override
    public boolean isServerSide() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return connected.get();
    }

    /**
     * Fails with -1 when the channel is not connected or is already enabled; getAndSet lets only
     * one of two racing callers succeed.
     */
    @Override
    public int enable() {
        if (!isAlive()) {
            return -1;
        }
        if (enabled.getAndSet(true)) {
            return -1;
        }
        return 0;
    }

    private boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Mirrors enable: it returns -1 unless the channel is connected and currently enabled.
     */
    @Override
    public int disable() {
        if (!isAlive()) {
            return -1;
        }
        if (!enabled.getAndSet(false)) {
            return -1;
        }
        return 0;
    }

    @Override
    public String getPeerDeviceId() {
        return deviceId;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public int sendFile(final List<String> srcFiles, final List<String> sfileNames) {
        LogHelper.logError("SheerChannel", "sendFile should not be called");
        return 0;
    }

    /**
     * Checks run in order: empty payload, disabled channel, missing NearbyInterface. Each returns
     * -1 before the lock is taken, and any nonzero result from sendSheerMessage is logged and
     * reported as -1.
     */
    @Override
    public int sendBytes(final byte[] data) {
        if ((data == null) || (data.length == 0)) {
            LogHelper.logError("SheerChannel", "sendBytes: invalid param");
            return -1;
        }

        if (!isEnabled()) {
            LogHelper.logError("SheerChannel", "sendBytes: already disabled");
            return -1;
        }
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogHelper.logError("SheerChannel", "sendBytes: get serverManager failed");
            return -1;
        }
        lock.lock();
        try {
            int ret = serverManager.sendSheerMessage(channelId, data, 0);
            if (ret == 0) {
                return 0;
            }
            LogHelper.logError("SheerChannel", "sendBytes: sendMessage failed, ret=" + ret);
        } finally {
            lock.unlock();
        }
        return -1;
    }

    /**
     * connected is cleared first, so a second close returns -1 even if this one later fails.
     * channelId is reset to -1 only when closeSheerChannel returns 0, and the closeConnection
     * argument is not consulted.
     */
    @Override
    public int close(final boolean closeConnection) {
        if (!connected.getAndSet(false)) {
            LogHelper.logError("SheerChannel", "already closed " + this.toString());
            return -1;
        }
        enabled.set(false);
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogHelper.logError("SheerChannel", "send: get serverManager failed");
            return -1;
        }
        int ret = serverManager.closeSheerChannel(channelId);
        if (ret != 0) {
            LogHelper.logError("SheerChannel", "send: sendSheerMessage failed, ret=" + ret);
            return -1;
        }
        channelId = -1;
        return 0;
    }

    /**
     * Always returns 0; content goes to the session unchanged.
     */
    @Override
    public int receiveData(final SessionImpl session, final byte[] content) {
        session.onBytesReceived(content);
        return 0;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName;
    }

    @Override
    public String getMyBusName() {
        return busName;
    }

    @Override
    public int getRouteType() {
        LogHelper.logError("SheerChannel", "getRouteType should not be called");
        return 0;
    }

    @Override
    public String toString() {
        return "[SheerChannel]id=" + getId();
    }

    @Override
    public void setContext(Context context) {
        LogHelper.logError("SheerChannel", "setContext should not be called");
    }

    //Parcelable Interface Implement begin
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the five values in the order writeToParcel writes them, then marks the channel
     * connected, which is what lets enable succeed.
     */
    public void readFromParcel(final Parcel source) {
        if (source == null) {
            return;
        }
        channelId = source.readLong();
        busName = source.readString();
        peerBusName = source.readString();
        deviceId = source.readString();
        groupId = source.readString();
        connected.set(true);
    }

    public static final Parcelable.Creator<SheerChannel> CREATOR =
            new Parcelable.Creator<SheerChannel>() {

                @Override
                public SheerChannel createFromParcel(Parcel source) {
                    SheerChannel channel = new SheerChannel();
                    channel.readFromParcel(source);
                    return channel;
                }

                @Override
                public SheerChannel[] newArray(int size) {
                    return new SheerChannel[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Only the id and the four strings are written; connection and enable state are not
        // carried.
        dest.writeLong(channelId);
        dest.writeString(busName);
        dest.writeString(peerBusName);
        dest.writeString(deviceId);
        dest.writeString(groupId);
    }
    //Parcelable Interface Implement end
}
