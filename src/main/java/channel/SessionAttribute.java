/*
 * Carries a session's settings between processes as a Parcelable. These are an id, up to 64
 * integer-array attributes keyed by type, a closed flag, timeout, retry count, mode, a value set
 * through setPriority, a name and two booleans. writeToParcel and the private Parcel constructor
 * must stay in step field by field, since the constructor reads by position in the same order.
 * Only fields written by writeToParcel reach the rebuilt copy.
 */
package channel;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.LogHelper;

import org.json.JSONObject;

public class SessionAttribute implements Parcelable {
    /**
     * Used by the Parcel framework to rebuild instances; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SessionAttribute> CREATOR = new Parcelable.Creator<SessionAttribute>() {

        @Override // android.os.Parcelable.Creator
        public SessionAttribute createFromParcel(Parcel in) {
            return new SessionAttribute(in);
        }

        @Override // android.os.Parcelable.Creator
        public SessionAttribute[] newArray(int size) {
            return new SessionAttribute[size];
        }
    };
    private ParcelFileDescriptor fd;
    private int id;
    private int mode;
    private String name;
    private int rs;
    private int sequence;
    private int timeout;
    /**
     * ConcurrentHashMap permits get and put from several threads without outside locking; it
     * rejects null keys and values.
     */
    private ConcurrentHashMap<Integer, Integer[]> attributes = null;
    private boolean closed = false;
    private boolean enabled = false;
    private boolean reservedFlag = false;
    private boolean spareFlag = false;
    private JSONObject event = null;
    private boolean flags = false;

    public SessionAttribute(int id) {
        this(id, false);
    }

    public SessionAttribute(int id, boolean closed) {
        this.id = id;
        this.closed = closed;
        this.name = "";
        this.attributes = new ConcurrentHashMap<>();
        this.event = new JSONObject();
    }

    /**
     * Unboxes the stored array into a new int[], so callers can change the result without touching
     * the map; a missing entry and an empty entry both give null.
     */
    public int[] getAttribute(int type) {
        Integer[] attr = this.attributes.get(Integer.valueOf(type));
        if (attr == null || attr.length == 0) {
            return null;
        }
        int[] ret = new int[attr.length];
        for (int i = 0; i < attr.length; i++) {
            ret[i] = attr[i].intValue();
        }
        return ret;
    }

    public void setAttribute(int type, int[] attr) {
        if (attr != null) {
            // Once 64 types are stored, every further call is logged and dropped, even one that
            // would replace an existing type; a null attr is ignored without logging.
            if (this.attributes.size() >= 64) {
                LogHelper.logError("SessionAttribute", "setAttribute error");
                return;
            }
            // Values are copied into a new boxed array, so later changes to the caller's int[] do
            // not alter the stored entry.
            Integer[] value = new Integer[attr.length];
            for (int i = 0; i < attr.length; i++) {
                value[i] = Integer.valueOf(attr[i]);
            }
            this.attributes.put(Integer.valueOf(type), value);
        }
    }

    public void setTimeout(int val) {
        this.timeout = val;
    }

    public void setPriority(int val) {
        // Stored in sequence, which writeToParcel sends as the fifth int after the attribute
        // entries.
        this.sequence = val;
    }

    public int getSessionId() {
        return this.id;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setClosed(boolean data) {
        this.closed = data;
    }

    public void setEnabled(boolean data) {
        this.enabled = data;
    }

    public void setRetryCount(int val) {
        this.rs = val;
    }

    public void setMode(int data) {
        this.mode = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileDescriptor(ParcelFileDescriptor value) {
        this.fd = value;
    }

    public String getExtrasJson() {
        return this.event.toString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags2) {
        dest.writeInt(this.id);
        // The count goes before the entries so the reader knows how many key and array pairs
        // follow; two types produce 2, key, array, key, array.
        dest.writeInt(this.attributes.size());
        for (Map.Entry<Integer, Integer[]> entry : this.attributes.entrySet()) {
            dest.writeInt(entry.getKey().intValue());
            Integer[] value = entry.getValue();
            int[] valueArray = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                valueArray[i] = value[i].intValue();
            }
            // writeIntArray puts the length before the values, matching createIntArray on the read
            // side.
            dest.writeIntArray(valueArray);
        }
        // closed is sent as an int while enabled and flags use writeBoolean; the reader mirrors
        // each choice.
        dest.writeInt(isClosed() ? 1 : 0);
        dest.writeInt(this.timeout);
        dest.writeInt(this.rs);
        dest.writeInt(this.mode);
        dest.writeInt(this.sequence);
        dest.writeString(this.name);
        dest.writeBoolean(this.enabled);
        dest.writeBoolean(this.flags);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    private SessionAttribute(Parcel in) {
        this.sequence = 0;
        this.enabled = false;
        this.name = "";
        this.flags = false;
        this.id = in.readInt();
        int size = in.readInt();
        this.attributes = new ConcurrentHashMap<>();
        // Only counts from 1 to 64 are read; for any other count, no entries are consumed.
        if (size > 0 && size <= 64) {
            LogHelper.info("SessionAttribute", "SessionAttribute: size = " + size);
            // Each entry is a key int followed by an int array.
            for (int i = 0; i < size; i++) {
                int key = in.readInt();
                int[] valueArray = in.createIntArray();
                // createIntArray gives null for a -1 length; that entry is consumed but not
                // stored.
                if (valueArray != null) {
                    Integer[] value = new Integer[valueArray.length];
                    for (int j = 0; j < valueArray.length; j++) {
                        value[j] = Integer.valueOf(valueArray[j]);
                    }
                    this.attributes.put(Integer.valueOf(key), value);
                }
            }
        }
        // These reads follow writeToParcel's order: closed, timeout, retry count, mode, the
        // setPriority value, name, enabled, then flags.
        setClosed(in.readInt() != 0);
        setTimeout(in.readInt());
        setRetryCount(in.readInt());
        setMode(in.readInt());
        setPriority(in.readInt());
        // readString can give null, so name may be null on a rebuilt object even though the public
        // constructors start it as an empty string.
        setName(in.readString());
        setEnabled(in.readBoolean());
        this.flags = in.readBoolean();
    }
}
