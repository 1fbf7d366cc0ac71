/*
 * Encrypts, frames and sends channel traffic, then decrypts and routes incoming packets to the
 * session. Outgoing data gets a fresh sequence number from nextSeq. It is sealed with AES-GCM in
 * encrypt and wrapped in a 16-byte header by packBytes. postBytes then hands it to sendData with
 * flags from toFlags. Incoming packets go through processData, which decrypts them, checks the
 * nonce sequence with checkSeq and filters duplicates in acceptSequence. It then dispatches on
 * packet type to session callbacks, acknowledgement waiters or the file receiver. Files travel as
 * a type-3 path frame followed by data frames, all tagged with one transfer id. A type-7 list of
 * destination names is sent after them.
 */
package channel;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.android.net.wifi.WifiManagerEx;

import app.nearby.SessionImpl;
import app.nearby.StringsListener;
import app.util.LogHelper;
import app.util.StringMasker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChannel implements Channel {
    private String channelProp = null;

    private String peerDeviceId = null;

    private String peerPkgName = null;

    private String peerBusName = null;

    private int peerUid = -1;

    private int peerPid = -1;

    private String peerCert = null;

    private String myBusName = null;

    private String groupId = null;

    /**
     * AES key for both directions; setSessionKey stores a private copy. While it is null, encrypt
     * and decrypt fail.
     */
    protected byte[] sessionKey = null;

    private boolean enabled = false;

    private int busVersion;

    private int routeType = 0;

    private String myIp = null;

    private String peerIp = null;

    private String rootDir;

    private int window = -1;

    /**
     * Starts at 1, so the first packet sent carries sequence 1. After Integer.MAX_VALUE the
     * counter wraps to negative values, which the acceptSeq methods handle as wrap-around.
     */
    private AtomicInteger seqCounter = new AtomicInteger(1);

    /**
     * Nonce-check mode: -1 until the first packet is decrypted, then 1 if that packet's nonce
     * began with its sequence number, else 0, which turns the check off.
     */
    private AtomicInteger ackState = new AtomicInteger(-1);

    /**
     * minSeq and maxSeq hold one past a sequence number (see setMinSeq and setMaxSeq). Both start
     * at 0, which selects acceptSeqWhenEqual for the first packet.
     */
    private AtomicInteger minSeq = new AtomicInteger(0);

    private AtomicInteger maxSeq = new AtomicInteger(0);

    /**
     * Guards the duplicate-window state. minSeq, maxSeq and receivedSeqs are changed only inside
     * acceptSequence while this lock is held.
     */
    private final ReentrantLock frameLock = new ReentrantLock();

    /**
     * Sequence numbers already accepted inside the window. Values are always true, so presence
     * alone marks a duplicate. It is capped at 5000 entries.
     */
    private final Map<Integer, Boolean> receivedSeqs = new HashMap<>();

    private Context context = null;

    private StringsListener fileListener;

    private boolean ackEnabled = false;

    private boolean reuseConn = true;

    protected boolean priority;

    /**
     * Waiters for acknowledgements keyed by sequence number; every access synchronizes on this
     * map.
     */
    private final Map<Integer, PendingPacket> pendingPackets = new HashMap<>();

    /**
     * Open append streams for incoming files, keyed by the transfer id that prefixes each file
     * frame. An entry is removed after the final frame or on an I/O error.
     */
    private final Map<Integer, FileOutputStream> fileStreams = new HashMap<>();

    /**
     * Handles a type-3 frame, whose bytes after the 4-byte transfer id are a UTF-8 path relative
     * to the root directory. It returns 0 once a stream is registered and -1 on any rejected path
     * or I/O failure.
     */
    private int createFileFromFrame(int paramInt, Frame paramFrame) {
        byte[] arrayOfByte = new byte[paramFrame.data.length - 4];
        ChannelUtils.copyBytes(paramFrame.data, 4, arrayOfByte, 0, paramFrame.data.length - 4);
        try {
            String str = new String(arrayOfByte, "UTF-8");
            if (str.length() == 0) {
                LogHelper.logError("Channel", "frameToFile:file path is invalid");
                return -1;
            }
            String rootDirPath = getRootDir();
            if (rootDirPath == null || rootDirPath.length() == 0) {
                LogHelper.logError("Channel", "frameToFile:roo dir is invalid");
                return -1;
            }
            // For example, root "/data/in" and path "a/b.txt" give "/data/in/a/b.txt". A path
            // ending in a separator names a directory and is refused.
            String str1 = rootDirPath + "/" + str;
            if (str1.endsWith(File.separator)) {
                LogHelper.logError("Channel", "frameToFile:root dir is invalid");
                return -1;
            }
            File file = new File(str1);
            // Canonical comparison resolves ".." and links first, so a path such as "../x" that
            // climbs out of the root is refused before any directory is created.
            if (!isInsideDir(new File(rootDirPath), file)) {
                LogHelper.logError("Channel", "frameToFile:file path is outside root dir");
                return -1;
            }
            File file1 = file.getParentFile();
            if (file1 != null && !file1.exists() && !file1.mkdirs()) {
                LogHelper.logError("Channel", "frameToFile:create dir failed");
                return -1;
            }
            if (!file.isFile())
                LogHelper.info("Channel", "frameToFile:create new file :" + str1 + "," + file.createNewFile());
            // Opened in append mode, so bytes of an already existing file stay ahead of the
            // received data.
            this.fileStreams.put(paramInt, new FileOutputStream(file, true));
            return 0;
        } catch (IOException iOException) {
            LogHelper.logError("Channel", "FileNotFoundException in createFileFromFrame");
            this.fileStreams.remove(paramInt);
            return -1;
        }
    }

    /**
     * Both paths are made canonical and the base gets a trailing separator before the prefix test.
     * For example, "/data/root2/f" is not treated as inside "/data/root". The root itself also
     * fails the test, because its canonical path lacks the trailing separator.
     */
    private boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Serializes names as repeated records of index, byte length and UTF-8 bytes, which
     * bufferToFileList reverses. For example, ["a","bc"] gives 9 + 10 = 19 bytes. It returns null
     * for a null or empty list.
     */
    private byte[] fileListToBuffer(List<String> paramList) {
        if (paramList == null || paramList.size() == 0) {
            LogHelper.logError("Channel", "fileList2Buffer: invalid param");
            return null;
        }
        int b1 = 0;
        for (int i = 0; i < paramList.size(); i++)
            b1 += paramList.get(i).getBytes(StandardCharsets.UTF_8).length;
        // Reserves 8 bytes per entry for the two integers plus the encoded names. The result is
        // trimmed to the bytes actually written.
        byte[] arrayOfByte1 = new byte[b1 + paramList.size() * 8];
        // each entry: index, byte length, UTF-8 bytes
        int offset = 0;
        try {
            for (int b = 0; b < paramList.size(); b++) {
                byte[] arrayOfByte2 = ChannelUtils.toBigEndianBytes(b);
                byte[] arrayOfByte = paramList.get(b).getBytes("UTF-8");
                byte[] arrayOfByte3 = ChannelUtils.toBigEndianBytes(arrayOfByte.length);
                ChannelUtils.copyBytes(arrayOfByte2, 0, arrayOfByte1, offset, arrayOfByte2.length);
                offset += arrayOfByte2.length;
                ChannelUtils.copyBytes(arrayOfByte3, 0, arrayOfByte1, offset, arrayOfByte3.length);
                offset += arrayOfByte3.length;
                ChannelUtils.copyBytes(arrayOfByte, 0, arrayOfByte1, offset, arrayOfByte.length);
                offset += arrayOfByte.length;
            }
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            LogHelper.logError("Channel", "UnsupportedEncodingException in fileList2Buffer");
            return null;
        }
        byte[] arrayOfByte = new byte[offset];
        ChannelUtils.copyBytes(arrayOfByte1, 0, arrayOfByte, 0, offset);
        return arrayOfByte;
    }

    /**
     * Splits a local file into frames of at most 512000 bytes. Every frame starts with the same
     * transfer id, and the first frame carries the destination path instead of file data. It
     * returns null if the file is missing or cannot be read.
     */
    private List<Frame> fileToFrames(String paramString1, String paramString2) {
        File file = new File(paramString1);
        if (!file.exists() || !file.isFile()) {
            LogHelper.logError("Channel", "fileToFrame: file not exist");
            return null;
        }
        ArrayList<Frame> arrayList = new ArrayList<>();
        // One sequence number is taken here as the transfer id for the whole file. sendFile takes
        // separate numbers for each frame it posts.
        byte[] arrayOfByte = ChannelUtils.toBigEndianBytes(nextSeq());
        long l2 = file.length();
        if (arrayOfByte.length >= 512000)
            return null;
        // Counts the data frames. With a 4-byte id, 1,000,000 bytes over 511,996-byte chunks gives
        // 1 with a remainder, so 2 data frames. Adding the path frame makes 3, typed 3, 4, 5. An
        // empty file still gets one empty data frame.
        long l1 = l2 / (512000 - arrayOfByte.length);
        if (l2 % (512000 - arrayOfByte.length) != 0L || l2 == 0L)
            l1++;
        // the first frame carries the destination path
        l1++;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            for (long l4 = 0L; l4 < l1; l4++) {
                // Each frame buffer has full capacity; setLength records how much of it is used,
                // and only that many bytes are posted.
                Frame frame2 = new Frame(frameType(l4, l1), 512000, true);
                ChannelUtils.copyBytes(arrayOfByte, 0, frame2.data, 0, arrayOfByte.length);
                if (l4 == 0L) {
                    byte[] pathBytes = paramString2.getBytes("UTF-8");
                    ChannelUtils.copyBytes(pathBytes, 0, frame2.data, arrayOfByte.length, pathBytes.length);
                    frame2.setLength(arrayOfByte.length + pathBytes.length);
                } else {
                    // Asks for no more than the bytes still expected. l2 is decremented by what
                    // read actually returned.
                    int i = Math.min(frame2.length - arrayOfByte.length, (int) l2);
                    i = fileInputStream.read(frame2.data, arrayOfByte.length, i);
                    l2 -= i;
                    frame2.setLength(arrayOfByte.length + i);
                }
                arrayList.add(frame2);
            }
            return arrayList;
        } catch (IOException iOException) {
            LogHelper.logError("Channel", "FileNotFoundException in fileToFrames");
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException iOException) {
                    LogHelper.logError("Channel", "IOException in fileToFrames");
                }
            }
        }
    }

    /**
     * Maps a frame index and count to its type: 3 for the path frame, 6 for a single data frame
     * (index 1 of 2), 5 for the last of several, and 4 for a middle one. For example, in 3 frames,
     * index 2 is type 5.
     */
    private int frameType(long paramLong1, long paramLong2) {
        if (paramLong1 == 0L)
            return 3;
        if (paramLong1 == 1L && paramLong2 == 2L)
            return 6;
        if (paramLong1 == paramLong2 - 1L)
            return 5;
        return 4;
    }

    /**
     * Routes a send result to the callback matching the session type: 1 message, 2 bytes, 8
     * command, 16 audio, 32 video, 64 stream. Any other type is only logged.
     */
    private void notifySendResult(SessionImpl paramSessionImpl, int paramInt1, int paramInt2) {
        int i = paramSessionImpl.getSessionType();
        if (i != 1) {
            if (i != 2) {
                if (i != 8) {
                    if (i != 16) {
                        if (i != 32) {
                            if (i != 64) {
                                LogHelper.logError("Channel", "onSendResult: getFlags invaild, channelId=" + paramSessionImpl.getTimestamp() + " flag=" + paramSessionImpl.getSessionType());
                            } else {
                                paramSessionImpl.onSendStreamResult(paramInt1, paramInt2);
                            }
                        } else {
                            paramSessionImpl.onSendVideoResult(paramInt1, paramInt2);
                        }
                    } else {
                        paramSessionImpl.onSendAudioResult(paramInt1, paramInt2);
                    }
                } else {
                    paramSessionImpl.onSendCommandResult(paramInt1, paramInt2);
                }
            } else {
                paramSessionImpl.onSendBytesResult(paramInt1, paramInt2);
            }
        } else {
            paramSessionImpl.onSendMessageResult(paramInt1, paramInt2);
        }
    }

    /**
     * Translates a packet type into flags for sendData: 0 maps to 2; 1, 2, 8 and 9 map to 1; 10
     * maps to 8; 11 to 16; 12 to 32. Every other type, including file and list types, maps to 4.
     */
    private int toFlags(int paramInt) {
        if (paramInt != 0) {
            if (paramInt != 1 && paramInt != 2) {
                switch (paramInt) {
                    case 8:
                    case 9:
                        break;
                    case 10:
                        return 8;
                    case 11:
                        return 16;
                    case 12:
                        return 32;
                    default:
                        return 4;
                }
            }
            return 1;
        }
        return 2;
    }

    /**
     * Plaintext is limited to 4194304 bytes. The encrypted body is nonce (12) plus ciphertext plus
     * tag (16). For example, 100 bytes of plaintext give a 128-byte body and a 144-byte buffer.
     * The 16-byte header holds magic, sequence, type and body length.
     */
    private ByteBuffer packBytes(byte[] paramArrayOfbyte, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        if (paramArrayOfbyte == null || paramInt1 < 0 || paramInt2 <= 0 || paramInt2 > 4194304 || paramInt1 + paramInt2 <= 0 || paramInt1 + paramInt2 > paramArrayOfbyte.length) {
            LogHelper.logError("Channel", "packBytes: invalid param");
            return null;
        }
        byte[] arrayOfByte = encrypt(paramArrayOfbyte, paramInt1, paramInt2, paramInt3);
        if (arrayOfByte == null) {
            LogHelper.logError("Channel", "packBytes: encryt failed");
            return null;
        }
        // 16-byte little-endian header: magic, seq, frame type, payload length
        ByteBuffer byteBuffer = ByteBuffer.allocate(arrayOfByte.length + 16);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(-1161889074);
        byteBuffer.putInt(paramInt3);
        byteBuffer.putInt(paramInt4);
        byteBuffer.putInt(arrayOfByte.length);
        // Writes straight into the backing array past the header. The buffer position still sits
        // at 16, so callers use array() rather than reading the buffer.
        System.arraycopy(arrayOfByte, 0, byteBuffer.array(), 16, arrayOfByte.length);
        return byteBuffer;
    }

    /**
     * Returns 0 only when sendData reports that the whole packet was sent. It returns -1 on bad
     * arguments or packing failure, and otherwise the count that sendData returned.
     */
    private int postBytes(byte[] paramArrayOfbyte, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        if (paramArrayOfbyte == null || paramArrayOfbyte.length == 0 || paramInt1 < 0 || paramInt2 < 0 || paramInt1 + paramInt2 <= 0 || paramInt1 + paramInt2 > paramArrayOfbyte.length) {
            LogHelper.logError("Channel", "postBytes: invalid param");
            return -1;
        }
        ByteBuffer byteBuffer = packBytes(paramArrayOfbyte, paramInt1, paramInt2, paramInt3, paramInt4);
        if (byteBuffer == null) {
            LogHelper.logError("Channel", "postBytes: packBytes failed");
            return -1;
        }
        paramArrayOfbyte = byteBuffer.array();
        // The sequence and type travel inside the packet header; toFlags derives only the
        // transport flags from the type.
        long sent = sendData(paramArrayOfbyte, 0, paramArrayOfbyte.length, toFlags(paramInt4));
        if (sent != paramArrayOfbyte.length) {
            LogHelper.logError("Channel", "postBytes: send " + paramArrayOfbyte.length + " ret=" + sent);
            return (int) sent;
        }
        LogHelper.debug("Channel", "postBytes: send seq=" + paramInt3 + " len=" + paramArrayOfbyte.length + " succ");
        return 0;
    }

    /**
     * Reads a command word from the decrypted payload. One value turns Wi-Fi low-latency mode on
     * and replies with the result as a type-1 packet under the same sequence. Another value turns
     * it off without replying.
     */
    private void processSetLowLatencyMsg(int paramInt, byte[] paramArrayOfbyte) {
        int i = ChannelUtils.readIntBigEndian(paramArrayOfbyte);
        if (i == 43981) {
            int ret = WifiManagerEx.setWifiLowLatencyMode(this.context, true);
            if (postBytes(ChannelUtils.toBigEndianBytes(ret), 0, 4, paramInt, 1) < 0)
                LogHelper.logError("Channel", "processSetLowLatencyMsg: failed seq = " + paramInt + ", reply = " + ret);
            LogHelper.warn("Channel", "processSetLowLatencyMsg: enable wifi low latency, ret = " + ret);
        } else if (i == 56506) {
            int ret = WifiManagerEx.setWifiLowLatencyMode(this.context, false);
            LogHelper.info("Channel", "processSetLowLatencyMsg: disable wifi low latency, ret = " + ret);
        } else {
            LogHelper.logError("Channel", "processSetLowLatencyMsg: unknown cmd =  " + i);
        }
    }

    /**
     * Returns the current value and then increments it atomically, so concurrent senders never
     * share a number.
     */
    protected int nextSeq() {
        return this.seqCounter.getAndAdd(1);
    }

    /**
     * Once the map holds 5000 entries, new sequences are no longer recorded, and acceptSeqInWindow
     * then rejects in-window packets.
     */
    private void markReceived(int paramInt) {
        if (this.receivedSeqs.size() >= 5000)
            return;
        this.receivedSeqs.put(Integer.valueOf(paramInt), Boolean.valueOf(true));
    }

    /**
     * Called when the low edge reaches this sequence, so the entry no longer counts toward the
     * 5000 cap.
     */
    private void removeReceived(int paramInt) {
        if (this.receivedSeqs.isEmpty())
            return;
        if (this.receivedSeqs.containsKey(Integer.valueOf(paramInt)))
            this.receivedSeqs.remove(Integer.valueOf(paramInt));
    }

    /**
     * Acts only when the map is exactly full. If the new sequence is at or past maxSeq, in normal
     * order or after maxSeq wrapped negative while minSeq stayed positive, it restarts the window
     * at that sequence and forgets older entries.
     */
    private void advanceWindow(int paramInt1, int paramInt2, int paramInt3) {
        if (this.receivedSeqs.size() != 5000)
            return;
        if (paramInt3 >= paramInt2 && paramInt1 >= paramInt3 ||
                paramInt2 > 0 && paramInt3 < 0 && paramInt1 >= paramInt3) {
            setMinSeq(paramInt1);
            setMaxSeq(paramInt1);
            this.receivedSeqs.clear();
        }
    }

    /**
     * The acknowledgement reuses the acknowledged sequence rather than a fresh one. Its payload is
     * that sequence again, sent as type 1.
     */
    private int sendAck(int paramInt) {
        byte[] arrayOfByte = ChannelUtils.toBigEndianBytes(paramInt);
        int ret = postBytes(arrayOfByte, 0, arrayOfByte.length, paramInt, 1);
        if (ret < 0)
            LogHelper.logError("Channel", "sendAck: failed seq = " + paramInt);
        return ret;
    }

    /**
     * Sends the destination names as one type-7 packet; the receiver hands them to its file
     * listener.
     */
    private int sendFileList(List<String> paramList) {
        byte[] arrayOfByte = fileListToBuffer(paramList);
        if (arrayOfByte == null)
            return -1;
        int i = nextSeq();
        int j = postBytes(arrayOfByte, 0, arrayOfByte.length, i, 7);
        if (j < 0)
            LogHelper.logError("Channel", "sendFileList: postBytes failed");
        return j;
    }

    /**
     * Posts each frame under its own fresh sequence number and stops at the first failure,
     * returning that result. It returns 0 once every frame is sent.
     */
    private int sendFile(String paramString1, String paramString2) {
        if (paramString1 == null || paramString1.length() == 0 || paramString2 == null || paramString2.length() == 0) {
            LogHelper.logError("Channel", "sendBytes: invalid param");
            return -1;
        }
        List<Frame> list = fileToFrames(paramString1, paramString2);
        if (list == null || list.size() == 0) {
            LogHelper.logError("Channel", "sendSingleFile:yyz-2 file to frame failed");
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            int j = nextSeq();
            int k = frameType(i, list.size());
            int m = postBytes(list.get(i).data, 0, list.get(i).length, j, k);
            if (m < 0) {
                LogHelper.logError("Channel", "sendFile: postBytes failed");
                return m;
            }
        }
        return 0;
    }

    /**
     * Appends the frame's bytes after the 4-byte transfer id. It returns 0 for a middle frame, 1
     * after the last frame (types 5 and 6) closes the file, and -1 if no path frame opened a
     * stream for that id.
     */
    private int writeFrameToFile(int paramInt, Frame paramFrame) {
        FileOutputStream fileOutputStream = this.fileStreams.get(paramInt);
        if (fileOutputStream == null) {
            LogHelper.logError("Channel", "frameToFile: file path not received");
            return -1;
        }
        try {
            // Writes up to the end of the data array. On the receive side that array is exactly
            // the decrypted payload, so no padding is included.
            fileOutputStream.write(paramFrame.data, 4, paramFrame.data.length - 4);
            if (paramFrame.type != 5 && paramFrame.type != 6)
                return 0;
            this.fileStreams.remove(paramInt);
            return 1;
        } catch (IOException iOException) {
            LogHelper.logError("Channel", "IOException in writeFrame2File:" + iOException);
            this.fileStreams.remove(paramInt);
            if (paramFrame.type != 5 && paramFrame.type != 6)
                try {
                    fileOutputStream.close();
                } catch (IOException closeException) {
                    LogHelper.logError("Channel", "IOException in writeFrame2File:" + closeException);
                }
            return -1;
        } finally {
            // The finally block closes the stream for a final frame, whether the write succeeded
            // or failed. The catch block closes it for a non-final frame that failed, so each path
            // closes it once.
            if (paramFrame.type == 5 || paramFrame.type == 6)
                try {
                    fileOutputStream.close();
                } catch (IOException iOException) {
                    LogHelper.logError("Channel", "IOException in writeFrame2File:" + iOException);
                }
        }
    }

    // The first packet decides whether the nonce carries the sequence number.
    private boolean checkSeq(int paramInt, byte[] paramArrayOfbyte) {
        // The first packet always passes and fixes the mode. For example, if sequence 7 arrives
        // with a nonce starting with 7, later packets must match too.
        int i = this.ackState.get();
        if (i < 0) {
            int j = ChannelUtils.readIntBigEndian(paramArrayOfbyte);
            if (paramInt != j) {
                this.ackState.set(0);
                LogHelper.warn("Channel", "disable check,seq:" + paramInt + ",seqFromIV:" + j);
            } else {
                this.ackState.set(1);
            }
            return true;
        }
        // In checking mode, the nonce value is also accepted byte-swapped, so a peer writing the
        // sequence in the other byte order is not rejected.
        if (i > 0) {
            int j = ChannelUtils.readIntBigEndian(paramArrayOfbyte);
            if (paramInt != j && paramInt != ChannelUtils.toLittleEndianInt(j)) {
                LogHelper.logError("Channel", "seq is invalid,seq:" + paramInt + ",seqFromIV:" + j);
                return false;
            }
        }
        return true;
    }

    /**
     * Parses repeated records of index, length and UTF-8 name until the buffer is used up; the
     * index is read and discarded. It returns null for null or empty input.
     */
    private List<String> bufferToFileList(byte[] paramArrayOfbyte) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (paramArrayOfbyte == null || paramArrayOfbyte.length == 0) {
            LogHelper.logError("Channel", "buffer2FileList: invalid param");
            return null;
        }
        int i = 0;
        try {
            while (i < paramArrayOfbyte.length) {
                ChannelUtils.copyBytes(paramArrayOfbyte, i, new byte[4], 0, 4);
                i += 4;
                byte[] arrayOfByte2 = new byte[4];
                ChannelUtils.copyBytes(paramArrayOfbyte, i, arrayOfByte2, 0, 4);
                int nameLength = ChannelUtils.readIntBigEndian(arrayOfByte2);
                i += 4;
                // The name length comes from the packet itself; copyBytes then reads that many
                // bytes from the current offset.
                byte[] arrayOfByte1 = new byte[nameLength];
                ChannelUtils.copyBytes(paramArrayOfbyte, i, arrayOfByte1, 0, nameLength);
                i += nameLength;
                arrayList.add(new String(arrayOfByte1, "UTF-8"));
            }
            return arrayList;
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            LogHelper.logError("Channel", "UnsupportedEncodingException in fileList2Buffer");
            return null;
        }
    }

    /**
     * Stores one past the given sequence, so after accepting 9, minSeq is 10, the next sequence
     * expected at the low edge.
     */
    private void setMinSeq(int paramInt) {
        this.minSeq.set(paramInt + 1);
    }

    private void setMaxSeq(int paramInt) {
        this.maxSeq.set(paramInt + 1);
    }

    // Duplicate detection over a window of 5000 sequence numbers.
    private boolean acceptSequence(int paramInt) {
        // Every packet except acknowledgements passes here. Returns true for a new sequence and
        // false for a duplicate or one outside the window.
        this.frameLock.lock();
        try {
            int i = this.minSeq.get();
            int j = this.maxSeq.get();
            // When the window has grown to 5000 or more, advanceWindow may restart it at this
            // sequence before the comparison below.
            if (5000 + i <= j)
                advanceWindow(paramInt, i, j);
            // The three cases split on whether maxSeq is equal to, above or below minSeq; below
            // means maxSeq has wrapped. The local copies were read before advanceWindow, so a
            // reset there applies from the next packet.
            if (i == j)
                return acceptSeqWhenEqual(paramInt, i, j);
            if (i < j)
                return acceptSeqWhenBehind(paramInt, i, j);
            if (i > j)
                return acceptSeqWhenAhead(paramInt, i, j);
        } finally {
            this.frameLock.unlock();
        }
        return false;
    }

    /**
     * The normal case with minSeq below maxSeq. For example, with min 0 and max 2 after accepting
     * 1: a repeat of 1 falls in the window and is rejected, while 2 extends max to 3. A lower
     * sequence is accepted only when max + 5000 overflows, meaning the sender has wrapped past
     * Integer.MAX_VALUE.
     */
    private boolean acceptSeqWhenBehind(int paramInt1, int paramInt2, int paramInt3) {
        if (paramInt1 == paramInt2) {
            setMinSeq(paramInt1);
            removeReceived(paramInt1);
            return true;
        }
        if (paramInt1 > paramInt2) {
            if (paramInt1 < paramInt3)
                return acceptSeqInWindow(paramInt1);
            if (paramInt1 >= paramInt3) {
                markReceived(paramInt1);
                setMaxSeq(paramInt1);
                return true;
            }
        }
        // sequence numbers wrapped around
        if (paramInt1 < paramInt2 && paramInt3 + 5000 < paramInt3 && paramInt1 < paramInt2 + 5000) {
            markReceived(paramInt1);
            setMaxSeq(paramInt1);
            return true;
        }
        return false;
    }

    /**
     * Equal bounds occur at start and after a window restart. Matching the low edge moves both
     * bounds, and a higher sequence extends maxSeq. A lower one is accepted only in the
     * wrap-around case below, and rejections are logged.
     */
    private boolean acceptSeqWhenEqual(int paramInt1, int paramInt2, int paramInt3) {
        boolean bool = true;
        if (paramInt1 == paramInt2) {
            setMinSeq(paramInt1);
            setMaxSeq(paramInt1);
            return true;
        }
        if (paramInt1 > paramInt2) {
            markReceived(paramInt1);
            setMaxSeq(paramInt1);
            return true;
        }
        if (paramInt1 < paramInt2) {
            // max + 5000 is below max only when the addition overflows, that is, max within 5000
            // of Integer.MAX_VALUE. Then a small or negative sequence is taken as the sender
            // wrapping.
            int i = paramInt3 + 5000;
            if (i >= paramInt3 || paramInt1 >= i) {
                bool = false;
            } else {
                markReceived(paramInt1);
                setMaxSeq(paramInt1);
                bool = true;
            }
            if (!bool)
                LogHelper.info("Channel", "minSeq:" + paramInt2 + ", maxSeq:" + paramInt3 + ", invalid recv seq:" + paramInt1);
            return bool;
        }
        return false;
    }

    /**
     * Here maxSeq has wrapped below minSeq. Sequences above minSeq or below maxSeq lie inside the
     * window and go to acceptSeqInWindow. One between them is accepted only if minSeq + 5000
     * overflows.
     */
    private boolean acceptSeqWhenAhead(int paramInt1, int paramInt2, int paramInt3) {
        if (paramInt1 == paramInt2) {
            setMinSeq(paramInt1);
            removeReceived(paramInt1);
            return true;
        }
        if (paramInt1 > paramInt2)
            return acceptSeqInWindow(paramInt1);
        if (paramInt1 < paramInt2) {
            if (paramInt1 < paramInt3)
                return acceptSeqInWindow(paramInt1);
            if (paramInt1 >= paramInt3 && paramInt2 + 5000 < paramInt2 && paramInt1 < paramInt3 + 5000) {
                markReceived(paramInt1);
                setMaxSeq(paramInt1);
                return true;
            }
        }
        return false;
    }

    /**
     * Records the sequence if unseen and accepts it. A full map or an existing entry rejects it.
     */
    private boolean acceptSeqInWindow(int paramInt) {
        if (this.receivedSeqs.size() >= 5000)
            return false;
        if (!this.receivedSeqs.containsKey(Integer.valueOf(paramInt))) {
            this.receivedSeqs.put(Integer.valueOf(paramInt), Boolean.valueOf(true));
            return true;
        }
        // Stored values are always true, so an existing entry always makes this return false.
        return !this.receivedSeqs.get(Integer.valueOf(paramInt)).booleanValue();
    }

    /**
     * Overwrites the key bytes in place; the field still refers to the same array afterwards.
     */
    public void clearSessionKey() {
        if (this.sessionKey != null) {
            LogHelper.logError("Channel", "clearSessionKey");
            Arrays.fill(this.sessionKey, (byte) 0);
        }
    }

    /**
     * Sets every waiter's data to null before emptying the map, so waiters blocked on an
     * acknowledgement are released with no payload.
     */
    protected void clearPendingPackets() {
        synchronized (this.pendingPackets) {
            Iterator<Map.Entry<Integer, PendingPacket>> iterator = this.pendingPackets.entrySet().iterator();
            while (iterator.hasNext()) {
                PendingPacket pendingPacket = iterator.next().getValue();
                if (pendingPacket != null)
                    pendingPacket.setData(null);
            }
            this.pendingPackets.clear();
            return;
        }
    }

    /**
     * Expects nonce (12 bytes) then ciphertext and tag within [offset, offset + len), where len
     * includes the nonce. It returns the plaintext, or null on bad bounds, a failed nonce check, a
     * missing key or a failed GCM tag check.
     */
    public byte[] decrypt(byte[] paramArrayOfbyte, int paramInt1, int paramInt2, int paramInt3) {
        if (paramArrayOfbyte == null || paramInt1 < 0 || paramInt2 <= 0 || paramInt1 + paramInt2 > paramArrayOfbyte.length) {
            LogHelper.logError("Channel", "decrypt: invalid parameter!");
            return null;
        }
        int i = getIvLength();
        byte[] arrayOfByte = new byte[i];
        try {
            ChannelUtils.copyBytes(paramArrayOfbyte, paramInt1, arrayOfByte, 0, i);
        } catch (IndexOutOfBoundsException | ArrayStoreException exception) {
            LogHelper.logError("Channel", "decrypt copy nonce fail:" + exception.getMessage());
            return null;
        }
        // The nonce check runs before the key check, so the first packet fixes the ackState mode
        // even if decryption then fails.
        if (!checkSeq(paramInt3, arrayOfByte))
            return null;
        if (this.sessionKey == null) {
            LogHelper.logError("Channel", "sessionKey is null");
            return null;
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.sessionKey, "AES");
        byte[] arrayOfByte1;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(getTagLength() * 8, arrayOfByte));
            // doFinal verifies the 16-byte tag over ciphertext and tag. A tampered or wrong-key
            // packet throws BadPaddingException and yields null.
            arrayOfByte1 = cipher.doFinal(paramArrayOfbyte, paramInt1 + i, paramInt2 - i);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException | InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException | BadPaddingException | OutOfMemoryError exception) {
            LogHelper.logError("Channel", "decrypt doFinal fail:" + exception.getMessage());
            return null;
        }
        // A zero-length plaintext also returns null, so an empty payload counts as a decrypt
        // failure.
        if (arrayOfByte1 != null && arrayOfByte1.length > 0) {
            LogHelper.info("Channel", "decrypt, inOffset: " + paramInt1 + ", inLen: " + paramInt2 + ", in.length: " + paramArrayOfbyte.length + ", out.length: " + arrayOfByte1.length);
            return arrayOfByte1;
        }
        LogHelper.logError("Channel", "decrypt doFinal null");
        return null;
    }

    /**
     * Builds a fresh random 12-byte nonce and stamps the sequence number into its first four
     * bytes, which checkSeq compares on the receiving side. It returns nonce followed by
     * ciphertext and tag, or null on failure.
     */
    public byte[] encrypt(byte[] paramArrayOfbyte, int paramInt1, int paramInt2, int paramInt3) {
        if (paramArrayOfbyte == null || paramInt1 < 0 || paramInt2 <= 0 || paramInt1 + paramInt2 > paramArrayOfbyte.length) {
            LogHelper.logError("Channel", "encrypt: invalid parameter!");
            return null;
        }
        int i = getIvLength();
        byte[] arrayOfByte = new byte[i];
        (new SecureRandom()).nextBytes(arrayOfByte);
        // the nonce starts with the sequence number
        ChannelUtils.writeIntBigEndian(paramInt3, arrayOfByte);
        // The key is checked only after the nonce is built, so a missing key still consumes
        // randomness but returns null.
        if (this.sessionKey == null) {
            LogHelper.logError("Channel", "sessionKey is null");
            return null;
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.sessionKey, "AES");
        byte[] arrayOfByte1;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(getTagLength() * 8, arrayOfByte));
            arrayOfByte1 = cipher.doFinal(paramArrayOfbyte, paramInt1, paramInt2);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException | InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException | BadPaddingException | OutOfMemoryError exception) {
            LogHelper.logError("Channel", "encrypt doFinal fail:" + exception.getMessage());
            return null;
        }
        if (arrayOfByte1 != null && arrayOfByte1.length > 0) {
            LogHelper.info("Channel", "encrypt, inOffset: " + paramInt1 + ", inLen: " + paramInt2 + ", in.length: " + paramArrayOfbyte.length + ", out.length: " + arrayOfByte1.length);
            // The output is 12 bytes longer than the cipher result. For example, a 100-byte input
            // gives a 116-byte cipher result and a 128-byte packet body.
            byte[] arrayOfByte2 = new byte[arrayOfByte1.length + i];
            try {
                ChannelUtils.copyBytes(arrayOfByte, 0, arrayOfByte2, 0, i);
            } catch (IndexOutOfBoundsException | ArrayStoreException exception) {
                LogHelper.logError("Channel", "encrypt copy nonce fail:" + exception.getMessage());
                return null;
            }
            try {
                ChannelUtils.copyBytes(arrayOfByte1, 0, arrayOfByte2, i, arrayOfByte1.length);
                return arrayOfByte2;
            } catch (IndexOutOfBoundsException | ArrayStoreException exception) {
                LogHelper.logError("Channel", "encrypt copy out fail:" + exception.getMessage());
                return null;
            }
        }
        LogHelper.logError("Channel", "encrypt doFinal null");
        return null;
    }

    /**
     * offset is where the encrypted body starts in the buffer, and its length comes from the
     * header. It returns -1 only when decryption, the file list or frame dispatch fails. A dropped
     * duplicate returns 0.
     */
    protected int processData(SessionImpl paramSessionImpl, byte[] paramArrayOfbyte, int paramInt, PacketHeader paramPacketHeader) {
        int i = paramPacketHeader.getSequence();
        int j = paramPacketHeader.getDataLength();
        byte[] arrayOfByte = decrypt(paramArrayOfbyte, paramInt, j, i);
        if (arrayOfByte == null) {
            LogHelper.logError("Channel", "processData: decrypt failed");
            return -1;
        }
        // Type 1 is an acknowledgement and skips duplicate filtering, so a repeated
        // acknowledgement still reaches onPendingPacket.
        paramInt = paramPacketHeader.getType();
        if (paramInt != 1)
            if (!acceptSequence(i)) {
                LogHelper.logError("Channel", "duplicated! recv=" + i + ",minSeq=" + this.minSeq.get() + ",maxSeq =" + this.maxSeq.get());
                // A duplicate is dropped without an acknowledgement and without a callback, but is
                // not reported as an error.
                return 0;
            }
        // For types 0, 8, 10, 11 and 12, an acknowledgement is sent only when the channel is
        // reliable and the session status is 3.
        switch (paramInt) {
            default:
                LogHelper.logError("Channel", "processData: unkowned flag:" + paramInt);
                break;
            case 12:
                if (isReliable() && paramSessionImpl.getStatus() == 3)
                    sendAck(i);
                paramSessionImpl.onVideoReceived(arrayOfByte);
                break;
            case 11:
                if (isReliable() && paramSessionImpl.getStatus() == 3)
                    sendAck(i);
                paramSessionImpl.onAudioReceived(arrayOfByte);
                break;
            case 10:
                if (isReliable() && paramSessionImpl.getStatus() == 3)
                    sendAck(i);
                paramSessionImpl.onCommandReceived(arrayOfByte);
                break;
            // The low-latency command sends its own reply from processSetLowLatencyMsg and never
            // calls a session callback.
            case 9:
                processSetLowLatencyMsg(i, arrayOfByte);
                break;
            case 8:
                if (isReliable() && paramSessionImpl.getStatus() == 3)
                    sendAck(i);
                paramSessionImpl.onMessageReceived(arrayOfByte);
                break;
            // The destination list arrives after all file frames, because sendFile(List, List)
            // sends it last. Without a listener the list is parsed and dropped.
            case 7:
                List<String> fileList = bufferToFileList(arrayOfByte);
                if (fileList == null || fileList.size() == 0) {
                    LogHelper.logError("Channel", "processData:can not receive file list");
                    return -1;
                }
                if (this.fileListener != null) {
                    String[] arrayOfString = fileList.toArray(new String[0]);
                    LogHelper.info("Channel", "processData: receive filelist:" + fileList);
                    this.fileListener.onStringsReceived(paramSessionImpl, arrayOfString);
                }
                break;
            // File frames reuse the decrypted array as frame data; the 4-byte transfer id is still
            // at its start.
            case 6:
            case 5:
            case 4:
            case 3:
                Frame frame = new Frame(paramInt, arrayOfByte.length, false);
                frame.data = arrayOfByte;
                if (dispatchFrame(frame) == -1)
                    return -1;
                break;
            // Type 2 is acknowledged every time, without the reliability or status checks used by
            // the other types.
            case 2:
                sendAck(i);
                paramSessionImpl.onMessageReceived(arrayOfByte);
                break;
            // An acknowledgement reports success to the session, and its payload is handed to any
            // waiter registered under the same sequence.
            case 1:
                if (isReliable() && paramSessionImpl.getStatus() == 3)
                    notifySendResult(paramSessionImpl, i, 0);
                onPendingPacket(i, arrayOfByte);
                break;
            case 0:
                if (isReliable() && paramSessionImpl.getStatus() == 3)
                    sendAck(i);
                paramSessionImpl.onBytesReceived(arrayOfByte);
                break;
        }
        return 0;
    }

    /**
     * Reads the transfer id from the start of the frame. Type 3 opens the target file and types 4
     * to 6 append to it. A final frame's result of 1 is not -1, so processData treats it as
     * success.
     */
    private int dispatchFrame(Frame paramFrame) {
        if (paramFrame == null)
            return -1;
        int i = ChannelUtils.readIntBigEndian(paramFrame.data);
        switch (paramFrame.type) {
            default:
                LogHelper.logError("Channel", "frame type is invalid");
                return -1;
            case 3:
                return createFileFromFrame(i, paramFrame);
            case 4:
            case 5:
            case 6:
                break;
        }
        return writeFrameToFile(i, paramFrame);
    }

    public int getBusVersion() {
        return this.busVersion;
    }

    protected String getChannelProp() {
        return this.channelProp;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getRootDir() {
        LogHelper.info("Channel", "getRootDir: use not file channel");
        return this.rootDir;
    }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    protected boolean isPriority() {
        return this.priority;
    }

    @Override
    public int getRouteType() {
        return this.routeType;
    }

    @Override
    public boolean isServerSide() {
        return this.enabled;
    }

    /**
     * Parses the JSON at once through unpackChannelProp; its result is not returned, so a parse
     * failure is visible only in the log.
     */
    public void setChannelProp(String paramString) {
        this.channelProp = paramString;
        unpackChannelProp();
    }

    @Override
    public String getPeerDeviceId() {
        return this.peerDeviceId;
    }

    public void setAckEnabled(boolean paramBoolean) {
        this.ackEnabled = paramBoolean;
    }

    @Override
    public String getGroupId() {
        return this.groupId;
    }

    /**
     * Sends each file in order and then the destination list. For example, 2 files whose sends and
     * list each return 0 give 0. More than 500 files, or lists of unequal size, return -1 before
     * anything is sent.
     */
    @Override
    public int sendFile(List<String> paramList1, List<String> paramList2) {
        if (paramList1 == null || paramList1.size() == 0 || paramList2 == null || paramList2.size() == 0) {
            LogHelper.logError("Channel", "fileList2Buffer: invalid param");
            return -1;
        }
        if (paramList1.size() != paramList2.size()) {
            LogHelper.logError("Channel", "fileList2Buffer: source and destination FileList not equal");
            return -1;
        }
        if (paramList1.size() > 500) {
            LogHelper.logError("Channel", "sendFile: A maximum of 500 files can be sent at a time");
            return -1;
        }
        int b1 = 0;
        for (int b2 = 0; b2 < paramList1.size(); b2++)
            b1 += sendFile(paramList1.get(b2), paramList2.get(b2));
        // The result is the sum of every per-file result and the list result, so it is 0 only when
        // each step returned 0 or their values cancel out.
        return b1 + sendFileList(paramList2);
    }

    /**
     * A null array would throw here, because its length is read before postBytes can validate it.
     */
    @Override
    public int sendBytes(byte[] paramArrayOfbyte) {
        int i = nextSeq();
        int j = postBytes(paramArrayOfbyte, 0, paramArrayOfbyte.length, i, 0);
        if (j < 0) {
            LogHelper.logError("Channel", "sendBytes: postBytes failed");
            return j;
        }
        // A reliable channel with route type 3 returns the sequence number, so the caller can
        // match the later acknowledgement. Other channels return the postBytes result.
        if (isReliable() && getRouteType() == 3)
            return i;
        return j;
    }

    public void setEnabled(boolean paramBoolean) {
        this.enabled = paramBoolean;
    }

    /**
     * Copies the array, so later changes to the caller's array do not affect this channel. A null
     * key is ignored and the old key stays in place.
     */
    public void setSessionKey(byte[] paramArrayOfbyte) {
        if (paramArrayOfbyte == null) {
            LogHelper.logError("Channel", "setSessionKey null");
            return;
        }
        this.sessionKey = new byte[paramArrayOfbyte.length];
        System.arraycopy(paramArrayOfbyte, 0, this.sessionKey, 0, paramArrayOfbyte.length);
    }

    /**
     * Delivers an acknowledgement payload to the waiter registered under that sequence and removes
     * it. An acknowledgement with no waiter is only logged.
     */
    protected void onPendingPacket(int paramInt, byte[] paramArrayOfbyte) {
        boolean bool;
        synchronized (this.pendingPackets) {
            PendingPacket pendingPacket = this.pendingPackets.get(Integer.valueOf(paramInt));
            if (pendingPacket != null) {
                pendingPacket.setData(paramArrayOfbyte);
                this.pendingPackets.remove(Integer.valueOf(paramInt));
                bool = true;
            } else {
                bool = false;
            }
        }
        LogHelper.debug("Channel", "setPendingPacket seq=" + paramInt + " ok=" + bool);
    }

    @Deprecated
    protected String decodeProp(String paramString) {
        return StringMasker.mask(paramString);
    }

    public void setWindow(int paramInt) {
        this.window = paramInt;
    }

    public int getWindow() {
        return this.window;
    }

    /**
     * Required keys are read with getString or getInt and throw when absent, making the result -1.
     * Fields read before the missing key keep their new values. Optional keys fall back to empty
     * strings, false or true.
     */
    protected int unpackChannelProp() {
        if (TextUtils.isEmpty(this.channelProp)) {
            LogHelper.logError("Channel", "unpackChannelProp: invalid channelProp");
            return -1;
        }
        try {
            JSONObject jSONObject = new JSONObject(this.channelProp);
            this.peerDeviceId = jSONObject.getString("PEER_DEVICE_ID");
            this.peerPkgName = jSONObject.optString("PEER_PKG_NAME", "");
            this.peerBusName = jSONObject.optString("PEER_BUS_NAME", "");
            this.peerUid = jSONObject.getInt("PEER_UID");
            this.peerPid = jSONObject.getInt("PEER_PID");
            this.peerCert = jSONObject.optString("PEER_CERT", "");
            this.myBusName = jSONObject.getString("MY_BUS_NAME");
            this.groupId = jSONObject.getString("GROUP_ID");
            this.busVersion = jSONObject.getInt("BUS_VERSION");
            this.routeType = jSONObject.getInt("ROUTE_TYPE");
            this.myIp = jSONObject.optString("MY_IP", "");
            this.peerIp = jSONObject.optString("PEER_IP", "");
            this.priority = jSONObject.optBoolean("HAS_PRIORITY", false);
            this.reuseConn = jSONObject.optBoolean("IS_REUSE_CONN", true);
            return 0;
        } catch (JSONException jSONException) {
            LogHelper.logError("Channel", "unpackChannelProp:" + jSONException.getMessage());
            return -1;
        }
    }

    @Override
    public String getPeerBusName() {
        return this.peerBusName;
    }

    @Override
    public String getMyBusName() {
        return this.myBusName;
    }

    @Override
    public boolean isReliable() {
        return this.ackEnabled;
    }

    @Override
    public void setContext(Context paramContext) {
        this.context = paramContext;
    }

    /**
     * A file-transfer unit. type is one of 3 to 6, data is the buffer and length counts its used
     * bytes.
     */
    private class Frame {
        int type;

        int length;

        byte[] data;

        /**
         * Outgoing frames allocate a buffer of full capacity. Incoming frames pass false and have
         * data set to the decrypted array afterwards.
         */
        Frame(int param1Int1, int param1Int2, boolean param1Boolean) {
            this.type = param1Int1;
            this.length = param1Int2;
            if (param1Boolean)
                this.data = new byte[param1Int2];
        }

        void setLength(int param1Int) {
            this.length = param1Int;
        }
    }

    /**
     * The 12-byte GCM nonce length. encrypt, decrypt and the packet layout all depend on this
     * value.
     */
    private int getIvLength() {
        return 12;
    }

    /**
     * The tag length in bytes; the callers multiply it by 8 to give the 128 bits that
     * GCMParameterSpec expects.
     */
    private int getTagLength() {
        return 16;
    }
}
