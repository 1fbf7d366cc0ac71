/*
 * Connects an app process to a data bus service over Binder and passes sessions, channels and
 * transfer events between the two. A single instance from getInstance acquires the IDataBus binder
 * lazily. It either binds a service and waits on a ConditionVariable, or polls ServiceManager
 * through reflection, then links a death recipient so that a dead or disconnected bus triggers
 * reconnectBus. Session servers live in a name-to-callback map guarded by a read-write lock; each
 * callback is an IChannelListener stub the bus calls to deliver opened channels, data, file and
 * progress events. openSessionST opens a channel and blocks on a ResponseWaiter keyed by channel
 * id until a callback supplies the session or an error, or the wait ends. Every outgoing remote
 * call is wrapped in clearCallingIdentity and restoreCallingIdentity.
 */
package app.nearby;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.text.TextUtils;

import channel.BaseChannel;
import channel.BleRoute;
import channel.Channel;
import channel.ChannelInfo;
import channel.ChannelUtils;
import channel.DirectChannel;
import channel.FileChannel;
import channel.IChannelListener;
import channel.IDataBus;
import channel.NstackxStubChannel;
import channel.ProxyMessage;
import channel.SessionAttribute;
import channel.SharedMemoryHelper;
import channel.SheerChannel;
import channel.StubChannel;

import app.error.ErrorCodeReporter;
import app.report.ReportSender;

import app.util.LogHelper;
import app.util.PackageResolver;
import app.util.SharedMemoryUtils;
import app.util.SystemUtils;
import app.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearby Interface
 *
 */
public class NearbyInterface {
    /**
     * Single shared instance, written once under sLock in getInstance. It is volatile because
     * BusDeathRecipient and the service connection read it without any lock to reach reconnectBus.
     */
    private static volatile NearbyInterface sInstance;
    /**
     * Monitor used only to serialize the first creation of sInstance; init and every other method
     * use lock or the read-write pair instead.
     */
    private static final Object sLock = new Object();

    /**
     * Assigned only on the binding path of initBus, from SystemUtils.getAppContext. It stays null
     * when the binder comes from ServiceManager, and bindBusService logs and skips binding when it
     * is null.
     */
    private Context context;

    /**
     * Read under lock by getBus, init and reconnectBus, but also assigned from onServiceConnected
     * on an executor thread. It is null until the first successful init and is reset to null at
     * the start of a reconnect.
     */
    private IDataBus bus;   // bind datbus service

    /**
     * Created on the first bind and reused by every later bind, so reconnect attempts go through
     * the same connection object and its two callbacks.
     */
    private ServiceConnection serviceConnection;

    /**
     * Replaced with a new object by each linkDeath and cleared by unlinkDeath; unlinkToDeath only
     * detaches the exact instance that linkToDeath was given.
     */
    private BusDeathRecipient deathRecipient;   // monitor data bus process exit

    /**
     * Guards bus, deathRecipient, serviceConnection and executor. It is reentrant because init
     * calls initBus, bindBus, bindBusService and linkDeath, and each of these locks again on the
     * same thread while init still holds it.
     */
    private ReentrantLock lock;

    /**
     * Runs the service connection callbacks: one core thread, at most eight, idle extras end after
     * 30 s, and a SynchronousQueue hands each task straight to a thread instead of queueing it.
     */
    private ThreadPoolExecutor executor;

    // support pendding for open session
    private final Map<Long, ResponseWaiter> channelSessions = new ConcurrentHashMap<>();

    /**
     * Serializes the lazy creation of handlerThread and handler in BusCallbackImpl.initHandler, so
     * concurrent binder callbacks start at most one thread.
     */
    private Object handlerLock = new Object();

    // support remove/add-sessionserver function
    private Map<String, BusCallbackImpl> entries;

    // use readLock for getEntry, writeLock for addEntry/removeEntry
    private ReadWriteLock rwLock;

    /**
     * Taken by getEntry and reRegisterListeners; several readers may hold it at once, but never
     * while writeLock is held.
     */
    private Lock readLock;

    /**
     * Taken by addEntry and removeEntry so that the presence check and the map change happen as
     * one step.
     */
    private Lock writeLock;

    // for bind data bus service
    private ConditionVariable busReady = new ConditionVariable(false);

    /**
     * Background thread started on first need by initHandler. Its looper backs handler, which runs
     * the posted data delivery and session closing away from the binder threads.
     */
    private HandlerThread handlerThread = null;

    /**
     * Stays null if the looper could not be obtained; sendBytes and getCount then return -1
     * instead of posting.
     */
    private Handler handler = null;

    /**
     * Method of NearbyInterface constructing
     */
    private NearbyInterface() {
        // Binder and death recipient start empty; init fills them on the first getInstance call
        // and reconnectBus refills them later.
        bus = null;
        deathRecipient = null;
        // entries is a plain HashMap, so every access must go through readLock or writeLock.
        entries = new HashMap<>();
        lock = new ReentrantLock();
        rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
        handlerThread = null;
        handler = null;
    }

    // generate report id from the first 4 chars of the device id, the timestamp and the channel id
    private String makeSessionKey(String busName, long channelId, long timestamp) {
        // Returns an empty key when busName is empty, has fewer than 4 characters, or channelId is
        // negative; substring(0, 4) below needs at least four characters.
        if (TextUtils.isEmpty(busName) || (busName.length() < 4) || channelId < 0) {
            return "";
        }
        // The three parts are joined with no separator: busName "ABCDEF", timestamp 123456 and
        // channelId 42 give "ABCD12345642".
        return busName.substring(0, 4) + timestamp + channelId;
    }

    /**
     * Get Data Bus object
     */
    private IDataBus getBus() {
        // Locked read so callers get the current reference. Every outgoing call copies it into a
        // local and checks that local for null, because reconnectBus can reset the field between
        // calls.
        lock.lock();
        try {
            return bus;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Obtain the data bus binder, by binding the service or from ServiceManager
     */
    private void initBus() {
        // With no context set in SystemUtils, binds the data bus service through the app context
        // and waits up to 2 s. Otherwise the binder is looked up by name in ServiceManager,
        // polling for up to 60 s.
        if (!SystemUtils.isContextSet()) {
            context = SystemUtils.getAppContext();
            bindBus();
        } else {
            // asInterface yields null when getServiceFromManager returned null, and init then
            // reports that as a failure.
            bus = IDataBus.Stub.asInterface(getServiceFromManager("DdmpDataBusService"));
        }
    }

    /**
     * Method of getting NearbyInterface instance
     *
     * @return NearbyInterface When successfully fetch, return the NearbyInterface instance
     *               else return null
     */
    public static NearbyInterface getInstance() {
        // The first unsynchronized check lets later calls skip sLock once the instance exists.
        if (sInstance == null) {
            synchronized (sLock) {
                // The second check under sLock stops two threads that both saw null from each
                // creating an instance.
                if (sInstance == null) {
                    // Double-Checked Locking need add volatile for IntelliJ warning
                    sInstance = new NearbyInterface();
                }
            }
        }

        // init runs on every call, not only the first. It returns at once while bus is set, and
        // otherwise tries to acquire the binder again, so callers get null for as long as the bus
        // stays unavailable.
        if (sInstance.init() != 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "getInstance: init failed");
            return null;
        }
        return sInstance;
    }

    // get couple of session name and channel info
    private BusCallbackImpl getEntry(String sessionName) {
        // Lookups can run in parallel with each other but wait while addEntry or removeEntry hold
        // the write lock; an unknown name yields null.
        readLock.lock();
        try {
            return entries.get(sessionName);
        } finally {
            readLock.unlock();
        }
    }

    // create/get pendding session waiter
    private ResponseWaiter getPendingSession(long cId, int timeout) {
        // Locking channelSessions makes the get-then-put atomic with respect to setPendingSession,
        // removePendingSession and setErrCode. A waiter already created by an early callback is
        // therefore reused, not replaced.
        synchronized (channelSessions) {
            ResponseWaiter res = channelSessions.get(cId);
            if (res == null) {
                // The timeout passed in applies only when this call creates the waiter. A waiter
                // made earlier by setPendingSession, when the reply came first, keeps the form it
                // was built with.
                res = new ResponseWaiter(cId, timeout);
                channelSessions.put(cId, res);
            }
            return res;
        }
    }

    /**
     * Get the IBinder service from ServiceManager
     *
     * @param service [in] The service name
     * @return IBinder instance; return null if get failed
     */
    private IBinder getServiceFromManager(String service) {
        LogHelper.info(NearbyInterface.class.getSimpleName(), "getServiceFromManager: " + service);
        IBinder invoke = null;
        try {
            // android.os.ServiceManager is not part of the public SDK, so it is reached through
            // reflection. Failing to find the class or its getService method lands in the catch
            // and ends with null.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            // wait up to 60 seconds for the service
            final long timeout = SystemClock.uptimeMillis() + 60000;
            // Repeats until getService returns an IBinder or the deadline passes; any result that
            // is not an IBinder, including null, means the service is not registered yet.
            while (true) {
                Object obj = getService.invoke(null, service);
                if (obj instanceof IBinder) {
                    invoke = (IBinder) obj;
                    break;
                }
                long now = SystemClock.uptimeMillis();
                // The deadline is checked after each lookup, so one last lookup is made once the
                // final sleep reaches the deadline.
                if (now >= timeout) {
                    break;
                }
                // retry every 500 ms
                final int maxTryConst = 500;
                // The last sleep is shortened so the wait does not overrun: with 200 ms left it
                // sleeps 200 ms instead of 500, and the next pass does the final lookup.
                if (now + maxTryConst > timeout) {
                    SystemClock.sleep(timeout - now);
                } else {
                    SystemClock.sleep(maxTryConst);
                }
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "failed to reflect " + service + " service from ServiceManager, reason: " + e.getMessage());
        }
        // Reached both when the 60 s ran out and when reflection failed; either way the caller
        // gets null.
        if (invoke == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "Can not find " + service + " from ServiceManager");
            return null;
        }
        return invoke;
    }

