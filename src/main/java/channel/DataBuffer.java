/*
 * Keeps a little-endian byte array with a count of valid bytes at its front, for data that arrives
 * in pieces. The constructor sizes the array, callers fill getBytes and record the count through
 * setLength, and discardAndResize drops consumed bytes from the front, growing the array when a
 * larger size is asked for.
 */
package channel;

import app.util.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataBuffer {
    private ByteBuffer buffer;
    private int length;
    private int capacity;

    public DataBuffer(int defaultSize) {
        buffer = allocateBuffer(defaultSize);
        if (buffer != null) {
            capacity = buffer.array().length;
        } else {
            capacity = 0;
        }
        length = 0;
    }

    private ByteBuffer allocateBuffer(int defaultSize) {
        // Example: defaultSize 10044 gives dataSize 10000, which rounds through 4096 and 8192 to
        // 16384, plus 44 makes 16428 bytes; a dataSize above 4194304 yields null and a capacity of
        // 0.
        int dataSize = defaultSize - 44;
        if (dataSize > 4194304) {
            LogHelper.logError("DataBuffer", "allcateBuffer: too large bufferSize=" + dataSize);
            return null;
        }
        // smallest power of two from 4096 up that holds the data, plus 44 reserved bytes
        int newSize = 4096;
        while (newSize < dataSize) {
            newSize *= 2;
        }
        newSize += 44;
        ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
        if (newBuffer != null) {
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
            LogHelper.info("DataBuffer", "allocateBuffer: newSize=" + newSize + " real=" + newBuffer.array().length);
        } else {
            LogHelper.logError("DataBuffer", "allocateBuffer: failed, newSize=" + newSize);
        }
        return newBuffer;
    }

    public byte[] getBytes() {
        if (buffer == null) {
            return null;
        }
        return buffer.array();
    }

    public int getCapacity() {
        return capacity;
    }

    public int getLength() {
        return length;
    }

    public int discardAndResize(int count, int defaultSize) {
        if (buffer == null || count < 0 || count > length || defaultSize < 0) {
            LogHelper.logError("DataBuffer", "resize: invalid param");
            return -1;
        }
        // Example: length 100, count 30, capacity 4140 and defaultSize 2000 leave length 70, with
        // bytes 30 to 99 moved in place to 0 to 69. The array is never shrunk here.
        length -= count;
        byte[] newBuffer;
        if (capacity >= defaultSize) {
            if (count != 0 && length != 0) {
                newBuffer = buffer.array();
                System.arraycopy(newBuffer, count, newBuffer, 0, length);
            }
        } else {
            // A larger request gets an array of exactly defaultSize, without the power-of-two
            // rounding, the 44 reserved bytes or the little-endian order that allocateBuffer
            // applies.
            ByteBuffer defaultBuffer = ByteBuffer.allocate(defaultSize);
            if (defaultBuffer == null) {
                LogHelper.logError("DataBuffer", "resize: allocate failed, pktLen=" + defaultSize);
                return -1;
            }
             newBuffer = defaultBuffer.array();
            int bufferLength = newBuffer.length;
            if (length != 0) {
                System.arraycopy(buffer.array(), count, newBuffer, 0, length);
            }
            LogHelper.info("DataBuffer", "resize: size=" + capacity + " to newSize=" + bufferLength);
            buffer = defaultBuffer;
            capacity = bufferLength;
        }
        return 0;
    }

    public void setLength(int length1) {
        length = length1;
    }
}
