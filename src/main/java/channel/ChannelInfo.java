/*
 * Holds status, session id, priority, timestamp and size for a channel and carries them across a
 * Parcel. CREATOR builds an empty instance and fills it through readFromParcel, so the read order
 * there must match writeToParcel field for field.
 */
package channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfo implements Parcelable {
    /**
     * Not written to the Parcel, so it is 1 on the receiving side as well.
     */
    public final int version = 1;
    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel parcel) {
            ChannelInfo obj = new ChannelInfo();
            obj.readFromParcel(parcel);
            return obj;
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
    private int status = 0;
    private long sessionId = 0;
    private int priority = 0;
    private long timestamp = 0;
    private long size = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSize(long dataSize) {
        size = dataSize;
    }

    public void setTimestamp(long millis) {
        timestamp = millis;
    }

    public void setSessionId(long id) {
        sessionId = id;
    }

    public void setStatus(int st) {
        status = st;
    }

    public void setPriority(int pri) {
        priority = pri;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (parcel == null) {
            return;
        }
        // Layout is int, long, int, long, long; a null parcel writes nothing.
        parcel.writeInt(status);
        parcel.writeLong(sessionId);
        parcel.writeInt(priority);
        parcel.writeLong(timestamp);
        parcel.writeLong(size);
    }

    public void readFromParcel(Parcel parcel) {
        if (parcel == null) {
            return;
        }
        // Reads in the same order as writeToParcel; changing either order alone would misassign
        // every field.
        status = parcel.readInt();
        sessionId = parcel.readLong();
        priority = parcel.readInt();
        timestamp = parcel.readLong();
        size = parcel.readLong();
    }
}
