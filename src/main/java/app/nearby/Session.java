/*
 * Declares what callers can do with a session: query its state and peer, send bytes or files, set
 * a lease time, and mark it as closed by the user.
 */
package app.nearby;

import java.util.List;

public interface Session {
    int getStatus();

    long getTimestamp();

    boolean isReady();

    int sendMassiveFile(List<String> filePaths, List<String> fileNames);

    boolean isAlive();

    String getName();

    String getPeerDeviceId();

    int sendFile(List<String> filePaths, List<String> fileNames);

    int sendBytes(byte[] data);

    void setClosedByUser(boolean closedByUser);

    int getErrorCode();

    int getSessionType();

    int leaseSession(int leaseSession);
}
