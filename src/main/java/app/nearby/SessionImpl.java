/*
 * Wraps one transport channel as a session. The Session calls and query helpers forward to that
 * channel, and return -1, false, 0 or null when no channel has been set. The on... callbacks take
 * received data and send results from the channel and pass them to two listeners. For received
 * messages and bytes, eventListener is used instead of listener when it is set. errorCode and
 * closedByUser are shared with the close paths, which turn the route type into an error code
 * before reporting a close. close disables the channel before it closes it.
 */
package app.nearby;

import app.util.LogHelper;
import channel.BleRoute;
import channel.FileChannel;
import channel.NstackxStubChannel;
import app.report.CommandCipher;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both Session and Channel, so SessionManager can hand it to its event reporting, which
 * reads the id, name, route type and server-side flag through the getters below.
 */
public class SessionImpl implements Session, Channel {
    /**
     * Transport this session delegates to; it stays null until setChannel runs, and the delegating
     * methods check for that before use.
     */
    private channel.Channel channel;
    /**
     * Receives data and close notifications when eventListener is not set; close sets it to null,
     * so later message and byte callbacks reach only eventListener or fail with -1.
     */
    private ByteDataCallback listener;
    private Channel.Marker pendingCallback = null;
    private final Object lock = new Object();
    private List<String> pendingNames = new ArrayList<>();
    /**
     * Receives send results, stream, video, audio, command, QoE and close events; the send-result
     * callbacks drop the result and return -1 when it is null.
     */
    private TransferListener eventListener;
    /**
     * Compared with SessionAttribute.getSessionId() by SessionManager.getSession; defaults to 0.
     */
    private int sessionType = 0;
    /**
     * When true, the close paths keep errorCode as it is instead of deriving one from the route
     * type.
     */
    private boolean closedByUser;
    /**
     * Starts at 0; the close paths overwrite it only while it is below 700000, so a code already
     * at or above that value is kept.
     */
    private int errorCode;
    private String sessionName;

    public SessionImpl() {
        channel = null;
        listener = null;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setChannel(channel.Channel mChannel) {
        LogHelper.info("SessionImpl", "set channel");
        channel = mChannel;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setListener(ByteDataCallback listener) {
        this.listener = listener;
    }

    public void setEventListener(TransferListener listener) {
        eventListener = listener;
    }

    /**
     * Returns the channel's route type. The close paths map values 1 to 4 to error codes, and
     * SessionManager.closeSession handles 8 separately.
     */
    @Override
    public int getStatus() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getRouteType: channel is null");
            return -1;
        } else {
            return channel.getRouteType();
        }
    }

