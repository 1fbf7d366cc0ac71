/*
 * Provides static helpers for building channel ids and for converting ints between byte arrays and
 * byte orders. initBaseId must run before nextChannelId: until then baseId is -1 and every id
 * comes out as -1.
 */
package channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * channel 工具类
 */
public class ChannelUtils {
    private static final AtomicInteger counter;
    private static long baseId;

    static {
        counter = new AtomicInteger(0);
        baseId = -1;
    }

    /**
     * Packs the process id into bits 32 to 63 and the low 16 bits of the current time in
     * milliseconds into bits 16 to 31, leaving the low 16 bits free for the counter.
     */
    public static void initBaseId() {
        int pid = android.os.Process.myPid();
        long base = (pid & 0xFFFFFFFFL) << 16;
        long time = System.currentTimeMillis() & 0xFFFF;
        baseId = (base | time) << 16;
    }

    /**
     * Only the low 16 bits of the counter are used, so ids repeat after 65536 calls; for example a
     * counter value of 0x10005 contributes 0x0005.
     */
    public static long nextChannelId() {
        int increased = counter.getAndIncrement();
        return baseId | (increased & 0x0000FFFF);
    }

    public static byte[] toBigEndianBytes(final int integer) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; ++i) {
            int offset = (bytes.length - 1 - i) * 8;
            bytes[i] = (byte)((integer >> offset) & 255);
        }
        return bytes;
    }

    /**
     * Reverses the byte order: the int is written big-endian and read back little-endian, so
     * 0x01020304 becomes 0x04030201.
     */
    public static int toLittleEndianInt(final int integer) {
        byte[] bytes = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.putInt(integer);
        ((Buffer) bb).rewind();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * byte[]转换为int
     * @param b the byte array
     * @return int
     */
    public static int readIntBigEndian(final byte[] b) {
        int ans = 0;
        for (int i = 0; i < 4; ++i) {
            ans <<= 8;
            ans |= (b[i] & 255);
        }
        return ans;
    }

    public static void writeIntBigEndian(final int integer, byte[] bytes) {
        for (int i = 0; i < 4; ++i) {
            int offset = (3 - i) * 8;
            bytes[i] = (byte)((integer >> offset) & 255);
        }
    }

    public static int[] splitLong(final long longValue) {
        int[] ans = new int[2];
        ans[0] = (int)(longValue >>> 32);
        ans[1] = (int)longValue;
        return ans;
    }

    public static void copyBytes(Object src, int srcOffset, Object dest, int offset, int size) {
        System.arraycopy(src, srcOffset, dest, offset, size);
    }
}
