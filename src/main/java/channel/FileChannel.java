/*
 * Sends files to a peer over a channel described by a JSON property string received in a Parcel.
 * readFromParcel restores the id, side and certificate bytes and parses the property string into
 * peer and route fields, which marks the channel alive; setContext must follow before files are
 * sent, because URI grants need a Context. enable and disable toggle a flag that sendFile
 * requires, and sendFile hands the files to NearbyInterface either as plain paths or, when any
 * path is private, as content URIs granted to a receiving package. Grants stay tracked until
 * cancelFile, onFilesReceived or close revokes them.
 */
package channel;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;
import app.util.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearby文件发送的channel抽象.
 */
public class FileChannel implements Channel, Parcelable {
    public static final Parcelable.Creator<FileChannel> CREATOR = new Parcelable.Creator<FileChannel>() {
        @Override
        public FileChannel createFromParcel(Parcel parcel) {
            FileChannel fileChannel = new FileChannel();
            fileChannel.readFromParcel(parcel);
            return fileChannel;
        }

        @Override
        public FileChannel[] newArray(int size) {
            return new FileChannel[size];
        }
    };
    /**
     * Maps the string form of each granted URI to the URI, so revocation can look an entry up by
     * the same string handed to the service.
     */
    private final Map<String, Uri> grantedUris = new HashMap<>();
    private Context context;
    private AtomicBoolean ready = new AtomicBoolean(false);
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private ConditionVariable sendDone = new ConditionVariable(false);
    private ConditionVariable recvDone = new ConditionVariable(false);
    private long channelId = -1;
    private String channelProp = null;
    private long peerChannelId = -1;
    private String peerDeviceId = null;
    private String peerPkgName = null;
    private String peerBusName = null;
    private int peerUid = -1;
    private int peerPid = -1;
    private String myBusName = null;
    private String groupId = null;
    private byte[] certBytes = null;
    private boolean serverSide = false;
    private int busVersion;
    private int routeType = 0;
    private String peerIp = null;
    private int peerPort = -1;
    private String myIp = null;
    private int sessionTimeout = -1;
    private String peerCert;
    private AtomicBoolean alive = new AtomicBoolean(false);
    private AtomicBoolean enabled = new AtomicBoolean(false);
    private String lastFile = null;
    private int errorCode = -1;

    private boolean isEnabled() {
        return this.enabled.get();
    }

    /**
     * Files whose URI comes back null are skipped, so the result can be shorter than the input;
     * fileSizes gains a length only for each success, keeping it index-aligned with the result.
     * Returns null for a null or empty list or when no context is set.
     */
    private List<String> buildFileUris(List<String> srcFilePaths, List<String> fileSizes) {
        if (srcFilePaths == null || srcFilePaths.isEmpty() || this.context == null) {
            return null;
        }
        List<String> fileUris = new ArrayList<>();
        for (int i = 0; i < srcFilePaths.size(); i++) {
            String sourceFile = srcFilePaths.get(i);
            File file = new File(sourceFile);
            Uri uri = NearbyInterface.getUriForFile(this.context.getApplicationContext(), this.context.getPackageName() + ".dfile.fileprovider", file);
            if (uri != null) {
                fileUris.add(grantUri(uri));
                fileSizes.add(String.valueOf(file.length()));
                LogHelper.info("FileChannel", "file size: " + file.length());
            }
        }
        return fileUris;
    }

    private void clearCertBytes() {
        if (this.certBytes != null) {
            // Zeroes the array before dropping the reference so the certificate bytes do not
            // linger in it.
            Arrays.fill(this.certBytes, (byte) 0);
            this.certBytes = null;
        }
    }

