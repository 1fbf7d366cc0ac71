/*
 * Carries a byte payload plus timestamp, flags, extra bytes, sequence numbers and a target id
 * across an Android Parcel. Senders can point offset and length at a window of a larger array.
 * Only that window is written, and the reading side rebuilds it as a fresh array starting at
 * offset 0.
 */
package channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ProxyMessage implements Parcelable {
    private long targetId;
    private byte[] data = null;
    private int offset = 0;
    private int length = 0;
    /**
     * Defaults to the creation time; a message read from a parcel takes the sender's value
     * instead.
     */
    private long timestamp = System.currentTimeMillis();
    private int flags;
    private byte[] extra;
    private long sequence;
    private long ackSequence;

    public ProxyMessage() {

    }

    public long getTargetId() {
        return this.targetId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    public void readFromParcel(Parcel source) {
        if (source == null) {
            return;
        }
        data = source.createByteArray();
        offset = 0;
        if (data != null) {
            length = data.length;
        }
        timestamp = source.readLong();
        flags = source.readInt();
        extra = source.createByteArray();
        sequence = source.readLong();
        ackSequence = source.readLong();
        targetId = source.readLong();
    }

    /**
     * Each message is built empty and then filled by readFromParcel, so the parcel layout lives
     * only in readFromParcel and writeToParcel.
     */
    public static final Parcelable.Creator<ProxyMessage> CREATOR =
            new Parcelable.Creator<ProxyMessage>() {

                @Override
                public ProxyMessage createFromParcel(Parcel source) {
                    ProxyMessage message = new ProxyMessage();
                    message.readFromParcel(source);
                    return message;
                }

                @Override
                public ProxyMessage[] newArray(int size) {
                    return new ProxyMessage[size];
                }
            };

    public void setData(final byte[] data) {
        this.data = data;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    /**
     * Null or empty arrays are ignored, leaving any previous extra in place.
     */
    public void setExtra(final byte[] extra) {
        if (extra != null && extra.length > 0) {
            this.extra = extra;
        }
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Writes only data[offset, offset + length), so offset and length must lie inside data.
        dest.writeByteArray(data, offset, length);
        dest.writeLong(timestamp);
        dest.writeInt(this.flags);
        dest.writeByteArray(this.extra);
        dest.writeLong(sequence);
        dest.writeLong(ackSequence);
        dest.writeLong(this.targetId);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
