package com.hihonor.nearby;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.util.Log;

import com.hihonor.nearbysdk.AuthListener;
import com.hihonor.nearbysdk.ConnectInfo;
import com.hihonor.nearbysdk.IInitReadyListener;
import com.hihonor.nearbysdk.ILinkListener;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.INearbyAdapter;
import com.hihonor.nearbysdk.IPublishListener;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.nearbysdk.NearbyRecvBean;
import com.hihonor.nearbysdk.NearbySendBean;
import com.hihonor.nearbysdk.DTCP.IDTCPReceiveListener;
import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.IDTCPSender;
import com.hihonor.nearbysdk.DTCP.IDTCPService;
import com.hihonor.nearbysdk.DTCP.ITransmitCallback;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.FileShareInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's nearby service (package com.hihonor.nearby), which drives radios this machine
 * lacks. Its peers are folders: a peer is given by name, device type, id and folder (the start command's
 * --peer); what the app sends a peer is copied into its folder, and a peer can offer files from its folder
 * (--offer), which the app's receive listener is asked to accept into a folder of its choosing. Publishing
 * reports the peers; the hotspot and authentication answer from the service's own state. Callbacks run on the
 * main looper, as posted from binder threads; copies go chunk by chunk there, so a cancel stops them.
 * Errors it reports: -1 no such peer, -2 reading or writing failed, -3 nothing to send, -2012 no room in the
 * folder that receives. The link's speed is unlimited unless set (--rate); a peer can cancel its offer part way
 * (--cancel), which the receiving app hears as status 2004.
 */
