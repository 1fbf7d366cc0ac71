/*
 * Represents one channel that can be passed between processes as a Parcelable and that sends and
 * receives messages and files through the NearbyInterface singleton. Its state arrives in a
 * parcel: ids, a session key, a JSON property string and, when present, a shared-memory
 * descriptor. unpackChannelProp copies the JSON into fields and marks the channel open, and enable
 * must succeed before sliced or file sends run. Outgoing stream data is cut into pieces of at most
 * 16336 bytes, each with a 16-byte lane head when priority is on. Incoming data is either reframed
 * from a byte stream by 16-byte packet headers using a growable buffer, or reassembled per
 * priority lane from slices, and each complete packet goes to processData. close clears the open
 * flag once, releases the shared memory and zeroes the key.
 */
package channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.file.FileUtils;
import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;
import app.util.LogHelper;
import app.util.StringMasker;

/**
 * Implements Parcelable so the receiving side can rebuild a fully described channel. The CREATOR
 * and readFromParcel must read fields in exactly the order writeToParcel writes them. Most getters
 * expose fields that unpackChannelProp fills.
 */
public class NstackxStubChannel extends BaseChannel implements Parcelable {
    private static final String TAG = "NstackxStubChannel";

    /**
     * Shared return codes. Callers test results with < 0 or != 0, so any new failure code must be
     * negative.
     */
    private static final int OPERATION_SUCCESS = 0;

    private static final int OPERATION_FAILED = -1;

    // length of a packet header
    private static final int PACKET_HEAD_LENGTH = 16;

    // length of the slice header (index, slice number, slice sequence, reserved)
    private static final int TL_HEAD_LENGTH = 16;

    /**
     * Number of priority lanes. sliceLocks and sliceAssemblers are sized by it, and mapSliceType
     * and processPriorityPackets keep lane indexes between 0 and 5.
     */
    private static final int PRIORITY_TYPE_NUM = 6;

    // maximum payload of a single slice
    private static final int DATA_MAX = 16336;

    /**
     * Channel type that sends sendData and sendBytes through the slicing path; any other type
     * sends each call as one whole message.
     */
    private static final int CHANNEL_TYPE_STREAM = 2;

    /**
     * Values of mode. sendData and sendBytes only send when mode is MODE_CHANNEL; MODE_UNSUPPORTED
     * logs and returns failure.
     */
    private static final int MODE_UNSUPPORTED = 0;

    private static final int MODE_CHANNEL = 1;

    /**
     * Keys of the JSON property string that unpackChannelProp parses. A missing key leaves its
     * field at the JSON default (0 or an empty string) or at the explicit default given there.
     */
    private static final String MY_IP = "MY_IP";

    private static final String MY_TCPPORT = "MY_TCPPORT";

    private static final String MY_UDPPORT = "MY_UDPPORT";

    private static final String PEER_IP = "PEER_IP";

    private static final String PEER_TCPPORT = "PEER_TCPPORT";

    private static final String PEER_UDPPORT = "PEER_UDPPORT";

    private static final String NETWORK_TYPE = "NETWORK_TYPE";

    private static final String PEER_CHANNEL_ID = "PEER_CHANNEL_ID";

    private static final String PEER_DEVICE_ID = "PEER_DEVICE_ID";

    private static final String PEER_PKG_NAME = "PEER_PKG_NAME";

    private static final String PEER_BUS_NAME = "PEER_BUS_NAME";

    private static final String PEER_UID = "PEER_UID";

    private static final String PEER_PID = "PEER_PID";

    private static final String MY_BUS_NAME = "MY_BUS_NAME";

    private static final String GROUP_ID = "GROUP_ID";

    private static final String BUS_VERSION = "BUS_VERSION";

    private static final String ROUTE_TYPE = "ROUTE_TYPE";

    private static final String TOKEN = "TOKEN";

    private static final String SHMSIZE = "SHMSIZE";

    private static final String CHANNEL_TYPE = "CHANNEL_TYPE";

    private static final String HAS_PRIORITY = "HAS_PRIORITY";

    private static final String UNSUPPORTED_OPERATION = "Unsupported Operation";

    private static final String PEER_CERT = "PEER_CERT";

    private static final String SHOULD_CLOSE_SOFTAP = "SHOULD_CLOSE_SOFTAP";

    private static final String IS_RECONNECT = "IS_RECONNECT";

    private static final String IS_FIRST = "IS_FORST";

    private static final String IS_BW_AVL = "IS_BW_AVL";

    private static final String IS_OVER_QOS_SPEC = "IS_OVER_QOS_SPEC";

    private static final String IS_REUSE_CONN = "IS_REUSE_CONN";

    /**
     * Slice sequence that starts a new reassembly; a partly assembled packet on the same lane is
     * dropped when it arrives.
     */
    private static final byte PACKET_BEGIN_SLICE_SEQ = 0;

    /**
     * Per-call file cap, enforced by sendFile only.
     */
    private static final int MAX_FILE_NUM = 500;

    /**
     * Suffix appended to this app's package name to form the file provider authority used for
     * content URIs.
     */
    private static final String FILE_FROVIDER_PATH = ".dfile.fileprovider";

    /**
     * Rebuilds one packet from the ordered slices of a single priority lane. It keeps each slice
     * whole, counts the payload bytes after each slice's 16-byte head, and on the last slice joins
     * the payloads and passes the result to processData. Slices must arrive as sequence 0, 1, 2
     * and so on; any gap or mismatch resets the state and loses the packet. Example: a total of 3
     * arrives as sequence 0 (first), 1 (middle, sliceCount goes from 1 to 2), then 2 (last, since
     * 3 == 2 + 1 and 2 == sliceCount).
     */
    private class PacketSliceAssembler {
        /**
         * Slice total announced by the first slice; later slices must carry the same value.
         */
        private int firstSliceIndex = 0;

        /**
         * Slices accepted so far, which is also the sequence expected next.
         */
        private int sliceCount = 0;

        /**
         * Payload bytes collected so far, not counting any slice head.
         */
        private int dataLength = 0;

        /**
         * Whole slices, heads included, in arrival order.
         */
        private List<byte[]> slices = new ArrayList<>();
        
        private void reset() {
            slices.clear();
            firstSliceIndex = 0;
            sliceCount = 0;
            dataLength = 0;
        }

