/*
 * Carries data over a socket descriptor received inside a Parcel and registered with the
 * EpollListener singleton. readFromParcel duplicates the descriptor and marks the channel opened;
 * enable then registers it with the listener, sendData writes through the native bridge, and
 * disable or close remove the registration. Three atomic flags hold the state: opened for the life
 * of the descriptor, enabled2 for the registration, and broken, set after a short or failed send.
 */
package channel;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class DirectChannel extends BaseChannel implements Parcelable {
    public static final Creator<DirectChannel> CREATOR = new Creator<DirectChannel>() {
        @Override
        public DirectChannel createFromParcel(Parcel parcel) {
            DirectChannel obj = new DirectChannel();
            obj.readFromParcel(parcel);
            return obj;
        }

        @Override
        public DirectChannel[] newArray(int size) {
            return new DirectChannel[size];
        }
    };
    /**
     * Serializes native writes so concurrent senders cannot interleave bytes on the same
     * descriptor.
     */
    private final ReentrantLock sendLock = new ReentrantLock();
    private ParcelFileDescriptor pfd = null;
    private AtomicBoolean opened = new AtomicBoolean(false);
    private AtomicBoolean enabled2 = new AtomicBoolean(false);
    /**
     * Set to true only through markBroken; nothing in this class clears it.
     */
    private AtomicBoolean broken = new AtomicBoolean(false);
    private DataBuffer dataBuffer = null;

    public void markBroken() {
        this.broken.set(true);
    }

    /**
     * Returns -1 once pfd has been closed, because ParcelFileDescriptor.getFd throws
     * IllegalStateException then.
     */
    private int getFd() {
        try {
            return this.pfd.getFd();
        } catch (IllegalStateException e) {
            Log.e("DirectChannel", "pfd has been closed");
            return -1;
        }
    }

    private boolean isEnabled() {
        return this.enabled2.get();
    }

    /**
     * 获取 channelId, 该接口始终返回 fd.
     */
    @Override
    public long getId() {
        // Yields -1 when the channel is closed or holds no descriptor, otherwise the descriptor
        // number.
        if (!isAlive()) {
            return -1;
        }
        if (this.pfd == null) {
            return -1;
        }
        return getFd();
    }

    @Override
    public boolean isAlive() {
        return this.opened.get();
    }

    @Override
    public int enable() {
        if (!isAlive()) {
            return -1;
        }
        // getAndSet makes a second enable fail with -1 instead of registering the descriptor
        // twice.
        if (this.enabled2.getAndSet(true)) {
            return -1;
        }
        EpollListener.getInstance().addTrigger(getFd(), 2);
        return 0;
    }

    @Override
    public int sendData(byte[] data, int offset, int dataLen, int msgPrio) {
        // Example: a 10-byte array with offset 8 and dataLen 3 is rejected because 8 + 3 exceeds
        // 10.
        if (data == null || data.length == 0 || offset < 0 || offset > data.length || dataLen <= 0 || offset + dataLen > data.length) {
            Log.e("DirectChannel", "send: invalid param");
            return -1;
        }
        if (!isEnabled()) {
            Log.e("DirectChannel", "send: already disabled");
            return -1;
        }
        long result = -1;
        this.sendLock.lock();
        try {
            result = DataBusSessionNative.sendDataNative(getFd(), data, offset, (long) dataLen, 0);
        } finally {
            this.sendLock.unlock();
        }
        // Any result other than the full length, a negative error included, marks the channel
        // broken; the raw result is still returned.
        if (result != dataLen) {
            markBroken();
        }
        return (int) result;
    }

    @Override
    public int close(boolean fromHost) {
        // getAndSet lets only the first close proceed. The epoll trigger is deleted here, as disable
        // no longer acts once opened is false, and before pfd.close because getFd stops returning
        // the descriptor once pfd is closed.
        if (!this.opened.getAndSet(false)) {
            Log.e("DirectChannel", "already closed " + toString());
            return -1;
        }
        if (this.enabled2.getAndSet(false)) {
            EpollListener.getInstance().delTrigger(getFd());
        }
        try {
            this.pfd.close();
        } catch (IOException e) {
            Log.e("DirectChannel", "Failed to close pfd");
        }
        clearPendingPackets();
        clearSessionKey();
        // Only a client-side channel on route type 2, closed by the host, also asks
        // NearbyInterface to close the peer channel by bus name and peer device id.
        if (getRouteType() == 2 && fromHost && !isServerSide()) {
            int ret = NearbyInterface.getInstance().closeChannel(getMyBusName(), getPeerDeviceId(), 2);
            Log.i("DirectChannel", "close: close p2p channel ret=" + ret);
        }
        return 0;
    }

    @Override
    public int disable() {
        if (!isAlive()) {
            return -1;
        }
        // As with enable, a repeated call returns -1, so the trigger is deleted only once.
        if (!this.enabled2.getAndSet(false)) {
            return -1;
        }
        EpollListener.getInstance().delTrigger(getFd());
        return 0;
    }

    @Override
    public int receiveData(SessionImpl session, byte[] data) {
        Log.e("DirectChannel", "onDataAvailable should not be called");
        return -1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Layout: a presence flag and the descriptor, then server side, session key, channel
        // properties, reliability and window; readFromParcel reads in this order.
        if (this.pfd != null) {
            parcel.writeInt(1);
            this.pfd.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(isServerSide() ? 1 : 0);
        parcel.writeByteArray(getSessionKey());
        parcel.writeString(getChannelProp());
        parcel.writeInt(isReliable() ? 1 : 0);
        parcel.writeInt(this.getWindow());
    }

    public void readFromParcel(Parcel parcel) {
        boolean serverSide;
        this.pfd = null;
        try {
            if (parcel.readInt() != 0) {
                // The received descriptor is duplicated and the original closed, so this channel
                // owns a descriptor of its own; opened becomes true only after that succeeds.
                ParcelFileDescriptor readfd = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                this.pfd = readfd.dup();
                Log.v("DirectChannel", "dupfd=" + this.pfd.getFd() + ", closing readfd=" + readfd.getFd());
                readfd.close();
                this.opened.set(true);
            }
        } catch (IllegalStateException | IOException e) {
            Log.e("DirectChannel", "read or dup pfd failed");
        }
        // The remaining fields are read even when the descriptor step failed, keeping the parcel
        // position in step with the writer.
        if (parcel.readInt() != 0) {
            serverSide = true;
        } else {
            serverSide = false;
        }
        byte[] data = parcel.createByteArray();
        String channelProp = parcel.readString();
        int reliable = parcel.readInt();
        int window = parcel.readInt();
        this.setEnabled(serverSide);
        this.setSessionKey(data);
        this.setChannelProp(channelProp);
        this.setAckEnabled((reliable == 0) ? false : true);
        this.setWindow(window);
    }

    @Override
    public int getChannelType() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String peerid = decodeProp(getPeerDeviceId());
        return "[DirectChannel]id=" + getId() + " serverSide=" + isServerSide() + " myBusName=" + getMyBusName() + " busVersion=" + this.getBusVersion() + " groupId=" + this.getGroupId() + " routeType=" + this.getRouteType() + " peerDeviceId=" + peerid;
    }
}
