/*
 * Sends and receives data through NearbyInterface proxy messages in two modes chosen by
 * isPriority(). In priority mode sendData cuts each payload into slices of at most 16336 bytes,
 * each led by a 16-byte little-endian header of index, count, sequence and padding, and
 * receiveData rebuilds them per index with a SliceAssembler before calling processData. Otherwise
 * plain chunks are sent, and the receiver treats incoming arrays as a stream of 16-byte-headed
 * packets, keeping an unfinished packet in a DataBuffer until later calls complete it. Reading
 * from a Parcel restores state and marks the channel connected.
 */
package channel;

import android.os.Parcel;
import android.os.Parcelable;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;
import app.util.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stub channel的实现，支持优先级切片发送和无优先级合包处理
 */
public class StubChannel extends BaseChannel implements Parcelable {
    private long channelId;
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Serializes noPrioritySend calls so the chunks of one payload are not interleaved with
     * another's.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * One assembler per slice index 0 to 5. The index comes from the sender's slice header, so
     * slices of each priority are rebuilt independently.
     */
    private SliceAssembler[] sliceAssemblers = new SliceAssembler[6];
    /**
     * Per-index send locks, so the slices of one priority-mode payload leave in order and do not
     * mix with another send at the same priority.
     */
    private final ReentrantLock[] sliceLocks = new ReentrantLock[6];

    /**
     * Holds the bytes of a no-priority packet that has not fully arrived; it is created lazily by
     * ensureBufferCapacity and emptied once the packet is processed.
     */
    private DataBuffer buffer;

    public StubChannel() {
        channelId = -1;
        for (int i = 0; i < 6; i++) {
            this.sliceLocks[i] = new ReentrantLock();
            this.sliceAssemblers[i] = new SliceAssembler();
        }
    }