        /**
         * Always accepts and starts a new packet, logging and discarding any partly assembled one.
         * The index argument holds the slice total from the wire head.
         */
        private int firstSliceProcess(byte[] data, int index, int sequence) {
            if (sliceCount > 0) {
                LogHelper.logError(TAG, "firstSliceProcess: uncomplete slices dropped");
            }
            reset();
            firstSliceIndex = index;
            sliceCount = 1;
            // Only the bytes after the 16-byte slice head count as payload.
            dataLength = data.length - PACKET_HEAD_LENGTH;
            slices.add(data);
            return OPERATION_SUCCESS;
        }

        /**
         * Accepts the slice only if it belongs to the same packet and comes next. It then guards
         * the sum against int overflow and copies each slice's bytes after its head into one array
         * of exactly total bytes. State is reset before parsing, so the lane can take a new packet
         * even when parsing or processData fails.
         */
        private int lastSliceProcess(SessionImpl session, byte[] data, int index, int sequence) {
            if (index != firstSliceIndex || sequence != sliceCount) {
                LogHelper.logError(TAG, "lastSliceProcess: unmatched last slice received");
                reset();
                return OPERATION_FAILED;
            }
            // Same test as dataLength + payload > Integer.MAX_VALUE, written so that the sum is
            // never computed when it would overflow.
            if (data.length - PACKET_HEAD_LENGTH > Integer.MAX_VALUE - dataLength) {
                LogHelper.logError(TAG, "lastSliceProcess: data length overflow");
                reset();
                return OPERATION_FAILED;
            }
            int total = dataLength + data.length - PACKET_HEAD_LENGTH;
            slices.add(data);
            byte[] restored = new byte[total];

            int position = 0;
            for (byte[] slice : slices) {
                // Keeps the copy inside restored, which holds exactly the summed payloads.
                if (position + slice.length - PACKET_HEAD_LENGTH > total) {
                    LogHelper.logError(TAG, "lastSliceProcess: data length error");
                    reset();
                    return OPERATION_FAILED;
                }
                ChannelUtils.copyBytes(slice, PACKET_HEAD_LENGTH, restored,
                        position, slice.length - PACKET_HEAD_LENGTH);
                position += slice.length - PACKET_HEAD_LENGTH;
            }
            reset();

            // The rebuilt array begins with the packet header carried by the first slice, so the
            // payload starts at PACKET_HEAD_LENGTH.
            PacketHeader head = PacketHeader.parse(restored, 0, total);
            if (head == null) {
                LogHelper.logError(TAG, "lastSliceProcess: parseHead failed");
                return OPERATION_FAILED;
            }
            // Calls processData on the enclosing channel after the lane state has already been
            // reset.
            int processResult = NstackxStubChannel.this.processData(session, restored, PACKET_HEAD_LENGTH, head);
            if (processResult < 0) {
                LogHelper.logError(TAG, "lastSliceProcess: processData failed");
                return OPERATION_FAILED;
            }
            return OPERATION_SUCCESS;
        }

        /**
         * Accepts a middle slice only if its total matches the first slice and its sequence equals
         * the count received so far, then adds its payload to the running length.
         */
        private int normalSliceProcess(byte[] data, int index, int sequence) {
            if (index != firstSliceIndex || sequence != sliceCount) {
                LogHelper.logError(TAG, "normalSliceProcess: unmatched normal slice received");
                reset();
                return OPERATION_FAILED;
            }
            if (data.length - PACKET_HEAD_LENGTH > Integer.MAX_VALUE - dataLength) {
                LogHelper.logError(TAG, "normalSliceProcess: data length overflow");
                reset();
                return OPERATION_FAILED;
            }
            sliceCount++;
            dataLength += data.length - PACKET_HEAD_LENGTH;
            slices.add(data);
            return OPERATION_SUCCESS;
        }

        /**
         * Dispatches by position: sequence 0 starts a packet, a sequence equal to the total minus
         * one ends it, and anything else is a middle slice. processPriorityPackets handles
         * single-slice messages itself, so a total of 1 never reaches here.
         */
        private int processSlice(SessionImpl session, byte[] data, int index, int sequence) {
            if (sequence == PACKET_BEGIN_SLICE_SEQ) {
                return firstSliceProcess(data, index, sequence);
            } else if (index == sequence + 1) {
                return lastSliceProcess(session, data, index, sequence);
            } else {
                return normalSliceProcess(data, index, sequence);
            }
        }
    };

    /**
     * Raw JSON property string; it travels in the parcel and unpackChannelProp decodes it.
     */
    private String channelProp2;

    private String peerDeviceId2;

    private String peerPkgName2;

    private String peerBusName2;

    private int peerPid2;

    private int peerUid2;

    private String peerCert2;

    private String myBusName2;

    private String groupId2;

    private String myIp2;

    private String peerIp2;

    /**
     * Read from IS_RECONNECT; isEncrypted returns it.
     */
    private boolean isReconnect;

    private boolean bwAvailable;

    private boolean overQosSpec;

    private boolean reuseConn2;

    private int channelType;

    /**
     * Read from the IS_FIRST key, defaulting to true; isReliable returns it.
     */
    private boolean isFirst;

    /**
     * Identifier passed to every NearbyInterface call; -1 until read from the parcel.
     */
    private long channelId;

    /**
     * Set once unpackChannelProp succeeds, and cleared exactly once by close. isAlive, enable and
     * disable read it.
     */
    private AtomicBoolean openedFlag;

    private long peerChannelId;

    private boolean serverSide;

    private Context context2;

    private int routeType2;

    private int busVersion2;

    private int myTcpPort;

    private int peerTcpPort;

    private int myUdpPort;

    private int peerUdpPort;

    private int sessionId;

    private int networkType;

    /**
     * Decoded from the TOKEN property and attached as the extra of each whole-message send; stays
     * null when the property is empty.
     */
    private byte[] token = null;

    private int mode;

    /**
     * Shared memory built from the descriptor in the parcel. shmFd is that descriptor's number,
     * and close clears both under syncLock.
     */
    private SharedMemory sharedMemory = null;

    private int shmFd;

    /**
     * Size from the SHMSIZE property. readFromParcel reads a descriptor from the parcel only when
     * it is positive.
     */
    private long shmSize;

    /**
     * Guards the release of the shared memory in close.
     */
    private final Object syncLock;

    private boolean shouldCloseSoftAp;

    /**
     * Starts false. enable sets it, and disable or close clears it. sendSliced, sendFile and
     * sendFileAlt refuse to send while it is false.
     */
    private AtomicBoolean sendEnabled;

    /**
     * Serializes non-priority sliced sends, so the pieces of two calls do not interleave.
     */
    private final ReentrantLock propLock = new ReentrantLock();

    /**
     * One lock per priority lane. sendSliced holds its lane's lock for every slice of one call, so
     * that lane's sequence numbers stay in order.
     */
    private final ReentrantLock[] sliceLocks;

