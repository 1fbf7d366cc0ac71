/*
 * Maps a SharedMemory region read-only as a little-endian ByteBuffer, and closes regions; both
 * helpers return early on null.
 */
package channel;

import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SharedMemoryHelper {
    private static final String TAG = "SharedMemoryHelper";

    public static ByteBuffer readBuffer(SharedMemory sharedMemory) throws ErrnoException {
        if (sharedMemory == null) {
            Log.e(TAG, "readIndexDataList failed: sharedMemory is null");
            return null;
        }
        // An ErrnoException from mapReadOnly reaches the caller; writes through the returned
        // buffer throw ReadOnlyBufferException.
        ByteBuffer buffer = sharedMemory.mapReadOnly();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    public static void releaseSharedMemory(SharedMemory sharedMemory) {
        if (sharedMemory == null) {
            return;
        }
        sharedMemory.close();
    }
}
