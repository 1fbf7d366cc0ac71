/*
 * Static entry points that check their arguments, fetch the NearbyInterface or SessionManager
 * singleton and delegate to it. They return -1 (or null for openSession) when an argument is empty
 * or the singleton is unavailable. Creating a server notifies BaseActivity of the session change
 * only when the call returns 0. A failed openSession reads the interface's last error through
 * queryServerStatus and sends a session report built from the same arguments.
 */
package app.nearby;

import android.text.TextUtils;

import app.error.ErrorCodeReporter;
import app.report.CommandCipher;
import app.report.ReportSender;
import app.report.SessionReport;
import app.util.LogHelper;
import app.util.ThreadUtils;
import channel.SessionAttribute;

/**
 * Nearby-module public session management API.
 */
public class SessionApi {

    private static final String TAG = "SessionServiceST";

    /**
     * Closes the given session.
     * Must not be called on the main thread.
     */
    public static int closeSession(Session session) {
        if (session == null) {
            LogHelper.logError(TAG, "closeSession: invalid param");
            return -1;
        }
        // Returns -1 on the main thread, and no close is attempted.
        if (ThreadUtils.isMainThread()) {
            LogHelper.logError(TAG, "closeSession: can't close in main thread");
            return -1;
        }
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager == null) {
            LogHelper.logError(TAG, "closeSession: get sessionManager failed");
            return -1;
        }
        // The session is flagged as user-closed before the manager closes it by its timestamp.
        session.setClosedByUser(true);

        long timestamp = session.getTimestamp();
        // The rate report is skipped when the interface is missing, but the close still goes
        // ahead.
        if (NearbyInterface.getInstance() != null) {
            NearbyInterface.getInstance().sendDFileRate(timestamp);
        }
        return sessionManager.closeSessionST(session.getTimestamp());
    }

    /**
     * Create a server session — legacy variant (no explicit root dir).
     */
    @Deprecated
    public static int createSessionServer(
            String sessionName, String peerSessionName, TransferListener listener) {
        if (!TextUtils.isEmpty(sessionName) && !TextUtils.isEmpty(peerSessionName)
                && listener != null) {

            NearbyInterface nearby = NearbyInterface.getInstance();
            if (nearby == null) {
                LogHelper.logError(TAG, "createSessionServer: get serverManager failed");
                return -1;
            }
            int result = nearby.createSessionServer(
                    sessionName, peerSessionName, listener);
            // Session-change listeners hear only about servers that were actually created (result
            // 0).
            if (result == 0) BaseActivity.notifySessionChange();
            return result;
        } else {
            LogHelper.logError(TAG, "createSessionServer: invalid param");
            return -1;
        }
    }

    /**
     * Create a server session with an explicit {@code rootDir}.
     */
    public static int createSessionServerWithRoot(
            String sessionName, String peerSessionName,
            TransferListener listener, String rootDir) {
        if (!TextUtils.isEmpty(sessionName) && !TextUtils.isEmpty(peerSessionName)
                && listener != null) {

            NearbyInterface nearby = NearbyInterface.getInstance();
            if (nearby == null) {
                LogHelper.logError(TAG, "createSessionServer: get serverManager failed");
                return -1;
            }

            // rootDir is checked only after the interface lookup, so a missing interface is logged
            // first. Both cases return -1.
            if (TextUtils.isEmpty(rootDir)) {
                LogHelper.logError(TAG, "createSessionServer: rootDir is invalid");
                return -1;
            }
            int result = nearby.createSessionServerWithFlag(
                    sessionName, peerSessionName, listener, rootDir);
            if (result == 0) BaseActivity.notifySessionChange();
            return result;
        } else {
            LogHelper.logError(TAG, "createSessionServer: invalid param");
            return -1;
        }
    }

    /**
     * Returns the server manager's last result code, or -1 if it is unavailable.
     */
    public static int queryServerStatus() {
        // openSession also uses this method to fetch the error code for its failure report.
        NearbyInterface nearby = NearbyInterface.getInstance();
        if (nearby == null) {
            LogHelper.logError(TAG, "openSession: get serverManager failed");
            return -1;
        }
        return nearby.getLastError();
    }

    /**
     * Open a client Session to a server; returns null on failure.
     */
    public static Session openSession(
            String mySessionName, String peerSessionName, String groupName,
            SessionAttribute attribute) {
        // The cipher is set up before validation, but it records only when all three names are
        // present.
        CommandCipher cipher = new CommandCipher();
        cipher.setSource("MagicLink");
        if (!TextUtils.isEmpty(mySessionName) && !TextUtils.isEmpty(peerSessionName) &&
                !TextUtils.isEmpty(groupName)) {
            NearbyInterface nearby = NearbyInterface.getInstance();
            if (nearby == null) {
                LogHelper.logError(TAG, "openSession: get serverManager failed");
                return null;
            }
            String pkgName = nearby.getPkgNameBySessionName(mySessionName);

            // attribute must be non-null, because its session id is read here and again for the
            // failure report.
            cipher.record(4, "OpenSession begin pkgName:%s mySessionName:%s, peerSessionName:%s, flags:%d", pkgName, mySessionName, peerSessionName, attribute.getSessionId());

            Session session = nearby.openSessionST(mySessionName, peerSessionName, groupName,
                    "", attribute);
            if (session == null) {
                //上报openSession发起失败的日志
                int result = queryServerStatus();
                SessionReport report = new SessionReport();
                report.setPkgName(pkgName);
                // The group name goes through ThreadUtils.mask before it is put into the report.
                report.setPeerGroup(ThreadUtils.mask(groupName));
                report.setSessionName(mySessionName);
                report.setPeerSessionName(peerSessionName);
                report.setFlags(attribute.getSessionId());
                ReportSender.send(result, 0, report);
                LogHelper.logError(TAG, "openSession: failed result=" + result);
            }
            return session;
        } else {
            LogHelper.logError(TAG, "openSession: invalid param");
            // Empty names are also reported with a fixed error code here, while the other methods
            // in this class only log.
            ErrorCodeReporter.report(400001);
            return null;
        }
    }

    /**
     * Removes a server session.
     */
    public static int removeSessionServer(String sessionName, String peerSessionName) {
        if (!TextUtils.isEmpty(sessionName) && !TextUtils.isEmpty(peerSessionName)) {

            NearbyInterface nearby = NearbyInterface.getInstance();

            if (nearby == null) {
                LogHelper.logError(TAG, "removeSessionServer: get serverManager failed");
                return -1;
            }

            // The interface's return code is passed through unchanged.
            return nearby.removeSession(sessionName, peerSessionName);
        } else {
            LogHelper.logError(TAG, "removeSessionServer: invalid param");
            return -1;
        }
    }

    /**
     * Rejects an empty package name, then returns the interface's code unchanged, or -1 when the
     * interface is unavailable.
     */
    public static int unbindRemoteService(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            LogHelper.logError(TAG, "unbindRemoteService: invalid param");
            return -1;
        }

        NearbyInterface nearby = NearbyInterface.getInstance();
        if (nearby == null) {
            LogHelper.logError(TAG, "unbindRemoteService: get serverManager failed");
            return -1;
        }

        return nearby.unbindRemoteService(packageName);
    }
}
