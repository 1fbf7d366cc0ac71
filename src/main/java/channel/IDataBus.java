/*
 * Defines a Binder client interface whose calls are packed into Parcels and sent to a remote
 * service, each under its own numeric transaction code. Stub.asInterface turns a raw IBinder into
 * an IDataBus. It returns the same-process implementation when the binder offers one, and
 * otherwise wraps the binder in Proxy2. Each Proxy2 method writes the shared interface token, then
 * its arguments in a fixed order, calls transact, rethrows any remote exception via readException,
 * and reads back a result where the method returns one. Parcelable arguments that may be null go
 * through ParcelWriter, which puts a presence marker before them.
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

public interface IDataBus extends IInterface {

  /**
   * Holds the null-aware parcelable encoding used by openSession, writeData, writeBlock,
   * sendRequest, exchangeSharedMemory and sendPayload.
   */
  class ParcelWriter {
    // Writes a presence marker (1/0) followed by the parcelable, if any.
    private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flags) {
      // A null parcelable writes only the 0 marker, so the reader must check the marker before
      // unmarshalling. For example, a null attributes in openSession leaves just one int after the
      // four strings.
      if (parcelable != null) {
        parcel.writeInt(1);
        // The flags value is passed through unchanged; every caller in Proxy2 passes 0.
        parcelable.writeToParcel(parcel, flags);
        return;
      }
      parcel.writeInt(0);
    }
  }

  /**
   * Abstract Binder base for implementations; its static asInterface is how clients get an
   * IDataBus from an IBinder.
   */
  abstract class Stub extends Binder implements IDataBus {

    /**
     * Client-side implementation that forwards each interface method across the binder held in
     * remote; it keeps no other state.
     */
    private static class Proxy2 implements IDataBus {
      /**
       * Target of every transact call and the value returned by asBinder.
       */
      private IBinder remote;

      Proxy2(IBinder to) {
        this.remote = to;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public long openSession(String service, String asset, String fileAuthority, String name, SessionAttribute attributes)
          throws RemoteException {
        long _result;
        // Both parcels come from the pool and are recycled in the finally block, so they are
        // returned even when transact or readException throws; every method below follows the same
        // pattern.
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          // The token must be written first so the receiving side can check that the call targets
          // this interface; asInterface looks up local implementations with the same string.
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          // The receiver reads fields by position, so changing this order or inserting a field
          // shifts every later value.
          to.writeString(service);
          to.writeString(asset);
          to.writeString(fileAuthority);
          to.writeString(name);
          ParcelWriter.writeParcelable(to, attributes, 0);
          // Code 38 with flags 0 makes a synchronous call that blocks until the reply parcel is
          // filled.
          this.remote.transact(38, to, from, 0);
          // readException rethrows an exception reported by the service before any result is read,
          // so a failed call returns no value.
          from.readException();
          // This is the only method whose reply value is read as a long; the others read an int.
          _result = from.readLong();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int closeSession(long session) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          // Sends only the session value under code 24 and returns the int the service replies
          // with.
          this.remote.transact(24, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int releaseSession(long session) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          // Same layout as closeSession but sent under code 40, so the two differ only in which
          // handler the service runs.
          this.remote.transact(40, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int setOption(String flags, String level, int props) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          // Two strings then an int under code 29; writeString encodes a null string as a null
          // marker, so a null flags or level is still sent.
          to.writeString(flags);
          to.writeString(level);
          to.writeInt(props);
          this.remote.transact(29, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public void cancel(long session) throws RemoteException {
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          this.remote.transact(44, to, from, 0);
          // Returns nothing, but it still waits for the reply and calls readException, so remote
          // failures still reach the caller as exceptions.
          from.readException();
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int writeData(long session, ProxyMessage buffer) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          // A null buffer is sent as the 0 marker alone; the call goes out under code 39.
          ParcelWriter.writeParcelable(to, buffer, 0);
          this.remote.transact(39, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int writeBlock(long session, ProxyMessage buffer, int offset)
          throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          ParcelWriter.writeParcelable(to, buffer, 0);
          // The offset comes after the parcelable, so its position in the parcel depends on
          // whether buffer was null.
          to.writeInt(offset);
          this.remote.transact(31, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int writeBytes(long session, byte[] b, int file_mask) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          // writeByteArray writes a length and then the bytes, or a -1 length for null, so an
          // empty array and null stay distinct for the receiver.
          to.writeByteArray(b);
          to.writeInt(file_mask);
          this.remote.transact(33, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int queryState(long session) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          // Code 34 carrying only the session value.
          this.remote.transact(34, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int setPriority(long session, int threads) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          to.writeInt(threads);
          // Session then an int under code 51.
          this.remote.transact(51, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int setFlags(long session, int flag) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          to.writeInt(flag);
          // Same layout as setPriority; only the transaction code, 50, differs.
          this.remote.transact(50, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int registerCallback(String channel, String idx, IChannelListener callback)
          throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeString(channel);
          to.writeString(idx);
          // writeStrongInterface sends the listener's binder so the service can call back into
          // this process; a null callback is written as a null binder.
          to.writeStrongInterface(callback);
          this.remote.transact(18, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int setTag(long session, String key) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          to.writeString(key);
          // Session then a string under code 63.
          this.remote.transact(63, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int addRecord(String key, String value) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeString(key);
          to.writeString(value);
          // Two strings under code 19.
          this.remote.transact(19, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int removeTag(String key) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeString(key);
          // Same single-string layout as deleteKey; the two calls differ only in the transaction
          // code, 36 here and 42 there.
          this.remote.transact(36, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int deleteKey(String key) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeString(key);
          this.remote.transact(42, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int listEntries(long session, List<String> type, List<String> subscribeEvent)
          throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          // writeStringList writes the element count first, or -1 for a null list, so the two
          // lists must be read back in this order.
          to.writeStringList(type);
          to.writeStringList(subscribeEvent);
          this.remote.transact(47, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int batchUpdate(
          long session,
          List<String> saved_value,
          List<String> ret,
          int saved_count,
          List<String> saved_status)
          throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session);
          to.writeStringList(saved_value);
          to.writeStringList(ret);
          // The int count sits between the second and third lists, so the receiver has to read it
          // at that position.
          to.writeInt(saved_count);
          to.writeStringList(saved_status);
          this.remote.transact(49, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int sendRequest(FileChannel content) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          // Only a nullable parcelable is sent, under code 27, with no session value.
          ParcelWriter.writeParcelable(to, content, 0);
          this.remote.transact(27, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int exchangeSharedMemory(
          long session_id, SharedMemory reply, SharedMemory buf, int ptr_column)
          throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeLong(session_id);
          // Each SharedMemory gets its own presence marker, so either may be null on its own; both
          // come before ptr_column.
          ParcelWriter.writeParcelable(to, reply, 0);
          ParcelWriter.writeParcelable(to, buf, 0);
          to.writeInt(ptr_column);
          this.remote.transact(65, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int subscribe(
          String asset_id, String channel, String idx, IChannelListener callback)
          throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          to.writeString(asset_id);
          to.writeString(channel);
          to.writeString(idx);
          // Matches registerCallback's layout with an extra leading string, sent under code 59.
          to.writeStrongInterface(callback);
          this.remote.transact(59, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }

      @Override
      public int sendPayload(ChannelInfo info) throws RemoteException {
        int _result;
        Parcel to = Parcel.obtain();
        Parcel from = Parcel.obtain();
        try {
          to.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
          ParcelWriter.writeParcelable(to, info, 0);
          // A single nullable parcelable under code 69.
          this.remote.transact(69, to, from, 0);
          from.readException();
          _result = from.readInt();
          return _result;
        } finally {
          from.recycle();
          to.recycle();
        }
      }
    }

    /**
     * Returns null for a null binder, the local object when the binder lives in this process and
     * implements IDataBus, and a new Proxy2 otherwise.
     */
    public static IDataBus asInterface(IBinder theBinder) {
      if (theBinder == null) {
        return null;
      }
      // queryLocalInterface gives an object only when an implementation attached this descriptor
      // in the same process; for a remote binder it gives null.
      IInterface iin = theBinder.queryLocalInterface("com.hihonor.hwddmp.servicebus.IDataBus");
      // A local object registered under the descriptor that does not implement IDataBus is not
      // cast; the binder gets a proxy instead.
      if (iin == null || !(iin instanceof IDataBus)) {
        return new Proxy2(theBinder);
      }
      return (IDataBus) iin;
    }
  }

  /**
   * Methods are declared in alphabetical order; each one's transaction code is set only inside
   * Proxy2.
   */
  int addRecord(String key, String value) throws RemoteException;

  int batchUpdate(
      long session,
      List<String> saved_value,
      List<String> ret,
      int saved_count,
      List<String> saved_status)
      throws RemoteException;

  /**
   * The only method without a return value.
   */
  void cancel(long session) throws RemoteException;

  int closeSession(long session) throws RemoteException;

  int deleteKey(String key) throws RemoteException;

  int exchangeSharedMemory(
      long session_id, SharedMemory reply, SharedMemory buf, int ptr_column)
      throws RemoteException;

  int listEntries(long session, List<String> type, List<String> subscribeEvent)
      throws RemoteException;

  /**
   * The only method returning a long.
   */
  long openSession(String service, String asset, String fileAuthority, String name, SessionAttribute attributes)
      throws RemoteException;

  int queryState(long session) throws RemoteException;

  int registerCallback(String channel, String idx, IChannelListener callback)
      throws RemoteException;

  int releaseSession(long session) throws RemoteException;

  int removeTag(String key) throws RemoteException;

  int sendPayload(ChannelInfo info) throws RemoteException;

  int sendRequest(FileChannel content) throws RemoteException;

  int setFlags(long session, int flag) throws RemoteException;

  int setOption(String flags, String level, int props) throws RemoteException;

  int setPriority(long session, int threads) throws RemoteException;

  int setTag(long session, String key) throws RemoteException;

  int subscribe(String asset_id, String channel, String idx, IChannelListener callback)
      throws RemoteException;

  int writeBlock(long session, ProxyMessage buffer, int offset) throws RemoteException;

  int writeBytes(long session, byte[] b, int file_mask) throws RemoteException;

  int writeData(long session, ProxyMessage buffer) throws RemoteException;
}
