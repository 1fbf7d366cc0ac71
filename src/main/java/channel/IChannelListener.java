/*
 * Declares a Binder interface of channel and device operations and the Stub that receives its
 * calls in another process. A caller writes the interface descriptor, then each argument in
 * declaration order, under one of the numeric transaction codes. Stub.onTransact checks the
 * descriptor, reads the arguments back in that same order, calls the matching abstract method and
 * writes the result into the reply. The nested ParcelUtil helper carries nullable Parcelable
 * arguments and return values as an int presence marker followed by the object's own fields.
 * Subclasses of Stub supply the behaviour of every method.
 */
package channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SharedMemory;

import java.util.List;

/**
 * Each method here is reached remotely through one transaction code in Stub; each throws
 * RemoteException so that the same signatures can serve a caller on the other side of the Binder
 * boundary.
 */
public interface IChannelListener extends IInterface {

    /**
     * Marker-based encoding for values that may be null, shared by the reading and writing sides
     * so that both agree on the layout.
     */
    class ParcelUtil {
        /**
         * Reads the int marker first: zero yields null and consumes nothing more, while any
         * nonzero value makes the creator rebuild the object from the bytes that follow. The
         * marker must come right before the payload, or the object's fields would be read from the
         * wrong offset.
         */
        private static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 and then the object's fields when the value is present, otherwise writes only
         * 0, so a null costs a single int in the parcel. The flags go unchanged to writeToParcel
         * and can tell the object it is being written as a return value.
         */
        private static <T extends Parcelable> void writeNullable(Parcel parcel, T val, int parcelableFlags) {
            if (val != null) {
                parcel.writeInt(1);
                val.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Dispatched by onTransact with the list unmarshalled through createStringArrayList, placed
     * between the mode int and the opts int.
     */
    int applyFilters(long handle, int mode, List<String> filters, int opts) throws RemoteException;

    int attachCallback(long channelId, NstackxStubChannel channel) throws RemoteException;

    int bindSession(long handle, FileChannel data) throws RemoteException;

    int checkPermissions(long channelId, int mode, List<String> permissions) throws RemoteException;

    int checkRange(long handle, long start, long end) throws RemoteException;

    void closeChannel(long handle) throws RemoteException;

    int configure(long handle, DirectChannel config) throws RemoteException;

    /**
     * The only method whose result is a Parcelable; onTransact sends it back with the nullable
     * marker, so an implementation may return null.
     */
    SharedMemory exchangeMemory(long channelId, int perms, SharedMemory memory) throws RemoteException;

    int findDevice(long handle, String name) throws RemoteException;

    void enableChannel(long handle, int flags) throws RemoteException;

    void resetChannel(long channelId, int mode) throws RemoteException;

    int getCount(long channelId) throws RemoteException;

    int getFlags(long handle) throws RemoteException;

    int getLinkState(long channelId) throws RemoteException;

    int getMode(long channelId, int perms, int opts) throws RemoteException;

    String getProperty(long handle, String key) throws RemoteException;

    int getSession(long handle) throws RemoteException;

    int getStatus(long channelId) throws RemoteException;

    String getVersion() throws RemoteException;

    int lookupId(long handle, int mode, String name) throws RemoteException;

    void mapSharedMemory(long handle, int mode, int offset, SharedMemory data, int flags) throws RemoteException;

    void notifyBatch(long handle, int status, int count, List<String> names, int flags) throws RemoteException;

    /**
     * Along with onDeviceOffline and onProgress, onTransact handles this call without writing
     * anything to the reply, not even a no-exception header.
     */
    void notifyError(String tag) throws RemoteException;

    void onDeviceOffline(String deviceId) throws RemoteException;

    void onProgress(String key, int value) throws RemoteException;

    int openChannel(long handle, StubChannel config) throws RemoteException;

    int queryCount(long channelId, long start, long end) throws RemoteException;

    int queryNames(long handle, String[] data) throws RemoteException;

    int queryState(long channelId, int flags) throws RemoteException;

    int readBytes(long handle, byte[] data) throws RemoteException;

    int registerDevice(String deviceId, String name) throws RemoteException;

    int removeKey(long channelId, String key) throws RemoteException;

    void scheduleTask(long handle, int mode, long interval, long delay) throws RemoteException;

    void sendList(long handle, int status, int count, List<String> names) throws RemoteException;

    int sendMessage(long channelId, int time, String path, int count) throws RemoteException;

    int setPriority(long channelId, int value) throws RemoteException;

    void setLevel(long handle, int key, int perms) throws RemoteException;

    void setTimeout(long handle, int mode, long interval) throws RemoteException;

    void updateRange(long channelId, int orders, long index, long priority) throws RemoteException;

    int connectPeer(long channelId, SheerChannel base) throws RemoteException;

    int writeData(long channelId, int status, byte[] data) throws RemoteException;

    void writeSharedMemory(long handle, int mode, int offset, SharedMemory data) throws RemoteException;

    int sendBytes(long channelId, byte[] data) throws RemoteException;

    int transferWith(long handle, BleRoute handle2, byte[] data) throws RemoteException;

    /**
     * Receiving side of the interface: extends Binder so that the system delivers incoming
     * transactions to onTransact, which turns each code into a call on the abstract methods a
     * subclass supplies.
     */
    abstract class Stub extends Binder implements IChannelListener {

        /**
         * Interface token compared against the token the caller wrote at the head of each call
         * parcel; the same string is returned for INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.servicebus.IChannelListener";
        /**
         * Transaction codes per method. Caller and receiver must use the same numbers, so changing
         * one here without changing the caller routes calls to the wrong method. All fall between
         * 1 and 44, inside the range that onTransact checks the descriptor for.
         */
        static final int TRANSACTION_applyFilters = 29;
        static final int TRANSACTION_attachCallback = 15;
        static final int TRANSACTION_bindSession = 8;
        static final int TRANSACTION_checkPermissions = 28;
        static final int TRANSACTION_checkRange = 23;
        static final int TRANSACTION_closeChannel = 34;
        static final int TRANSACTION_configure = 1;
        static final int TRANSACTION_connectPeer = 12;
        static final int TRANSACTION_enableChannel = 32;
        static final int TRANSACTION_exchangeMemory = 44;
        static final int TRANSACTION_findDevice = 43;
        static final int TRANSACTION_getCount = 4;
        static final int TRANSACTION_getFlags = 2;
        static final int TRANSACTION_getLinkState = 13;
        static final int TRANSACTION_getMode = 16;
        static final int TRANSACTION_getProperty = 25;
        static final int TRANSACTION_getSession = 18;
        static final int TRANSACTION_getStatus = 9;
        static final int TRANSACTION_getVersion = 20;
        static final int TRANSACTION_lookupId = 22;
        static final int TRANSACTION_mapSharedMemory = 41;
        static final int TRANSACTION_notifyBatch = 35;
        static final int TRANSACTION_notifyError = 7;
        static final int TRANSACTION_onDeviceOffline = 6;
        static final int TRANSACTION_onProgress = 10;
        static final int TRANSACTION_openChannel = 3;
        static final int TRANSACTION_queryCount = 26;
        static final int TRANSACTION_queryNames = 21;
        static final int TRANSACTION_queryState = 30;
        static final int TRANSACTION_readBytes = 14;
        static final int TRANSACTION_registerDevice = 11;
        static final int TRANSACTION_removeKey = 31;
        static final int TRANSACTION_resetChannel = 33;
        static final int TRANSACTION_scheduleTask = 36;
        static final int TRANSACTION_sendBytes = 5;
        static final int TRANSACTION_sendList = 37;
        static final int TRANSACTION_sendMessage = 27;
        static final int TRANSACTION_setLevel = 39;
        static final int TRANSACTION_setPriority = 24;
        static final int TRANSACTION_setTimeout = 40;
        static final int TRANSACTION_transferWith = 19;
        static final int TRANSACTION_updateRange = 38;
        static final int TRANSACTION_writeData = 17;
        static final int TRANSACTION_writeSharedMemory = 42;

        /**
         * Registers this object under DESCRIPTOR, which lets a queryLocalInterface lookup in the
         * same process return this instance directly instead of going through a parcel.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatch runs in a fixed order: check the token, read the arguments in declaration
         * order, call the method, then write writeNoException followed by any result. Returning
         * true tells Binder the code was handled; unknown codes go to the superclass.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1 through 16777215 is the span between FIRST_CALL_TRANSACTION and
            // LAST_CALL_TRANSACTION, so only user call codes must carry the token. System codes
            // such as INTERFACE_TRANSACTION skip the check, and a mismatched token makes
            // enforceInterface throw before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_configure:
                    // The handle is read into a local first so that it is taken from the parcel
                    // before the nullable DirectChannel marker. The other cases that mix a long
                    // with a Parcelable follow the same pattern.
                    long configureHandle = data.readLong();
                    // The marker decides whether configure receives a DirectChannel or null, so
                    // implementations must accept a null config.
                    int configure = configure(configureHandle, (DirectChannel) ParcelUtil.readNullable(data, DirectChannel.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(configure);
                    return true;
                case TRANSACTION_getFlags:
                    int flags2 = getFlags(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(flags2);
                    return true;
                case TRANSACTION_openChannel:
                    long openHandle = data.readLong();
                    int openChannel = openChannel(openHandle, (StubChannel) ParcelUtil.readNullable(data, StubChannel.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(openChannel);
                    return true;
                case TRANSACTION_getCount:
                    int count = getCount(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                case TRANSACTION_sendBytes:
                    long sendBytesHandle = data.readLong();
                    // createByteArray reads a length and then that many bytes. The sendBytes,
                    // readBytes and writeData cases pass the array in and do not write it back
                    // into the reply.
                    int sendBytes = sendBytes(sendBytesHandle, data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(sendBytes);
                    return true;
                // No reply data is written here, so whatever the caller reads back from the reply
                // finds it empty.
                case TRANSACTION_onDeviceOffline:
                    onDeviceOffline(data.readString());
                    return true;
                case TRANSACTION_notifyError:
                    notifyError(data.readString());
                    return true;
                case TRANSACTION_bindSession:
                    long bindHandle = data.readLong();
                    int bindSession = bindSession(bindHandle, (FileChannel) ParcelUtil.readNullable(data, FileChannel.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(bindSession);
                    return true;
                case TRANSACTION_getStatus:
                    int status = getStatus(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                // The key string is read before the int value, matching the parameter order of
                // onProgress.
                case TRANSACTION_onProgress:
                    onProgress(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_registerDevice:
                    int registerDevice = registerDevice(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(registerDevice);
                    return true;
                case TRANSACTION_connectPeer:
                    long connectHandle = data.readLong();
                    int connectPeer = connectPeer(connectHandle, (SheerChannel) ParcelUtil.readNullable(data, SheerChannel.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(connectPeer);
                    return true;
                case TRANSACTION_getLinkState:
                    int linkState = getLinkState(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(linkState);
                    return true;
                case TRANSACTION_readBytes:
                    long readBytesHandle = data.readLong();
                    int readBytes = readBytes(readBytesHandle, data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(readBytes);
                    return true;
                case TRANSACTION_attachCallback:
                    long attachHandle = data.readLong();
                    int attachCallback = attachCallback(attachHandle, (NstackxStubChannel) ParcelUtil.readNullable(data, NstackxStubChannel.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(attachCallback);
                    return true;
                case TRANSACTION_getMode:
                    int mode = getMode(data.readLong(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(mode);
                    return true;
                case TRANSACTION_writeData:
                    int writeData = writeData(data.readLong(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(writeData);
                    return true;
                case TRANSACTION_getSession:
                    int session = getSession(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(session);
                    return true;
                case TRANSACTION_transferWith:
                    long transferHandle = data.readLong();
                    // Three reads in a fixed order: the long handle, the marker plus BleRoute,
                    // then the byte array. If the caller writes a null route, only a 0 marker sits
                    // between the handle and the array.
                    int transferWith = transferWith(transferHandle, (BleRoute) ParcelUtil.readNullable(data, BleRoute.CREATOR), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(transferWith);
                    return true;
                case TRANSACTION_getVersion:
                    // Takes no arguments, so apart from the token check nothing is read from the
                    // data parcel.
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case TRANSACTION_queryNames:
                    int queryNames = queryNames(data.readLong(), data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(queryNames);
                    return true;
                case TRANSACTION_lookupId:
                    int lookupId = lookupId(data.readLong(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(lookupId);
                    return true;
                case TRANSACTION_checkRange:
                    // Three consecutive longs map to handle, start and end in that order. No
                    // relation between start and end is checked here, and queryCount is handled
                    // the same way.
                    int checkRange = checkRange(data.readLong(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(checkRange);
                    return true;
                case TRANSACTION_setPriority:
                    int priority = setPriority(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(priority);
                    return true;
                case TRANSACTION_getProperty:
                    String property = getProperty(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeString(property);
                    return true;
                case TRANSACTION_queryCount:
                    int queryCount = queryCount(data.readLong(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(queryCount);
                    return true;
                case TRANSACTION_sendMessage:
                    // The int and string are interleaved (long, int, string, int), so a caller
                    // that writes them in another order would shift every later read.
                    int sendMessage = sendMessage(data.readLong(), data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(sendMessage);
                    return true;
                case TRANSACTION_checkPermissions:
                    // The list is rebuilt from a length followed by that many strings.
                    int checkPermissions = checkPermissions(data.readLong(), data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(checkPermissions);
                    return true;
                case TRANSACTION_applyFilters:
                    int applyFilters = applyFilters(data.readLong(), data.readInt(), data.createStringArrayList(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(applyFilters);
                    return true;
                case TRANSACTION_queryState:
                    int queryState = queryState(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(queryState);
                    return true;
                case TRANSACTION_removeKey:
                    int removeKey = removeKey(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(removeKey);
                    return true;
                case TRANSACTION_enableChannel:
                    // Void methods still write the no-exception header, unlike the three
                    // notification-style calls above, so their callers can read a status from the
                    // reply.
                    enableChannel(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resetChannel:
                    resetChannel(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_closeChannel:
                    closeChannel(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyBatch:
                    // Five reads in parameter order: handle, status, count, the list, then flags.
                    // No check ties count to the list size.
                    notifyBatch(data.readLong(), data.readInt(), data.readInt(), data.createStringArrayList(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_scheduleTask:
                    // scheduleTask and updateRange both read the long, int, long, long sequence,
                    // but the two trailing longs have different meanings in each: interval and
                    // delay here, index and priority there.
                    scheduleTask(data.readLong(), data.readInt(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendList:
                    sendList(data.readLong(), data.readInt(), data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateRange:
                    updateRange(data.readLong(), data.readInt(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLevel:
                    setLevel(data.readLong(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setTimeout:
                    setTimeout(data.readLong(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_mapSharedMemory:
                    // The SharedMemory region arrives between the offset and the trailing flags
                    // int, framed by the nullable marker, so the implementation may receive null
                    // for data.
                    mapSharedMemory(data.readLong(), data.readInt(), data.readInt(), (SharedMemory) ParcelUtil.readNullable(data, SharedMemory.CREATOR), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_writeSharedMemory:
                    // Same layout as mapSharedMemory but without the final flags int, so the
                    // memory object is the last item read.
                    writeSharedMemory(data.readLong(), data.readInt(), data.readInt(), (SharedMemory) ParcelUtil.readNullable(data, SharedMemory.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_findDevice:
                    int findDevice = findDevice(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(findDevice);
                    return true;
                case TRANSACTION_exchangeMemory:
                    // The SharedMemory argument is optional, and the method's result travels back
                    // on the same nullable path.
                    SharedMemory exchangeMemory = exchangeMemory(data.readLong(), data.readInt(), (SharedMemory) ParcelUtil.readNullable(data, SharedMemory.CREATOR));
                    reply.writeNoException();
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a method
                    // result while it is written; a null result leaves only a 0 marker after the
                    // no-exception header.
                    ParcelUtil.writeNullable(reply, exchangeMemory, 1);
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the system's descriptor query with the token alone, without a
                    // no-exception header, as the Binder protocol expects for this code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes with no case here, including system codes outside the call range, are
                    // passed to Binder's own handling, which decides whether the transaction
                    // counts as handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
