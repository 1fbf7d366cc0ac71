/*
 * Holds a response byte array and opens its condition variable once setData has stored the array.
 */
package channel;

import android.os.ConditionVariable;

public class PendingPacket {
    public byte[] data;
    private ConditionVariable condition = new ConditionVariable();

    public void setData(byte[] responseData) {
        this.data = responseData;
        this.condition.open();
    }
}
