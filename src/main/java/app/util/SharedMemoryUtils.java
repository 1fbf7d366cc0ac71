/*
 * Packs a list of strings into an Android SharedMemory region and unpacks such a region back into
 * a list. createSharedMemory sizes the region exactly to the encoded strings and hands the open
 * region to the caller. readStrings expects that same layout and closes the region when it
 * finishes, so a region can be read only once through it.
 */
package app.util;

import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class SharedMemoryUtils {
    // Each string is stored as a little-endian length prefix followed by its UTF-8 bytes.
    public static SharedMemory createSharedMemory(String name, List<String> list) {
        if (list == null || list.isEmpty()) {
            Log.e("ShareMemoryUtils", "writeData is null.");
            return null;
        }
        SharedMemory sharedMemory = null;
        try {
            // The size is the sum of encodedLength over all items. For example, ["ab", "é"] needs
            // (2+4)+(2+4) = 12 bytes, because é is two UTF-8 bytes, so the writes below fill the
            // region exactly.
            sharedMemory = SharedMemory.create(name, list.stream().mapToInt(item -> encodedLength(item)).sum());
            ByteBuffer buffer = sharedMemory.mapReadWrite();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (String item : list) {
                byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
                buffer.putInt(bytes.length);
                buffer.put(bytes);
            }
            // Only the mapping is released here; the region itself stays open for the caller.
            SharedMemory.unmap(buffer);
            return sharedMemory;
        } catch (BufferOverflowException | ErrnoException e) {
            Log.e("ShareMemoryUtils", "Exception catch:" + e.getMessage());
            if (sharedMemory != null) {
                sharedMemory.close();
            }
            return null;
        }
    }

    private static int encodedLength(String item) {
        return item.getBytes(StandardCharsets.UTF_8).length + 4;
    }

    public static List<String> readStrings(SharedMemory sharedMemory) {
        if (sharedMemory == null) {
            Log.e("ShareMemoryUtils", "readIndexDataList failed: sharedMemory is null");
            return null;
        }
        List<String> linkedList = new LinkedList<>();
        try {
            ByteBuffer buffer = sharedMemory.mapReadOnly();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Reads length-prefix-then-bytes pairs until the mapping is exhausted. If mapping
            // fails, an empty list is returned rather than null.
            while (buffer.hasRemaining()) {
                byte[] bytes = new byte[buffer.getInt()];
                buffer.get(bytes);
                linkedList.add(new String(bytes, StandardCharsets.UTF_8));
            }
            SharedMemory.unmap(buffer);
        } catch (ErrnoException e) {
            Log.e("ShareMemoryUtils", "Exception catch:" + e.getMessage());
        } finally {
            // This runs on success and on failure alike, so the caller must not use the region
            // afterwards.
            sharedMemory.close();
        }
        return linkedList;
    }
}