    /**
     * Content URIs granted to the peer package, keyed by URI string or, from createServerPath, by
     * the given server path.
     */
    private final Map<String, Uri> grantedUris = new HashMap<>();

    /**
     * One reassembly state per priority lane, indexed like sliceLocks.
     */
    private PacketSliceAssembler[] sliceAssemblers;

    /**
     * Holds a partial packet between receiveData calls on the non-priority path. allocateBuf
     * creates it on first use, and its length is set to 0 after each completed packet.
     */
    private DataBuffer recvBuf;

    private AtomicBoolean startedFlag;

    private AtomicBoolean closedFlag;

    private ConditionVariable readyCond;

    private ConditionVariable doneCond;

    /**
     * Read from the parcel and returned by getWindow; -1 until then.
     */
    private int packetFlags;
    /**
     * Sets the defaults that unpackChannelProp later overwrites. Ids, ports, uid and pid start at
     * -1, and one lock and one assembler are created per priority lane.
     */
    public NstackxStubChannel() {
        isReconnect = false;
        bwAvailable = true;
        overQosSpec = false;
        reuseConn2 = true;
        shouldCloseSoftAp = true;
        startedFlag = new AtomicBoolean(false);
        closedFlag = new AtomicBoolean(false);
        readyCond = new ConditionVariable(false);
        doneCond = new ConditionVariable(false);
        syncLock = new Object();

        channelId = -1;
        channelProp2 = null;
        peerChannelId = -1;
        peerDeviceId2 = null;
        peerPkgName2 = null;
        peerBusName2 = null;
        peerUid2 = -1;
        peerPid2 = -1;
        myBusName2 = null;
        groupId2 = null;
        sessionKey = null;
        serverSide = false;
        myIp2 = null;
        myTcpPort = -1;
        myUdpPort = -1;
        peerIp2 = null;
        peerTcpPort = -1;
        peerUdpPort = -1;
        openedFlag = new AtomicBoolean(false);
        sendEnabled = new AtomicBoolean(false);
        sessionId = -1;
        mode = MODE_CHANNEL;
        isFirst = true;
        packetFlags = -1;
        networkType = -1;

        shmFd = -1;
        shmSize = 0;

        sliceLocks = new ReentrantLock[PRIORITY_TYPE_NUM];
        sliceAssemblers = new PacketSliceAssembler[PRIORITY_TYPE_NUM];
        for (int i = 0; i < PRIORITY_TYPE_NUM; i++) {
            sliceLocks[i] = new ReentrantLock();
            sliceAssemblers[i] = new PacketSliceAssembler();
        }
    }

    /**
     * Rebuilds a channel by reading fields in the order writeToParcel writes them.
     */
    public static final Creator<NstackxStubChannel> CREATOR = new Creator<NstackxStubChannel>() {
        @Override
        public NstackxStubChannel createFromParcel(Parcel in) {
            NstackxStubChannel stubChannel = new NstackxStubChannel();
            stubChannel.readFromParcel(in);
            return stubChannel;
        }

        @Override
        public NstackxStubChannel[] newArray(int size) {
            return new NstackxStubChannel[size];
        }
    };

