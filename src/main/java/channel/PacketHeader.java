/*
 * Parses the 16-byte header at the start of a packet into its sequence, type and payload length,
 * and returns null after logging when the input or a field is rejected.
 */
package channel;

import app.util.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Instances come only from parse, because the constructor is private, and have no setters.
 */
class PacketHeader {
    private int sequence;
    private int type;
    private int dataLength;

    private PacketHeader(int sequence, int type, int dataLength) {
        this.sequence = sequence;
        this.type = type;
        this.dataLength = dataLength;
    }

    // Header is 16 little-endian bytes: magic, sequence, type, data length.
    public static PacketHeader parse(byte[] data, int offset, int length) {
        // Rejects null data, a negative offset, fewer than 16 bytes, or a range past the array
        // end; offset + length <= 0 also catches int overflow of the sum. For example, offset 4
        // with length 16 passes on a 20-byte array but fails on a 19-byte one.
        if (data == null || offset < 0 || length < 16 || offset + length <= 0 || offset + length > data.length) {
            LogHelper.logError("Packet", "data=" + data + " offset=" + offset + " length=" + length);
            LogHelper.logError("Packet", "parseHead: invalid parm");
            return null;
        }
        // Only the 16 header bytes from offset are wrapped; the four getInt calls consume exactly
        // those bytes.
        ByteBuffer bb = ByteBuffer.wrap(data, offset, 16);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int magicNumber = bb.getInt();
        // The first int must equal this fixed constant; any other value stops parsing before the
        // remaining fields are read.
        if (magicNumber != -1161889074) {
            LogHelper.logError("Packet", "parseHead: magicNumber=" + magicNumber);
            return null;
        }
        int sequence = bb.getInt();
        int type = bb.getInt();
        int dataLen = bb.getInt();
        // Zero or negative lengths are rejected; positive values are accepted without being
        // compared to the supplied length.
        if (dataLen <= 0) {
            LogHelper.logError("Packet", "parseHead: dataLen=" + dataLen);
            return null;
        }
        return new PacketHeader(sequence, type, dataLen);
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public int getType() {
        return this.type;
    }

    public int getSequence() {
        return this.sequence;
    }
}