    /**
     * Priorities 1, 2, 8, 16 and 32 map to indexes 0, 1, 3, 4 and 5, and any other value, such as
     * 4, falls to index 2.
     */
    private int getSliceLockIndex(final int priority) {
        switch (priority) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            default:
                return 2;
        }
    }

    /**
     * Rebuilds one sliced payload from slices that must arrive in sequence order; any gap or
     * mismatch drops the partial payload.
     */
    private class SliceAssembler {
        /**
         * Holds the slice count of the payload being assembled, not a sequence number.
         */
        private int sliceSeq;
        /**
         * Number of slices stored so far, which is also the sequence the next slice must carry.
         */
        private int receivedCount;
        /**
         * Payload bytes stored so far, excluding each slice's 16-byte header.
         */
        private int totalLength;
        private List<byte[]> slices;

        public SliceAssembler() {
            this.sliceSeq = 0;
            this.receivedCount = 0;
            this.totalLength = 0;
            this.slices = new ArrayList<byte[]>();
        }

        private void reset() {
            this.slices.clear();
            this.sliceSeq = 0;
            this.receivedCount = 0;
            this.totalLength = 0;
        }

        /**
         * Sequence 0 always starts a new payload, discarding any incomplete one with a log line.
         * The whole slice is stored with its header, while totalLength counts only the bytes after
         * it.
         */
        private int firstSliceProcess(final byte[] data, final int count, int sequence) {
            if (this.receivedCount > 0) {
                LogHelper.logError("StubChannel", "firstSliceProcess: uncomplete slices dropped");
            }
            reset();
            this.sliceSeq = count;
            this.receivedCount = 1;
            this.totalLength = data.length - 16;
            this.slices.add(data);
            return 0;
        }

        /**
         * Accepts the final slice only if its count matches and it carries the next expected
         * sequence; for count 3, sequences 0 and 1 must already be stored. It strips each slice
         * header while joining, resets the assembler, parses a packet header at 0 and delivers
         * data from offset 16.
         */
        private int lastSliceProcess(SessionImpl session, final byte[] data, final int count, final int sequence) {
            if ((count != this.sliceSeq) || (sequence != this.receivedCount)) {
                LogHelper.logError("StubChannel", "lastSliceProcess: unmatched last slice received");
                reset();
                return -1;
            }
            int dataLength = this.totalLength + data.length - 16;
            slices.add(data);
            byte[] buf = new byte[dataLength];
            int offset = 0;
            for (byte[] slice : slices) {
                if (offset + slice.length - 16 > dataLength) {
                    LogHelper.logError("StubChannel", "lastSliceProcess: data length error");
                    reset();
                    return -1;
                }
                ChannelUtils.copyBytes(slice, 16, buf, offset, slice.length - 16);
                offset += slice.length - 16;
            }
            reset();
            PacketHeader head = PacketHeader.parse(buf, 0, dataLength);
            if (head == null) {
                LogHelper.logError("StubChannel", "lastSliceProcess: parseHead failed");
                return -1;
            }
            if (processData(session, buf, 16, head) < 0) {
                LogHelper.logError("StubChannel", "lastSliceProcess: processData failed");
                return -1;
            }
            return 0;
        }

        /**
         * Middle slices must match the stored count and carry the next expected sequence; after
         * slices 0 and 1, only sequence 2 is accepted.
         */
        private int normalSliceProcess(final byte[] data, final int count, int sequence) {
            if ((count != this.sliceSeq ) || (sequence != this.receivedCount)) {
                LogHelper.logError("StubChannel", "normalSliceProcess: unmatched normal slice received");
                reset();
                return -1;
            }
            ++this.receivedCount;
            this.totalLength += data.length - 16;
            this.slices.add(data);
            return 0;
        }

        /**
         * Sequence 0 is first, sequence count - 1 is last, and the rest are middle slices.
         * Single-slice payloads never reach here because processPackets handles count 1 itself.
         */
        private int processSlice(SessionImpl session, final byte[] inputBytes, final int count, final int sequence) {
            if (sequence == 0) {
                return firstSliceProcess(inputBytes, count, sequence);
            }
            if (count == sequence + 1) {
                return lastSliceProcess(session, inputBytes, count, sequence);
            }
            return normalSliceProcess(inputBytes, count, sequence);
        }
    }

    /**
     * 申请<size>byte数据的buf空间
     * @param size size.
     * @return 0 if ok; < 0 otherwise.
     */
    private int ensureBufferCapacity(final int size) {
        // A missing buffer is created with size. An existing one is resized only when its capacity
        // is below size, and a failed resize is logged and its negative code returned.
        if (buffer == null) {
            buffer = new DataBuffer(size);
        }
        if (buffer.getCapacity() >= size) {
            return 0;
        }
        int ret = buffer.discardAndResize(0, size);
        if (ret < 0) {
            LogHelper.logError("StubChannel", "allocateBuf: resize failed ret=" + ret);
        }
        return ret;
    }

    /**
     * 按实际收到的数据扩展buf空间，最多扩展到<limit>
     * @param needed 需要的最小空间
     * @param limit 包的总长度
     * @return 0 if ok; < 0 otherwise.
     */
    private int growBufferCapacity(final int needed, final int limit) {
        // Grows toward double the current capacity but not past limit, and never below needed. For
        // example, capacity 1000, needed 1500 and limit 5000 give max(1500, min(2000, 5000)) =
        // 2000. With no buffer yet, exactly needed is requested.
        int target = needed;
        if (buffer != null) {
            int capacity = buffer.getCapacity();
            int doubled = capacity > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : capacity * 2;
            target = Math.max(needed, Math.min(doubled, limit));
        }
        return ensureBufferCapacity(target);
    }

    /**
     * Rejects negative lengths and any length whose 16-byte header would push the packet length
     * past Integer.MAX_VALUE.
     */
    private static boolean isValidDataLength(final int dataLength) {
        return dataLength >= 0 && dataLength <= Integer.MAX_VALUE - 16;
    }

    /**
     * 将<src>中的<length>个Byte数据从<offset>位置开始拷贝到buf的可用空间中
     * @param src the source byte数组
     * @param offset the offset
     * @param length the length
     * @return 0 if OK; < 0 otherwise
     */
    private int copyDataToBuffer(final byte[] src, final int offset, final int length) {
        // Appends src[offset, offset + length) after the bytes already buffered; the second check
        // catches an offset + length sum that overflows int.
        if ((src == null) || (offset < 0) || (length < 0) || (length > src.length)) {
            LogHelper.logError("StubChannel", "copyDataToBuf: invalid param");
            return -1;
        }
        if (offset + length < 0 || offset + length > src.length) {
            LogHelper.logError("StubChannel", "copyDataToBuf: invalid param");
            return -1;
        }
        byte[] buf = buffer.getBytes();
        if (buf == null) {
            LogHelper.logError("StubChannel", "copyDataToBuf: buf is null");
            return -1;
        }
        int length1 = buffer.getLength();
        int capacity = buffer.getCapacity();
        // Never grows the buffer itself. Callers must reserve capacity first, and an overflow here
        // returns -1 with nothing copied.
        if (length1 + length > capacity) {
            LogHelper.logError("StubChannel", "copyDataToBuf: buf overflow, used=" + length1 + " length=" + length + " size=" + capacity);
            return -1;
        }
        System.arraycopy(src, offset, buf, length1, length);
        buffer.setLength(length1 + length);
        return 0;
    }

    /**
     * 填充无优先级队列合包包头数据
     * @param inputBytes the input byte array
     * @return >=0 if OK; < 0 otherwise
     */
    private int copyPacketHeadToBuffer(final byte[] inputBytes) {
        // Copies only the bytes the 16-byte header still lacks, capped at the input length, and
        // returns that count. For example, 10 buffered bytes and a 4-byte input copy 4 and leave
        // the header incomplete.
        int needed = 16 - buffer.getLength();
        if (needed < 0) {
            return 0;
        }
        if (needed > inputBytes.length) {
            needed = inputBytes.length;
        }
        int ret = copyDataToBuffer(inputBytes, 0, needed);
        if (ret < 0) {
            LogHelper.logError("StubChannel", "copyPktHeadToBuf: failed ret=" + ret);
            return ret;
        }
        return needed;

    }

    /**
     *
     * @param session the session
     * @param inputBytes the packet byte array
     * @return >= 0 if copied position; <0 otherwise
     * @see #processNoPriorityPackets(SessionImpl, byte[])
     */
    private int processBufferedData(SessionImpl session, final byte[] inputBytes) {
        // Completes a packet whose start is already buffered and returns the index of the first
        // input byte not yet consumed. If the input runs out or the header is still short, it
        // stops early. Otherwise it either buffers all remaining input when the packet still
        // cannot finish, or processes the packet and empties the buffer.
        int copied = 0;
        if (buffer.getLength() < 16) {
            copied = copyPacketHeadToBuffer(inputBytes);
            if (copied < 0 || copied == inputBytes.length || buffer.getLength() < 16) {
                return copied; // 存在header clip or 空间不足
            }
        }
        PacketHeader head = PacketHeader.parse(buffer.getBytes(), 0, buffer.getLength());
        if (head == null) {
            return -1;
        }
        if (!isValidDataLength(head.getDataLength())) {
            LogHelper.logError("StubChannel", "processBufferedData: invalid data length " + head.getDataLength());
            return -1;
        }
        int pktlen = head.getDataLength() + 16;
        // Not enough bytes yet, so the whole remaining input is appended and reported as consumed.
        if (buffer.getLength() + inputBytes.length - copied < pktlen) {
            int ret = growBufferCapacity(buffer.getLength() + inputBytes.length - copied, pktlen);
            if (ret != 0) {
                return ret;
            }
            ret = copyDataToBuffer(inputBytes, copied, inputBytes.length - copied);
            if (ret != 0) {
                return ret;
            }
            return inputBytes.length;
        }
        // Number of input bytes still needed to finish the packet.
        int expand = pktlen - buffer.getLength();
        // Some payload is already buffered, so the rest is appended and the packet is processed
        // from the buffer; 50 buffered bytes and pktlen 116 take 66 input bytes.
        if (buffer.getLength() > 16) { // pkt is clip, but has pktheader
            int ret = ensureBufferCapacity(pktlen);
            if (ret != 0) {
                return ret;
            }
            ret = copyDataToBuffer(inputBytes, copied, expand);
            if (ret != 0) {
                return ret;
            }
            if (processData(session, buffer.getBytes(), 16, head) < 0) {
                return -1;
            }
            copied += expand;
        } else { // pkt is integal, but pktlen > buffer.length
            // The buffer holds just the header, so the payload is read in place from the input.
            // For example, 10 buffered bytes, 6 header bytes copied and data length 100 consume
            // input up to index 106.
            if (processData(session, inputBytes, copied, head) < 0) {
                return -1;
            }
            copied += head.getDataLength();
        }
        // Emptied only after a successful delivery; every early error return leaves the partial
        // bytes buffered.
        buffer.setLength(0);
        return copied;
    }

    /**
     * 处理合包
     * @param session the session
     * @param data the coming data array
     * @return 0 if OK; < 0 otherwise
     */
    private int processNoPriorityPackets(SessionImpl session, final byte[] data) {
        // Finishes any buffered partial packet first, then delivers each complete packet in place
        // and stores the unfinished tail for the next call. Returns 0 on success and -1 on any
        // parse, length or delivery error.
        int pos = 0;
        if (buffer != null && buffer.getLength() > 0) {
            pos = processBufferedData(session, data);
            if (pos < 0) {
                return -1;
            }
            if (pos == data.length) {
                return 0;
            }
        }

        int pktlen = 16;
        // Needs more than 16 remaining bytes, so a tail of 16 or fewer is buffered rather than
        // parsed, and pktlen then stays 16 so the buffer is sized for a header.
        while (pos + 16 < data.length) {
            PacketHeader head = PacketHeader.parse(data, pos, data.length - pos);
            if (head == null) {
                LogHelper.logError("StubChannel", "processNoPriorityPackets parseHead failed");
                return -1;
            }
            if (!isValidDataLength(head.getDataLength())) {
                LogHelper.logError("StubChannel", "processNoPriorityPackets invalid data length " + head.getDataLength());
                return -1;
            }
            pktlen = head.getDataLength() + 16;
            // A packet that runs past the array's end stops the loop, and its bytes become the
            // buffered tail.
            if (pktlen > data.length - pos) {
                break;
            }
            if (processData(session, data, pos + 16, head) < 0) {
                return -1;
            }
            pos += pktlen;
        }
        if (pos == data.length) {
            return 0;
        }

        // For example, 300 bytes of 116-byte packets deliver two packets, and the last 68 bytes
        // are buffered. At least 68 bytes are reserved, and an existing buffer grows toward 116.
        int ret = growBufferCapacity(Math.max(16, data.length - pos), pktlen);
        if (ret < 0) {
            return -1;
        }
        ret = copyDataToBuffer(data, pos, data.length - pos);
        return ret;

    }

    /**
     * 处理非合包
     * @param session the session
     * @param inputBytes the coming data array
     * @return 0 if OK; < 0 otherwise
     */
    private int processPackets(SessionImpl session, final byte[] inputBytes) {
        // Reads the slice header's index, count and sequence little-endian and rejects
        // out-of-range values. Arrays of 16 bytes or fewer are rejected because they carry nothing
        // past the slice header.
        if (inputBytes.length <= 16) {
            LogHelper.logError("StubChannel", "processPackets: invalid data length " + inputBytes.length);
            return -1;
        }
        ByteBuffer b = ByteBuffer.wrap(inputBytes, 0, 16);
        b.order(ByteOrder.LITTLE_ENDIAN);
        int index = b.getInt();
        if(index < 0 || index >= 6) {
            LogHelper.logError("StubChannel", "processPackets: invalid index " + index);
            return -1;
        }
        int count = b.getInt();
        if (count <= 0) {
            LogHelper.logError("StubChannel", "processPackets: invalid slice number " + count);
            return -1;
        }
        int sequence = b.getInt();
        if (sequence < 0 || sequence >= count) {
            LogHelper.logError("StubChannel", "processPackets: invalid slice sequence " + sequence + ", slice number " + count);
            return -1;
        }
        // A single-slice payload holds its packet header at 16 and data at 32, so it is delivered
        // without touching any assembler.
        if (count == 1) {
            // 非slice的情况, 拆head和data后直接上送
            PacketHeader head = PacketHeader.parse(inputBytes, 16, inputBytes.length - 16);
            if (head == null) {
                LogHelper.logError("StubChannel", "processPackets: parseHead failed");
                return -1;
            }
            if (processData(session, inputBytes, 32, head) < 0) {
                LogHelper.logError("StubChannel", "processPackets: processData failed");
                return -1;
            }
            return 0;
        }
        // data slice的情况
        return sliceAssemblers[index].processSlice(session, inputBytes, count, sequence);
    }

    @Override
    public long getId() {
        return channelId;
    }

    @Override
    public boolean isAlive() {
        return connected.get();
    }

    /**
     * Fails with -1 when not connected or already enabled; getAndSet lets only one of two racing
     * callers succeed.
     */
    @Override
    public int enable() {
        if (!isAlive()) {
            return -1;
        }
        if (enabled.getAndSet(true)) {
            return -1;
        }
        return 0;
    }

    private boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public int disable() {
        if (!isAlive()) {
            return -1;
        }
        if (!enabled.getAndSet(false)) {
            return -1;
        }
        return 0;
    }

    /**
     * 对data进行切片，slice info的4 + 4 + 4 + 4 + raw data
     * 优先级队列
     * @param data data
     * @param offset offset
     * @param length length
     * 4   ----   proxy index
     * 4   ----   count of slice
     * 4   ----   sequence of current slice
     * 4   ----   padding
     * @param priority priority
     * @return res
     */
    @Override
    public int sendData(final byte[] data, int offset, final int length, final int priority) {
        if (data == null || data.length == 0 || offset < 0 || offset > data.length || length <= 0 || offset + length > data.length) {
            LogHelper.logError("StubChannel", "send: invalid param");
            return -1;
        }
        if (!isEnabled()) {
            LogHelper.logError("StubChannel", "send: already disabled");
            return -1;
        }
        // Non-priority channels skip slicing and the per-priority locks.
        if (!isPriority()) {
            return noPrioritySend(data, offset, length);
        }
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogHelper.logError("StubChannel", "send: get serverManager failed");
            return -1;
        }
        // 按优先级加锁防止slices乱序
        int lockIndex = getSliceLockIndex(priority);
        ReentrantLock lock = sliceLocks[lockIndex];
        lock.lock();
        try {
            // Ceiling division: 40000 bytes give count (40000 + 16335) / 16336 = 3, sent as 16336,
            // 16336 and 7328 bytes.
            int count = (length + 16336 - 1) / 16336;
            int len;
            int cur = 0;
            for (int sequence = 0; sequence < count; ++sequence) {
                if (sequence == count - 1) {
                    len = length - sequence * 16336;
                } else {
                    len = 16336;
                }
                // 4 + 4 + 4 + 4 + raw data
                ByteBuffer byteBuffer = ByteBuffer.allocate(16 + len);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.putInt(lockIndex);
                byteBuffer.putInt(count);
                byteBuffer.putInt(sequence);
                byteBuffer.putInt(0); // padding
                // offset advances by len after each send, so each slice copies the next part of
                // data behind its 16-byte header.
                ChannelUtils.copyBytes(data, offset, byteBuffer.array(),  16, len);
                ProxyMessage newMsg = new ProxyMessage();
                newMsg.setData(byteBuffer.array());
                newMsg.setLength(16 + len);
                int ret1 = serverManager.sendProxyMessage(channelId, newMsg, priority);
                // A failed send stops at once and returns that send's code rather than the bytes
                // already sent.
                if (ret1 != 0) {
                    LogHelper.logError("StubChannel", "send: sendProxyMessage failed, ret=" + ret1);
                    return ret1;
                }
                cur += len;
                offset += len;
            }
            return cur;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 无优先级队列
     * @param inputBytes 原始数据
     * @param offset 偏移量
     * @param length 处理长度
     * @return 已发送的字节数
     */
    private int noPrioritySend(final byte[] inputBytes, final int offset, final int length) {
        // Sends the range in chunks of at most 16336 bytes at priority 2 with no slice header, so
        // the receiver must rebuild packets from the byte stream.
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogHelper.logError("StubChannel", "noPrioritySend: get serverManager failed");
            return -1;
        }
        lock.lock();
        try {
            int cur = 0;
            int currOffset = offset;
            int currLength = length;
            int sliceLen;
            // One message is reused for every chunk; only its offset and length change, and
            // ProxyMessage parcels just that window of inputBytes.
            ProxyMessage newMsg = new ProxyMessage();
            newMsg.setData(inputBytes);
            while(currLength > 0) {
                if (currLength <= 16336) {
                    sliceLen = currLength;
                } else {
                    sliceLen = 16336;
                }
                newMsg.setOffset(currOffset);
                newMsg.setLength(sliceLen);
                int ret1 = serverManager.sendProxyMessage(channelId, newMsg, 2);
                if (ret1 != 0) {
                    LogHelper.logError("StubChannel", "noPrioritySend: sendProxyMessage failed, ret=" + ret1);
                    // A failed send returns the bytes sent so far, which can be 0, rather than a
                    // negative code.
                    return cur;
                }

                cur += sliceLen;
                currOffset += sliceLen;
                currLength -= sliceLen;
            }
            return cur;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int close(final boolean closeConnection) {
        // connected is cleared first, so a repeated close returns -1 and skips the cleanup below.
        if (!connected.getAndSet(false)) {
            LogHelper.logError("StubChannel", "already closed " + this.toString());
            return -1;
        }
        enabled.set(false);
        // NearbyInterface is told only when closeConnection is true. A missing NearbyInterface is
        // logged, but close still finishes and returns 0.
        if (closeConnection) {
            NearbyInterface serverManager = NearbyInterface.getInstance();
            if (serverManager != null) {
                serverManager.closeProxyChannel(channelId);
            } else {
                LogHelper.logError("StubChannel", "close: get serverManager failed");
            }
        }
        // The id is reset to -1 only when isReliable() is false.
        if (!isReliable()) {
            channelId = -1;
        }
        clearPendingPackets();
        clearSessionKey();
        return 0;
    }

    @Override
    public int receiveData(final SessionImpl session, final byte[] content) {
        // In no-priority mode the caller sees the packet-splitting result; in priority mode
        // failures are only logged and 0 is returned.
        if (!isPriority()) {
            return processNoPriorityPackets(session, content);
        }
        int ret = processPackets(session, content);
        if (ret != 0) {
            LogHelper.warn("StubChannel", "processPackets failed, result=" + ret);
        }
        return 0;

    }

    @Override
    public int setLeaseTime(int minitues) {
        LogHelper.info("StubChannel", "channelId = " + getId() + " set lease time " + minitues + " minitues");
        NearbyInterface serverManager = NearbyInterface.getInstance();
        // Returns -1 when NearbyInterface is unavailable, otherwise whatever
        // setProxyChannelLeaseTime returns.
        if (serverManager == null) {
            LogHelper.logError("StubChannel", "setLeaseTime: get serverManager failed");
            return -1;
        }
        return serverManager.setProxyChannelLeaseTime(getId(), minitues);
    }

    @Override
    public String toString() {
        // Runs the peer device id through decodeProp before printing it.
        return "[StubChannel]id=" + getId()
                + " serverSide=" + isServerSide()
                + " myBusName=" + getMyBusName()
                + " busVersion=" + getBusVersion()
                + " groupId=" + getGroupId()
                + " routeType=" + getRouteType()
                + " peerDeviceId=" + decodeProp(getPeerDeviceId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Six values in fixed order: id, server-side flag, session key, channel properties,
        // reliable flag and window.
        dest.writeLong(channelId);
        dest.writeInt(isServerSide() ? 1 : 0);
        byte[] key = getSessionKey();
        dest.writeByteArray(key);
        dest.writeString(getChannelProp());
        dest.writeInt(isReliable() ? 1 : 0);
        dest.writeInt(getWindow());
    }

    public void readFromParcel(Parcel source) {
        if (source == null) {
            return;
        }
        // Reads the six values in writeToParcel's order, turning the second and fifth ints into
        // booleans by testing for non-zero, then applies them and marks the channel connected.
        channelId = source.readLong();
        boolean enable = source.readInt() != 0;
        byte[] key = source.createByteArray();
        String channelProp = source.readString();
        boolean isAck = source.readInt() != 0;
        int window = source.readInt();
        setEnabled(enable);
        setSessionKey(key);
        setChannelProp(channelProp);
        connected.set(true);
        setAckEnabled(isAck);
        setWindow(window);
    }

    public static final Parcelable.Creator<StubChannel> CREATOR =
            new Parcelable.Creator<StubChannel>() {

                @Override
                public StubChannel createFromParcel(Parcel source) {
                    StubChannel channel = new StubChannel();
                    channel.readFromParcel(source);
                    return channel;
                }

                @Override
                public StubChannel[] newArray(int size) {
                    return new StubChannel[size];
                }
            };

    @Override
    public int getChannelType() {
        return 2;
    }
}
