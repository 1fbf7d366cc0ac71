/*
 * Decodes big-endian int and short values from the front of byte arrays and copies index ranges
 * out of arrays, with the decoders returning -1 for null or short input.
 */
package app.elnedor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {
  public static int bytesToInt(final byte[] bytes) {
    if (bytes == null || bytes.length == 0 || bytes.length < ByteUtils.INT_LEN) {
      return -1;
    }
    // Only the first four bytes are read; for example {0, 0, 1, 2, 9} yields 258.
    return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
  }

  public static short bytesToShort(final byte[] bytes) {
    if (bytes == null || bytes.length == 0 || bytes.length < ByteUtils.SHORT_LEN) {
      return -1;
    }
    return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
  }

  public static byte[] subBytes(final byte[] src, final int pos) {
    return subBytes(src, 0, pos);
  }

  public static byte[] subBytes(final byte[] src, final int begin, final int pos) {
    // Copies from begin inclusive to pos exclusive, so begin 1 and pos 3 over {a, b, c, d} give
    // {b, c}.
    final byte[] des = new byte[pos - begin];
    System.arraycopy(src, begin, des, 0, pos - begin);
    return des;
  }

  private static final int INT_LEN = 4;
  private static final int SHORT_LEN = 2;
}