    /**
     * Returns the channel id, which SessionManager uses as this session's map key, or -1 when
     * there is no channel.
     */
    @Override
    public long getTimestamp() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getChannelId: channel is null");
            return -1;
        } else {
            return channel.getId();
        }
    }

    /**
     * Returns whether the channel is the server side; SessionManager counts and searches only
     * sessions where this is false.
     */
    @Override
    public boolean isReady() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "isServerSide: channel is null");
            return false;
        } else {
            return channel.isServerSide();
        }
    }

    /**
     * Delegates to the channel's sendFileAlt rather than sendFile, and returns its result
     * unchanged.
     */
    @Override
    public int sendMassiveFile(List<String> filePaths, List<String> fileNames) {
        if (channel == null) {
            LogHelper.error("SessionImpl", "sendMassiveFile: channel is null");
            return -1;
        } else {
            return channel.sendFileAlt(filePaths, fileNames);
        }
    }

    @Override
    public boolean isAlive() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "isAlive: channel is null");
            return false;
        } else {
            return channel.isAlive();
        }
    }

    /**
     * Returns the channel's own bus name, which SessionManager.getSession matches against the
     * local session name.
     */
    @Override
    public String getName() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getMySessionName: channel is null");
            return null;
        } else {
            return channel.getMyBusName();
        }
    }

    @Override
    public String getPeerDeviceId() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getPeerDeviceId: channel is null");
            return null;
        } else {
            return channel.getPeerDeviceId();
        }
    }

    @Override
    public int sendFile(List<String> filePaths, List<String> fileNames) {
        if (channel == null) {
            LogHelper.error("SessionImpl", "sendFile: channel is null");
            return -1;
        } else {
            return channel.sendFile(filePaths, fileNames);
        }
    }

    /**
     * Accepts payloads of 1 to 4194304 bytes (4 MiB) and checks them before the channel; for
     * example, a 4194305-byte array returns -1 without reaching the channel.
     */
    @Override
    public int sendBytes(byte[] data) {
        if (data == null || data.length == 0 || data.length > 4194304) {
            LogHelper.error("SessionImpl", "sendBytes: invalid param");
            return -1;
        }
        if (channel == null) {
            LogHelper.error("SessionImpl", "sendBytes: channel is null");
            return -1;
        }

        return channel.sendBytes(data);
    }

    @Override
    public void setClosedByUser(boolean closedByUser) {
        this.closedByUser = closedByUser;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int getSessionType() {
        return sessionType;
    }

    @Override
    public int leaseSession(int leaseTime) {
        if (leaseTime < 1 || leaseTime > 10) return -1;
        if (channel == null) {
            LogHelper.error("SessionImpl", "leaseSession: channel is null");
            return -1;
        } else {
            return channel.setLeaseTime(leaseTime);
        }
    }

    /**
     * Setting it back to 0 puts errorCode under 700000 again, so the next close derives a code
     * from the route type unless closedByUser is set.
     */
    public void resetErrorCode() {
        errorCode = 0;
    }

    /**
     * Disables the channel and reports the close only when silent is false and disable returned 0,
     * then closes the channel with forceClose. A failed disable still closes the channel but skips
     * every listener callback.
     */
    protected void close(boolean silent, boolean forceClose) {
        LogHelper.info("SessionImpl", "close silent=" + silent + toString());
        if (channel != null) {
            int ret = channel.disable();
            if (silent == false && ret == 0) {
                notifyClosed();
            }
            channel.close(forceClose);
        }
        // Cleared only after notifyClosed has used it, so the close notification still reaches the
        // listener while later callbacks do not.
        listener = null;
    }

    /**
     * Notifies eventListener first, after updating errorCode, and then listener; both are called
     * when both are set. A return of -1 only means listener was null, and close ignores the
     * result.
     */
    private int notifyClosed() {
        if (eventListener != null) {
            LogHelper.info("SessionImpl", "onSessionClosed: " + toString() + "getRouteType : "
                + getStatus() + " isClosedByUser : " + closedByUser);
            // derive the close error code from the route type unless the user closed the session
            if (!closedByUser && errorCode < 700000) {
                // Example: with route type 3, errorCode 0 and closedByUser false, errorCode
                // becomes 720000. Route type 5 leaves errorCode unchanged, and an existing 710000
                // is kept because it is not below 700000.
                if (getStatus() == 4 || getStatus() == 3) {
                    setErrorCode(720000);
                } else if (getStatus() == 2) {
                    setErrorCode(730000);
                } else if (getStatus() == 1) {
                    setErrorCode(710000);
                }
            }
            // The listener sees the updated code through getErrorCode and toString.
            eventListener.onSessionClosed(this);
        }

        if (listener == null) {
            LogHelper.error("SessionImpl", "onSessionClosed: no listener" + toString());
            return -1;
        }
        LogHelper.info("SessionImpl", "onSessionClosed: " + toString());
        listener.onClose(this);
        return 0;
    }

    public channel.Channel getChannel() {
        return channel;
    }

    public String getSessionName() {
        return sessionName;
    }

    @Override
    public String toString() {
        if (channel == null) {
            return "[Session]null";
        }
        // Used in most log lines here; it appends the current error code to the channel's own
        // text.
        return channel.toString() + ",err: " + getErrorCode();
    }

    /**
     * SessionManager.applyToSessionsByName acts only on sessions whose channel type is 1; without
     * a channel this returns 0, so such a session is skipped.
     */
    public int getChannelType() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getChannelType: channel is null");
            return 0;
        } else {
            return channel.getChannelType();
        }
    }

    /**
     * SessionManager.getSession compares this value with the local session name it is given.
     */
    public String getGroupId() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getGroupId: channel is null");
            return null;
        } else {
            return channel.getGroupId();
        }
    }

    public String getPeerSessionName() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "getPeerSessionName: channel is null");
            return null;
        } else {
            return channel.getPeerBusName();
        }
    }

    /**
     * Reports the channel's isReliable flag; SessionManager uses it to choose closeSuperTerminal
     * over closeSession and to decide whether a channel-closed event is handled.
     */
    public boolean isSuperTerminal() {
        if (channel == null) {
            return false;
        } else {
            return channel.isReliable();
        }
    }

    /**
     * Called by SessionManager.registerSession after the map entry is added; a negative result
     * makes the manager remove the entry again.
     */
    protected int enable() {
        if (channel == null) {
            LogHelper.error("SessionImpl", "enable: channel is null");
            return -1;
        }
        return channel.enable();
    }

    /**
     * Disables and then closes the channel, logging any non-zero result but always returning 0.
     * Unlike close, it notifies no listener and leaves listener set.
     */
    protected int closeSuperTerminal(boolean forceClose) {
        LogHelper.debug("SessionImpl", "close super terminal");
        int ret;
        if (channel == null) {
            LogHelper.error("SessionImpl", "closeST: channel is null");
            return 0;
        }

        ret = channel.disable();
        if (ret != 0) {
            LogHelper.error("SessionImpl", "closeST: channel disable ret=" + ret);
        }
        ret = channel.close(forceClose);
        if (ret != 0) {
            LogHelper.error("SessionImpl", "closeST: close channel ret=" + ret);
        }

        return 0;
    }

    /**
     * Only an NstackxStubChannel can build the server path; any other channel type, or no channel,
     * gives an empty string.
     */
    public String createFileWithUri(String targetPath, String fileName) {
        if (!(channel instanceof NstackxStubChannel)) {
            LogHelper.error("SessionImpl", "createFileWithUri: channel is null");
            return "";
        }
        return ((NstackxStubChannel) channel).createServerPath(targetPath, fileName);
    }

    // channel callbacks
    public int onSendMessageResult(int msgId, int code) {
        // Without eventListener the result is dropped and -1 is returned; the other send-result
        // callbacks below follow the same pattern.
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onSendMessageResult: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onSendMessageResult: msgId=" + msgId);
        int ret;
        // Success stays 0, and any other code becomes its absolute value plus 801000, so -5 and 5
        // both become 801005. Integer.MIN_VALUE stays negative because Math.abs cannot negate it.
        if (code == 0) {
            ret = code;
        } else {
            ret = Math.abs(code) + 801000;
        }
        eventListener.onRangeCompleted(this, msgId, ret);
        return 0;
    }

    /**
     * Null or empty data returns -1 before any listener is reached. When eventListener is set it
     * alone gets the message via onPayloadSent; listener.onReceive is used only otherwise.
     */
    public int onMessageReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogHelper.error("SessionImpl", "onMessageReceived: empty data");
            return -1;
        }

        if (eventListener != null) {
            LogHelper.debug("SessionImpl",
                "onMessageReceived: length=" + data.length + toString());
            eventListener.onPayloadSent(this, data);
            return 0;
        }
        if (listener == null) {
            LogHelper.error("SessionImpl", "onMessageReceived: no listener" + toString());
            return -1;
        }

        LogHelper.debug("SessionImpl", "onMessageReceived: length=" + data.length);
        listener.onReceive(this, data);
        return 0;
    }

    /**
     * Streams go only to eventListener.onMetadata; listener is never used for them.
     */
    public int onStreamReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogHelper.error("SessionImpl", "onStreamReceived: empty data");
            return -1;
        }
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onStreamReceived: no listener" + toString());
            return -1;
        }

        LogHelper.debug("SessionImpl", "onStreamReceived: length=" + data.length + toString());
        eventListener.onMetadata(this, data);

        return 0;
    }

    /**
     * Passes raw data with this session to the channel's receiveData. A session that is no longer
     * alive drops the data and returns 0, so SessionManager.onDataAvailable, which closes on
     * negative results, leaves it open.
     */
    public int onDataAvailable(byte[] data) {
        if (data == null || data.length == 0) {
            LogHelper.error("SessionImpl", "onDataAvailable: empty data");
            return -1;
        }

        if (channel == null) {
            LogHelper.error("SessionImpl", "onDataAvailable: channel is null" + toString());
            return -1;
        }
        if (!isAlive()) {
            LogHelper.debug("SessionImpl", "onDataAvailable: session not Alive" + toString());
            return 0;
        }
        return channel.receiveData(this, data);
    }

    /**
     * eventListener.onBodyReceived takes the bytes when set; otherwise listener.onSend does, and
     * -1 is returned when neither is set.
     */
    public int onBytesReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogHelper.error("SessionImpl", "onBytesReceived: empty data");
            return -1;
        }

        if (eventListener != null) {
            LogHelper.debug("SessionImpl", "onBytesReceived: length=" + data.length);
            eventListener.onBodyReceived(this, data);
            return 0;
        }
        if (listener == null) {
            LogHelper.error("SessionImpl", "onBytesReceived: no listener" + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onBytesReceived: length=" + data.length);
        listener.onSend(this, data);
        return 0;
    }

    /**
     * Uses only listener, never eventListener; a negative result makes
     * SessionManager.onBytesReceivedEx close the session.
     */
    public int onBytesReceivedExBle(BleRoute bleRoute, byte[] data) {
        if (data == null || data.length == 0) {
            LogHelper.error("SessionImpl", "onBytesReceivedExBle: empty data");
            return -1;
        }

        if (listener == null) {
            LogHelper.error("SessionImpl", "onBytesReceivedExBle: no listener" + toString());
            return -1;
        }
        // With no route or no device, the data goes to the plain onReceive; only a route that
        // carries a device needs the PacketCallback form.
        if (bleRoute == null || bleRoute.getDevice() == null) {
            listener.onReceive(this, data);
            LogHelper.debug("SessionImpl", "onBytesReceivedExBle: TLV length=" + data.length + toString());
            return 0;
        }
        // listener is non-null here, so this runtime class check acts as an instanceof test; any
        // other listener type returns -1.
        if (!PacketCallback.class.isAssignableFrom(listener.getClass())) {
            LogHelper.error("SessionImpl", "onBytesReceivedExBle: listener not ListenerExBle");
            return -1;
        }

        PacketCallback exListener = (PacketCallback) listener;
        LogHelper.debug("SessionImpl", "onBytesReceivedExBle: Transparent length=" + data.length + toString());
        exListener.onPacket(this, bleRoute, data);
        return 0;
    }

    /**
     * Same code mapping as onSendMessageResult, reported through onStateChanged.
     */
    public int onSendBytesResult(int bytesId, int code) {
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onSendBytesResult: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onSendBytesResult: bytesId=" + bytesId);
        int ret;
        if (code == 0) {
            ret = code;
        } else {
            ret = Math.abs(code) + 801000;
        }
        eventListener.onStateChanged(this, bytesId, ret);
        return 0;
    }

    /**
     * Video data goes only to eventListener.onDataRead.
     */
    public int onVideoReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogHelper.error("SessionImpl", "onVideoReceived: empty data");
            return -1;
        }

        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onVideoReceived: no listener" + toString());
            return -1;
        }

        LogHelper.debug("SessionImpl", "onVideoReceived: length=" + data.length);
        eventListener.onDataRead(this, data);

        return 0;
    }

    /**
     * Both success (0) and mapped failure codes are passed to onRangeFailed, so the listener has
     * to read ret to tell them apart.
     */
    public int onSendVideoResult(int videoId, int code) {
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onSendVideoResult: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onSendVideoResult: videoId=" + videoId);
        int ret;
        if (code == 0) {
            ret = code;
        } else {
            ret = Math.abs(code) + 801000;
        }
        eventListener.onRangeFailed(this, videoId, ret);
        return 0;
    }

    /**
     * Audio data goes only to eventListener.onHeaderReceived.
     */
    public int onAudioReceived(byte[] header) {
        if (header == null || header.length == 0) {
            LogHelper.error("SessionImpl", "onAudioReceived: empty data");
            return -1;
        }

        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onAudioReceived: no listener" + toString());
            return -1;
        }

        LogHelper.debug("SessionImpl", "onAudioReceived: length=" + header.length);
        eventListener.onHeaderReceived(this, header);

        return 0;
    }

    /**
     * Same code mapping, reported through onRangeResumed.
     */
    public int onSendAudioResult(int audioId, int code) {
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onSendCommandResult: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onSendCommandResult: audioId=" + audioId);
        int ret;
        if (code == 0) {
            ret = code;
        } else {
            ret = Math.abs(code) + 801000;
        }
        eventListener.onRangeResumed(this, audioId, ret);
        return 0;
    }

    /**
     * The event string is passed on without checks, so a null or empty value still reaches
     * onTagChanged.
     */
    public int onQoeEvent(String qoeEvent) {
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onQoeEvent: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onQoeEvent: qoeEvent=" + qoeEvent + toString());
        eventListener.onTagChanged(this, qoeEvent);
        return 0;
    }

    /**
     * Same code mapping, reported through onCodeChanged.
     */
    public int onSendStreamResult(int videoId, int code) {
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onSendStreamResult: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onSendStreamResult: streamId=" + videoId);
        int ret;
        if (code == 0) {
            ret = code;
        } else {
            ret = Math.abs(code) + 801000;
        }

        eventListener.onCodeChanged(this, videoId, ret);
        return 0;
    }

    /**
     * Unlike the other receive callbacks, empty data and a missing listener are logged at debug
     * level; the return values are the same.
     */
    public int onCommandReceived(byte[] cmd) {
        if (cmd == null || cmd.length == 0) {
            LogHelper.debug("SessionImpl", "onCommandReceived: empty data");
            return -1;
        }

        if (eventListener == null) {
            LogHelper.debug("SessionImpl", "onCommandReceived: no listener" + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onCommandReceived: length=" + cmd.length);

        // split off the 16-byte trailer from the command payload
        if (cmd.length < 16) {
            LogHelper.debug("SessionImpl", "onCommandReceived: invalid length=" + cmd.length);
            return -1;
        }
        // Example: a 20-byte command gives param as bytes 0 to 3 and macList as bytes 4 to 19. A
        // command of exactly 16 bytes passes an empty param to onDataWritten.
        byte[] macList = new byte[16];
        byte[] param = new byte[cmd.length - 16];
        System.arraycopy(cmd, cmd.length - 16, macList, 0, 16);
        System.arraycopy(cmd, 0, param, 0, cmd.length - 16);
        // The trailer only seeds the CommandCipher used for the two log calls; param is passed to
        // the listener without going through the cipher.
        CommandCipher cmdCipher = new CommandCipher(macList);
        cmdCipher.init();
        cmdCipher.log(3, "onCommandReceived: length=%d", param.length);
        cmdCipher.log(2, "onCommandReceived: send length=%d", param.length);
        eventListener.onDataWritten(this, param);

        return 0;
    }

    /**
     * Same code mapping, reported through onRangeRequested.
     */
    public int onSendCommandResult(int cmdId, int code) {
        if (eventListener == null) {
            LogHelper.error("SessionImpl", "onSendCommandResult: no listener " + toString());
            return -1;
        }
        LogHelper.debug("SessionImpl", "onSendCommandResult: cmdId=" + cmdId);
        int ret;
        if (code == 0) {
            ret = code;
        } else {
            ret = Math.abs(code) + 801000;
        }
        eventListener.onRangeRequested(this, cmdId, ret);
        return 0;
    }

    /**
     * Only a FileChannel can take the finished file names; for any other channel the call is
     * logged and ignored.
     */
    public void onReceiveFileFinished(String[] fileNames) {
        if (!(channel instanceof FileChannel)) {
            LogHelper.error("SessionImpl", "onReceiveFileFinished: channel is null");
            return;
        }
        ((FileChannel) channel).onFilesReceived(fileNames);
    }

    /**
     * Hands the task id to the FileChannel's cancelFile and returns its result; returns -1 when
     * the channel is not a FileChannel.
     */
    public int sendSingleFile(String sendTaskId) {
        if (!(channel instanceof FileChannel)) {
            LogHelper.error("SessionImpl", "sendFile: channel is null");
            return -1;
        }
        return ((FileChannel) channel).cancelFile(sendTaskId);
    }

    /**
     * Reached from SessionManager.onChannelClosed after the entry is removed. Without
     * eventListener it does nothing, not even closing the channel, and it returns 0 in both cases.
     */
    public int onSessionSTClosed() {
        if (eventListener != null) {
            LogHelper.info("SessionImpl", "onSessionSTClosed: " + toString() + " isClosedByUser : " + closedByUser);
            // derive the close error code from the route type unless the user closed the session
            if (!closedByUser && errorCode < 700000) {
                if (getStatus() == 4 || getStatus() == 3) {
                    setErrorCode(720000);
                } else if (getStatus() == 2) {
                    setErrorCode(730000);
                } else if (getStatus() == 1) {
                    setErrorCode(710000);
                }
            }
            // The channel is disabled and closed, not forced, before the listener hears of the
            // close.
            closeSuperTerminal(false);
            eventListener.onSessionClosed(this);
        }
        return 0;
    }
}