public final class NearbyService {
    public static final String PACKAGE = "com.hihonor.nearby";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PACKAGE + ".NearbyService");

    private static final String TAG = "NearbyService";
    private static final int ERROR_BUSY = -6;
    private static final int ERROR_NO_PEER = -1;
    private static final int ERROR_IO = -2;
    private static final int ERROR_NOTHING = -3;
    private static final int ERROR_NO_SPACE = -2012;
    private static final int STATUS_SENDER_CANCEL = 2004;
    private static final int CHUNK = 64 * 1024;
    /** The status a touch's send reports first: the service has taken it and begins. */
    private static final int STATUS_SEND_TAKEN = 1000;
    private static final int DTCP_VERSION = 400;
    private static final long HOTSPOT_START_MS = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final List<IPublishListener> publishers = new CopyOnWriteArrayList<>();
    private final List<ILinkListener> linkListeners = new CopyOnWriteArrayList<>();
    private final List<Offer> pendingOffers = new ArrayList<>();
    private final List<Transfer> transfers = new CopyOnWriteArrayList<>();
    private final Map<Integer, AuthListener> authListeners = new HashMap<>();
    private IDTCPReceiveListener receiveListener;
    private ConnectInfo hotspot;
    private String hotspotCode;
    private NearbyDevice iphone;
    private NearbyDevice askingIphone;
    private byte[] thumbnail;
    private long nextAuthId = 1;
    private int rate;

    private final IDTCPService.Stub dtcp = new DtcpBinder();
    private final INearbyAdapter.Stub adapter = new AdapterBinder();

    public NearbyService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** What the app binds: the transfer service and the adapter side, each with its intent. */
    public Map<Intent, IBinder> binders() {
        Map<Intent, IBinder> binders = new LinkedHashMap<>();
        binders.put(new Intent("com.hihonor.nearby.DTCP.DTCPService").setPackage(PACKAGE), dtcp);
        binders.put(new Intent("com.hihonor.nearby.NearbyAdapter").setPackage(PACKAGE), adapter);
        return binders;
    }

    /** A peer appears; the publishing app sees it found. */
    public synchronized void addPeer(String name, int deviceType, String id, File folder) {
        NearbyDevice device = new NearbyDevice(id, id, "", name, DTCP_VERSION, NearbyConfig.BusinessTypeEnum.AllType,
                true, "", false, "", "HONOR", 0, name, "", 0, false, deviceType, 0, 0, "", "", false, 0, "");
        peers.put(id, new Peer(device, folder));
        Log.i(TAG, "peer " + name + " (type " + deviceType + ", id " + id + ") at " + folder);
        for (IPublishListener listener : publishers) {
            post(() -> listener.onDeviceFound(device));
        }
    }

    /** A peer goes away; the publishing app sees it lost. */
    public synchronized void removePeer(String id) {
        Peer peer = peers.remove(id);
        if (peer == null) {
            return;
        }
        Log.i(TAG, "peer " + peer.device.getDeviceName() + " gone");
        for (IPublishListener listener : publishers) {
            post(() -> listener.onDeviceLost(peer.device));
        }
    }

    /** The peer offers files of its folder; the app's receive listener gets the offer once there is one. */
    public synchronized void offer(String peerId, String... names) {
        Peer peer = peers.get(peerId);
        if (peer == null) {
            throw new IllegalArgumentException("no peer " + peerId);
        }
        List<File> files = new ArrayList<>();
        for (String name : names) {
            File file = new File(name).isAbsolute() ? new File(name) : new File(peer.folder, name);
            if (!file.isFile()) {
                throw new IllegalArgumentException("no file " + file);
            }
            files.add(file);
        }
        Offer offer = new Offer(peer, files);
        Log.i(TAG, "offer from " + peer.device.getDeviceName() + ": " + names.length + " file(s), "
                + offer.size + " bytes");
        pendingOffers.add(offer);
        deliverOffers();
    }

    /** The link's speed in KB/s; 0 copies as fast as the main looper runs. */
    public synchronized void setRate(int kbPerSecond) {
        rate = kbPerSecond;
    }

    /** The peer cancels what it offers once that many bytes of it have been received. */
    public synchronized void cancelAfter(String peerId, long bytes) {
        Peer peer = peers.get(peerId);
        if (peer == null) {
            throw new IllegalArgumentException("no peer " + peerId);
        }
        peer.cancelAfter = bytes;
    }

    private void deliverOffers() {
        IDTCPReceiveListener listener = receiveListener;
        if (listener == null) {
            Log.i(TAG, pendingOffers.size() + " offer(s) wait for a receive listener");
            return;
        }
        for (Offer offer : pendingOffers) {
            Log.i(TAG, "offer from " + offer.peer.device.getDeviceName() + " handed to the app");
            post(() -> listener.onReceive2(offer.info, offer));
        }
        pendingOffers.clear();
    }

    private boolean sameAccount(String accountId) {
        for (Account account : AccountManager.get(context).getAccountsByType("com.hihonor.id")) {
            if (account.name.equals(accountId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An iPhone that read the shown code (the app's JSON of the hotspot: ssid, password) joins the hotspot; with
     * the open hotspot's name and password it links (station up, session, connected), else it fails (-1).
     */
    public synchronized void joinHotspot(String name, String code) {
        NearbyDevice device = iphone(name);
        String ssid = null;
        String password = null;
        try {
            org.json.JSONObject json = new org.json.JSONObject(code);
            ssid = json.optString("ssid");
            password = json.optString("password");
        } catch (org.json.JSONException | NullPointerException e) {
            Log.i(TAG, name + " read no hotspot from the code");
        }
        if (hotspot == null || !hotspotCode.equals(ssid + "\n" + password)) {
            Log.i(TAG, name + " cannot join hotspot " + ssid);
            linkEvent(listener -> listener.onConnectFailure(device, -1));
            return;
        }
        Log.i(TAG, name + " joined hotspot " + ssid);
        link(device);
    }

    /** An iPhone asks over Bluetooth to link; the app's link listener answers (once one is registered). */
    public synchronized void askLink(String name) {
        askingIphone = iphone(name);
        Log.i(TAG, name + " asks to link");
        deliverLinkAsk();
    }

    private void deliverLinkAsk() {
        NearbyDevice device = askingIphone;
        if (device == null || linkListeners.isEmpty()) {
            return;
        }
        askingIphone = null;
        linkEvent(listener -> listener.onBleConnected(device.getDeviceId(), new LinkAnswer(device)));
    }

    private void link(NearbyDevice device) {
        iphone = device;
        String session = Long.toHexString(random.nextLong());
        Bundle info = new Bundle();
        info.putInt("ChannelFreq", 5180);
        info.putString("PeerOsVersion", "17.0");
        linkEvent(listener -> listener.onStaConnected(session));
        linkEvent(listener -> listener.onSessionIdCreated(device, session, info));
        linkEvent(listener -> listener.onConnectSuccess(device, 0, info));
    }

    private static NearbyDevice iphone(String name) {
        String id = "ios-" + Integer.toHexString(name.hashCode());
        return new NearbyDevice(id, id, "", name, DTCP_VERSION, NearbyConfig.BusinessTypeEnum.AllType, true, "",
                false, "", "IOS", 0, name, "", 0, false, 2, 0, 0, "", "", false, 0, "");
    }

    private Peer peerOf(NearbyDevice device) {
        return device == null ? null : peers.get(device.getSummary());
    }

    private void post(Call call) {
        handler.post(() -> {
            try {
                call.run();
            } catch (RemoteException e) {
                Log.w(TAG, "callback failed: " + e);
            }
        });
    }

    private void linkEvent(LinkCall call) {
        for (ILinkListener listener : linkListeners) {
            post(() -> call.run(listener));
        }
    }

    private synchronized void startHotspot() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            Log.i(TAG, "hotspot cannot start: Wi-Fi is off");
            hotspotEvent(listener -> listener.onHotspotStartFail(-1));
            return;
        }
        String ssid = "DIRECT-" + Integer.toHexString(0x100 + random.nextInt(0xf00)) + "-" + Build.MODEL;
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        ConnectInfo info = new ConnectInfo(ssid, password.toString());
        hotspot = info;
        hotspotCode = ssid + "\n" + password;
        Log.i(TAG, "hotspot " + ssid + " started");
        hotspotEvent(listener -> listener.onHotspotStarted(info));
    }

    /** The radio takes a moment: the hotspot's outcome reaches the link listeners registered by then. */
    private void hotspotEvent(LinkCall call) {
        handler.postDelayed(() -> linkEvent(call), HOTSPOT_START_MS);
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private interface LinkCall {
        void run(ILinkListener listener) throws RemoteException;
    }

    private static final class Peer {
        final NearbyDevice device;
        final File folder;
        long cancelAfter = -1;

        Peer(NearbyDevice device, File folder) {
            this.device = device;
            this.folder = folder;
        }
    }

    /** One file to copy: its name, its length (-1 if unknown) and how to read it. */
    private static final class Source {
        final String name;
        final long length;
        final Opener opener;

        Source(String name, long length, Opener opener) {
            this.name = name;
            this.length = length;
            this.opener = opener;
        }
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    private Source source(Uri uri) {
        String name = uri.getLastPathSegment();
        long length = -1;
        if ("file".equals(uri.getScheme())) {
            length = new File(uri.getPath()).length();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameColumn >= 0 && cursor.getString(nameColumn) != null) {
                        name = cursor.getString(nameColumn);
                    }
                    length = sizeColumn >= 0 ? cursor.getLong(sizeColumn) : -1;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "no details of " + uri + ": " + e);
            }
        }
        return new Source(name == null ? "file" : name, length, () -> {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return in;
        });
    }

    private static Source source(File file) {
        return new Source(file.getName(), file.length(), () -> new FileInputStream(file));
    }

    /** The URIs a large selection stands for, from the provider it names ("uri" column). */
    private List<Uri> query(NearbySendBean bean) {
        List<Uri> uris = new ArrayList<>();
        if (bean == null || bean.getSelectedQueryUri() == null || bean.getTotalNum() <= 0) {
            return uris;
        }
        String[] args = {bean.getSelectedQueryId(), "0", Long.toString(bean.getTotalNum())};
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(bean.getSelectedQueryUri()), null, null,
                args, null)) {
            int column = cursor == null ? -1 : cursor.getColumnIndex("uri");
            while (column >= 0 && cursor.moveToNext()) {
                if (cursor.getString(column) != null) {
                    uris.add(Uri.parse(cursor.getString(column)));
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "selection not readable: " + e);
        }
        return uris;
    }

    private Transfer send(NearbyDevice device, List<Source> sources, ITransmitCallback callback) {
        Peer peer = peerOf(device);
        Transfer transfer = new Transfer(peer, sources, peer == null ? null : peer.folder, callback, false);
        transfer.touch = device != null && device.getTriggerType() != null;
        if (peer == null) {
            Log.i(TAG, "send to unknown peer " + (device == null ? null : device.getSummary()));
            transfer.fail(ERROR_NO_PEER);
        } else if (sources.isEmpty()) {
            transfer.fail(ERROR_NOTHING);
        } else {
            transfer.start();
        }
        return transfer;
    }

    /**
     * One copy, send or receive, chunk by chunk on the main looper: a touch's send first reports status 1000 (taken), then
     * onTotalFileLength, onProgress as the percentage of bytes copied changes, the speed in bytes a second at the
     * end, then onSuccess (send) or onRecvSuccess (receive), or onError.
     */
    private final class Transfer extends IDTCPSender.Stub implements Runnable {
        /** A send that a touch started (the device carries its trigger type): reported taken (1000) first. */
        boolean touch;
        private final Peer peer;
        private final List<Source> sources;
        private final File dir;
        private final ITransmitCallback callback;
        private final boolean receive;
        private final List<String> written = new ArrayList<>();
        private final byte[] buffer = new byte[CHUNK];
        private long total;
        private long done;
        private int percent = -1;
        private int index;
        private InputStream in;
        private OutputStream out;
        private File current;
        private boolean ended;
        private long started;

        Transfer(Peer peer, List<Source> sources, File dir, ITransmitCallback callback, boolean receive) {
            this.peer = peer;
            this.sources = sources;
            this.dir = dir;
            this.callback = callback;
            this.receive = receive;
        }

        void start() {
            for (Source source : sources) {
                total += Math.max(0, source.length);
            }
            if (receive && (dir.mkdirs() || dir.isDirectory()) && dir.getUsableSpace() < total) {
                Log.i(TAG, "no room for " + total + " bytes in " + dir);
                fail(ERROR_NO_SPACE);
                return;
            }
            transfers.add(this);
            started = android.os.SystemClock.uptimeMillis();
            long length = total;
            if (touch) {
                post(() -> callback.onStatus(STATUS_SEND_TAKEN));
            }
            post(() -> callback.onTotalFileLength(length));
            handler.post(this);
        }

        @Override
        public synchronized void run() {
            if (ended) {
                return;
            }
            long pause = 0;
            try {
                if (in == null) {
                    Source source = sources.get(index);
                    dir.mkdirs();
                    current = free(dir, source.name);
                    in = source.opener.open();
                    out = new FileOutputStream(current);
                }
                int read = in.read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    pause = rate > 0 ? read * 1000L / (rate * 1024L) : 0;
                    progress();
                    if (receive && peer.cancelAfter >= 0 && done >= peer.cancelAfter) {
                        cancelSend();
                        post(() -> callback.onStatus(STATUS_SENDER_CANCEL));
                        return;
                    }
                } else {
                    close();
                    written.add(current.getPath());
                    current = null;
                    index++;
                }
            } catch (IOException e) {
                Log.w(TAG, "copy failed: " + e);
                discard();
                fail(ERROR_IO);
                return;
            }
            if (index < sources.size()) {
                handler.postDelayed(this, pause);
            } else {
                finish();
            }
        }

        private void progress() {
            int now = total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
            if (now != percent) {
                percent = now;
                post(() -> callback.onProgress(now));
            }
        }

        private void finish() {
            ended = true;
            transfers.remove(this);
            String[] files = written.toArray(new String[0]);
            Log.i(TAG, (receive ? "received " : "sent ") + files.length + " file(s), " + done + " bytes, "
                    + (receive ? "from " : "to ") + peer.device.getDeviceName() + " into " + dir);
            if (percent < 100) {
                post(() -> callback.onProgress(100));
            }
            int speed = (int) Math.min(Integer.MAX_VALUE, done * 1000 / Math.max(1, android.os.SystemClock.uptimeMillis() - started));
            post(() -> callback.onSpeed(speed));
            if (receive) {
                post(() -> callback.onRecvSuccess(new NearbyRecvBean(-1, files, new String[0])));
            } else {
                post(() -> callback.onSuccess(files));
            }
        }

        synchronized void fail(int error) {
            ended = true;
            transfers.remove(this);
            post(() -> callback.onError(error, error));
        }

        @Override
        public synchronized void cancelSend() {
            if (!ended) {
                ended = true;
                transfers.remove(this);
                handler.removeCallbacks(this);
                discard();
                Log.i(TAG, "transfer with " + peer.device.getDeviceName() + " cancelled after " + done + " bytes");
            }
        }

        private void discard() {
            close();
            if (current != null) {
                current.delete();
                current = null;
            }
        }

        private void close() {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
            in = null;
            out = null;
        }
    }

    /** A name in the folder that is not taken yet: "a.txt", then "a(1).txt" and so on. */
    private static File free(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
        }
        return file;
    }

    /** A peer's offer of files, and the app's answer to it. */
    private final class Offer extends IDTCPReceiver.Stub {
        final Peer peer;
        final List<File> files;
        final FileShareInfo info;
        final long size;
        private Transfer transfer;
        private boolean answered;

        Offer(Peer peer, List<File> files) {
            this.peer = peer;
            this.files = files;
            long bytes = 0;
            int images = 0;
            int videos = 0;
            int apks = 0;
            String type = null;
            List<FileShareInfo.FileShareInfoItem> items = new ArrayList<>();
            for (File file : files) {
                bytes += file.length();
                items.add(new FileShareInfo.FileShareInfoItem(file.getName()));
                String mime = file.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
                        : URLConnection.guessContentTypeFromName(file.getName());
                mime = mime == null ? "*/*" : mime;
                images += mime.startsWith("image/") ? 1 : 0;
                videos += mime.startsWith("video/") ? 1 : 0;
                apks += mime.startsWith("application/vnd.android") ? 1 : 0;
                type = type == null || type.equals(mime) ? mime : "*/*";
            }
            size = bytes;
            String sender = peer.device.getDeviceName();
            String first = files.get(0).getName();
            BaseFilePreviewInfo preview = images + videos + apks == files.size()
                    ? new MediaPreviewInfo(sender, type, first, bytes, files.size(), thumbnail, DTCP_VERSION, images,
                            videos, apks)
                    : new BaseFilePreviewInfo(sender, type, first, bytes, files.size(), "", "", null, DTCP_VERSION);
            info = new FileShareInfo(preview, items);
        }

        @Override
        public NearbyDevice getSenderDevice() {
            return peer.device;
        }

        @Override
        public synchronized void confirm(String saveDir, ITransmitCallback callback) {
            if (answered) {
                Log.w(TAG, "offer from " + peer.device.getDeviceName() + " already answered");
                return;
            }
            answered = true;
            List<Source> sources = new ArrayList<>();
            for (File file : files) {
                sources.add(source(file));
            }
            Log.i(TAG, "offer from " + peer.device.getDeviceName() + " accepted into " + saveDir);
            transfer = new Transfer(peer, sources, new File(saveDir), callback, true);
            transfer.start();
        }

        @Override
        public synchronized void reject() {
            answered = true;
            Log.i(TAG, "offer from " + peer.device.getDeviceName() + " rejected");
        }

        @Override
        public synchronized void cancelReceive() {
            answered = true;
            if (transfer != null) {
                transfer.cancelSend();
            }
            Log.i(TAG, "offer from " + peer.device.getDeviceName() + " cancelled");
        }
    }

    /** The app's answer to an iPhone's link request: accepted, the iPhone links; declined, it is told so. */
    private final class LinkAnswer extends ILinkReceiver.Stub {
        private final NearbyDevice device;

        LinkAnswer(NearbyDevice device) {
            this.device = device;
        }

        @Override
        public void confirmLinkResult(boolean accept) {
            synchronized (NearbyService.this) {
                Log.i(TAG, device.getDeviceName() + (accept ? " link accepted" : " link declined"));
                if (accept) {
                    link(device);
                }
            }
        }

        @Override
        public void confirmPolicy(int policy) {
        }

        @Override
        public NearbyDevice getSenderDevice() {
            return device;
        }
    }

    /** The app's answer to an open hotspot: policy 0 keeps it, any other opens a new one. */
    private final class HotspotAnswer extends ILinkReceiver.Stub {
        @Override
        public void confirmLinkResult(boolean accept) {
            if (accept) {
                confirmPolicy(0);
            }
        }

        @Override
        public void confirmPolicy(int policy) {
            synchronized (NearbyService.this) {
                ConnectInfo info = hotspot;
                if (policy == 0 && info != null) {
                    linkEvent(listener -> listener.onHotspotStarted(info));
                } else {
                    startHotspot();
                }
            }
        }

        @Override
        public NearbyDevice getSenderDevice() {
            return null;
        }
    }

    private final class DtcpBinder extends IDTCPService.Stub {
        @Override
        public int publish(IPublishListener listener) {
            synchronized (NearbyService.this) {
                if (publishers.contains(listener)) {
                    return ERROR_BUSY;
                }
                publishers.add(listener);
                Log.i(TAG, "publish: " + peers.size() + " peer(s) in range");
                for (Peer peer : peers.values()) {
                    post(() -> listener.onDeviceFound(peer.device));
                }
                return 0;
            }
        }

        @Override
        public int unPublish(IPublishListener listener) {
            return publishers.remove(listener) ? 0 : -1;
        }

        @Override
        public int registerInitListener(IInitReadyListener listener) {
            post(listener::onInitReady);
            return 0;
        }

        @Override
        public int registerLinkListener(ILinkListener listener) {
            synchronized (NearbyService.this) {
                if (linkListeners.contains(listener)) {
                    return ERROR_BUSY;
                }
                linkListeners.add(listener);
                deliverLinkAsk();
                return 0;
            }
        }

        @Override
        public int unRegisterLinkListener(ILinkListener listener) {
            return linkListeners.remove(listener) ? 0 : -1;
        }

        @Override
        public int registerReceivelistener(IDTCPReceiveListener listener) {
            synchronized (NearbyService.this) {
                if (receiveListener != null && receiveListener != listener) {
                    return ERROR_BUSY;
                }
                receiveListener = listener;
                deliverOffers();
                return 0;
            }
        }

        @Override
        public int unRegisterReceivelistener(IDTCPReceiveListener listener) {
            synchronized (NearbyService.this) {
                if (receiveListener != listener) {
                    return -1;
                }
                receiveListener = null;
                return 0;
            }
        }

        @Override
        public IDTCPSender sendFile(NearbyDevice device, int timeout, Uri[] uris, ITransmitCallback callback) {
            synchronized (NearbyService.this) {
                List<Source> sources = new ArrayList<>();
                for (Uri uri : uris == null ? new Uri[0] : uris) {
                    sources.add(source(uri));
                }
                return send(device, sources, callback);
            }
        }

        @Override
        public IDTCPSender sendMassiveFile(NearbyDevice device, int timeout, NearbySendBean sendBean,
                ITransmitCallback callback) {
            synchronized (NearbyService.this) {
                List<Source> sources = new ArrayList<>();
                for (Uri uri : query(sendBean)) {
                    sources.add(source(uri));
                }
                return send(device, sources, callback);
            }
        }

        @Override
        public IDTCPSender sendText(NearbyDevice device, int timeout, String text, ITransmitCallback callback) {
            synchronized (NearbyService.this) {
                byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                List<Source> sources = new ArrayList<>();
                if (bytes.length > 0) {
                    sources.add(new Source("text.txt", bytes.length, () -> new ByteArrayInputStream(bytes)));
                }
                return send(device, sources, callback);
            }
        }

        @Override
        public boolean setThumbnail(byte[] image) {
            synchronized (NearbyService.this) {
                thumbnail = image;
                return image != null;
            }
        }

        @Override
        public int openHotspot() {
            synchronized (NearbyService.this) {
                if (hotspot != null) {
                    linkEvent(listener -> listener.onHotspotExist(new HotspotAnswer()));
                } else {
                    startHotspot();
                }
                return 0;
            }
        }

        @Override
        public int closeHotspot() {
            synchronized (NearbyService.this) {
                if (hotspot == null) {
                    return -1;
                }
                Log.i(TAG, "hotspot " + hotspot + " stopped");
                hotspot = null;
                hotspotCode = null;
                linkEvent(ILinkListener::onHotspotStopped);
                return 0;
            }
        }

        @Override
        public boolean disconnectDevice(NearbyDevice device) {
            boolean connected = device != null && device.equals(iphone);
            if (connected) {
                Log.i(TAG, device.getDeviceName() + " unlinked");
                iphone = null;
            }
            for (Transfer transfer : transfers) {
                if (transfer.peer != null && transfer.peer.device.equals(device)) {
                    transfer.cancelSend();
                    connected = true;
                }
            }
            if (connected) {
                linkEvent(listener -> listener.onDisconnect(device, 0));
            }
            return connected;
        }

        @Override
        public void commCommand(Bundle command) {
            synchronized (NearbyService.this) {
                Log.i(TAG, "command " + command.getString("cmd") + " " + command.get("params"));
            }
        }
    }

    private final class AdapterBinder extends INearbyAdapter.Stub {
        @Override
        public int registerAuthentification(int type, AuthListener listener) {
            synchronized (NearbyService.this) {
                authListeners.put(type, listener);
                return 0;
            }
        }

        /**
         * A device is authenticated (the trust circle) when it is a peer in range signed in with the phone's own
         * account (an account of type com.hihonor.id in the AccountManager); the result comes later.
         */
        @Override
        public long startAuthentification(NearbyDevice device, int type) {
            synchronized (NearbyService.this) {
                AuthListener listener = authListeners.get(type);
                if (listener == null || device == null) {
                    return -1L;
                }
                long id = nextAuthId++;
                boolean known = peerOf(device) != null && sameAccount(device.getAccountId());
                byte[] token = known ? device.getSummary().getBytes(StandardCharsets.UTF_8) : null;
                Log.i(TAG, "authentication " + id + " of " + device.getSummary() + ": " + known);
                handler.post(() -> listener.onAuthentificationResult(id, known, token, device));
                return id;
            }
        }

        @Override
        public boolean getApBusiness() {
            synchronized (NearbyService.this) {
                return hotspot != null;
            }
        }
    }
}