    /**
     * get uri for file
     *
     * @param context application context
     * @param authority the name of the provider
     * @param file the target file
     * @return the uri that can be accepted by other modules
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Static and independent of the bus. The provider class is loaded by name at runtime, so
        // if it is absent the caught ClassNotFoundException leaves the result null.
        if (context == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "empty context error");
            return null;
        }
        Uri uri = null;
        try {
            Class<?> fileProvideClass = Class.forName("com.hihonor.nearbysdk.provider.DFileProvider");
            Method fileProvideMethod =
                fileProvideClass.getMethod("getUriForFile", Context.class, String.class, File.class);
            // getUriForFile is invoked as a static method, so the receiver is null; any result
            // that is not a Uri leaves uri null.
            Object obj = fileProvideMethod.invoke(null, context, authority, file);
            if (obj instanceof Uri) {
                uri = (Uri) obj;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
            | IllegalAccessException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "get url error: " + e.getMessage());
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Initialize, Bind service of Data Bus and Link the death
     *
     * @return 0 means success or -1 means failed
     */
    private int init() {
        // Holding lock across the whole attempt means a second concurrent caller waits and then
        // finds bus already set, returning 0 without binding again.
        lock.lock();
        try {
            if (bus != null) {
                return 0;
            }
            // Because lock is reentrant, init keeps holding it during the up-to-2 s wait in
            // bindBus. onServiceConnected can still finish the bind because it writes bus without
            // taking lock.
            initBus();
            if (bus != null) {
                linkDeath();
                // ChannelUtils.initBaseId runs here, on a successful acquisition through init, and
                // is not called again by reconnectBus.
                ChannelUtils.initBaseId();
                return 0;
            } else {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "init getService failed DdmpDataBusService");
            }
        } finally {
            lock.unlock();
        }
        return -1;
    }

    /**
     * Check whether the path is a private path.
     *
     * @param context context
     * @param path path
     * @return isPrivate
     */
    public static boolean isPrivatePath(Context context, String path) {
        // A null context or an empty path counts as private and returns true. Otherwise the result
        // is true only for paths under the app's files or cache directory, in either the
        // /data/data or the /data/user/0 form.
        if (context == null || TextUtils.isEmpty(path)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "context null or no path");
            return true;
        }
        try {
            // Both the /data/data and the /data/user/0 forms are tested, because the same app
            // directory can be written either way. For package p, "/data/user/0/p/files/a.txt"
            // matches userPathLink and returns true.
            String pathLink = "/data/data/" + context.getPackageName() + "/files";
            String userPathLink = "/data/user/0/" + context.getPackageName() + "/files";
            if (!TextUtils.isEmpty(pathLink) && (path.startsWith(pathLink) || path.startsWith(userPathLink))) {
                return true;
            }
            // The cache directory gets the same two-form prefix test as the files directory; a
            // path under either directory counts as private.
            String link = "/data/data/" + context.getPackageName() + "/cache";
            String userLink = "/data/user/0/" + context.getPackageName() + "/cache";
            if (!TextUtils.isEmpty(link)) {
                return path.startsWith(link) || path.startsWith(userLink);
            }
        } catch (NullPointerException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "check private failed");
        }
        // Returned only after a caught NullPointerException, since the cache check above returns
        // its result directly.
        return false;
    }

    /**
     * Link the death of DataBusService
     */
    private void linkDeath() {
        lock.lock();
        try {
            if (deathRecipient != null) {
                deathRecipient = null;
            }
            // A fresh recipient is made for the current bus. reconnectBus calls unlinkDeath while
            // bus still holds the old binder, so the old recipient is detached before this runs
            // again.
            deathRecipient = new BusDeathRecipient();
            if (bus != null) {
                // If the bus process has already died, linkToDeath throws a RemoteException; that
                // is logged, and the new recipient stays unlinked.
                bus.asBinder().linkToDeath(deathRecipient, 0);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "Failed to link to death, error: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    // notify session open completed
    private void notifySessionOpened(SessionImpl session) {
        // Called only on the asynchronous path of openSessionST when a matching session already
        // exists. It finds the session server by the session's name and passes the session to its
        // listener's getState, so the app learns of it through its callback rather than a return
        // value.
        if (session == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "notifySessionOpened: session is null");
            return;
        }
        BusCallbackImpl entry = getEntry(session.getName());
        if (entry == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "notifySessionOpened: channel listenr is null");
            return;
        }
        TransferListener listener = entry.getListener();
        if (listener == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "notifySessionOpened: session listenr is null");
            return;
        }
        int ret = listener.getState(session);
        // A negative result from getState is only logged; the session stays registered with
        // SessionManager.
        if (ret < 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "notifySessionOpened: call onSessionOpened failed");
            return;
        }
    }

    // on open failed, command is "channelId;errorCode"
    private void onOpenChannelFailed(String command) {
        // Expects exactly two fields: "17;-5" gives channelId 17 and errorCode -5. "17" or
        // "17;-5;x" fail the length check, and non-numeric fields end in the NumberFormatException
        // catch.
        String[] params = command.split(";");
        if (params.length != 2) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "onEventOpenChannelFailed: invalid param, param numbers=" + params.length);
            return;
        }
        try {
            long channelId = Long.parseLong(params[0]);
            int errorCode = Integer.parseInt(params[1]);
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "onEventOpenChannelFailed : " + channelId + " errorCode : " + errorCode);
            // Releases a thread blocked in openSessionST for this channel with the error code, but
            // only if that waiter is still in state 0.
            NearbyInterface.this.setErrCode(channelId, errorCode);
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(channelId);
            if (session != null) {
                // The code -1000 is recorded through setClosedByUser instead of setErrorCode;
                // every other code is stored as the session's error code.
                if (errorCode == -1000) {
                    session.setClosedByUser(true);
                } else {
                    session.setErrorCode(errorCode);
                }
            }
        } catch (NumberFormatException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "onEventOpenChannelFailed, NumberFormatException: invalid param, param=" + command);
        }
    }

    // open channel(magiclink channel)
    private long openChannel(String selfName, String peerSessionName, String peerDeviceId, String groupId,
        SessionAttribute channelInfo) {
        // groupId may be empty but not null, while the own name, peer session name and peer device
        // id must all be non-empty.
        if (TextUtils.isEmpty(selfName) || TextUtils.isEmpty(peerSessionName) || TextUtils.isEmpty(peerDeviceId)
                || (groupId == null)) {
            ErrorCodeReporter.setLastError(400001);
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "openChannel: invalid param");
            return -1;
        }
        SessionManager sessionManager = SessionManager.getInstance();
        // SessionManager.checkSessionCount can refuse a new open before the bus is contacted; the
        // caller then sees 400002 through getLastError.
        if (!sessionManager.checkSessionCount()) {
            ErrorCodeReporter.setLastError(400002);
            return -1;
        }

        IDataBus tempBus = getBus();
        if (tempBus == null) {
            ErrorCodeReporter.setLastError(400004);
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "openChannel: binder is null");
            return -1;
        }
        long cId = -1;
        // Clearing the calling identity makes the bus see this process instead of any binder
        // caller currently being served on this thread. It is restored after the try/catch, so
        // also after a RemoteException.
        long callingId = Binder.clearCallingIdentity();
        try {
            cId = tempBus.openSession(selfName, peerSessionName, peerDeviceId, groupId, channelInfo);
            // Any negative id is a failure. -1 maps to 400003; other negatives go through
            // convertErrCode, so -9 becomes 400013 and -40 becomes 600040. The negative id itself
            // is still returned for openSessionST to test.
            if (cId < 0) {
                if (cId != -1) {
                    ErrorCodeReporter.setLastError(convertErrCode(cId));
                } else {
                    ErrorCodeReporter.setLastError(400003);
                }
                LogHelper.logError(NearbyInterface.class.getSimpleName(), "openChannelST failed channelId=" + cId);
            }
        } catch (RemoteException e) {
            ErrorCodeReporter.setLastError(400006);
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "openChannel RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        // Returns -1, as set before the try, when the remote call threw.
        return cId;
    }

    // pre open session to pass param
    private int preOpenSession(SessionAttribute channelInfo) {
        // Runs just before openChannel. It draws a new channel id, stores it in the attributes
        // under key 21 as the ints from ChannelUtils.splitLong, and sends the attributes' extras
        // JSON to the bus through setTag keyed by that id.
        int res = 0;
        if (channelInfo == null) {
            ErrorCodeReporter.setLastError(400001);
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "preOpenSessionParam: SessionAttribute is null");
            return -1;
        }

        IDataBus tempBus = getBus();
        if (tempBus == null) {
            ErrorCodeReporter.setLastError(400004);
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "preOpenSessionParam: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        try {
            long cId = ChannelUtils.nextChannelId();
            int[] intData = ChannelUtils.splitLong(cId);
            channelInfo.setAttribute(21, intData);
            String json = channelInfo.getExtrasJson();
            res = tempBus.setTag(cId, json);
            // openSessionST does not check this result and continues to openChannel, so a failure
            // here only leaves 400001 as the last error.
            if (res < 0) {
                ErrorCodeReporter.setLastError(400001);
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "preOpenSessionParam failed channelId=" + res);
            }
        } catch (RemoteException e) {
            ErrorCodeReporter.setLastError(400006);
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "preOpenSessionParam RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    // re-connect bus
    private int reconnectBus() {
        // release session first
        SessionManager.getInstance().closeSessionWithCondition(new SessionManager.SessionFilter() {
            /**
             * The method to decide whether the session should be removed from the session list
             *
             * @param session SessionImpl instance
             */
            @Override
            public boolean matches(SessionImpl session) {
                // Returns true for every non-null session, so all sessions are closed. Each first
                // gets a code from its status: 3 or 4 gives 722004, 2 gives 732004, 1 gives
                // 712004, and anything else 702004.
                if (session == null) {
                    return false;
                }

                // when the bus is reconnecting, set an error code according to the session status
                if (session.getStatus() == 4
                    || session.getStatus() == 3) {
                    session.setErrorCode(722004);
                } else if (session.getStatus() == 2) {
                    session.setErrorCode(732004);
                } else if (session.getStatus() == 1) {
                    session.setErrorCode(712004);
                } else {
                    session.setErrorCode(702004);
                }
                return true;
            }
        });
        // The order is: close sessions, drop the old binder, acquire a new one, then re-register
        // the listeners. The sessions are closed before lock is taken.
        lock.lock();
        try {
            if (bus != null) {
                // unlinkDeath runs while bus still refers to the old binder, because it calls
                // unlinkToDeath on bus itself.
                unlinkDeath();
                bus = null;
            }
            if (bus == null) {
                // On the ServiceManager path this can poll for up to 60 s while lock is held, so
                // getBus callers on other threads wait for it too.
                initBus();
                if (bus == null) {
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "init getService failed DdmpDataBusService");
                    return -1;
                }
                linkDeath();
            }
        } finally {
            lock.unlock();
        }
        // Runs after lock is released and always yields 0, since reRegisterListeners ignores each
        // individual registration result.
        return reRegisterListeners();
    }

    // remove Callback
    private int removeChannelListener(String moduleName, String name) {
        int res = -1;

        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "removeChannelListener: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        try {
            // Unregisters the session server at the bus through its addRecord call with the module
            // and session name. removeSessionServer ignores the returned value.
            res = tempBus.addRecord(moduleName, name);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "removeChannelListener: failed " + name);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "removeChannelListener:" + name + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    // remove channel info
    private boolean removeEntry(String name) {
        // Returns false for a name that is not present, which removeSessionServer treats as
        // failure.
        writeLock.lock();
        boolean res = false;
        try {
            if (entries.get(name) != null) {
                entries.remove(name);
                res = true;
            }
        } finally {
            writeLock.unlock();
        }
        LogHelper.info(NearbyInterface.class.getSimpleName(), "removeEntry: succ=" + res + " name=" + name);
        return res;
    }

    // remove channel waiter
    private void removePendingSession(long channelId) {
        // Called after every wait, so a later callback for the same channel id finds no waiter.
        // setPendingSession creates a new one only when it carries a non-null session.
        synchronized (channelSessions) {
            channelSessions.remove(channelId);
        }
    }

    // set pendding session
    private void setPendingSession(long channelId, SessionImpl session) {
        // Handles both orders of arrival. A non-null session that arrives before openSessionST
        // made its waiter creates one and stores the reply, and getPendingSession later reuses it.
        // A null session with no waiter is dropped.
        synchronized (channelSessions) {
            ResponseWaiter waiter = channelSessions.get(channelId);
            if (waiter == null && session != null) {
                waiter = new ResponseWaiter(channelId);
                channelSessions.put(channelId, waiter);
            }
            if (waiter != null) {
                // A null reply wakes a waiting opener without a session, and openSessionST then
                // treats the open as failed.
                waiter.setReply(session);
            }
        }
    }

    /**
     * release is called only while the waiter's state is 0. Otherwise the new code is logged
     * together with the current state and dropped, so an earlier outcome for the channel is kept.
     */
    private void setErrCode(long channelId, int errorCode) {
        synchronized (channelSessions) {
            ResponseWaiter waiter = channelSessions.get(channelId);
            if (waiter != null) {
                if (waiter.getState() == 0) {
                    waiter.release(errorCode);
                } else {
                    LogHelper.info(NearbyInterface.class.getSimpleName(),
                        "setErrCode chId:" + channelId + " newError:" + errorCode + " error:"
                            + waiter.getState());
                }
            }
        }
    }

    /**
     * grant group r+w+x to the parent directory and group read to each file
     *
     * @param context application context
     * @param filePathList source file path
     */
    private static void grantFilesPermissions(Context context, List<String> filePathList) {
        // Run by sendFiles before the paths go to the bus. It gives the group read access on each
        // file and rwx on its parent directory, but the two helpers change only paths under the
        // app's external files directory.
        if (context == null || filePathList == null || filePathList.size() == 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "context null or no path");
            return;
        }
        for (String filePath: filePathList) {
            File file = new File(filePath);
            // getParent is null for a bare file name; grantDirPermission then returns early
            // through its empty-dir check.
            grantDirPermission(context, file.getParent());
            grantFilePermission(context, file);
        }
    }

    // Open the group read-write-execute permission of the path.
    private static void grantDirPermission(Context context, String dir) {
        // getExternalFilesDir("") returns the app's external files root, or null when shared
        // storage is unavailable, in which case nothing is changed.
        File filePath = context.getExternalFilesDir("");
        if (filePath == null || TextUtils.isEmpty(dir)) {
            return; // skip check
        }
        try {
            // dir itself is not canonicalized before the prefix test, so it qualifies only when
            // written in the same form as the canonical root.
            if (dir.startsWith(filePath.getCanonicalPath())) {
                File myFile = new File(dir);
                Set<PosixFilePermission> perms = Files.getPosixFilePermissions(myFile.toPath());
                int oldSize = perms.size();
                perms.add(PosixFilePermission.GROUP_READ);
                perms.add(PosixFilePermission.GROUP_WRITE);
                perms.add(PosixFilePermission.GROUP_EXECUTE);
                // Permissions are written only when at least one group bit was missing: a 0700
                // directory becomes 0770, and a 0770 one is left as it is.
                if (perms.size() > oldSize) {
                    LogHelper.info(NearbyInterface.class.getSimpleName(), "permission error change permission");
                    Files.setPosixFilePermissions(myFile.toPath(), perms);
                }
            }
        } catch (IOException e) {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "get or set permission error: " + e.getMessage());
        }
    }

    // Open the group read permission of the file.
    private static void grantFilePermission(Context context, File file) {
        // only files under the external files directory
        File rootPath = context.getExternalFilesDir("");
        if (rootPath == null) {
            return;
        }
        try {
            // Unlike grantDirPermission, the file path is canonicalized first, so ".." segments
            // and links are resolved before the prefix test against the root.
            String path = file.getCanonicalPath();
            if (path.startsWith(rootPath.getCanonicalPath())) {
                File myFile = new File(path);
                Set<PosixFilePermission> perms = Files.getPosixFilePermissions(myFile.toPath());
                int oldSize = perms.size();
                perms.add(PosixFilePermission.GROUP_READ);
                // A 0600 file becomes 0640; a file that is already group-readable is not
                // rewritten.
                if (perms.size() > oldSize) {
                    LogHelper.info(NearbyInterface.class.getSimpleName(),
                        "permission error change file permission");
                    Files.setPosixFilePermissions(myFile.toPath(), perms);
                }
            }
        } catch (IOException e) {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "get or set file permission error: " + e.getMessage());
        }
    }

    private int reRegisterListeners() {
        // The read lock is held across the remote calls, so addEntry and removeEntry wait until
        // every registration has been resent. Each callback is registered again with its own
        // package and session name, and the individual results are ignored.
        readLock.lock();
        try {
            BusCallbackImpl instance;
            for (Map.Entry<String, BusCallbackImpl> entry : entries.entrySet()) {
                instance = entry.getValue();
                addChannelListener(instance.getPkgName(), instance.getSessionName(), instance);
            }
        } finally {
            readLock.unlock();
        }
        return 0;
    }

    // map a data bus error code to an app error code
    private int convertErrCode(long errCode) {
        // Thirteen bus codes are mapped through the table. Any other value becomes 600000 plus its
        // absolute value, so -30 gives 600030 and -2 gives 600002.
        int res = (int) errCode;
        switch (res) {
            case -23:
                res = 402003;
                break;
            case -9:
                res = 400013;
                break;
            case -4:
                res = 600005;
                break;
            case -1:
                res = 400001;
                break;
            case -27:
                res = 600023;
                break;
            case -26:
                res = 600021;
                break;
            case -25:
                res = 600020;
                break;
            case -19:
                res = 600015;
                break;
            case -18:
                res = 600012;
                break;
            case -17:
                res = 600004;
                break;
            case -16:
                res = 600003;
                break;
            case -15:
                res = 400014;
                break;
            case -14:
                res = 600002;
                break;
            default:
                res = 600000 + Math.abs(res);
                break;
        }
        return res;
    }

    // add channel info
    private int addChannelListener(String moduleName, String name, BusCallbackImpl callback) {
        // Registration has two steps. A callback with sendVersion set first calls subscribe with
        // {"VERSION":1}, and registerCallback follows only if subscribe returned 0; with
        // sendVersion false, registerCallback is called directly.
        IDataBus tempBus = getBus();
        if (tempBus == null || callback == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "addChannelListener: binder is null");
            return -1;
        }
        int res = 0;
        long callingId = Binder.clearCallingIdentity();
        try {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "islive: " + tempBus.asBinder().isBinderAlive());
            if (callback.sendVersion) {
                JSONObject object = new JSONObject();
                object.put("VERSION", 1);
                res = tempBus.subscribe(moduleName, name, object.toString(), callback);
            }
            if (res == 0) {
                res = tempBus.registerCallback(moduleName, name, callback);
            }
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "addChannelListener: failed " + name);
            }
        } catch (RemoteException e) {
            LogHelper.error(NearbyInterface.class.getSimpleName(),
                "addChannelListener RemoteException: " + name + e.getMessage(), e);
        } catch (JSONException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "json exception" + name + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        // only failures are passed on, any other result counts as success
        return res < 0 ? res : 0;
    }

    // add channel info
    private boolean addEntry(String name, BusCallbackImpl callback) {
        // A name already present is refused, so two servers cannot share a session name. The check
        // and the put happen under one write lock, so two concurrent creates for the same name
        // cannot both succeed.
        writeLock.lock();
        boolean res = false;
        try {
            if (entries.get(name) == null) {
                LogHelper.info(NearbyInterface.class.getSimpleName(), "put entryMap, name=" + name);
                entries.put(name, callback);
                res = true;
            }
        } finally {
            writeLock.unlock();
        }
        LogHelper.info(NearbyInterface.class.getSimpleName(), "addEntry: succ=" + res + " name=" + name);
        return res;
    }

    private void unlinkDeath() {
        lock.lock();
        try {
            // unlinkToDeath throws NoSuchElementException for a recipient that is not linked, as
            // after a failed linkToDeath. The catch skips the reset below, so deathRecipient then
            // stays set.
            if (deathRecipient != null) {
                if (bus != null) {
                    bus.asBinder().unlinkToDeath(deathRecipient, 0);
                }
                deathRecipient = null;
            }
        } catch (NoSuchElementException e) {
            LogHelper.warn(NearbyInterface.class.getSimpleName(), "death recipient is already released");
        } finally {
            lock.unlock();
        }
    }

    // wait for the session of the opened channel
    private SessionImpl waitPendingSession(ResponseWaiter waiter, long channelId) {
        // Blocks in awaitReply and returns whatever session it yields, or null. The waiter is then
        // removed from channelSessions whatever the outcome, so the map does not keep finished
        // channels.
        SessionImpl session = null;
        if (waiter != null) {
            LogHelper.info(NearbyInterface.class.getSimpleName(), "wait for session id: " + channelId);
            session = waiter.awaitReply();
            removePendingSession(channelId);
        }
        return session;
    }

    // bind the datbus service
    private void bindBusService() {
        lock.lock();
        try {
            // Returns without binding when a binder is already held, so repeated calls never bind
            // twice to a live bus.
            if (bus != null) {
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "bound the data bus service successfully");
                return;
            }
            // The intent names both an action and an explicit package from PackageResolver,
            // because the platform rejects implicit intents for bindService.
            Intent intent = new Intent("com.hihonor.hwddmp.servicebus.DataBusService");
            intent.setPackage(PackageResolver.resolvePackageName(context));
            if (context != null) {
                if (serviceConnection == null) {
                    LogHelper.verbose(NearbyInterface.class.getSimpleName(), "create new service connection");
                    serviceConnection = createServiceConnection();
                }
                // Created once on first bind and shared by later binds.
                if (executor == null) {
                    executor = new ThreadPoolExecutor(1, 8,
                        30L, TimeUnit.SECONDS, new SynchronousQueue<>());
                }
                // The executor form of bindService delivers onServiceConnected on an executor
                // thread. The thread waiting in bindBus, which may be the main thread, is
                // therefore not needed to run the callback.
                context.bindService(intent, Context.BIND_AUTO_CREATE, executor, serviceConnection);
            } else {
                LogHelper.logError(NearbyInterface.class.getSimpleName(), "bindBusService: bad context");
            }
        } finally {
            lock.unlock();
        }
    }

    // bind the data bus service and wait up to 2 seconds for the connection
    private boolean bindBus() {
        // The early check returns true when a binder is already held. The lock is released before
        // the wait below, unless a caller such as init or reconnectBus already holds it.
        lock.lock();
        try {
            if (bus != null) {
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "already bind the data bus service");
                return true;
            }
        } finally {
            lock.unlock();
        }

        // bindService returns at once. The connection callback opens busReady, block waits up to
        // 2000 ms for it, and close then resets the condition so the next attempt waits again
        // instead of passing through an open state.
        bindBusService();
        // wait until service bound or timeout
        busReady.block(2000);
        // close the busReady condition
        busReady.close();

        lock.lock();
        try {
            // Success is decided by whether bus was set by then, not by whether block returned
            // because of the signal or the timeout.
            if (bus != null) {
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "bind the data bus service seccess");
                return true;
            } else {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "failed to bind the data bus service");
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            /**
             * Called when the data bus service is connected
             *
             *  @param name the component name
             *  @param binder the bind service
             */
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                LogHelper.info(NearbyInterface.class.getSimpleName(), "DdmpDataBusService connected");
                // Assigns bus on the executor thread; opening busReady then wakes the thread
                // waiting in bindBus.
                bus = IDataBus.Stub.asInterface(binder);
                if (busReady != null) {
                    busReady.open();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The two recovery paths are split. This callback reconnects only when no context
                // is set in SystemUtils, the bound-service case, while BusDeathRecipient
                // reconnects only when one is set, the ServiceManager case.
                if (SystemUtils.isContextSet()) {
                    LogHelper.info(NearbyInterface.class.getSimpleName(),
                        "device DdmpDataBusService disconnected");
                    return;
                }
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "out device DdmpDataBusService disconnected");
                if (sInstance != null) {
                    sInstance.reconnectBus();
                }
            }
        };
    }

    /**
     * Create a session server and register its listener at the data bus.
     *
     * @param myPkgName package name of caller/module
     * @param mySessionName name of session server
     * @param listener callback object, parameters is used by openSession method
     * @return OK means ok, failed means -1
     */
    public int createSessionServer(String myPkgName, String mySessionName, TransferListener listener) {
        // Early check for a duplicate name. addEntry repeats the check under the write lock, and
        // that repeat decides which of two racing calls wins.
        if (getEntry(mySessionName) != null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "createSessionServer: already created " + mySessionName);
            return -1;
        }

        BusCallbackImpl callBack =
            new BusCallbackImpl(myPkgName, ApplicationHelper.getCurrentApplication(), mySessionName, listener);
        // sendVersion makes addChannelListener subscribe with the VERSION JSON before calling
        // registerCallback.
        callBack.sendVersion = true;

        // save session name / callback pair
        if (!addEntry(mySessionName, callBack)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "createSessionServer: addEntry failed");
            return -1;
        }

        // register SessionName to platform with callback to send/receive
        int res = addChannelListener(myPkgName, mySessionName, callBack);
        if (res < 0) {
            removeEntry(mySessionName);
        }
        return res;
    }

    /**
     * createSessionServer with a directory for received files
     *
     * @param myPkgName package name of caller/module
     * @param mySessionName name of session server
     * @param listener callback object, parameters is used by openSession method
     * @param rootDir the direcotry where save the receive file
     * @return OK means ok, failed means -1
     */
    public int createSessionServerWithFlag(String myPkgName, String mySessionName, TransferListener listener,
        String rootDir) {
        // Same flow as createSessionServer, but the callback also carries rootDir. getVersion
        // reports that directory, or PRIVATE_DIR, and getProperty builds the paths of received
        // files under it.
        if (getEntry(mySessionName) != null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "createSessionServer: already created " + mySessionName);
            return -1;
        }

        BusCallbackImpl callBack = new BusCallbackImpl(myPkgName, ApplicationHelper.getCurrentApplication(),
            mySessionName, listener, rootDir);
        callBack.sendVersion = true;

        // save session name / callback pair
        if (!addEntry(mySessionName, callBack)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "createSessionServer: addEntry failed");
            return -1;
        }

        // register SessionName to platform with callback to send/receive
        int res = addChannelListener(myPkgName, mySessionName, callBack);
        if (res < 0) {
            removeEntry(mySessionName);
        }
        return res;
    }

    /**
     * get last error
     *
     * @return last app error code
     */
    public int getLastError() {
        // Reads the value kept by ErrorCodeReporter. openSessionST resets it at its start and its
        // helpers set it on failure; the send and close methods below do not set it.
        return ErrorCodeReporter.getLastError();
    }

    /**
     * Get the package name registered with a session server
     *
     * @param sessionName name of session server's
     * @return package name of caller/module
     */
    public String getPkgNameBySessionName(String sessionName) {
        // An unknown or already removed session name gives null.
        BusCallbackImpl callBack = getEntry(sessionName);
        if (callBack == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "getPkgNameBySessionName can't find " + sessionName);
            return null;
        }
        return callBack.getPkgName();
    }

    /**
     * Open a session to the peer session server. Returns an existing session if there is one,
     * otherwise opens a channel and waits for the session unless the open step is asynchronous.
     *
     * @param selfName name of session server's own
     * @param sessionName session server's peer
     * @param peerDeviceId device ID of peer
     * @param sessionGroupId group ID
     * @param sessionAttr session attribute
     * @return the session, or null when failed or asynchronous
     */
    public Session openSessionST(String selfName, String sessionName, String peerDeviceId,
        String sessionGroupId, SessionAttribute sessionAttr) {
        // Reset first so that getLastError after this call reflects only this attempt.
        ErrorCodeReporter.resetLastError();

        LogHelper.info(NearbyInterface.class.getSimpleName(),
            "openSessionST: sessionName=" + selfName + " peerSessionName=" + sessionName);

        // isClosed on the attributes selects asynchronous mode. In that mode the method returns
        // null in every case, and the session reaches the app through the listener callbacks.
        boolean asyncState = sessionAttr.isClosed();
        // A synchronous open blocks while waiting for the session, so it is refused on the main
        // thread with 600022; an asynchronous open may run there.
        if (ThreadUtils.isMainThread() && !asyncState) {
            ErrorCodeReporter.setLastError(600022);
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "openSessionST: can't open in main thread");
            return null;
        }
        SessionManager sessionManager = SessionManager.getInstance();

        LogHelper.info(NearbyInterface.class.getSimpleName(),
            "openSessionST: sessionName=" + selfName + " peerSessionName=" + sessionName);

        // An existing matching session is reused instead of opening another channel to the same
        // peer.
        SessionImpl session = sessionManager.getSession(selfName, sessionName, peerDeviceId, sessionGroupId, sessionAttr);
        if (session != null) {
            LogHelper.info(NearbyInterface.class.getSimpleName(), "openSessionST: getSessionImpl succ");
            if (asyncState) {
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "openSessionST: open session step is asynchronous, this session is exist");
                notifySessionOpened(session);
                // when the open session step is asynchronous, open session return null.
                return null;
            } else {
                return session;
            }
        }

        preOpenSession(sessionAttr);
        // now marks the start of the open and feeds both the timeout report and the report key.
        long now = System.currentTimeMillis();
        long channelId = openChannel(selfName, sessionName, peerDeviceId, sessionGroupId, sessionAttr);
        if (channelId < 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "openSessionST: openChannel channelId=" + channelId);
            // session is null here, so a failed open returns null with the last error already set
            // by openChannel.
            return session;
        }
        if (asyncState) {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "openSessionST: open session step is asynchronous");
            ErrorCodeReporter.setLastError(400007);
            // Returns null with 400007 as the last error; the session is later delivered to the
            // listener through acceptChannelST or acceptChannel.
            return session;
        }
        // timeout in ms, limited to 10000..20000
        int timeout = 20000;
        // Attribute 7 replaces the 20000 ms default and is clamped: 5000 becomes 10000, 15000
        // stays, and 30000 becomes 20000. An absent or empty attribute keeps 20000.
        int[] timeoutAttr = sessionAttr.getAttribute(7);
        if (timeoutAttr != null && timeoutAttr.length > 0) {
            timeout = sessionAttr.getAttribute(7)[0];
            if (timeout < 10000) {
                timeout = 10000;
            } else if (timeout > 20000) {
                timeout = 20000;
            }
        }
        // Obtained after openChannel returned; if a callback already delivered the session, the
        // waiter it created is reused and already holds the reply.
        ResponseWaiter waiter = getPendingSession(channelId, timeout);
        if (waiter == null) {
            ErrorCodeReporter.setLastError(400005);
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "openSessionST: getPendingSession failed");
            return null;
        }
        session = waitPendingSession(waiter, channelId);
        if (session == null) {
            // A tryAcquire result of 0 is treated as a timeout: 600010 is set and the elapsed time
            // is reported under a key built from peerDeviceId, the channel id and the start time.
            // Any other value becomes the last error as it is.
            if (waiter.tryAcquire() == 0) {
                ErrorCodeReporter.setLastError(600010);
                // report open timeout.
                long timeStamp = System.currentTimeMillis();
                String reportID = makeSessionKey(peerDeviceId, channelId, now);
                // timeStamp - now is the time spent in ms: an open started at 1000 that gave up at
                // 21000 reports 20000.
                ReportSender.reportOpenTimeout(selfName, timeStamp - now, sessionAttr.getSessionId(), reportID);
            } else {
                ErrorCodeReporter.setLastError(waiter.tryAcquire());
            }
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "openSessionST: getSessionImpl failed " + ErrorCodeReporter.getLastError());
            return null;
        }
        // The session type set from the channel during the accept callback is replaced with the
        // attributes' session id.
        session.setSessionType(sessionAttr.getSessionId());
        LogHelper.info(NearbyInterface.class.getSimpleName(),
            "openSessionST: succ " + session.toString());
        return session;
    }

    /**
     * When session server is not used anymore, the application should remove the session server
     *
     * @param myPkgName package name of caller/module
     * @param mySessionName session which created by caller/module
     * @return 0 means success or -1 means failed
     */
    public int removeSessionServer(String myPkgName, String mySessionName) {
        // An unknown name fails with -1 without touching the sessions or the bus.
        if (getEntry(mySessionName) == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "removeSessionServer: already removed " + mySessionName);
            return -1;
        }
        // 1. shutdown the session instance occupied the session server to prevent memory leak
        // 2. release the callback object
        // 3. let platform clear the name / callback pair and shutdown channel
        SessionManager.getInstance().closeSessionWithCondition(new SessionManager.SessionFilter() {
            /**
             * The method to decide whether the session should be removed from the session list
             *
             * @param session SessionImpl instance
             */
            @Override
            public boolean matches(SessionImpl session) {
                if (session == null) {
                    return false;
                }
                // mySessionName is captured by the anonymous filter, so every session opened under
                // this server name is closed, whatever its peer.
                return mySessionName.equals(session.getName());
            }
        });
        // The entry is removed before the bus is told, so a reconnect in between does not register
        // this server again.
        if (!removeEntry(mySessionName)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "removeSessionServer: removeEntry failed " + mySessionName);
            return -1;
        }
        // unregister SessionName from platform
        removeChannelListener(myPkgName, mySessionName);
        // Returns 0 even when the bus call fails or no binder is held; only removing the local
        // entry decides the result.
        return 0;
    }

    /**
     * method to remove session server
     *
     * @param myPkgName package name of caller/module
     * @param mySessionName session which created by caller/module
     * @return 0 means success or -1 means failed
     */
    public int removeSession(String myPkgName, String mySessionName) {
        // Alias of removeSessionServer with identical checks and results.
        return removeSessionServer(myPkgName, mySessionName);
    }

    /**
     * Send files with file descriptors
     *
     * @param channelId channel Id
     * @param remoteFileList remote file list
     * @param localFileList local file list
     * @param mode mode
     * @param pathList path list
     * @return 0 means ok, otherwise failed
     */
    public int sendFileWithFd(long channelId, List<String> remoteFileList, List<String> localFileList, int mode,
        List<String> pathList) {
        // Only the channel id and remote list are checked; localFileList and pathList go to the
        // bus as given, null included.
        if (channelId < 0 || remoteFileList == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendFileWithFd: invalid param");
            return -1;
        }
        LogHelper.info(NearbyInterface.class.getSimpleName(), "send file with fd size: " + pathList);
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendFileWithFd: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // Only 0 counts as success here; any other value is logged and returned to the caller.
            res = tempBus.batchUpdate(channelId, remoteFileList, localFileList, mode, pathList);
            if (res != 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "sendFileWithFd failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendFileWithFd RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * Send files, granting the group permissions needed to read them first
     *
     * @param channelId channel Id
     * @param remoteFileList remote file list
     * @param localFileList local file list
     * @return 0 means success, otherwise failed
     */
    public int sendFiles(long channelId, List<String> remoteFileList, List<String> localFileList) {
        // Also rejects an empty remote list, unlike sendFileWithFd and sendMassiveFile, which
        // accept one.
        if (channelId < 0 || remoteFileList == null || remoteFileList.size() == 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendFiles: invalid param");
            return -1;
        }

        Context curApp = ApplicationHelper.getCurrentApplication();
        // Permissions are granted before the binder check, so they change even when the send then
        // fails because no bus is held.
        grantFilesPermissions(curApp, remoteFileList);
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendFiles: binder is null");
            return -1;
        }
        LogHelper.info(NearbyInterface.class.getSimpleName(), "send file");
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // listEntries carries the channel id and both lists; only a 0 result is treated as
            // success.
            res = tempBus.listEntries(channelId, remoteFileList, localFileList);
            if (res != 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "sendFiles failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendFiles RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * Send many files, passing the file lists through shared memory
     *
     * @param channelId channel Id
     * @param remoteFileList remote file list
     * @param localFileList local file list
     * @param mode mode
     * @return 0 or more means success, otherwise failed
     */
    public int sendMassiveFile(long channelId, List<String> remoteFileList, List<String> localFileList,
        int mode) {
        if (channelId < 0 || remoteFileList == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendMassiveFile: invalid param");
            return -1;
        }

        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendMassiveFile: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        SharedMemory remoteFileSharedMemory = null;
        SharedMemory localFileSharedMemory = null;
        try {
            // Each list is written into a shared memory region named by a fixed prefix plus the
            // channel id, so channel 17 uses "sendMassiveFileSource17" and
            // "sendMassiveFileDest17"; the regions, not the lists, go into the Binder call.
            final String remoteFileKeyName = "sendMassiveFileSource";
            remoteFileSharedMemory =
                SharedMemoryUtils.createSharedMemory(remoteFileKeyName + channelId, remoteFileList);
            if (remoteFileSharedMemory == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(), "writeListStringData fail");
                // The identity is restored on the early returns too, because they leave before the
                // restore at the end of the method.
                Binder.restoreCallingIdentity(callingId);
                return -1;
            }

            final String localFileKeyName = "sendMassiveFileDest";
            localFileSharedMemory =
                SharedMemoryUtils.createSharedMemory(localFileKeyName + channelId, localFileList);
            // If the second region cannot be made, the first is still closed by the finally block.
            if (localFileSharedMemory == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(), "writeListStringData fail");
                Binder.restoreCallingIdentity(callingId);
                return -1;
            }

            res = tempBus.exchangeSharedMemory(channelId,
                remoteFileSharedMemory,
                localFileSharedMemory,
                mode);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "sendMassiveFile failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendMassiveFile RemoteException:" + e.getMessage());
        } finally {
            // The finally closes this process's handles to both regions in every outcome,
            // including a RemoteException and the early returns.
            if (remoteFileSharedMemory != null) {
                remoteFileSharedMemory.close();
            }

            if (localFileSharedMemory != null) {
                localFileSharedMemory.close();
            }
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * Send "sheer" data
     *
     * @param channelId channel Id
     * @param data data
     * @param mode mode
     * @return 0 means success, otherwise failed
     */
    public int sendSheerMessage(long channelId, byte[] data, int mode) {
        if (channelId < 0 || data == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendSheerMessage: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendSheerMessage: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // Raw bytes go straight to writeBytes with the caller's mode; only a 0 result counts
            // as success.
            res = tempBus.writeBytes(channelId, data, mode);
            if (res != 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "sendSheerMessage failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendSheerMessage RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * nstack x session(channel) send message interface
     *
     * @param channelId channel Id
     * @param proxyMsg message
     * @return 0 or more means success, otherwise failed
     */
    public int sendNstackxMessage(long channelId, ProxyMessage proxyMsg) {
        if (channelId < 0 || proxyMsg == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendNstackxMessage: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendNstackxMessage: binder is null");
            return -1;
        }
        // stamp the message with the send time if not set
        if (proxyMsg.getTimestamp() == 0) {
            // Uses elapsedRealtime, time since boot in ms that is not affected by wall-clock
            // changes. A caller-set non-zero timestamp is kept as it is.
            proxyMsg.setTimestamp(SystemClock.elapsedRealtime());
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // Unlike sendProxyMessage, any non-negative result counts as success here.
            res = tempBus.writeData(channelId, proxyMsg);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "sendNstackxMessage failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendNstackxMessage RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * proxy session(channel) send message interface
     *
     * @param channelId channel ID
     * @param proxyMsg proxy message
     * @param mode mode
     * @return 0 means success, otherwise failed
     */
    public int sendProxyMessage(long channelId, ProxyMessage proxyMsg, int mode) {
        if (channelId < 0 || proxyMsg == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendProxyMessage: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendProxyMessage: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // writeBlock carries the message and mode; here only 0 counts as success.
            res = tempBus.writeBlock(channelId, proxyMsg, mode);
            if (res != 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "sendProxyMessage failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendProxyMessage RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * set nstackx channel lease time, value range is between 1 and 10
     *
     * @param channelId channelId
     * @param leaseTime leaseTime
     * @return 0 or more means success, otherwise failed
     */
    public int setNstackxChannelLeaseTime(long channelId, int leaseTime) {
        // leaseTime must lie from 1 to 10 inclusive: 0 and 11 are both rejected before any bus
        // call.
        if (channelId < 0 || (leaseTime < 1
            || leaseTime > 10)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "setNstackxChannelLeaseTime: invalid param");
            return -1;
        }

        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "setNstackxChannelLeaseTime: binder is null");
            return -1;
        }

        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // The lease time goes through setFlags, while setProxyChannelLeaseTime uses
            // setPriority for the same purpose.
            res = tempBus.setFlags(channelId, leaseTime);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "setNstackxChannelLeaseTime failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "setNstackxChannelLeaseTime RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * set proxy channel lease time, value range is between 1 and 10
     *
     * @param channelId channelId
     * @param leaseTime leaseTime
     * @return 0 or more means success, otherwise failed
     */
    public int setProxyChannelLeaseTime(long channelId, int leaseTime) {
        // Same 1 to 10 range check as setNstackxChannelLeaseTime, and the same -1 for a negative
        // channel id.
        if (channelId < 0 || (leaseTime < 1
            || leaseTime > 10)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "setProxyChannelLeaseTime: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "setProxyChannelLeaseTime: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            res = tempBus.setPriority(channelId, leaseTime);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "setProxyChannelLeaseTime failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "setProxyChannelLeaseTime RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * unbindRemoteService
     *
     * @param token token
     * @return 0 or more means ok, otherwise failed
     */
    public int unbindRemoteService(String token) {
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "unbindRemoteService: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // The token is not checked locally; it goes to deleteKey as given, and a negative
            // result is logged and returned.
            res = tempBus.deleteKey(token);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "unbindRemoteService failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "unbindRemoteService RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * Send the DFile rate of a channel to the data bus
     *
     * @param channelId channel Id
     */
    public void sendDFileRate(long channelId) {
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "sendDFileRate: binder is null");
            return;
        }
        long callingId = Binder.clearCallingIdentity();
        try {
            // Sends the bus's cancel call for the channel and discards its result; since nothing
            // is returned, failures show only in the log.
            tempBus.cancel(channelId);
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "sendDFileRate RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
    }

    /**
     * close channel of a session server, only return code 2 is accepted
     *
     * @param myPkgName package name
     * @param mySessionName session name
     * @param returnCode return code
     * @return 0 means success, otherwise failed
     */
    public int closeChannel(String myPkgName, String mySessionName, int returnCode) {
        if (TextUtils.isEmpty(myPkgName) || TextUtils.isEmpty(mySessionName)
                || returnCode != 2) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeChannel: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeChannel: binder is null");
            return -1;
        }
        int res = -1;
        long callingId = Binder.clearCallingIdentity();
        try {
            // The package name, session name and the return code, always 2 here, are forwarded
            // together through setOption; any result other than 0 is logged.
            res = tempBus.setOption(myPkgName, mySessionName, returnCode);
            if (res != 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeChannel: failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeChannel: RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * pass the file channel to the data bus for closing
     *
     * @param channel file channel
     * @return 0 or more means success, otherwise failed
     */
    public int closeFileChannel(FileChannel channel) {
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeFileChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long callingId = Binder.clearCallingIdentity();
        try {
            // The channel is not checked locally; sendRequest hands it to the bus, and its result
            // is returned with negatives logged.
            ret = tempBus.sendRequest(channel);
            if (ret < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "closeFileChannel failed ret=" + ret);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeFileChannel RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return ret;
    }

    /**
     * nstack x session close interface
     *
     * @param channelId channelId
     * @return 0 or more means success, otherwise failed
     */
    public int closeNstackxChannel(long channelId) {
        if (channelId < 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeNstackxChannel: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeNstackxChannel: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            // nstackx channels close through releaseSession, proxy channels through closeSession,
            // and sheer channels through queryState.
            res = tempBus.releaseSession(channelId);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "closeNstackxChannel failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeNstackxChannel RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * proxy session(channel) close interface
     *
     * @param channelId channel ID
     * @return 0 or more means success, otherwise failed
     */
    public int closeProxyChannel(long channelId) {
        if (channelId < 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeProxyChannel: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeProxyChannel: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            res = tempBus.closeSession(channelId);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "closeProxyChannel failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeProxyChannel RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * close "sheer" channel
     *
     * @param sheerChannelId channel Id
     * @return 0 or more means success, otherwise failed
     */
    public int closeSheerChannel(long sheerChannelId) {
        if (sheerChannelId < 0) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeSheerChannel: invalid param");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "closeSheerChannel: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int res = -1;
        try {
            res = tempBus.queryState(sheerChannelId);
            if (res < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "closeSheerChannel failed ret=" + res);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeSheerChannel RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return res;
    }

    /**
     * third channel close interface
     *
     * @param deviceId deviceId
     * @return 0 or more means success, otherwise failed
     */
    public int closeThirdDevChannel(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeThirdDevChannel: device id is null");
            return -1;
        }
        IDataBus tempBus = getBus();
        if (tempBus == null) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeThirdDevChannel: binder is null");
            return -1;
        }
        long callingId = Binder.clearCallingIdentity();
        int ret = -1;
        try {
            // Closes by device id through removeTag rather than by channel id, so every channel
            // the bus holds under that tag is affected.
            ret = tempBus.removeTag(deviceId);
            if (ret < 0) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "closeThirdChannel failed ret=" + ret);
            }
        } catch (RemoteException e) {
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "closeThirdChannel RemoteException:" + e.getMessage());
        }
        Binder.restoreCallingIdentity(callingId);
        return ret;
    }

    // create binder callback instance
    private class BusCallbackImpl extends IChannelListener.Stub {

        /**
         * The app listener used by acceptChannelST and most event callbacks; events that need it
         * are skipped when it is null.
         */
        private TransferListener listener;

        private String pkgName;

        private String sessionName;

        /**
         * Supplies the package name set as each session's name and the application context given
         * to each channel.
         */
        private Application app;

        /**
         * Decides between acceptChannel and acceptChannelST. The open callbacks use
         * acceptChannelST while it is null; connectPeer always uses acceptChannel, and
         * attachCallback also does when listener is null.
         */
        private ByteDataCallback channelCallback;

        /**
         * Route type per channel id, filled only by acceptChannel and read by sendBytes to choose
         * its delivery path; it is guarded by synchronizing on the map itself.
         */
        private HashMap<Long, Integer> channelTypes = new HashMap<>();

        /**
         * Directory for received files: null for servers made by createSessionServer, set by
         * createSessionServerWithFlag.
         */
        private String rootDir;

        /**
         * Read by addChannelListener at registration and at every re-registration; both create
         * methods set it to true.
         */
        private boolean sendVersion;

        /**
         * the constructor method of BusCallbackImpl
         *
         * @param packageName package name
         * @param curApp application
         * @param callSessionName session name
         * @param callListener listener
         */
        public BusCallbackImpl(String packageName, Application curApp,
            String callSessionName, TransferListener callListener) {
            pkgName = packageName;
            sessionName = callSessionName;
            this.app = curApp;
            this.listener = callListener;
        }

        public BusCallbackImpl(String packageName, Application curApp, String callSessionName,
            TransferListener callListener, String dirPath) {
            pkgName = packageName;
            sessionName = callSessionName;
            this.app = curApp;
            this.listener = callListener;
            this.rootDir = dirPath;
        }

        /**
         * Builds a new session around the incoming channel and asks channelCallback.onStatus
         * whether to accept it. An accepted session is registered with SessionManager and, for a
         * channel this side opened, handed to the thread waiting in openSessionST.
         */
        private int acceptChannel(long channelId, Channel channel, int flags) {
            if (channel == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "acceptChannel channel is null");
                return -1;
            }
            // Only client-side channels, those with isServerSide false, notify a pending waiter;
            // server-side channels have no opener waiting on their id.
            boolean isServer = channel.isServerSide(); // channel is from bus service
            SessionImpl session = new SessionImpl();
            session.setChannel(channel);
            session.setSessionType(flags);
            session.setListener(channelCallback);
            session.setSessionName(app.getPackageName());
            channel.setContext(app.getApplicationContext());
            // Only BaseChannel subclasses take a root directory; other channel types do not get
            // one.
            if (channel instanceof BaseChannel) {
                ((BaseChannel) channel).setRootDir(rootDir);
            }
            // The route type is recorded before the accept decision, so a rejected channel still
            // leaves its entry.
            synchronized (channelTypes) {
                channelTypes.put(channelId, channel.getRouteType());
            }
            // With no channelCallback the state is -1 and the channel is refused; any negative
            // state wakes the waiter with null.
            int state = (channelCallback == null) ? -1 : channelCallback.onStatus(session);
            if (state < 0) {
                // notify waiting thread when open finished
                if (!isServer) {
                    setPendingSession(channelId, null);
                }
                return state;
            }
            SessionManager sessionManager = SessionManager.getInstance();
            boolean succ = sessionManager.registerSession(session);
            if (!succ) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "acceptChannel: addSessionImpl failed");
                // notify waiting thread when open finished
                if (!isServer) {
                    setPendingSession(channelId, null);
                }
                return -1;
            }
            // notify waiting thread when open finished
            if (!isServer) {
                setPendingSession(channelId, session);
            }
            return state;
        }

        /**
         * Variant used with the listener-based API. A channel whose isEncrypted is true takes the
         * reconnect path: it reuses the session found by channel id, enables the channel, skips
         * registration and notifies the app through onAttach. Any other channel gets a registered
         * session that the app accepts or rejects through getState.
         */
        private int acceptChannelST(long channelId, Channel channel, int flags) {
            if (channel == null) {
                return -1;
            }
            LogHelper.logError(NearbyInterface.class.getSimpleName(),
                "channel is reconnect" + channel.isEncrypted());
            // Reusing the session by channel id keeps the app's existing session object across a
            // reconnect; a new one is created when none is registered.
            SessionImpl session = SessionManager.getInstance().getSessionByChannelId(channelId);
            if (session == null) {
                session = new SessionImpl();
            }
            boolean isServer = channel.isServerSide(); // channel is from bus service

            if (channel.isEncrypted()) {
                channel.enable();
            }

            session.setChannel(channel);
            session.setSessionType(flags);
            session.setEventListener(listener);
            session.setSessionName(app.getPackageName());
            channel.setContext(app.getApplicationContext());
            if (channel instanceof BaseChannel) {
                ((BaseChannel) channel).setRootDir(rootDir);
            }
            // Clears any error left on a reused session from an earlier failure before it is
            // handed back to the app.
            session.resetErrorCode();
            int state = 0;
            SessionManager sessionManager = SessionManager.getInstance();

            // a reconnected channel is not registered again
            if (!channel.isEncrypted()) {
                boolean succ = sessionManager.registerSession(session);
                if (!succ) {
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "acceptChannelST: addSessionImpl failed");
                    if (!isServer) {
                        setPendingSession(channelId, null);
                    }
                    return -1;
                }
            }

            if (channel.isEncrypted()) {
                // when reconnect, reset errorCode.
                session.resetErrorCode();
                // if it is reconnect, need to call onAttach tell app reconnect.
                listener.onAttach(session);
            } else {
                // For a new channel the app's getState decides; a negative value refuses it and
                // wakes a waiting opener with null.
                state = listener.getState(session);
            }

            // Reconnected channels leave the pending-session map alone on both the failure and the
            // success path.
            if (state < 0) {
                if (!isServer && !channel.isEncrypted()) {
                    setPendingSession(channelId, null);
                }
                return state;
            }

            if (!isServer && !channel.isEncrypted()) {
                setPendingSession(channelId, session);
            }
            return state;
        }

        private void initHandler() {
            // Uses the outer handlerLock and outer fields, so all BusCallbackImpl instances share
            // one handler thread, created by the first event that needs it.
            synchronized (handlerLock) {
                if (handler == null) {
                    handlerThread = new HandlerThread("NearbyInterface");
                    handlerThread.start();
                    // getLooper blocks until the new thread has prepared its looper, and returns
                    // null only if the thread is not alive.
                    Looper looper = handlerThread.getLooper();
                    if (looper != null) {
                        handler = new Handler(looper);
                    } else {
                        LogHelper.logError(NearbyInterface.class.getSimpleName(),
                            "get looper is null");
                    }
                }
            }
        }

        // close session by channel ID
        private int closeSessionByChannelId(long aLong) {
            // Reached from getStatus, getLinkState and getSession, and posted from getCount. A
            // super-terminal session is reported to SessionManager.onChannelClosed and any other
            // session is closed; with no session, a null reply releases any thread still waiting
            // to open this channel. It returns 0 in every case.
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(aLong);
            if (session != null) {
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "closeSessionByChannelId session=" + session);
                if (session.isSuperTerminal()) {
                    sessionManager.onChannelClosed(aLong);
                } else {
                    sessionManager.closeSession(session, false, false);
                }
            } else {
                setPendingSession(aLong, null);
            }
            return 0;
        }

        private void transferCommonParam(long channelId, int priority, long timestamp) {
            // Sends a ChannelInfo back to the bus after audio, video or stream data was delivered.
            // It holds status 1, the channel id, the transfer index as priority, the receive time
            // as timestamp and, through setSize, the time after delivery. Data received at 5000 ms
            // and delivered by 5012 ms gives timestamp 5000 and size 5012.
            long stamp = SystemClock.elapsedRealtime();
            IDataBus tempBus = getBus();
            if (tempBus == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "transfer common param to magiclink: binder is null");
                return;
            }
            ChannelInfo messageInfo = new ChannelInfo();
            messageInfo.setStatus(1);
            messageInfo.setSessionId(channelId);
            messageInfo.setPriority(priority);
            messageInfo.setTimestamp(timestamp);
            messageInfo.setSize(stamp);

            long token = Binder.clearCallingIdentity();
            try {
                tempBus.sendPayload(messageInfo);
            } catch (RemoteException e) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "transfer common param to magiclink RemoteException:" + e.getMessage());
            }
            Binder.restoreCallingIdentity(token);
        }

        // stream channel message received, the data is read from shared memory
        @Override
        public int queryState(long sessionId, int index) {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "onStreamChannelMsgRecvResult: channelId=" + sessionId + " transId=" + index);
            SessionImpl session = SessionManager.getInstance().getSessionByChannelId(sessionId);
            if (session == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onStreamChannelMsgRecvResult: getSession fail, channelId=" + sessionId);
                return -1;
            }
            // A session that is no longer alive drops the data and still returns 0; a missing
            // session, or shared memory that cannot be read, returns -1.
            if (!session.isAlive()) {
                LogHelper.debug(NearbyInterface.class.getSimpleName(),
                    "onStreamChannelMsgRecvResult: session not Alive" + session.toString());
                return 0;
            }

            SharedMemory memory;
            byte[] buffer = null;
            ByteBuffer byteBuffer = null;
            try {
                // The region holds an int length followed by that many bytes; the bytes are copied
                // into a fresh array of that length.
                memory = session.getChannel().getSharedMemory();
                byteBuffer = SharedMemoryHelper.readBuffer(memory);
                if (byteBuffer == null) {
                    LogHelper.logError(NearbyInterface.class.getSimpleName(), "shm buffer is null");
                    return -1;
                }

                int size = byteBuffer.getInt();
                buffer = new byte[size];
                byteBuffer.get(buffer);
            } catch (ErrnoException e) {
                LogHelper.error(NearbyInterface.class.getSimpleName(),
                    "stream receive RemoteException: " + sessionName + e.getMessage(), e);
                return -1;
            }

            // The receive time is taken before delivery, so transferCommonParam can send both the
            // start and the end of the handling.
            long now = SystemClock.elapsedRealtime();
            // Only types 16, 32 and 64 are delivered. Other types are logged, their data dropped
            // and no reply sent, yet the method still returns 0.
            switch (session.getSessionType()) {
                case 16:
                    session.onAudioReceived(buffer);
                    break;
                case 32:
                    session.onVideoReceived(buffer);
                    break;
                case 64:
                    session.onStreamReceived(buffer);
                    break;
                default:
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "onStreamChannelMsgRecvResult: getFlags invalid, channelId=" + sessionId
                            + " flag=" + session.getSessionType());
                    break;
            }
            if (session.getSessionType() == 16
                || session.getSessionType() == 32
                || session.getSessionType() == 64) {
                transferCommonParam(sessionId, index, now);
            }
            // Releases the mapping from readBuffer once the bytes have been copied out and
            // delivered.
            SharedMemory.unmap(byteBuffer);
            return 0;
        }

        // on channel retry
        @Override
        public void setLevel(long nstackxId, int transportId, int times) {
            // Forwards retry attempts; the session passed on is null when the channel id is
            // unknown, as there is no null check here.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(nstackxId);
                listener.onRetryAttempt(session, transportId, times);
            }
        }

        // transfer speed update
        @Override
        public int queryCount(long sendId, long aLong, long aInt) {
            // Forwards the two counters to onSpeedUpdate; the session may be null, and 0 is
            // returned whether or not a listener exists.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sendId);
                listener.onSpeedUpdate(session, aLong, aInt);
            }
            return 0;
        }

        @Override
        public int sendMessage(long i, int aInt, String s, int anotherInt) {
            // Error events reach onErrorOccurred with the bus's ints and text exactly as received;
            // the session may be null.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(i);
                listener.onErrorOccurred(session, aInt, s, anotherInt);
            }
            return 0;
        }

        /**
         * get the directory for received files
         *
         * @return "PRIVATE_DIR" for a private path, else the root directory
         */
        @Override
        public String getVersion() {
            // Called by the bus to learn where received files go. It creates rootDir if missing,
            // one level only through mkdir, and widens its group permissions when it lies under
            // the external files directory. The reply is PRIVATE_DIR for a path inside the app's
            // internal files or cache directory, so /data/user/0/p/files/in gives PRIVATE_DIR; any
            // other path is returned unchanged.
            final File file = new File(rootDir);
            if (!file.exists()) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "root path mkdir result: " + file.mkdir());
            }
            grantDirPermission(app, rootDir);
            if (isPrivatePath(app, rootDir)) {
                return "PRIVATE_DIR";
            } else {
                return rootDir;
            }
        }

        /**
         * group offline, close the sessions of the group
         *
         * @param groupId groupId
         */
        @Override
        public void notifyError(String groupId) {
            // Closes every session whose group id equals groupId; groupId is the receiver of
            // equals, so a session with a null group id does not match.
            LogHelper.info(NearbyInterface.class.getSimpleName(), "onGroupOffline");
            SessionManager.getInstance().closeSessionWithCondition(new SessionManager.SessionFilter() {
                /**
                 * The method to decide whether the session should be removed from the session list
                 *
                 * @param session SessionImpl instance
                 */
                @Override
                public boolean matches(SessionImpl session) {
                    if (session == null) {
                        return false;
                    }
                    return groupId.equals(session.getGroupId());
                }
            });
        }

        @Override
        public int checkPermissions(long sessionId, int moduleType, List<String> paths) {
            // Hands the path list to onFilesChecked; the outcome of that check does not change the
            // returned 0.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                listener.onFilesChecked(session, moduleType, paths);
            }
            return 0;
        }

        /**
         * channel event from the data bus
         *
         * @param command event name
         * @param param event parameters
         * @return always 0
         */
        @Override
        public int registerDevice(String command, String param) {
            LogHelper.info(NearbyInterface.class.getSimpleName(), "onChannelEvent :" + command);
            // switch on a String throws NullPointerException for a null command; any other unknown
            // command is only logged.
            switch (command) {
                // closeSTChannelForSave closes every super-terminal session and ignores param.
                case "closeSTChannelForSave":
                    LogHelper.info(NearbyInterface.class.getSimpleName(), "closeSTChannelForSave!");
                    SessionManager sessionManager = SessionManager.getInstance();
                    sessionManager.closeSessionWithCondition(new SessionManager.SessionFilter() {
                        /**
                         * The method to decide whether the session should be removed from the session list
                         *
                         * @param session SessionImpl instance
                         */
                        @Override
                        public boolean matches(SessionImpl session) {
                            return session.isSuperTerminal();
                        }
                    });
                    break;
                // Both event names carry the "channelId;errorCode" parameter parsed by
                // onOpenChannelFailed, so a pending open on that channel is released with the
                // error.
                case "openChannelFailed":
                case "onNstackxChannelError":
                    LogHelper.info(NearbyInterface.class.getSimpleName(), "openChannelFailed!");
                    // onEventOpenChannelFailed
                    onOpenChannelFailed(param);
                    break;
                default:
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "onChannelEvent: command parse fail, command=" + command);
                    break;
            }
            return 0;
        }

        @Override
        public void setTimeout(long deviceId, int abInt, long aLong) {
            // Length changes reach the listener only for a known session; unknown channel ids are
            // ignored.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(deviceId);
                if (session != null) {
                    listener.onLengthChanged(session, abInt, aLong);
                }
            }
        }

        /**
         * receive business pkg name
         *
         * @return String pkg name
         */
        public String getPkgName() {
            return pkgName;
        }

        /**
         * receive business listener
         *
         * @return listener listener
         */
        public TransferListener getListener() {
            return listener;
        }

        /**
         * receive session name
         *
         * @return sessionName sessionName
         */
        public String getSessionName() {
            return sessionName;
        }

        @Override
        public void resetChannel(long sessionId, int sessionReason) {
            // onTaskPaused is called only when a session is registered for the channel id.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                if (session != null) {
                    listener.onTaskPaused(session, sessionReason);
                }
            }
        }

        // channel opened, session type defaults to 1
        @Override
        public int openChannel(long sessionId, StubChannel nstack) {
            // The session type comes from the channel's window value when positive, else 1: a
            // window of 0 or -3 gives 1, a window of 8 gives 8.
            int typeId = 1;
            if (nstack.getWindow() > 0) {
                typeId = nstack.getWindow();
            }
            if (channelCallback == null) {
                return acceptChannelST(sessionId, nstack, typeId);
            }
            return acceptChannel(sessionId, nstack, typeId);
        }

        @Override
        public void updateRange(long sessionId, int sessionIds, long now, long aLong) {
            // Progress values pass through unchanged, and the session may be null for an unknown
            // channel id.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                listener.onProgressUpdate(session, sessionIds, now, aLong);
            }
        }

        @Override
        public int getStatus(long sessionId) {
            // One of three close notifications that all run closeSessionByChannelId on the binder
            // thread; getCount does the same on the handler thread.
            return closeSessionByChannelId(sessionId);
        }

        // nstackx channel QoE event
        @Override
        public int removeKey(long nstackxId, String command) {
            // The QoE event text is handed to the session as it is; an unknown channel id returns
            // -1.
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "onNstackxChannelQoeEvent: channelId=" + nstackxId);
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(nstackxId);
            if (session == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelQoeEvent: getSession fail, channelId=" + nstackxId);
                return -1;
            }
            session.onQoeEvent(command);
            return 0;
        }

        // nstackx channel message received
        @Override
        public int writeData(long id, int index, byte[] data) {
            // Received data is dispatched synchronously on the binder thread by session type, with
            // the same type values as queryState and getMode. It returns -1 only for an unknown
            // channel and 0 even when the session is no longer alive.
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "onNstackxChannelMsgRecvResult: channelId=" + id + " transId=" + index);
            SessionImpl session = SessionManager.getInstance().getSessionByChannelId(id);
            if (session == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelMsgRecvResult: getSession fail, channelId=" + id);
                return -1;
            }
            if (!session.isAlive()) {
                LogHelper.debug(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelMsgRecvResult: session not Alive" + session.toString());
                return 0;
            }
            long now = SystemClock.elapsedRealtime();
            switch (session.getSessionType()) {
                case 1:
                    session.onMessageReceived(data);
                    break;
                case 2:
                    session.onBytesReceived(data);
                    break;
                case 8:
                    session.onCommandReceived(data);
                    break;
                case 16:
                    session.onAudioReceived(data);
                    break;
                case 32:
                    session.onVideoReceived(data);
                    break;
                case 64:
                    session.onStreamReceived(data);
                    break;
                default:
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "onNstackxChannelMsgRecvResult: getFlags invalid, channelId=" + id + " flag="
                            + session.getSessionType());
                    break;
            }
            // Media types also send the ChannelInfo reply, with the transfer index carried in the
            // priority field.
            if (session.getSessionType() == 16
                || session.getSessionType() == 32
                || session.getSessionType() == 64) {
                transferCommonParam(id, index, now);
            }
            return 0;
        }

        // message received; channels of route type 8 are handled directly, others on the handler thread
        @Override
        public int sendBytes(long sessionId, byte[] data) {
            Integer routeType;
            synchronized (channelTypes) {
                routeType = channelTypes.get(Long.valueOf(sessionId));
            }
            // Channels with route type 8, recorded by acceptChannel, are delivered synchronously
            // on the binder thread and their result is returned. All others, including channels
            // accepted by acceptChannelST, which records no route type, are posted to the shared
            // handler thread and answered with 0 before delivery happens.
            if (routeType != null && routeType == 8) {
                SessionImpl session = SessionManager.getInstance().getSessionByChannelId(sessionId);
                if (session == null) {
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "onMessageReceived: no session for channelId=" + sessionId);
                    return -1;
                }
                return session.onMessageReceived(data);
            }
            initHandler();
            if (handler != null) {
                boolean res = handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int ret =
                            SessionManager.getInstance().onDataAvailable(sessionId, data);
                        LogHelper.debug(NearbyInterface.class.getSimpleName(),
                            "onMessageReceived ret: " + ret);
                    }
                });
                // post returns false when the handler thread's looper is quitting; the data is
                // then dropped and -1 returned.
                if (res) {
                    return 0;
                }
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onMessageReceived: post runnable failed");
                return -1;
            }
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "proxyMsghandler is null");
            return -1;
        }

        @Override
        public void notifyBatch(long sessionId, int sessionIds, int now, List<String> path, int many) {
            // Path lists passed in the parcel go to onFilesRemoved; mapSharedMemory reaches the
            // same callback for lists passed in shared memory.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                listener.onFilesRemoved(session, sessionIds, now, path, many);
            }
        }

        // nstackx channel opened
        @Override
        public int attachCallback(long cId, NstackxStubChannel nstackxChannel) {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "onNstackxChannelOpened: channelId=" + cId + " channelInfo=" + nstackxChannel.toString());
            // acceptChannel is used when channelCallback is set or when there is no listener,
            // since acceptChannelST calls the listener directly; otherwise acceptChannelST. The
            // session type comes from the channel's getSessionId.
            if (channelCallback != null || listener == null) {
                return acceptChannel(cId, nstackxChannel, nstackxChannel.getSessionId());
            }
            return acceptChannelST(cId, nstackxChannel, nstackxChannel.getSessionId());
        }

        /**
         * sheer data received
         *
         * @param cId [in] the channel ID
         * @param data [in] the data received
         * @return -1 when the session manager returned 0, else 0
         */
        @Override
        public int readBytes(long cId, byte[] data) {
            // Unlike sendBytes, sheer data is handed to SessionManager synchronously on the binder
            // thread, with no route-type check.
            int ret = SessionManager.getInstance().onDataAvailable(cId, data);
            LogHelper.debug(NearbyInterface.class.getSimpleName(),
                "onSheerDataReceived ret: " + ret);
            return ret == 0 ? -1 : 0;
        }

        /**
         * onSheerDataReceivedExMLink
         *
         * @param id Session id
         * @param route BleRoute instance
         * @param data pass data
         * @return -1 when the session manager returned 0, else 0
         */
        @Override
        public int transferWith(long id, BleRoute route, byte[] data) {
            // The BLE route is passed through untouched to onBytesReceivedEx, synchronously on the
            // binder thread, with the same inverted result as readBytes.
            int ret = SessionManager.getInstance().onBytesReceivedEx(id, route, data);
            LogHelper.debug(NearbyInterface.class.getSimpleName(),
                "onSheerDataReceivedExMLink ret: " + ret);
            return ret == 0 ? -1 : 0;
        }

        /**
         * file channel opened
         *
         * @param cId [in] the channel ID
         * @param fileChannel [in] the file Channel
         * @return result of accepting the channel
         */
        @Override
        public int bindSession(long cId, FileChannel fileChannel) {
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "file channel opened: " + cId + ", listener: " + channelCallback);
            // File channels always get session type 4, whichever accept method handles them.
            if (channelCallback == null) {
                return acceptChannelST(cId, fileChannel, 4);
            }
            return acceptChannel(cId, fileChannel, 4);
        }

        // file list passed in shared memory
        @Override
        public void mapSharedMemory(long sessionId, int sessionIds, int now, SharedMemory sharedMemory, int many) {
            if (listener == null) {
                return;
            }
            // A null listener returns before the region is read; otherwise the path list is
            // decoded from shared memory and passed to onFilesRemoved like notifyBatch.
            List<String> strings = SharedMemoryUtils.readStrings(sharedMemory);
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
            listener.onFilesRemoved(session, sessionIds, now, strings, many);
        }

        /**
         * when receive file, first callback
         *
         * @param sessionId channel id
         * @param fileFullName [in] file Full Path
         * @return fileUri for channel
         * @throws RemoteException miss file
         */
        @Override
        public String getProperty(long sessionId, String fileFullName) throws RemoteException {
            // Called when a file starts arriving. It joins rootDir and the sender-supplied name,
            // and only if the resolved path stays below rootDir asks the session to create the
            // file and return its URI string; otherwise, or for an unknown channel, the reply is
            // an empty string.
            SessionImpl session = SessionManager.getInstance().getSessionByChannelId(sessionId);
            if (session != null) {
                // For rootDir /r and name a/b.txt the path is /r/a/b.txt and is accepted; the name
                // ../x resolves to /x and is refused.
                String path = rootDir + File.separator + fileFullName;
                if (!isUnderRootDir(path)) {
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "getProperty: file path is outside the root directory");
                    return "";
                }
                return session.createFileWithUri(path, fileFullName);
            }
            return "";
        }

        // check that the path resolves to a location below the root directory
        private boolean isUnderRootDir(String path) {
            try {
                // rootDir is canonicalized as well, so links or dot segments in it are resolved
                // the same way as in the target.
                String basePath = new File(rootDir + File.separator).getCanonicalPath();
                // A trailing separator keeps sibling names apart: with prefix /r/, the path /r2/x
                // is not taken as being under /r.
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                String targetPath = new File(path).getCanonicalPath();
                return targetPath.startsWith(prefix);
            } catch (IOException e) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "resolve file path error: " + e.getMessage());
                return false;
            }
        }

        @Override
        public int queryNames(long sessionsId, String[] remainingFileNames) {
            // The session, when present, gets onReceiveFileFinished before the listener's
            // onFilesListed; the listener is called even when the session is null.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionsId);
                if (session != null) {
                    session.onReceiveFileFinished(remainingFileNames);
                }
                // callback to bussiness
                listener.onFilesListed(session, remainingFileNames);
            }
            return 0;
        }

        @Override
        public int applyFilters(long sessionId, int sessionIds, List<String> path, int now) {
            // Added-file events pass to onFilesAdded unchanged, with a possibly null session.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                listener.onFilesAdded(session, sessionIds, path, now);
            }
            return 0;
        }

        // close the session on the handler thread
        @Override
        public int getCount(final long sessionId) {
            // Closes on the handler thread instead of the binder thread used by getStatus,
            // getLinkState and getSession. It returns 0 once the task is posted, before the close
            // runs, and -1 if the post fails or there is no handler.
            initHandler();
            if (handler != null) {
                boolean ret = handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeSessionByChannelId(sessionId);
                    }
                });
                if (ret) {
                    return 0;
                }
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onMessageReceived: post runnable failed");
                return -1;
            }
            LogHelper.logError(NearbyInterface.class.getSimpleName(), "proxyMsghandler is null");
            return -1;
        }

        // rename files, the new names are returned in shared memory
        @Override
        public SharedMemory exchangeMemory(long nId, int anInt, SharedMemory sharedMemory) {
            // Reads the current names from shared memory and lets onFilesMoved fill newList. The
            // result goes back in a fresh region named "onRenameNewFile" plus the channel id, e.g.
            // onRenameNewFile17; with no listener the bus gets null.
            if (listener == null) {
                return null;
            }
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(nId);
            List<String> list = SharedMemoryUtils.readStrings(sharedMemory);
            List<String> newList = new ArrayList<>();
            listener.onFilesMoved(session, anInt, list, newList);

            final String removeFileName = "onRenameNewFile";
            // The new region is returned to the bus and is not closed here.
            SharedMemory newMemory = SharedMemoryUtils.createSharedMemory(removeFileName + nId, newList);
            return newMemory;
        }

        // sheer channel opened
        @Override
        public int connectPeer(long iD, SheerChannel sheerChannel) {
            // Sheer channels always use acceptChannel with session type 2, so without a
            // channelCallback they are refused with -1.
            return acceptChannel(iD, sheerChannel, 2);
        }

        // file list passed in shared memory
        @Override
        public void writeSharedMemory(long sessionId, int sessionIds, int now, SharedMemory sharedMemory) {
            if (listener == null) {
                return;
            }
            // Updated item lists decoded from shared memory go to onItemsUpdated; sendList reaches
            // the same callback with a list passed in the parcel.
            List<String> strings = SharedMemoryUtils.readStrings(sharedMemory);
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
            listener.onItemsUpdated(session, sessionIds, now, strings);
        }

        @Override
        public void enableChannel(long sessionId, int abInt) {
            // onTaskStarted is called only for a registered session.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                if (session != null) {
                    listener.onTaskStarted(session, abInt);
                }
            }
        }

        @Override
        public void scheduleTask(long sessionId, int abInt, long aLong, long sAble) {
            // Chunk progress is forwarded unchanged, and the session may be null for an unknown
            // channel id.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                listener.onChunkProgress(session, abInt, aLong, sAble);
            }
        }

        // nstackx channel message send result
        @Override
        public int getMode(long nstackId, int anInt, int anotherInt) {
            // Send results are dispatched by session type the way writeData dispatches received
            // data, passing both ints through. An unknown channel returns -1 and a session that is
            // no longer alive returns 0.
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "onNstackxChannelMsgSendResult: channelId=" + nstackId + " transId=" + anInt);
            SessionImpl session = SessionManager.getInstance().getSessionByChannelId(nstackId);
            if (session == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelMsgSendResult: getSession fail, channelId=" + nstackId);
                return -1;
            }
            if (!session.isAlive()) {
                LogHelper.debug(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelMsgSendResult: session not Alive" + session.toString());
                return 0;
            }
            switch (session.getSessionType()) {
                case 8:
                    session.onSendCommandResult(anInt, anotherInt);
                    break;
                case 2:
                    session.onSendBytesResult(anInt, anotherInt);
                    break;
                case 1:
                    session.onSendMessageResult(anInt, anotherInt);
                    break;
                case 16:
                    session.onSendAudioResult(anInt, anotherInt);
                    break;
                case 32:
                    session.onSendVideoResult(anInt, anotherInt);
                    break;
                case 64:
                    session.onSendStreamResult(anInt, anotherInt);
                    break;
                default:
                    LogHelper.logError(NearbyInterface.class.getSimpleName(),
                        "onNstackxChannelMsgSendResult: getFlags invaild, channelId=" + nstackId + " flag="
                            + session.getSessionType());
                    break;
            }
            return 0;
        }

        @Override
        public int lookupId(long aLong, int aInt, String aString) {
            // session.sendSingleFile gets the string before the listener's onMessage; onMessage is
            // called even when the session is unknown.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(aLong);
                if (session != null) {
                    session.sendSingleFile(aString);
                }
                listener.onMessage(session, aInt, aString);
            }
            return 0;
        }

        /**
         * device offline, close the sessions to the device
         *
         * @param deviceId device id
         */
        @Override
        public void onDeviceOffline(String deviceId) {
            LogHelper.info(NearbyInterface.class.getSimpleName(), "onDeviceOffline");
            SessionManager sessionManager = SessionManager.getInstance();
            // Closes every session whose peer device id equals deviceId, regardless of status or
            // group.
            sessionManager.closeSessionWithCondition(new SessionManager.SessionFilter() {
                /**
                 * The method to decide whether the session should be removed from the session list
                 *
                 * @param session SessionImpl instance
                 */
                @Override
                public boolean matches(SessionImpl session) {
                    if (session == null) {
                        return false;
                    }
                    return deviceId.equals(session.getPeerDeviceId());
                }
            });
        }

        /**
         * notify the listener that the session is closed
         *
         * @param sessionId [in] channel id
         */
        @Override
        @Deprecated
        public void closeChannel(long sessionId) {
            // Only informs the listener; the session itself is neither closed nor removed from
            // SessionManager here.
            if (listener == null) {
                return;
            }
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
            if (session != null) {
                listener.onSessionClosed(session);
            }
        }

        @Override
        public void sendList(long iD, int aInt, int sessionId, List<String> stringList) {
            // Forwards the list to onItemsUpdated with a possibly null session.
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(iD);
                listener.onItemsUpdated(session, aInt, sessionId, stringList);
            }
        }

        /**
         * link shutdown, close the matching sessions to the device
         *
         * @param deviceId [in] deviceId
         * @param reason [in] reason
         */
        @Override
        public void onProgress(String deviceId, int reason) {
            // Closes sessions to deviceId depending on reason, and in every case spares
            // super-terminal sessions and the session named "control".
            LogHelper.info(NearbyInterface.class.getSimpleName(),
                "onLinkShutdown: " + reason);
            SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.closeSessionWithCondition(new SessionManager.SessionFilter() {
                /**
                 * The method to decide whether the session should be removed from the session list
                 *
                 * @param session SessionImpl instance
                 */
                @Override
                public boolean matches(SessionImpl session) {
                    if (session == null) {
                        return false;
                    }
                    if (session.isSuperTerminal() || TextUtils.equals(session.getName(), "control")) {
                        return false;
                    }
                    if (!deviceId.equals(session.getPeerDeviceId())) {
                        return false;
                    }

                    // Reason 1 closes sessions in status 1; reason 3 or 4 closes sessions in
                    // status 3 or 4, so reason 3 also closes a status-4 session. Any other reason
                    // closes none.
                    if (reason == 1) {
                        return reason == session.getStatus();
                    } else if (reason == 4
                        || reason == 3) {
                        return session.getStatus() == 4
                            || session.getStatus() == 3;
                    }
                    return false;
                }
            });
        }

        // release the thread waiting for this channel
        @Override
        public int getFlags(long channelId) {
            // Wakes any openSessionST wait on this channel with a null session, so that open
            // fails; if no waiter exists nothing happens.
            setPendingSession(channelId, null);
            return 0;
        }

        /**
         * Update the nstackx channel info from json
         *
         * @param nstackxId channel id
         * @param json channel info
         */
        @Override
        public int findDevice(long nstackxId, String json) {
            // Applies a JSON update to the nstackx channel of an existing session. Absent keys
            // yield the opt defaults of 0, false or an empty string, so missing fields are
            // overwritten with those defaults rather than left unchanged.
            SessionImpl session = SessionManager.getInstance().getSessionByChannelId(nstackxId);
            if (session == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelUpdate: session is null");
                return -1;
            }

            Channel channel = session.getChannel(); // channel is from bus service
            if (channel == null) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelUpdate: channel is null");
                return -1;
            }
            if (!(channel instanceof NstackxStubChannel)) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelUpdate: not NstackxStubChannel obj");
                return -1;
            }
            NstackxStubChannel nstackxChannel = ((NstackxStubChannel) channel);
            JSONObject object;
            try {
                // Only malformed JSON fails with -1; a valid object without any known key returns
                // 0.
                object = new JSONObject(json);
                nstackxChannel.setNetworkType(object.optInt("networkType"));
                nstackxChannel.setRouteType(object.optInt("routeType"));
                // isNeedLink is inverted: a true value means the connection is not reused.
                nstackxChannel.setReuseConn(!object.optBoolean("isNeedLink"));
                nstackxChannel.setBwAvailable(object.optBoolean("isBandwidthAvailable"));
                nstackxChannel.setOverQosSpec(object.optBoolean("isOverQosSpec"));
                nstackxChannel.setMyIp(object.optString("myIp"));
                nstackxChannel.setMyTcpPort(object.optInt("myTcpPort"));
                nstackxChannel.setMyUdpPort(object.optInt("myUdpPort"));
                nstackxChannel.setPeerIp(object.optString("peerIp"));
                nstackxChannel.setPeerTcpPort(object.optInt("peerTcpPort"));
                nstackxChannel.setPeerUdpPort(object.optInt("peerUdpPort"));
            } catch (JSONException e) {
                LogHelper.logError(NearbyInterface.class.getSimpleName(),
                    "onNstackxChannelUpdate: updateInfoJson err");
                return -1;
            }
            return 0;
        }

        @Override
        public int getLinkState(long nstackxId) {
            // Same handling as getStatus and getSession: closes the session on the binder thread
            // and returns 0.
            return closeSessionByChannelId(nstackxId);
        }

        @Override
        public int checkRange(long sessionId, long now, long now1) {
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                // Byte counts go to onBytesTransferred unchanged, with a possibly null session.
                listener.onBytesTransferred(session, now, now1);
            }
            return 0;
        }

        @Override
        public int setPriority(long sessionId, int anInt) {
            if (listener != null) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionImpl session = sessionManager.getSessionByChannelId(sessionId);
                if (session != null) {
                    // The result code reaches the listener only for a registered session.
                    listener.onResultCode(session, anInt);
                }
            }
            return 0;
        }

        @Override
        public int getSession(long id) throws RemoteException {
            // Same handling as getStatus and getLinkState, despite being able to throw
            // RemoteException by its signature.
            return closeSessionByChannelId(id);
        }

        // direct channel opened, session type defaults to 2
        @Override
        public int configure(long nId, DirectChannel aStub) {
            // Direct channels default to session type 2 when the window value is not positive,
            // then follow the same accept routing as openChannel.
            int sessionId = 2;
            if (aStub.getWindow() > 0) {
                sessionId = aStub.getWindow();
            }
            if (channelCallback == null) {
                return acceptChannelST(nId, aStub, sessionId);
            }
            return acceptChannel(nId, aStub, sessionId);
        }
    }

    // reconnect when the data bus process dies
    private class BusDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            // Runs on a binder thread when the bus process dies. It reconnects only when
            // SystemUtils has a context set, the ServiceManager case; the bound-service case is
            // left to onServiceDisconnected.
            if (!SystemUtils.isContextSet()) {
                LogHelper.info(NearbyInterface.class.getSimpleName(),
                    "out device binderDied: DdmpDataBusService");
                return;
            }
            LogHelper.info(NearbyInterface.class.getSimpleName(), "binderDied: DdmpDataBusService");
            if (sInstance != null) {
                // reconnectBus can poll ServiceManager for up to 60 s, so this binder thread may
                // be held that long.
                sInstance.reconnectBus();
            }
        }
    }
}
