/*
 * Keeps the process-wide registry of sessions keyed by channel id and guarded by a read-write
 * lock: lookups and scans take the read lock, while inserts and removals take the write lock.
 * Sessions enter through registerSession, which adds and then enables them. They leave through
 * closeSession, closeSessionWithCondition or onChannelClosed, and every add or remove reports an
 * open or close event through HwLogEx.dubaid after unlocking. Channel callbacks arrive with a
 * channel id and are routed to the matching SessionImpl; a negative result from that session makes
 * the manager close it.
 */
package app.nearby;

import android.text.TextUtils;

import com.hihonor.android.util.HwLogEx;

import app.util.LogHelper;
import channel.BleRoute;
import channel.EpollListener;
import channel.SessionAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SessionManager {
    /**
     * HashMap is not thread-safe, so every access below goes through readLock or writeLock; keys
     * come from SessionImpl.getTimestamp, the channel id.
     */
    private Map<Long, SessionImpl> sessions = new HashMap<>();
    private static final Object instanceLock = new Object();
    /**
     * volatile lets getInstance read the field without locking and still see a fully built
     * instance once it is set.
     */
    private static volatile SessionManager instance;

    /**
     * Predicate for closeSessionWithCondition, evaluated for each session while the write lock is
     * held.
     */
    @FunctionalInterface
    interface SessionFilter {
        boolean matches(SessionImpl s);
    }

    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    private SessionManager() {
    }

    /**
     * Refuses an id that is already present, so a second session on the same channel id is
     * rejected. The open event is reported after unlocking, and only on success.
     */
    private boolean addEntry(SessionImpl session) {
        long id = session.getTimestamp();
        boolean result = false;

        writeLock.lock();
        try {
            if (sessions.get(id) == null) {
                sessions.put(id, session);
                result = true;
            }
        } finally {
            writeLock.unlock();
        }

        LogHelper.info("SessionManager", "addEntry: succ=" + result + " id=" + id + session.toString());
        if (result) {
            reportSessionEvent("DUBAI_TAG_DIST_BUS_OPEN_SESSION", session);
        }

        return result;
    }

    /**
     * Double-checked locking creates the single instance once; later calls skip the lock.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Removes the entry only when the map holds this exact instance, so a session cannot remove a
     * different one registered under the same id. Returns false when the entry is already gone,
     * which closeSession turns into -1.
     */
    private boolean removeEntry(SessionImpl session) {
        long id = session.getTimestamp();
        boolean result = false;

        writeLock.lock();
        try {
            if (sessions.get(id) == session) {
                sessions.remove(id);

                result = true;
            }
        } finally {
            writeLock.unlock();
        }

        LogHelper.info("SessionManager", "removeEntry: succ=" + result + session.toString());
        if (result) {
            reportSessionEvent("DUBAI_TAG_DIST_BUS_CLOSE_SESSION", session);
        }

        return result;
    }

    /**
     * Writes one line with the process uid and pid and the session's id, name, route type and
     * accept flag (1 when isReady is true); the protocol is always written as TCP.
     */
    private void reportSessionEvent(String tag, Channel object) {
        HwLogEx.dubaid(tag, "uid=" + android.os.Process.myUid() + " pid=" + android.os.Process.myPid()
            + " handle=" + object.getTimestamp() + " busName=" + object.getName()
            + " protocol=TCP route=" + object.getStatus()
            + " accept=" + (object.isReady() ? 1 : 0));
    }

    /**
     * Adds the entry before enabling the session. If enable returns a negative value, removeEntry
     * rolls it back, which also reports a close event to match the open event.
     */
    public boolean registerSession(SessionImpl session) {
        if (session == null) {
            return false;
        }

        if (!addEntry(session)) {
            LogHelper.error("SessionManager", "addEntry failed");
            return false;
        }

        if (session.enable() < 0) {
            LogHelper.error("SessionManager", "enable session failed");
            removeEntry(session);
            return false;
        }

        return true;
    }

    /**
     * Counts client-side (isReady false) sessions that are alive; 511 of them still pass, while
     * 512 or more return false.
     */
    protected boolean checkSessionCount() {
        int count = 0;

        readLock.lock();
        try {
            for (SessionImpl session : sessions.values()) {
                if (!session.isReady() && session.isAlive()) {
                    count++;
                }
            }
        } finally {
            readLock.unlock();
        }

        if (count >= 512) {
            LogHelper.error("SessionManager", "checkSessionCount: session count reached limit " + count);
            return false;
        }

        return true;
    }

    /**
     * Removes the entry before closing, so a second close of the same session fails at removeEntry
     * with -1 instead of closing the channel twice.
     */
    protected int closeSession(SessionImpl session, boolean silent, boolean forceClose) {
        LogHelper.debug("SessionManager", "closeSession: silent=" + silent + session.toString());
        // For route type 8 the third-device channel is closed through NearbyInterface first. Only
        // if that returns 0 is the entry removed and the session closed silently, without force.
        if (session.getStatus() == 8) {
            if (NearbyInterface.getInstance().closeThirdDevChannel(session.getPeerDeviceId()) == 0) {
                if (!removeEntry(session)) {
                    LogHelper.error("SessionManager", "closeSession: removeEntry failed");
                    return -1;
                }

                session.close(true, false);
            }
            // Returns 0 even when the third-device close failed, and in that case the entry stays
            // in the map.
            return 0;
        } else {
            if (!removeEntry(session)) {
                LogHelper.error("SessionManager", "closeSession: removeEntry failed");
                return -1;
            }

            session.close(silent, forceClose);
            return 0;
        }
    }

    /**
     * Looks the session up by id. Super-terminal sessions are closed with force through
     * closeSuperTerminal; the rest go through closeSession as a non-silent forced close.
     */
    public int closeSessionST(long channelId) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null) {
            LogHelper.error("SessionManager", "closeSessionST: no session for channelId=" + channelId);
            return -1;
        }

        int ret;
        // The super-terminal path closes the channel but leaves the map entry in place.
        if (session.isSuperTerminal()) {
            ret = session.closeSuperTerminal(true);
        } else {
            ret = closeSession(session, false, true);
        }

        LogHelper.info("SessionManager", "closeSessionST: close channelId=" + channelId + " ret=" + ret);
        return ret;
    }

    /**
     * Selects and removes the matching sessions in one pass under the write lock. Each selected
     * session is then reported and closed after unlocking, so channel close and listener callbacks
     * run without the lock held.
     */
    public void closeSessionWithCondition(SessionFilter condition) {
        if (condition == null) {
            LogHelper.error("SessionManager", "closeSessionWithCondition: invalid param");
            return;
        }

        List<SessionImpl> sessionsSel = new ArrayList<>();

        writeLock.lock();
        try {
            Iterator<Map.Entry<Long, SessionImpl>> it = sessions.entrySet().iterator();
            SessionImpl tempSession;
            while (it.hasNext()) {
                tempSession = it.next().getValue();
                if (condition.matches(tempSession)) {
                    sessionsSel.add(tempSession);
                    // Removing through the iterator keeps the loop valid while the map changes.
                    it.remove();
                }
            }
        } finally {
            writeLock.unlock();
        }

        for (SessionImpl s : sessionsSel) {
            reportSessionEvent("DUBAI_TAG_DIST_BUS_CLOSE_SESSION", s);
            // A non-silent forced close, so listeners are notified whenever the channel's disable
            // call succeeds.
            s.close(false, true);
        }
    }

    /**
     * Returns null when no session is registered under the id; callers check for that.
     */
    public SessionImpl getSessionByChannelId(long channelId) {
        readLock.lock();
        try {
            return sessions.get(channelId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * mSessionName, peerSessionName and peerDevId must be non-empty, while mLocalSessionName only
     * has to be non-null. Returns the first alive client-side session matching all fields, or
     * null.
     */
    public SessionImpl getSession(String mSessionName, String peerSessionName,
                                  String peerDevId, String mLocalSessionName, SessionAttribute sessionAttr) {
        if (TextUtils.isEmpty(mSessionName) || TextUtils.isEmpty(peerSessionName)
            || TextUtils.isEmpty(peerDevId) || mLocalSessionName == null || sessionAttr == null) {
            LogHelper.error("SessionManager", "getSession: invalid param");
            return null;
        }

        SessionImpl ret = null;
        readLock.lock();
        try {
            for (SessionImpl session : sessions.values()) {
                // A session is skipped if it is server side, differs in any name, peer device,
                // group id or type, or is not alive. HashMap order is unspecified, so when several
                // sessions match, any of them may be returned.
                if (session.isReady() || !mSessionName.equals(session.getName())
                    || !peerSessionName.equals(session.getPeerSessionName())
                    || !peerDevId.equals(session.getPeerDeviceId())
                    || !mLocalSessionName.equals(session.getGroupId())
                    || sessionAttr.getSessionId() != session.getSessionType()
                    || !session.isAlive())
                    continue;

                ret = session;
                break;
            }
        } finally {
            readLock.unlock();
        }

        return ret;
    }

    /**
     * Routes BLE data to the session, and closes the session as non-silent and forced when it
     * reports a negative result.
     */
    public int onBytesReceivedEx(long channelId, BleRoute bleRoute, byte[] data) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null) {
            LogHelper.error("SessionManager", "onDataAvailable: no session for channelId=" + channelId);
            return -1;
        }

        int ret = session.onBytesReceivedExBle(bleRoute, data);
        if (ret < 0) {
            closeSession(session, false, true);
        }

        return ret;
    }

    /**
     * A negative result from the session triggers a forced, non-silent close; a session that is
     * not alive returns 0 and stays open.
     */
    public int onDataAvailable(long channelId, byte[] data) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null) {
            LogHelper.error("SessionManager", "onDataAvailable: no session for channelId=" + channelId);
            return -1;
        }

        int ret = session.onDataAvailable(data);
        if (ret < 0) {
            closeSession(session, false, true);
        }

        return ret;
    }

    /**
     * For each type-1 session whose session name equals peerId, sets the socket traffic class to 0
     * when result is true and to 32 otherwise. The epoll calls run while the read lock is held.
     */
    public void applyToSessionsByName(boolean result, String peerId) {
        if (TextUtils.isEmpty(peerId)) {
            return;
        }

        int mask = 32;
        readLock.lock();
        try {
            for (SessionImpl session : sessions.values()) {
                if (session.getChannelType() != 1 || !peerId.equals(session.getSessionName())) {
                    continue;
                }

                // The channel id is narrowed to int and used as the socket descriptor; only its
                // low 32 bits survive the cast.
                int fd = (int) session.getTimestamp();
                int trafficClass = result ? 0 : mask;
                EpollListener.getInstance().setTrafficClass(fd, trafficClass);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Only super-terminal sessions are handled: the entry is removed and the session then runs its
     * close path. Other sessions stay registered, and the method still returns 0.
     */
    public int onChannelClosed(long channelId) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null) {
            LogHelper.error("SessionManager", "onSessionClosed: no session for channelId=" + channelId);
            return -1;
        }

        if (session.isSuperTerminal()) {
            removeEntry(session);
            session.onSessionSTClosed();
        }

        return 0;
    }
}
