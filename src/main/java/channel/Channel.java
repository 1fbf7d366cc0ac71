/*
 * Declares the operations each channel type offers: identity and peer details, a lifecycle through
 * enable, disable and close, and sending and receiving. Optional operations have defaults that
 * report no support by returning -1, null or false, so an implementation overrides only what it
 * handles.
 */
package channel;

import android.content.Context;
import android.os.SharedMemory;

import app.nearby.SessionImpl;

import java.util.List;

public interface Channel {
    int getRouteType();

    long getId();

    boolean isServerSide();

    /**
     * Returning -1 marks the operation as unsupported for implementations that do not override it.
     */
    default int sendFileAlt(List<String> filePaths, List<String> fileNames) {
        return -1;
    }

    default SharedMemory getSharedMemory() {
        return null;
    }

    default boolean isReliable() {
        return false;
    }

    boolean isAlive();

    void setContext(Context context);

    int enable();

    int disable();

    int close(boolean allChannels);

    String getPeerDeviceId();

    String getGroupId();

    String getPeerBusName();

    String getMyBusName();

    int sendBytes(byte[] data);

    int sendFile(List<String> filePaths, List<String> dstFileNames);

    default int sendData(byte[] datas, int off, int len, int prio) {
        return -1;
    }

    int receiveData(SessionImpl session, byte[] data);

    int getChannelType();

    default int setLeaseTime(int leaseTime) {
        return -1;
    }

    default boolean isEncrypted() {
        return false;
    }
}