    /**
     * Asks NearbyInterface to close the channel with this id. close calls it only when remote is
     * true, and it only logs if no interface instance exists.
     */
    private void closeServerChannel() {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError(TAG, "closeServerChannel: get nearbyInterface failed");
            return;
        }
        nearbyInterface.closeNstackxChannel(channelId);
    }

    /**
     * Grants read and write access on the URI to a fixed peer package through the application
     * context. It records the URI under its string form and returns that string, which becomes the
     * file entry sent to the peer.
     */
    private String grantUri(Uri uri) {
        String uriString = String.valueOf(uri);
        Context context = context2.getApplicationContext();
        // The ContentUrl is authorized to the target application
        context.grantUriPermission("com.hihonor.nearby", uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        grantedUris.put(uriString, uri);
        LogHelper.info(TAG, "grant uri: " + uriString);
        return uriString;
    }

    /**
     * Makes the same grant as grantUri, but the map key is the given path instead of the URI
     * string.
     */
    private String grantUriForPath(Uri uri, String sourcePath) {
        String uriString = String.valueOf(uri);
        Context context = context2.getApplicationContext();
        // The ContentUrl is authorized to the target application
        context.grantUriPermission("com.hihonor.nearby", uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        grantedUris.put(sourcePath, uri);
        LogHelper.info(TAG, "create and grant: " + uriString);
        return uriString;
    }

    /**
     * Fails if the channel is not open or sending was already disabled, so success means a real
     * change from enabled to disabled.
     */
    @Override
    public int disable() {
        if (!isAlive()) {
            return OPERATION_FAILED;
        }
        if (!sendEnabled.getAndSet(false)) {
            return OPERATION_FAILED;
        }
        return OPERATION_SUCCESS;
    }

    /**
     * On stream channels the arguments are read as source offset, byte count and priority flag,
     * and passed to sendSliced. Otherwise dataLength is the offset into data and packetCount the
     * number of bytes copied into a new array. That array is sent as one message flagged with
     * operation and carrying the token. This path does not check sendEnabled.
     */
    @Override
    public int sendData(byte[] data, int dataLength, int packetCount, int operation) {
        LogHelper.info(TAG, "send: channlId" + getId() + " msg count=" + packetCount + ",type:" + channelType);
        if (channelType == CHANNEL_TYPE_STREAM) {
            return sendSliced(data, dataLength, packetCount, operation);
        }

        byte[] sendBytes = new byte[packetCount];
        ChannelUtils.copyBytes(data, dataLength, sendBytes, 0, packetCount);
        int ret = OPERATION_FAILED;
        if (getMode() == MODE_UNSUPPORTED) {
            LogHelper.info(TAG, "send: " + UNSUPPORTED_OPERATION);
        } else if (getMode() == MODE_CHANNEL) {
            NearbyInterface nearbyInterface = NearbyInterface.getInstance();
            ProxyMessage proxyMessage = new ProxyMessage();
            proxyMessage.setData(sendBytes);
            proxyMessage.setLength(packetCount);
            proxyMessage.setFlags(operation);
            proxyMessage.setExtra(token);
            ret = nearbyInterface.sendNstackxMessage(getId(), proxyMessage);
        } else {
            LogHelper.debug(TAG, "send: channlId" + getId() + " Mode=" + getMode());
        }
        LogHelper.debug(TAG, "send: data_len=" + packetCount + " ret=" + ret);
        return ret;
    }

    @Override
    public int sendBytes(byte[] data) {
        // Sends with sequence 0.
        return sendBytes(data, 0);
    }

    /**
     * Stream channels defer to the base class and ignore sequence. Other channels send data as one
     * message with flag 2, the token and the given sequence. Returns the interface result, or -1
     * when mode is not MODE_CHANNEL.
     */
    public int sendBytes(byte[] data, long sequence) {
        if (channelType == CHANNEL_TYPE_STREAM) {
            return super.sendBytes(data);
        }
        int ret = OPERATION_FAILED;
        if (getMode() == MODE_UNSUPPORTED) {
            LogHelper.info(TAG, "sendBytes: " + UNSUPPORTED_OPERATION);
        } else if (getMode() == MODE_CHANNEL) {
            NearbyInterface nearbyInterface = NearbyInterface.getInstance();
            ProxyMessage proxyMessage = new ProxyMessage();
            proxyMessage.setData(data);
            proxyMessage.setLength(data.length);
            proxyMessage.setFlags(2);
            proxyMessage.setExtra(token);
            proxyMessage.setSequence(sequence);
            ret = nearbyInterface.sendNstackxMessage(getId(), proxyMessage);
        } else {
            LogHelper.debug(TAG, "sendBytes: channlId" + getId() + " Mode=" + getMode());
        }
        LogHelper.debug(TAG, "sendBytes: data_len=" + data.length + " ret=" + ret);
        return ret;
    }

    public void setMyUdpPort(int port) {
        myUdpPort = port;
    }

    public void setReuseConn(boolean value) {
        reuseConn2 = value;
    }

    @Override
    public int getBusVersion() {
        return busVersion2;
    }

    public void setOverQosSpec(boolean value) {
        overQosSpec = value;
    }

    public void setPeerIp(String ip) {
        peerIp2 = ip;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setPeerUdpPort(int port) {
        peerUdpPort = port;
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId2;
    }

    @Override
    public boolean isAlive() {
        return openedFlag.get();
    }

    public void setMyTcpPort(int port) {
        myTcpPort = port;
    }

    public void setPeerTcpPort(int peerTcpPort) {
        this.peerTcpPort = peerTcpPort;
    }

    @Override
    public String getGroupId() {
        return groupId2;
    }

    @Override
    public boolean isPriority() {
        return priority;
    }

    public void setRouteType(int type) {
        routeType2 = type;
    }

    public void setMyIp(String ip) {
        myIp2 = ip;
    }

    /**
     * Returns -1 when no interface instance exists; otherwise returns the interface result for
     * this channel id.
     */
    @Override
    public int setLeaseTime(int leseTime) {
        LogHelper.info(TAG, "channelId = " + getId() + " sessionId = "
            + getSessionId() + " set lease time " + leseTime + " minitues");
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError(TAG, "setLeaseTime: get nearbyInterface failed");
            return -1;
        }
        return nearbyInterface.setNstackxChannelLeaseTime(getId(), leseTime);
    }

    public void setBwAvailable(boolean value) {
        bwAvailable = value;
    }

    @Override
    public int getChannelType() {
        return channelType;
    }

    @Override
    public long getId() {
        return channelId;
    }

    /**
     * Returns the packetFlags value read from the parcel.
     */
    @Override
    public int getWindow() {
        return packetFlags;
    }

    @Override
    public int getRouteType() {
        return routeType2;
    }

    @Override
    public String getMyBusName() {
        return myBusName2;
    }

    @Override
    public SharedMemory getSharedMemory() {
        return sharedMemory;
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    public int getMode() {
        return mode;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Masks the peer device id before it reaches logs.
     */
    @Override
    public String toString() {
        return "[NstackxStubChannel]id=" + getId() + " peerChannelId=" + getPeerChannelId() + " serverSide="
            + isServerSide() + " sessionId=" + getSessionId() + " myBusName=" + getMyBusName() + " busVersion="
            + getBusVersion() + " groupId=" + getGroupId() + " routeType=" + getRouteType()
            + " peerDeviceId=" + StringMasker.mask(getPeerDeviceId());
    }

    /**
     * Appends length bytes from data, starting at offset, to the end of recvBuf's used region.
     * Rejects negative or out-of-range arguments, including an offset plus length that wraps
     * negative. It fails instead of growing when the result would exceed capacity, so callers size
     * the buffer with allocateBuf first. Example: used 16, capacity 116 and length 50 give used
     * 66.
     */
    private int copyDataToBuf(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0
            || length > data.length || offset + length < 0 || offset + length > data.length) {
            LogHelper.logError(TAG, "copyDataToBuf: invalid param");
            return OPERATION_FAILED;
        }

        byte[] buf = recvBuf.getBytes();
        if (buf == null) {
            LogHelper.logError(TAG, "copyDataToBuf: buf is null");
            return OPERATION_FAILED;
        }
        int usedSize = recvBuf.getLength();
        int totalSize = recvBuf.getCapacity();

        if (usedSize + length > totalSize) {
            LogHelper.logError(TAG, "copyDataToBuf: buf overflow, used=" +
                usedSize + " length=" + length + " size=" + totalSize);
            return OPERATION_FAILED;
        }

        System.arraycopy(data, offset, buf, usedSize, length);
        recvBuf.setLength(usedSize + length);
        return OPERATION_SUCCESS;
    }

    /**
     * Returns the IS_RECONNECT property value.
     */
    @Override
    public boolean isEncrypted() {
        return isReconnect;
    }

    /**
     * Checks that both lists are present, non-empty and equal in length and that sending is
     * enabled, then hands them to sendMassiveFile with -1 as the last argument. Unlike sendFile,
     * it has no 500-file cap and no private-path handling.
     */
    @Override
    public int sendFileAlt(List<String> srcFileList, List<String> destFileList) {
        if (srcFileList == null || destFileList == null) {
            Log.e(TAG, "sendMassiveFile: invalid source or dest file list");
            return OPERATION_FAILED;
        }
        if (srcFileList.size() <= 0 || destFileList.size() <= 0) {
            Log.e(TAG, "sendMassiveFile: invalid file list size");
            return OPERATION_FAILED;
        }
        if (srcFileList.size() != destFileList.size()) {
            Log.e(TAG, "sendMassiveFile: invalid file list size");
            return OPERATION_FAILED;
        }
        if (!sendEnabled.get()) {
            Log.e(TAG, "sendMassiveFile: already disabled");
            return OPERATION_FAILED;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError(TAG, "empty nearby interface");
            return OPERATION_FAILED;
        }
        return nearbyInterface.sendMassiveFile(getId(), srcFileList, destFileList, -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName2;
    }

    public long getPeerChannelId() {
        return peerChannelId;
    }

    /**
     * Builds a file provider content URI for sourcePath, grants it and stores it under serverPath.
     * Returns the URI string, or an empty string when no URI could be made.
     */
    public String createServerPath(String sourcePath, String serverPath) {
        LogHelper.info(TAG, "server path: " + sourcePath);
        File file = new File(sourcePath);
        Uri contentUrl = NearbyInterface.getUriForFile(context2.getApplicationContext(),
            context2.getPackageName() + FILE_FROVIDER_PATH, file);
        if (contentUrl != null) {
            return grantUriForPath(contentUrl, serverPath);
        } else {
            return "";
        }
    }

    @Override
    public void setContext(Context applicationContext) {
        this.context2 = applicationContext;
    }

    /**
     * Only the first call after opening proceeds; later calls log and return -1. It stops sends,
     * asks the other side to close when remote is true, releases the shared memory and zero-fills
     * the session key.
     */
    @Override
    public int close(boolean remote) {
        LogHelper.info(TAG, "closeNstackxStubChannel channelId=" + channelId);

        if (!openedFlag.getAndSet(false)) {
            LogHelper.info(TAG, "already closed");
            return OPERATION_FAILED;
        }
        sendEnabled.set(false);
        if (remote) {
            closeServerChannel();
        }
        // Releasing under syncLock clears the mapping and its descriptor number together.
        synchronized (syncLock) {
            SharedMemoryHelper.releaseSharedMemory(sharedMemory);
            sharedMemory = null;
            shmFd = -1;
        }
        clearSessionKey();
        return OPERATION_SUCCESS;
    }

    /**
     * Validates the lists (present, non-empty, equal length, at most 500) and requires sending to
     * be enabled before choosing a route. If any source lies in a private path of this app, every
     * file is sent as a granted content URI with its size; otherwise the plain paths go to
     * sendFiles. The hand-off result is not consulted, so success means the request was issued.
     */
    @Override
    public int sendFile(List<String> srcFileList, List<String> destFileList) {
        if (srcFileList == null || destFileList == null) {
            Log.e(TAG, "sendFile: invalid source or dest file list");
            return OPERATION_FAILED;
        }
        if (srcFileList.size() <= 0 || destFileList.size() <= 0) {
            Log.e(TAG, "sendFile: invalid file list size");
            return OPERATION_FAILED;
        }
        if (srcFileList.size() != destFileList.size()) {
            Log.e(TAG, "sendFile: invalid file list size");
            return OPERATION_FAILED;
        }
        if (srcFileList.size() > MAX_FILE_NUM) {
            Log.e(TAG, "sendFile: A maximum of 500 files can be sent at a time");
            return OPERATION_FAILED;
        }
        if (!sendEnabled.get()) {
            Log.e(TAG, "send: already disabled");
            return OPERATION_FAILED;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError(TAG, "empty nearby interface");
            return OPERATION_FAILED;
        }
        boolean isPrivateFile = false;
        // Stops at the first private path; one private file is enough to send the whole list as
        // URIs.
        for (String srcFile : srcFileList) {
            isPrivateFile = NearbyInterface.isPrivatePath(context2, srcFile);
            if (isPrivateFile) {
                break;
            }
        }
        if (isPrivateFile) {
            // private files are shared as granted content uris together with their sizes
            List<String> privateFileSizeList = new ArrayList<String>();
            List<String> privateFileList = prepareFileUris(srcFileList, privateFileSizeList);
            if (privateFileList == null) {
                return OPERATION_FAILED;
            }
            nearbyInterface.sendFileWithFd(getId(), privateFileList,
                destFileList, 0, privateFileSizeList);
        } else {
            nearbyInterface.sendFiles(getId(), srcFileList, destFileList);
        }
        return OPERATION_SUCCESS;

    }

    /**
     * All or nothing: returns the granted URI strings in source order and fills
     * privateFileSizeList with the matching sizes. It returns null if the context is missing, the
     * list is empty or any file has no URI. On null, the size list may already hold entries for
     * earlier files, and the caller discards it. File.length gives 0 for a missing file.
     */
    private List<String> prepareFileUris(List<String> srcFileList, List<String> privateFileSizeList) {
        if (srcFileList == null || srcFileList.isEmpty() || context2 == null) {
            return null;
        }
        List<String> privateFileList = new ArrayList<>();
        //loop files
        for (int i = 0; i < srcFileList.size(); i++) {
            String srcFile = srcFileList.get(i);
            File file = new File(srcFile);
            Uri fileUri = NearbyInterface.getUriForFile(context2.getApplicationContext(),
                context2.getPackageName() + FILE_FROVIDER_PATH, file);
            if (fileUri != null) {
                privateFileList.add(grantUri(fileUri));
                privateFileSizeList.add(String.valueOf(file.length()));
                LogHelper.info(TAG, "file size: " + file.length());
            } else {
                LogHelper.logError(TAG, "prepareFileUris: no uri for file");
                return null;
            }
        }
        return privateFileList;
    }

    /**
     * Fails if the channel is not open or sending is already enabled. It must succeed before
     * sliced and file sends can run.
     */
    @Override
    public int enable() {
        if (!isAlive()) {
            return OPERATION_FAILED;
        }
        if (sendEnabled.getAndSet(true)) {
            return OPERATION_FAILED;
        }
        return OPERATION_SUCCESS;
    }

    @Override
    public String getRootDir() {
        return null;
    }

    /**
     * Overwrites the key bytes in place with zeros. The reference itself stays, so sessionKey
     * becomes all zeros but not null.
     */
    @Override
    public void clearSessionKey() {
        byte[] key = sessionKey;
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Writes, in the order readFromParcel reads them: id, session id, side flag, key, property
     * string and window, then a descriptor only if shmFd is positive. The reader decides whether
     * to read a descriptor from shmSize in the property string, so the two conditions must agree.
     * ParcelFileDescriptor.fromFd duplicates the fd, and that copy is closed after writing while
     * shmFd stays open.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        dest.writeLong(channelId);
        dest.writeInt(sessionId);
        dest.writeInt(serverSide ? 1 : 0);
        dest.writeByteArray(sessionKey);
        dest.writeString(channelProp2);
        dest.writeInt(getWindow());
        // write pfd
        if (shmFd > 0) {
            ParcelFileDescriptor dupFd;
            try {
                dupFd = ParcelFileDescriptor.fromFd(shmFd);
            } catch (IOException ex) {
                LogHelper.logError(TAG, "dup pfd failed");
                return;
            }
            dupFd.writeToParcel(dest, flags);
            FileUtils.closeQuietly(dupFd);
        }
    }

    @Override
    public boolean isReliable() {
        return isFirst;
    }

    /**
     * Parses channelProp2 as JSON and copies each known key into its field, using 0 or an empty
     * string for missing keys unless a default is given. channelType defaults to 4 and
     * HAS_PRIORITY to false. A non-empty TOKEN is Base64-decoded; an empty one leaves token
     * unchanged. The channel is marked open only when parsing succeeds; an empty string or invalid
     * JSON returns -1 and leaves it closed.
     */
    @Override
    public int unpackChannelProp() {
        if (TextUtils.isEmpty(channelProp2)) {
            LogHelper.logError(TAG, "unpackChannelProp: invalid channelProp");
            return OPERATION_FAILED;
        }

        try {
            JSONObject object = new JSONObject(channelProp2);

            peerChannelId = object.optLong(PEER_CHANNEL_ID);
            peerDeviceId2 = object.optString(PEER_DEVICE_ID);
            peerPkgName2 = object.optString(PEER_PKG_NAME);
            peerBusName2 = object.optString(PEER_BUS_NAME);
            peerUid2 = object.optInt(PEER_UID);
            peerPid2 = object.optInt(PEER_PID);
            peerCert2 = object.optString(PEER_CERT, "");
            myBusName2 = object.optString(MY_BUS_NAME);
            groupId2 = object.optString(GROUP_ID);
            busVersion2 = object.optInt(BUS_VERSION);
            routeType2 = object.optInt(ROUTE_TYPE);

            myIp2 = object.optString(MY_IP);
            myTcpPort = object.optInt(MY_TCPPORT);
            myUdpPort = object.optInt(MY_UDPPORT);
            peerIp2 = object.optString(PEER_IP);
            peerTcpPort = object.optInt(PEER_TCPPORT);
            peerUdpPort = object.optInt(PEER_UDPPORT);
            networkType = object.optInt(NETWORK_TYPE);
            shouldCloseSoftAp = object.optBoolean(SHOULD_CLOSE_SOFTAP, true);
            shmSize = object.optLong(SHMSIZE);
            String tokenStr = object.optString(TOKEN, "");
            if (!TextUtils.isEmpty(tokenStr)) {
                token = Base64.decode(tokenStr, Base64.DEFAULT);
            }
            channelType = object.optInt(CHANNEL_TYPE, 4);
            priority = object.optBoolean(HAS_PRIORITY, false);
            isReconnect = object.optBoolean(IS_RECONNECT, false);
            isFirst = object.optBoolean(IS_FIRST, true);
            bwAvailable = object.optBoolean(IS_BW_AVL, true);
            overQosSpec = object.optBoolean(IS_OVER_QOS_SPEC, false);
            reuseConn2 = object.optBoolean(IS_REUSE_CONN, true);
        } catch (JSONException ex) {
            LogHelper.logError(TAG, "unpackChannelProp:" + ex.getMessage());
            return OPERATION_FAILED;
        }
        openedFlag.set(true);
        return OPERATION_SUCCESS;
    }

    /**
     * Reads fields in writeToParcel's order, then unpacks the property string, which also opens
     * the channel and sets shmSize. A descriptor follows in the parcel only when shmSize is
     * positive. Its duplicate backs sharedMemory and shmFd, and the parcel's own descriptor is
     * always closed in finally. On failure the duplicate is closed and shmFd returns to -1.
     */
    public void readFromParcel(Parcel source) {
        if (source == null) {
            return;
        }

        channelId = source.readLong();
        sessionId = source.readInt();
        serverSide = source.readInt() != 0;
        sessionKey = source.createByteArray();
        channelProp2 = source.readString();
        packetFlags = source.readInt();
        unpackChannelProp();

        // read pfd
        if (shmSize > 0) {
            final ParcelFileDescriptor pfd =
                ParcelFileDescriptor.CREATOR.createFromParcel(source);
            if (pfd != null) {
                ParcelFileDescriptor dupPfd = null;
                try {
                    // pfd.close() will call fd.close(), but pfd.dup() will not call pfd.close()
                    dupPfd = pfd.dup();
                    shmFd = dupPfd.getFd();
                    sharedMemory = SharedMemory.fromFileDescriptor(dupPfd);
                } catch (IllegalStateException | IOException ex) {
                    LogHelper.logError(TAG, "read or dup pfd failed");
                    FileUtils.closeQuietly(dupPfd);
                    shmFd = -1;
                } finally {
                    FileUtils.closeQuietly(pfd);
                }
            }
        }
    }

    /**
     * Non-priority channels treat data as part of a byte stream of framed packets and return that
     * path's result. Priority channels treat data as one lane slice; a failure there is only
     * logged, and success is still returned.
     */
    @Override
    public int receiveData(SessionImpl session, byte[] data) {
        if (!isPriority()) {
            return processNoPriorityPackets(session, data);
        }
        final int result = processPriorityPackets(session, data);
        if (result != OPERATION_SUCCESS) {
            LogHelper.warn(TAG, "processPackets failed, result=" + result);
        }
        return OPERATION_SUCCESS;
    }

    /**
     * Tops recvBuf up toward a full 16-byte packet header from the start of data. It returns how
     * many bytes of data it took, or a negative code. Example: 10 bytes buffered with 100 arriving
     * copies 6 and returns 6; 10 buffered with 4 arriving copies all 4.
     */
    private int copyPktHeadToBuf(byte[] data) {
        int offset = 0;
        int copyLength = PACKET_HEAD_LENGTH - recvBuf.getLength();
        if (copyLength < 0) {
            return 0;
        }

        // data size may be less than head size, just copy its all.
        if (copyLength > data.length) {
            copyLength = data.length;
        }

        final int result = copyDataToBuf(data, offset, copyLength);
        if (result < 0) {
            LogHelper.logError(TAG, "copyPktHeadToBuf: failed ret=" + result);
            return result;
        }
        offset = copyLength;
        return offset;
    }

    /**
     * Completes a packet begun in an earlier call and returns how many bytes of data it used, or a
     * negative code. It first finishes the header. It then either buffers all remaining data when
     * the packet is still incomplete, or copies just the missing bytes and processes the packet.
     * Example: a buffered header with payload 100 plus 50 new bytes gives a 66-byte buffer and
     * returns 50. A following call with 80 bytes copies 50, processes the 116-byte packet and
     * returns 50.
     */
    private int processBufferedPacket(SessionImpl session, byte[] data) {
        int offset = 0;
        if (recvBuf.getLength() < PACKET_HEAD_LENGTH) {
            int copyResult = copyPktHeadToBuf(data);
            if (copyResult < 0) {
                return copyResult;
            } else if (copyResult == data.length || recvBuf.getLength() < PACKET_HEAD_LENGTH) {
                return copyResult;
            }
            offset += copyResult;
        }

        PacketHeader packetHead = PacketHeader.parse(recvBuf.getBytes(), 0, recvBuf.getLength());
        if (packetHead == null) {
            return OPERATION_FAILED;
        }

        final int packetTotalLength = packetHead.getDataLength();
        if (!isValidPacketLength(packetTotalLength)) {
            LogHelper.logError(TAG, "processBufferedPacket: invalid data length " + packetTotalLength);
            return OPERATION_FAILED;
        }
        final int packetTotalLengthAll = packetTotalLength + PACKET_HEAD_LENGTH;
        // The packet is still incomplete after this data, so the buffer grows to the full packet
        // length and keeps everything.
        if (recvBuf.getLength() + data.length - offset < packetTotalLengthAll) {
            // buffer current packet
            int allocResult = allocateBuf(packetTotalLengthAll);
            if (allocResult != 0) {
                return allocResult;
            }

            int copyResult = copyDataToBuf(data, offset, data.length - offset);
            if (copyResult != 0) {
                return copyResult;
            }
            return data.length;
        }

        // With more than a header buffered, the payload is split across calls, so the packet is
        // completed and processed inside recvBuf. With exactly a header buffered, the whole
        // payload lies in data and is processed in place at offset.
        if (recvBuf.getLength() > PACKET_HEAD_LENGTH) {
            int allocResult = allocateBuf(packetTotalLengthAll);
            if (allocResult != 0) {
                return allocResult;
            }

            int copyLength = packetTotalLengthAll - recvBuf.getLength();
            int copyResult = copyDataToBuf(data, offset, copyLength);
            if (copyResult != 0) {
                return copyResult;
            }

            if (processData(session, recvBuf.getBytes(), PACKET_HEAD_LENGTH, packetHead) < 0) {
                return OPERATION_FAILED;
            }
            offset += copyLength;
        } else {
            if (processData(session, data, offset, packetHead) < 0) {
                return OPERATION_FAILED;
            }
            offset += packetTotalLength;
        }
        // Marks the buffer empty for the next packet.
        recvBuf.setLength(0);
        return offset;
    }

    /**
     * Finishes any buffered partial packet, then walks data one packet at a time. For each, it
     * parses the 16-byte header, checks the payload length and hands the payload to processData
     * while the whole packet is present. The loop runs only while more than a header's worth of
     * bytes remains. Any leftover tail goes into recvBuf, sized to the last header length parsed
     * in this call, or 16 when none was parsed. Example: 40 bytes holding one packet with payload
     * 10 plus 14 more bytes processes 26 and buffers 14.
     */
    private int processNoPriorityPackets(SessionImpl session, byte[] data) {
        int offset = 0;
        if (recvBuf != null && recvBuf.getLength() > 0) {
            offset = processBufferedPacket(session, data);
            if (offset < 0) {
                return OPERATION_FAILED;
            } else if (offset == data.length) {
                return OPERATION_SUCCESS;
            }
        }

        int packetHeadLength = PACKET_HEAD_LENGTH;
        while (offset + PACKET_HEAD_LENGTH < data.length) {
            PacketHeader packetHead =
                    PacketHeader.parse(data, offset, data.length - offset);
            if (packetHead == null) {
                LogHelper.logError(TAG, "processNoPriorityPackets parseHead failed");
                return OPERATION_FAILED;
            }

            final int length = packetHead.getDataLength();
            if (!isValidPacketLength(length)) {
                LogHelper.logError(TAG, "processNoPriorityPackets: invalid data length " + length);
                return OPERATION_FAILED;
            }
            packetHeadLength = length + PACKET_HEAD_LENGTH;
            // Partial packet: stop here and buffer the rest.
            if (packetHeadLength > data.length - offset) {
                break;
            }

            if (processData(session, data, offset + PACKET_HEAD_LENGTH, packetHead) < 0) {
                return OPERATION_FAILED;
            }
            offset += PACKET_HEAD_LENGTH + length;
        }

        if (offset != data.length) {
            if (allocateBuf(packetHeadLength) < 0) {
                return OPERATION_FAILED;
            }
            return copyDataToBuf(data, offset, data.length - offset);
        }
        return OPERATION_SUCCESS;
    }

    /**
     * Each message is one slice: a 16-byte little-endian head of lane index, slice total, slice
     * sequence and a reserved word, followed by the slice data. The head values are range-checked.
     * A total of 1 is parsed and processed in place, with its payload at byte 32; larger totals go
     * to the lane's assembler, which receives the total in its index parameter.
     */
    private int processPriorityPackets(SessionImpl session, byte data[]) {
        if (data.length <= TL_HEAD_LENGTH) {
            LogHelper.logError(TAG, "processPackets: invalid data length " + data.length);
            return OPERATION_FAILED;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, TL_HEAD_LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int index = byteBuffer.getInt();
        // The lane index selects from sliceAssemblers, so it must lie between 0 and 5.
        if (index < 0 || index >= PRIORITY_TYPE_NUM) {
            LogHelper.logError(TAG, "processPackets: invalid index " + index);
            return OPERATION_FAILED;
        }
        int sliceNumber = byteBuffer.getInt();
        if (sliceNumber <= 0) {
            LogHelper.logError(TAG, "processPackets: invalid slice number " + sliceNumber);
            return OPERATION_FAILED;
        }
        int sliceSequence = byteBuffer.getInt();
        // The sequence must lie between 0 and total minus 1, so a total of 1 allows only sequence
        // 0.
        if (sliceSequence < 0 || sliceSequence >= sliceNumber) {
            LogHelper.logError(TAG, "processPackets: invalid slice sequence " + sliceSequence
                + ", slice number " + sliceNumber);
            return OPERATION_FAILED;
        }
        // A single-slice message needs no assembler, because its packet header sits right after
        // the slice head.
        if (sliceNumber == 1) {
            PacketHeader packetHead =
                PacketHeader.parse(data, TL_HEAD_LENGTH, data.length - TL_HEAD_LENGTH);
            if (packetHead == null) {
                LogHelper.logError(TAG, "processPackets: parseHead failed");
                return OPERATION_FAILED;
            }

            if (processData(session, data, TL_HEAD_LENGTH + PACKET_HEAD_LENGTH, packetHead) < 0) {
                LogHelper.logError(TAG, "processPackets: processData failed");
                return OPERATION_FAILED;
            }
            return OPERATION_SUCCESS;
        }
        PacketSliceAssembler pa = sliceAssemblers[index];
        return pa.processSlice(session, data, sliceNumber, sliceSequence);
    }

    /**
     * Accepts only payload lengths that cannot overflow int when the 16-byte header is added; the
     * largest allowed is Integer.MAX_VALUE minus 16.
     */
    private static boolean isValidPacketLength(int dataLength) {
        return dataLength >= 0 && dataLength <= Integer.MAX_VALUE - PACKET_HEAD_LENGTH;
    }

    /**
     * Ensures recvBuf exists with a capacity of at least length, creating it at exactly that size
     * on first use. A larger request goes through discardAndResize with 0 as the first argument,
     * and that result is returned.
     */
    private int allocateBuf(int length) {
        if (length < 0) {
            LogHelper.logError(TAG, "allocateBuf: invalid length " + length);
            return OPERATION_FAILED;
        }
        if (recvBuf == null) {
            recvBuf = new DataBuffer(length);
        }
        if (recvBuf.getCapacity() >= length) {
            return OPERATION_SUCCESS;
        }

        final int result = recvBuf.discardAndResize(0, length);
        if (result < 0) {
            LogHelper.logError(TAG, "allocateBuf: resize failed ret=" + result);
        }
        return result;
    }

    /**
     * Sends data from byteOffset for byteCount bytes in pieces of at most 16336 bytes with no
     * slice head. One message is reused, and its offset and length move along the array. Returns
     * the bytes sent, which falls short of byteCount if a send fails. Example: 40000 bytes go out
     * as 16336, 16336 and 7328.
     */
    private int noPrioritySend(byte[] data, int byteOffset, int byteCount) {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError(TAG, "noPrioritySend: get serverManager failed");
            return OPERATION_FAILED;
        }

        // Holding propLock across all pieces keeps another call's pieces from landing between
        // them.
        propLock.lock();
        try {
            int matchedSliceCount = 0;
            int sliceSize = DATA_MAX;
            int offset = byteOffset;
            int count = byteCount;

            ProxyMessage proxyMessage = new ProxyMessage();
            proxyMessage.setData(data);
            while (count > 0) {
                final int len = count > sliceSize ? sliceSize : count;
                proxyMessage.setOffset(offset);
                proxyMessage.setLength(len);
                proxyMessage.setFlags(2);

                final int ret = nearbyInterface.sendNstackxMessage(channelId, proxyMessage);
                if (ret != OPERATION_SUCCESS) {
                    LogHelper.logError(TAG, "noPrioritySend: sendProxyMessage failed, ret=" + ret);
                    return matchedSliceCount;
                }

                matchedSliceCount += len;
                offset += len;
                count -= len;
            }
            return matchedSliceCount;
        } finally {
            propLock.unlock();
        }
    }

    /**
     * Validates the range and that sending is enabled, then sends plain pieces or, on priority
     * channels, wraps each piece in a 16-byte lane head. Example: 40000 bytes make (40000 + 16335)
     * / 16336 = 3 slices of 16336, 16336 and 7328 bytes. Each is sent as a message 16 bytes
     * longer, with head values (lane, 3, 0 to 2, 0). Returns the bytes sent, or the interface's
     * code from the first failed slice.
     */
    private int sendSliced(byte[] data, int byteOffset, int byteCount, int priority) {
        if (data == null || data.length == 0 || byteOffset < 0 || byteOffset > data.length
            || byteCount <= 0 || byteOffset + byteCount > data.length) {
            LogHelper.logError(TAG, "send: invalid param");
            return OPERATION_FAILED;
        }

        if (!sendEnabled.get()) {
            LogHelper.logError(TAG, "send: already disabled");
            return OPERATION_FAILED;
        }

        if (!isPriority()) {
            return noPrioritySend(data, byteOffset, byteCount);
        }

        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError(TAG, "send: get serverManager failed");
            return OPERATION_FAILED;
        }

        // The lane index goes into every slice head and also selects the lock, so concurrent calls
        // on one lane never interleave their slices.
        int realPriority = mapSliceType(priority);
        ReentrantLock lock = sliceLocks[realPriority];
        lock.lock();
        try {
            int matchedSliceCount = 0;
            int offset = byteOffset;
            int sliceSize = DATA_MAX;
            int totalSliceNumber = (byteCount + sliceSize - 1) / sliceSize;
            for (int i = 0; i < totalSliceNumber; i++) {
                int len;
                // Only the last slice may be shorter; every earlier one carries exactly 16336
                // bytes.
                if (i == totalSliceNumber - 1) {
                    len = byteCount - i * sliceSize;
                } else {
                    len = sliceSize;
                }
                int packetCount = len + TL_HEAD_LENGTH;
                ByteBuffer byteBuffer  = ByteBuffer.allocate(packetCount);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.putInt(realPriority);
                byteBuffer.putInt(totalSliceNumber);
                byteBuffer.putInt(i);
                // Reserved word, always 0; the receiver reads only the first three words.
                byteBuffer.putInt(0);
                ChannelUtils.copyBytes(data, offset, byteBuffer.array(), TL_HEAD_LENGTH, len);

                ProxyMessage proxyMessage = new ProxyMessage();
                proxyMessage.setData(byteBuffer.array());
                proxyMessage.setLength(packetCount);
                // The message flag is the caller's original priority value, not the lane index.
                proxyMessage.setFlags(priority);

                final int ret = nearbyInterface.sendNstackxMessage(channelId, proxyMessage);
                if (ret != OPERATION_SUCCESS) {
                    LogHelper.logError(TAG, "send: sendProxyMessage failed, ret=" + ret);
                    return ret;
                }
                matchedSliceCount += len;
                offset += len;
            }
            return matchedSliceCount;
        } finally {
            lock.unlock();
        }
    }

    // maps a message priority flag to the index of its slice lock and assembler
    private int mapSliceType(int operation) {
        int priorityType;
        // Flags 1, 2, 8, 16 and 32 map to lanes 0, 1, 3, 4 and 5. Every other value, including 4,
        // lands in lane 2, so the result is always a valid index into the six-lane arrays.
        switch (operation) {
            case 1: {
                priorityType = 0;
                break;
            }
            case 2: {
                priorityType = 1;
                break;
            }
            case 8: {
                priorityType = 3;
                break;
            }
            case 16: {
                priorityType = 4;
                break;
            }
            case 32: {
                priorityType = 5;
                break;
            }
            default: {
                priorityType = 2;
                break;
            }
        }
        return priorityType;
    }
}