    private void cancelAllFiles() {
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<String> iterator = this.grantedUris.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Uri uri = this.grantedUris.get(key);
            if (uri != null) {
                this.context.revokeUriPermission("com.hihonor.nearby", uri, 3);
                iterator.remove();
                LogHelper.info("FileChannel", "cancel file: " + key);
            }
        }
    }

    private void unregisterChannel() {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface != null) {
            nearbyInterface.closeFileChannel(this);
        } else {
            Log.e("FileChannel", "close: get serverManager failed");
        }
        // Reset even when NearbyInterface is missing, so getId returns -1 from here on.
        this.channelId = -1;
    }

    private String grantUri(Uri uri) {
        String str = String.valueOf(uri);
        // Grants the receiving package access to this URI and records it so a later revoke can
        // find it by its string.
        this.context.getApplicationContext().grantUriPermission("com.hihonor.nearby", uri, 3);
        grantedUris.put(str, uri);
        LogHelper.info("FileChannel", "grant uri: " + str);
        return str;
    }

    public void readFromParcel(Parcel parcel) {
        if (parcel == null) {
            return;
        }
        // Reads the long id, int side, certificate bytes and property string, mirroring
        // writeToParcel; alive is set only if the property string parses.
        this.channelId = parcel.readLong();
        this.serverSide = parcel.readInt() != 0;
        this.certBytes = parcel.createByteArray();
        this.channelProp = parcel.readString();
        unpackChannelProp();
    }

    public int unpackChannelProp() {
        if (TextUtils.isEmpty(this.channelProp)) {
            Log.e("FileChannel", "unpackChannelProp: invalid channelProp");
            return -1;
        }
        try {
            // Every key except PEER_CERT is required; a missing one throws, returns -1 and leaves
            // alive unchanged, though fields read before it keep their new values. For example,
            // JSON lacking MY_IP sets every other field but does not mark the channel alive.
            JSONObject jsTemp = new JSONObject(this.channelProp);
            this.peerChannelId = jsTemp.getLong("PEER_CHANNEL_ID");
            this.peerDeviceId = jsTemp.getString("PEER_DEVICE_ID");
            this.peerPkgName = jsTemp.getString("PEER_PKG_NAME");
            this.peerBusName = jsTemp.getString("PEER_BUS_NAME");
            this.peerUid = jsTemp.getInt("PEER_UID");
            this.peerPid = jsTemp.getInt("PEER_PID");
            this.peerCert = jsTemp.optString("PEER_CERT", "");
            this.myBusName = jsTemp.getString("MY_BUS_NAME");
            this.groupId = jsTemp.getString("GROUP_ID");
            this.busVersion = jsTemp.getInt("BUS_VERSION");
            this.routeType = jsTemp.getInt("ROUTE_TYPE");
            this.peerIp = jsTemp.getString("PEER_IP");
            this.peerPort = jsTemp.getInt("PEER_PORT");
            this.myIp = jsTemp.getString("MY_IP");
            this.alive.set(true);
            return 0;
        } catch (JSONException e) {
            Log.e("FileChannel", "unpackChannelProp:" + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getRouteType() {
        return this.routeType;
    }

    @Override
    public long getId() {
        return this.channelId;
    }

    @Override
    public boolean isServerSide() {
        return this.serverSide;
    }

    @Override
    public boolean isAlive() {
        return this.alive.get();
    }

    @Override
    public int enable() {
        if (!this.isAlive()) {
            LogHelper.info("FileChannel", "is not alive");
            return -1;
        }
        // Returns 0 only on the false-to-true transition; a second call returns -1.
        boolean isEnabled = this.enabled.getAndSet(true);
        LogHelper.info("FileChannel", "enabled: " + isEnabled);
        if (isEnabled) {
            return -1;
        }
        return 0;
    }

    public int cancelFile(String filePath) {
        // The key is a URI string as stored by grantUri; any other string matches nothing, and the
        // method returns 0 either way.
        Uri uri = this.grantedUris.get(filePath);
        if (uri != null) {
            this.context.revokeUriPermission("com.hihonor.nearby", uri, 3);
            this.grantedUris.remove(filePath);
            LogHelper.info("FileChannel", "cancel file: " + filePath);
        }
        return 0;
    }

    @Override
    public String getPeerDeviceId() {
        return this.peerDeviceId;
    }

    @Override
    public String getGroupId() {
        return this.groupId;
    }

    @Override
    public synchronized int sendFile(List<String> paths, List<String> names) {
        // Rejects null lists, empty or unequal sizes and more than 500 entries; for example, 3
        // paths with 2 names return -1.
        if (paths == null || names == null) {
            Log.e("FileChannel", "sendFile: invalid source or dest file list");
            return -1;
        }
        if (paths.size() <= 0 || names.size() <= 0 || paths.size() != names.size()) {
            Log.e("FileChannel", "sendFile: invalid file list size");
            return -1;
        }
        if (paths.size() > 500) {
            Log.e("FileChannel", "sendFile: A maximum of 500 files can be sent at a time");
            return -1;
        }
        if (!isEnabled()) {
            Log.e("FileChannel", "send: already disabled");
            return -1;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogHelper.logError("FileChannel", "empty nearby interface");
            return -1;
        }
        boolean isPrivate = false;
        // Stops at the first private path, so isPrivate ends true if any path is private and false
        // only if none are.
        Iterator<String> it = paths.iterator();
       do {
            if (!it.hasNext()) {
                break;
            }
            String path = it.next();
            isPrivate = NearbyInterface.isPrivatePath(this.context, path);
        } while (!isPrivate);
        if (isPrivate) {
            List<String> fileSizes = new ArrayList<>();
            List<String> fileUris = buildFileUris(paths, fileSizes);
            // Fewer URIs than names means some file got none; the grants already made are revoked
            // and the send fails. Example: 3 paths with one null URI give 2 URIs against 3 names.
            if (fileUris != null && fileUris.size() != names.size()) {
                for (String fileUri : fileUris) {
                    cancelFile(fileUri);
                }
                Log.e("FileChannel", "sendFile: failed to get uri for some files");
                return -1;
            }
            // Neither send call's result is inspected, so 0 means only that the request was handed
            // to NearbyInterface.
            nearbyInterface.sendFileWithFd(getId(), fileUris, names, 0, fileSizes);
        } else {
            nearbyInterface.sendFiles(getId(), paths, names);
        }
        return 0;
    }

    @Override
    public int sendBytes(byte[] data) {
        Log.e("FileChannel", "sendBytes: Unsupported Operation");
        return -1;
    }

    @Override
    public int close(boolean fromHost) {
        Log.i("FileChannel", "close " + this.channelId);
        // Grants are revoked before the already-closed check, so a repeated close still clears any
        // left over.
        boolean old = this.alive.getAndSet(false);
        cancelAllFiles();
        if (!old) {
            Log.i("FileChannel", "already closed");
            return -1;
        }
        this.enabled.set(false);
        // Only a close started by the host unregisters from NearbyInterface, which also resets
        // channelId to -1.
        if (fromHost) {
            unregisterChannel();
        }
        clearCertBytes();
        return 0;
    }

    @Override
    public int disable() {
        if (!isAlive()) {
            return -1;
        }
        // Returns -1 if the channel is not alive or not enabled, so repeated disables report
        // failure.
        if (!this.enabled.getAndSet(false)) {
            return -1;
        }
        return 0;
    }

    @Override
    public int receiveData(SessionImpl session, byte[] data) {
        Log.e("FileChannel", "sendBytes: Unsupported Operation");
        return -1;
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
    public int getChannelType() {
        return 3;
    }

    @Override
    public boolean isReliable() {
        return true;
    }

    @Override
    public int setLeaseTime(int aliveTime) {
        LogHelper.info("FileChannel", "channelId = " + getId() + " set lease time " + aliveTime + " minitues");
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogHelper.logError("FileChannel", "setLeaseTime: get serverManager failed");
            return -1;
        }
        // aliveTime is logged as minutes and passed on with the channel id unchanged; the service
        // result is returned as is.
        return serverManager.setNstackxChannelLeaseTime(getId(), aliveTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "[FileChannel]channelId=" + getId() + " serverSide=" + isServerSide();
    }

    @Override
    public void setContext(Context context) {
        // Not parceled, so it must be set again after unparceling; building, granting and revoking
        // URIs all use it.
        this.context = context;
    }

    public void onFilesReceived(String[] filePaths) {
        // Revokes the grant for each finished entry, matched by URI string; a null or empty array
        // does nothing.
        if (filePaths != null && filePaths.length > 0) {
            for (String filePath : filePaths) {
                LogHelper.info("FileChannel", "onReceiveFileFinished: " + filePath);
                cancelFile(filePath);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel == null) {
            return;
        }
        // Only the id, side, certificate bytes and property string are written; the peer fields
        // are rebuilt on the other side by parsing the property string again.
        parcel.writeLong(this.channelId);
        parcel.writeInt(this.serverSide ? 1 : 0);
        parcel.writeByteArray(this.certBytes);
        parcel.writeString(this.channelProp);
    }
}
