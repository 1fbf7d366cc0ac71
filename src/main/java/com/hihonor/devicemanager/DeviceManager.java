package com.hihonor.devicemanager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.devicemanager.callback.AccountCallbackImpl;
import com.hihonor.devicemanager.callback.AccountLogoutCallbackImpl;
import com.hihonor.devicemanager.callback.DeleteCallbackImpl;
import com.hihonor.devicemanager.callback.DeviceRefreshCallbackImpl;
import com.hihonor.devicemanager.callback.ProxyOperationCallbackImpl;
import com.hihonor.devicemanager.callback.ReportSubDevTypeCallbackImpl;
import com.hihonor.devicemanager.callback.VerifyCallbackImpl;
import com.hihonor.devicemanager.client.RemoteServiceConnection;
import com.hihonor.devicemanager.device.AccountLogoutRequest;
import com.hihonor.devicemanager.device.CharacteristicReadRequest;
import com.hihonor.devicemanager.device.CharacteristicWriteRequest;
import com.hihonor.devicemanager.device.DeviceControlRequest;
import com.hihonor.devicemanager.device.DeviceDeleteRequest;
import com.hihonor.devicemanager.device.DeviceGetRequest;
import com.hihonor.devicemanager.device.DeviceNameUpdateRequest;
import com.hihonor.devicemanager.device.DeviceRefreshRequest;
import com.hihonor.devicemanager.device.DeviceUpdateRequest;
import com.hihonor.devicemanager.device.DeviceWakeUpRequest;
import com.hihonor.devicemanager.device.DeviceWatcher;
import com.hihonor.devicemanager.device.EventGetRequest;
import com.hihonor.devicemanager.device.IDeviceManager;
import com.hihonor.devicemanager.device.PropertyGetRequest;
import com.hihonor.devicemanager.device.PropertySubRequest;
import com.hihonor.devicemanager.device.PropertyUnsubRequest;
import com.hihonor.devicemanager.device.ProxyRegisterRequest;
import com.hihonor.devicemanager.device.ReportSubDevTypeRequest;
import com.hihonor.devicemanager.device.VerifyDeviceRequest;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo;
import com.hihonor.devicemanager.observer.DeviceEarphoneCfgObserver;
import com.hihonor.devicemanager.observer.DeviceLinkStateObserver;
import com.hihonor.devicemanager.observer.DeviceListReadyObserver;
import com.hihonor.devicemanager.observer.DeviceObserver;
import com.hihonor.devicemanager.observer.DeviceOnlineStatusObserver;
import com.hihonor.devicemanager.observer.DeviceProfileObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserverOther;
import com.hihonor.devicemanager.observer.DeviceServiceObserver;
import com.hihonor.devicemanager.observer.ProductModelObserver;
import com.hihonor.devicemanager.observer.TripartiteBleDevObserver;
import com.hihonor.devicemanager.ota.OTAUpdaterFactory;
import com.hihonor.devicemanager.ota.OtaControlRequest;
import com.hihonor.devicemanager.utils.DMLog;
import com.hihonor.devicemanager.utils.DataValidUtils;
import com.hihonor.devicemanager.utils.IConnectBindUtils;
import com.hihonor.devicemanager.utils.PrivacyPrintUtils;
import com.hihonor.devicemanager.utils.UserUtils;
import com.hihonor.devicemanager.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Client side entry to the remote device manager service
 */
public class DeviceManager {

    /**
     * st role
     */
    public static final int ST_ROLE = 0;

    /**
     * odyssey role
     */
    public static final int ODYSSEY_ROLE = 256;

    /**
     * dm kit role
     */
    public static final int DMKIT_ROLE = 512;

    /**
     * value sent when checking st availability
     */
    public static final int ST_SUPPORT_STATUS = -1;

    /**
     * st role v2
     */
    public static final int ST_ROLE_V2 = 768;

    /**
     * pre environment
     */
    public static final int PRE_ENV = 2;

    /**
     * test environment
     */
    public static final int TEST_ENV = 3;

    /**
     * debug environment
     */
    public static final int DEBUG_ENV = 4;

    /**
     * release environment
     */
    public static final int RELEASE_ENV = 1;

    /**
     * hcsl environment
     */
    public static final int HCSL_ENV = 5;

    /**
     * local environment
     */
    public static final int LOCAL_ENV = 6;

    /**
     * url is release
     */
    public static final int HA_RELEASE_URL = 1;

    /**
     * url is beta
     */
    public static final int HA_PRE_RELEASE_URL = 2;

    /**
     * url is test url
     */
    public static final int HA_TEST_URL = 3;

    /**
     * in device
     */
    public static final int IN_DEVICE=0;

    /**
     * out device
     */
    public static final int OUT_DEVICE=16;

    /**
     * product name key
     */
    public static final int KEY_PRODUCT_NAME = 0;

    /**
     * product version key
     */
    public static final int KEY_PRODUCT_VERSION = 1;

    /**
     * os version key
     */
    public static final int KEY_OS_VERSION = 2;

    /**
     * define full cloud refresh operation
     */
    public static final int FULL_CLOUD_REFRESH = 0;

    /**
     * define device cloud refresh operation
     */
    public static final int DEFINE_DEVICE_CLOUD_REFRESH = 1;

    /**
     * define third cloud refresh operation
     */
    public static final int DEFINE_DEVICE_THIRD_CLOUD_REFRESH = 2;

    /**
     * sdk version
     */
    public static final int SDK_VERSION = 1;

    private static final String TAG = "DevMgr";
    /**
     * Key inside the nested bundle sent under masterDevSelfRegisterUnregister. It carries true
     * from registerAsMasterDevRemote and false from unregisterAsMasterDevRemote, so one
     * setSimpleData entry serves both directions.
     */
    private static final String IS_REGISTER_OR_NOT_KEY = "isRegisterOrNot";
    /**
     * Set only on the unregister path, where it carries the caller's logout flag from
     * selfUnregisterFromMasterDev next to the false register value.
     */
    private static final String IS_HONOR_ID_LOGOUT_KEY = "isHonorIdLogout";

    /**
     * get device property
     */
    public static final int GET_PROPERTIES = 0;

    /**
     * get all properties
     */
    public static final int GET_ALL_REPORTED_PROPERTIES = 1;

    private static final String DEFAULT_PKG_NAME = "com.hihonor.iconnect";
    /**
     * Service action string. It is passed to RemoteServiceConnection, together with the package
     * name chosen in the constructor, when the connection is built.
     */
    private static final String DEVICE_MANAGER_SERVICE =
            "com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE";


    /**
     * Guards the remote and serviceVersion fields. Binder calls share the read lock, so they can
     * run in parallel. connect, service loss and clearRemoteRef replace or clear the binder under
     * the exclusive write lock, which waits until every in-flight call has released its read lock.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Context context;
    /**
     * Owns the actual bind and unbind. It is opened in connect and closed in disconnect, and it
     * reports binder arrival and loss through its Listener.
     */
    private final RemoteServiceConnection connection;
    /**
     * Random per instance and never reassigned. It is sent with the version exchange, device and
     * cloud device queries, refresh requests and product sub type queries, and it is given to the
     * DeviceWatcher, so each of these carries this manager's own identifier.
     */
    private final String clientID = UUID.randomUUID().toString();
    /**
     * Whether this instance counts itself as registered as the master device. It is flipped
     * atomically before the remote call and rolled back when that call fails, so a repeated
     * register or unregister call does not reach the service twice.
     */
    private final AtomicBoolean registeredAsMasterDev = new AtomicBoolean(false);
    /**
     * Holds every local observer registration. It is started with the binder on connect and
     * stopped on disconnect, and it is created with the client id and the role taken from bits 8
     * to 11 of envType.
     */
    private final DeviceWatcher watcher;
    /**
     * Supplies OTA updaters per node through getOtaUpdater. shutdownWatcher drops all of them
     * during disconnect.
     */
    private final OTAUpdaterFactory otaUpdaterFactory = new OTAUpdaterFactory();
    /**
     * Defaults to true. While true, the guarded calls throw NOT_ALLOW_IN_MAIN_THREAD_ERROR when
     * made from the main thread; setMainThreadCheckStatus changes it for all threads at once.
     */
    private final AtomicBoolean isCheckMainThread = new AtomicBoolean(true);
    /**
     * Created anew on each connect and shut down by disconnect. The watcher and every callback
     * wrapper built in this class deliver application callbacks through it. It stays null until
     * connect gets past the unlocked-user check.
     */
    private ExecutorService executorService;
    /**
     * Binder proxy to the service, or null while disconnected. It is written only under the write
     * lock and read under the read lock.
     */
    private IDeviceManager remote;
    /**
     * Version reported by the service, where 0 means not yet known. exchangeVersion fills it, and
     * both onDestroyed and clearRemoteRef reset it, so the next connection asks again.
     */
    private int serviceVersion = 0;

    /**
     * Uses an empty country code. envType is a packed int: the role constant sits in bits 8 to 11,
     * IN_DEVICE or OUT_DEVICE in bits 4 to 7, and the environment constant in the low bits. For
     * example, ST_ROLE_V2 | OUT_DEVICE | TEST_ENV = 768 + 16 + 3 = 787.
     */
    public DeviceManager(Context context, int envType) {
        this(context, envType, "");
    }

    public DeviceManager(Context context, int envType, String countryCode) {
        DMLog.i(TAG, "set flags:" + envType + ", countryCode: " + countryCode);
        this.context = context;
        // Role nibble for the watcher. For 787: 787 >> 8 = 3, and 3 & 0xf = 3, the ST_ROLE_V2
        // slot. ODYSSEY_ROLE gives 1, DMKIT_ROLE gives 2 and ST_ROLE gives 0.
        int stRole = envType >> 8 & 0xf;
        // Location nibble. For 787: 787 >> 4 = 49, and 49 & 0xf = 1 from OUT_DEVICE, while
        // IN_DEVICE leaves it at 0.
        int flag = envType >> 4 & 0xf;
        // Only a zero location nibble, as from IN_DEVICE, passes true when the package to bind is
        // chosen.
        String packageName = IConnectBindUtils.getPackageName(context, flag == 0);
        // The whole packed envType and the country code go to the connection unchanged; only the
        // role and location nibbles are decoded here.
        this.connection = new RemoteServiceConnection(context, packageName, DEVICE_MANAGER_SERVICE, envType, countryCode);
        this.watcher = new DeviceWatcher(clientID, stRole);
        DMLog.i(TAG, "clientId is : " + PrivacyPrintUtils.getPriPrintStr(clientID)
                + ", callingPkgName is :" + context.getPackageName());
    }

    /**
     * Equivalent to envType 1, which decodes to role 0 and location 0, with RELEASE_ENV in the low
     * bits.
     */
    public DeviceManager(Context context) {
        this(context, 1);
    }


    /**
     * DeviceManager interface
     */
    public interface AccountLogoutCallback {
        /**
         * logout success
         */
        void onLogoutSuccess();
    }

    /**
     * DeviceManager interface
     */
    public interface ServiceConnectCallback {
        /**
         * onConnect
         */
        void onConnect();

        /**
         * onDisconnect
         */
        void onDisconnect();
    }

    /**
     * interface
     */
    public interface ServiceReadyCallback {
        /**
         * callback
         */
        void onServiceReady();
    }

    /**
     * interface
     */
    public interface DeleteCallback {
        /**
         * callback
         */
        void onSuccess();

        /**
         * callback
         *
         * @param errorCode errorCode
         */
        void onFailure(int errorCode);
    }

    /**
     * proxy operation callback interface
     */
    public interface ProxyOperationCallback {
        /**
         * register success callback
         */
        void onSuccess();

        /**
         * register fail callback
         *
         * @param errorCode error code
         * @param errorMsg error message
         */
        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * RefreshCallback
     *
     */
    public interface RefreshCallback {
        /**
         * refresh result
         *
         * @param failedDevIds failedDevIds
         */
        void onRefreshSuccess(List<String> failedDevIds);

        /**
         * refresh result
         */
        void onRefreshFailed(int errorCode);
    }

    /**
     * VerifyCallBack interface
     */
    public interface VerifyCallback {
        /**
         *  verify success callback
         *
         * @param macAddr device id
         */
        void onDeviceVerifyPass(String macAddr);

        /**
         * verify fail callback
         *
         * @param macAddr MacAddr
         */
        void onDeviceVerifyFail(String macAddr);
    }

    /**
     * callback
     */
    public interface ReportSubDevTypeCallback {
        /**
         * report success callback
         */
        void onReportSuccess();

        /**
         * report fail callback
         *
         * @param errorCode errorcode
         */
        void onReportFailed(int errorCode);
    }

    /**
     * callback
     */
    public interface AccountCallback {
        /**
         * account expired
         */
        void onATExpired();
    }

    /**
     * Lets lambdas run inside runWithReadLock throw the binder's RemoteException or the library's
     * DeviceException and still return a value.
     */
    private interface SupplierWithException<T> {
        T get() throws RemoteException, DeviceException;
    }

    /**
     * Value-less twin of SupplierWithException, for calls that only send a request.
     */
    private interface RunnableWithException {
        void run() throws RemoteException, DeviceException;
    }

    /**
     * Runs the action while holding the shared read lock, so connect, service loss or
     * clearRemoteRef cannot swap or clear the binder mid-call. A RemoteException is logged and
     * rethrown as a DeviceException with REMOTE_EXCEPTION, a DeviceException passes through
     * unchanged, and the lock is released on every path.
     */
    private <T> T runWithReadLock(SupplierWithException<T> action) throws DeviceException {
        rwLock.readLock().lock();
        try {
            return action.get();
        } catch (RemoteException e1) {
            DMLog.w(TAG, "catch a remote Exception:" + e1.getMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Same locking and exception translation as the supplier form, for actions that return
     * nothing.
     */
    private void runWithReadLock(RunnableWithException action) throws DeviceException {
        rwLock.readLock().lock();
        try {
            action.run();
        } catch (RemoteException e1) {
            DMLog.w(TAG, "catch a remote Exception:" + e1.getMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Runs the action holding the exclusive write lock. This blocks until all read-locked binder
     * calls have finished and holds off new ones until the action is done.
     */
    private void runWithWriteLock(Runnable action) {
        rwLock.writeLock().lock();
        try {
            action.run();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Runs under the read lock from disconnect. It detaches the executor from the watcher, stops
     * the watcher against the current binder (which may already be null), and then drops all OTA
     * updaters.
     */
    private void shutdownWatcher() throws RemoteException, DeviceException {
        watcher.setExecutorService(null);
        watcher.stop(remote);
        otaUpdaterFactory.clearOtaUpdaters();
    }

    /**
     * connect remote service
     *
     * @return true if connect
     */
    public boolean connect() {
        // Connects with callbacks that only log, a no-op ready callback and an empty calling
        // package name.
        return connect("");
    }

    /**
     * connect remote service
     *
     * @param callback application callback
     * @return true if connecting
     */
    public boolean connect(ServiceConnectCallback callback) {
        // Passes an empty calling package name and, through the two-argument overload, a no-op
        // ready callback.
        return connect(callback, "");
    }

    /**
     * connect remote service
     *
     * @param callback application callback
     * @param readyCallback application ready callback
     * @return true if connecting
     */
    public boolean connect(ServiceConnectCallback callback, ServiceReadyCallback readyCallback) {
        // Same as the full overload, with an empty calling package name.
        return connect(callback, readyCallback, "");
    }

    /**
     * connect remote service
     * @param callingPkgName callingPkgName
     * @return true if connecting
     */
    public boolean connect(String callingPkgName) {
        // Default connection callback that only logs; the empty lambda below is the ready
        // callback.
        return connect(new ServiceConnectCallback() {
            @Override
            public void onConnect() {
                DMLog.i(TAG, "connect successfully.");
            }

            @Override
            public void onDisconnect() {
                DMLog.i(TAG, "disconnect.");
            }
        },
                () -> {
                }, callingPkgName);
    }

    /**
     * connect remote service
     * @param callback callback
     * @param callingPkgName callingPkgName
     * @return true if connecting
     */
    public boolean connect(ServiceConnectCallback callback, String callingPkgName) {
        // Supplies a no-op ready callback, so the watcher gets a non-null one on this path.
        return connect(callback, () -> {
        }, callingPkgName);
    }

    /**
     * connect remote service
     * @param callback callback
     * @param readyCallback  readyCallback
     * @param callingPkgName callingPkgName
     * @return true if connecting
     */
    public boolean connect(final ServiceConnectCallback callback, ServiceReadyCallback readyCallback,
            String callingPkgName) {
        // Refuses to start while the user is still locked: it returns false without creating an
        // executor or touching the connection.
        if (!UserUtils.isUserUnlocked(context)) {
            DMLog.w(TAG, "user not unlock,reject");
            return false;
        }
        // A fresh pool on every connect, so a manager whose previous pool was shut down by
        // disconnect can connect again. The listener below and later request wrappers use this
        // pool.
        executorService = Executors.newCachedThreadPool();
        // The connection's boolean is returned as is; arrival or loss of the binder is reported
        // later through this listener.
        return connection.open(new RemoteServiceConnection.Listener() {
            @Override
            public void onEstablished(IBinder binder) {
                DMLog.i(TAG, "clientId is: " + PrivacyPrintUtils.getPriPrintStr(clientID));
                // Without a binder nothing is stored, the watcher is not started and onConnect is
                // not delivered.
                if (binder == null) {
                    DMLog.e(TAG, "binder is null in onEstablished");
                    return;
                }
                // Storing the proxy, wiring and starting the watcher, and exchanging versions all
                // happen under the write lock, so no other call sees the new binder before the
                // watcher runs. exchangeVersion takes the read lock inside this block;
                // ReentrantReadWriteLock allows that for the thread already holding the write
                // lock.
                runWithWriteLock(
                        () -> {
                            remote = IDeviceManager.Stub.asInterface(binder);
                            watcher.setServiceReadyCallback(readyCallback);
                            watcher.setExecutorService(executorService);
                            watcher.start(remote);
                            try {
                                // A failed exchange is only logged. serviceVersion stays 0, so a
                                // later exchangeVersion call asks the service again.
                                exchangeVersion();
                            } catch (DeviceException exp) {
                                DMLog.e(TAG, "exchangeVersion failed: " + exp.getErrorCode());
                            }
                        }
                );

                // onConnect runs on the pool after the write lock is released, and is skipped once
                // disconnect has shut the pool down.
                if (callback != null && !executorService.isShutdown()) {
                    executorService.execute(callback::onConnect);
                }
            }

            @Override
            public void onDestroyed() {
                // On binder loss the ready callback is detached first, then the binder and cached
                // version are cleared under the write lock. The watcher is not stopped here; only
                // disconnect does that.
                watcher.setServiceReadyCallback(null);
                runWithWriteLock(
                        () -> {
                            remote = null;
                            serviceVersion = 0;
                        }
                );
                // onDisconnect also goes through the pool and is dropped if disconnect already
                // shut the pool down.
                if (callback != null && !executorService.isShutdown()) {
                    executorService.execute(callback::onDisconnect);
                }
            }
        }, callingPkgName);
    }

    /**
     * disconnect remote service
     */
    public boolean disconnect() {
        // Tears down in a fixed order: detach the ready callback, stop the watcher under the read
        // lock, unbind, clear the binder reference, and finally shut the pool down. It returns
        // true on every path.
        DMLog.i(TAG, "begin to disconnect device manager.");
        try {
            watcher.setServiceReadyCallback(null);
            // A DeviceException here, including a converted RemoteException from stopping the
            // watcher, is only logged, so unbinding still happens.
            runWithReadLock(this::shutdownWatcher);
        } catch (DeviceException e1) {
            DMLog.w(TAG, "disconnect:catch a device exception:" + e1.getMessage());
        }

        connection.close();
        // Clearing the binder takes the write lock, which waits for any in-flight read-locked
        // call. Running it on the pool, or on a new thread when there is no live pool, keeps
        // disconnect itself from blocking on those calls.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(this::clearRemoteRef);
        } else {
            new Thread(this::clearRemoteRef).start();
        }

        // executorService is null when connect never got past the user-unlock check.
        if (executorService == null) {
            DMLog.e(TAG, "executorService is null, return.");
            return true;
        }
        // shutdown still runs the queued clearRemoteRef task. Afterwards the isShutdown checks in
        // the listener skip onConnect and onDisconnect instead of submitting them.
        executorService.shutdown();
        return true;
    }

    /**
     * exchangeVersion
     *
     * @return return version
     * @throws DeviceException DeviceException
     */
    public int exchangeVersion() throws DeviceException {
        // A nonzero cached value is returned without a service call; 0 means unknown and triggers
        // a new exchange.
        if (serviceVersion != 0) {
            return serviceVersion;
        }
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            // SDK_VERSION and the client id go in a nested bundle under serviceVersionKey. The
            // reply is read back from the same params object after the call, as a nested bundle
            // under that key holding serviceVersionValue.
            Bundle params = new Bundle();
            Bundle data = new Bundle();
            data.putInt("sdkVersionValue", SDK_VERSION);
            data.putString("clientId", clientID);
            params.putBundle("serviceVersionKey", data);
            remote.getSimpleData(params);
            Bundle retData = params.getBundle("serviceVersionKey");
            // If no nested bundle comes back, the cache stays at 0 and 0 is returned. A nested
            // bundle without the value key also gives 0 from getInt, so the next call retries.
            if (retData != null) {
                serviceVersion = retData.getInt("serviceVersionValue");
            }
            DMLog.i(TAG, "service version is: " + serviceVersion);
            return serviceVersion;
        });
    }

    /**
     * associate, does nothing
     *
     * @param deviceId deviceId
     * @param cloudId cloudId
     * @param extInfo extInfo
     * @throws DeviceException DeviceException
     */
    public void associateDevice(String deviceId, String cloudId, String extInfo) throws DeviceException {
    }

    /**
     * getDeviceProductInfo
     *
     * @param nodeId nodeId
     * @param keyName product info key
     * @return product info, empty on failure
     */
    public String getDeviceProductInfo(String nodeId, int keyName) {
        // An empty node id returns an empty string without touching the service.
        if (TextUtils.isEmpty(nodeId)) {
            DMLog.w(TAG, "GetDeviceProductInfo: nodeId is empty");
            return "";
        }

        try {
            return runWithReadLock(() -> {
                if (remote == null) {
                    throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
                }
                Bundle params = new Bundle();
                // The class loader is set so that values in the returned bundle can be unparcelled
                // with this library's classes.
                params.setClassLoader(getClass().getClassLoader());
                Bundle data = new Bundle();
                data.putString("nodeId", nodeId);
                // keyName, such as KEY_PRODUCT_NAME (0), is sent as is; no range check is made
                // here.
                data.putInt("versionInfoKey", keyName);
                params.putBundle("getDeviceProductInfoKey", data);
                remote.getSimpleData(params);
                String retData = params.getString("getDeviceProductInfoValue");
                // A missing reply becomes an empty string, the same result as an empty node id or
                // any DeviceException below.
                if (retData == null) {
                    retData = "";
                }
                return retData;
            });
        } catch (DeviceException e1) {
            DMLog.e(TAG, "GetDeviceProductInfo: remote exception: " + e1.getMessage());
            return "";
        }
    }

    /**
     * getProperty
     *
     * @param nodeId nodeId
     * @param serviceId serviceId
     * @param propertyId propertyId
     * @return return property
     * @throws DeviceException DeviceException
     */
    Property getProperty(String nodeId, String serviceId, String propertyId) throws DeviceException {
        // Wraps the id in a one-element list and unwraps the first property. For example, (n,
        // "svc", "p") becomes the map {svc: [p]} further down. A missing service entry or an empty
        // list gives null. The request config passed on is null.
        List<Property> properties = getProperty(nodeId, serviceId,
                Collections.singletonList(propertyId), null);
        if (properties != null && !properties.isEmpty()) {
            return properties.get(0);
        }
        return null;
    }

    /**
     * getProperty
     *
     * @param nodeId nodeId
     * @param serviceId serviceId
     * @param propertyId propertyId
     * @return return Property
     * @throws DeviceException DeviceException
     */
    Property getProperty(String nodeId, String serviceId, String propertyId,
                         GetPropertyConfig requestConfig) throws DeviceException {
        // Same as the three-argument form, but forwards the caller's request config.
        List<Property> properties =
                getProperty(nodeId, serviceId, Collections.singletonList(propertyId), requestConfig);
        if (properties != null && !properties.isEmpty()) {
            return properties.get(0);
        }
        return null;
    }

    /**
     * getProperty
     *
     * @param nodeId nodeId
     * @param serviceId serviceId
     * @param propertyIds propertyIds
     * @return return property list
     * @throws DeviceException DeviceException
     */
    List<Property> getProperty(String nodeId, String serviceId, List<String> propertyIds,
                               GetPropertyConfig requestConfig) throws DeviceException {
        // Builds a one-entry map from the service id to its property ids and uses GET_PROPERTIES.
        // The result is the list under that service id, which is null when the service left it
        // out.
        Map<String, List<String>> serviceIds = new HashMap<>();
        serviceIds.put(serviceId, propertyIds);
        Map<String, List<Property>> results = getProperty(nodeId, serviceIds, GET_PROPERTIES,
                requestConfig);
        return results.get(serviceId);
    }

    /**
     * getProperty
     *
     * @param nodeId nodeId
     * @param serviceIds serviceIds
     * @param operator operator
     * @return return map
     * @throws DeviceException DeviceException
     */
    Map<String, List<Property>> getProperty(String nodeId,
                                            Map<String, List<String>> serviceIds, int operator, GetPropertyConfig requestConfig)
            throws DeviceException {
        // The request carries the service-to-property-ids map, this app's package name, the
        // operator (such as GET_PROPERTIES) and the optional config. The service writes results
        // and an error code back into the same request object.
        PropertyGetRequest propertyGetRequest = new PropertyGetRequest(nodeId);
        propertyGetRequest.setRequestParams(serviceIds);
        propertyGetRequest.setCallingPkgName(context.getPackageName());
        propertyGetRequest.setOperator(operator);
        propertyGetRequest.setRequestConfig(requestConfig);
        return getDeviceProperty(propertyGetRequest);
    }

    private Map<String, List<Property>> getDeviceProperty(PropertyGetRequest propertyGetRequest)
            throws DeviceException {
        // Blocking binder calls are refused on the main thread while the check is enabled; the
        // same guard sits in front of the other blocking request paths below.
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        // The lambda cannot assign a local variable, so the result goes through an AtomicReference
        // that starts as an empty map.
        AtomicReference<Map<String, List<Property>>> results = new AtomicReference<>(Collections.emptyMap());
        runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            if (propertyGetRequest == null) {
                throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
            }
            // The service fills propertyGetRequest in place; its error code and result map are
            // only meaningful after this call.
            remote.getProperties(propertyGetRequest);
            ErrorCode errCode = propertyGetRequest.getErrorCode();
            // A null error code counts as success. Any other non-success code becomes a
            // DeviceException carrying that code and its message.
            if (errCode != null && errCode != ErrorCode.SUCCESS) {
                DMLog.e(TAG, "getDeviceProperty errorMsg:" + errCode.getErrorMsg());
                throw new DeviceException(errCode, errCode.getErrorMsg());
            }
            results.set(propertyGetRequest.getServiceIdToProperties());
        });
        return results.get();
    }


    /**
     * getSubDevType
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param propertyId propertyId
     * @return return Property
     * @throws DeviceException DeviceException
     */
    public Property getSubDevType(String deviceId, String serviceId, String propertyId)
            throws DeviceException {
        // Refused on the main thread. Then the service and property ids are validated locally
        // before the lock is taken.
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }

        if (!DataValidUtils.isServiceIdValid(serviceId) || !DataValidUtils.isPropertyIdValid(propertyId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        return runWithReadLock(() -> {
            DMLog.i(TAG, "getSubDevType Start");
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            // The Property comes straight from the binder call and may be null.
            return remote.getSubDevType(deviceId, serviceId, propertyId);
        });
    }

    /**
     * reportSubDevType
     *
     * @param deviceId deviceId
     * @param serviceId serviceId
     * @param propertyId propertyId
     * @throws DeviceException DeviceException
     */
    public void reportSubDevType(String deviceId, String serviceId, String propertyId, String autoIndex,
                                 ReportSubDevTypeCallback callBack) throws DeviceException {

        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }

        if (!DataValidUtils.isServiceIdValid(serviceId)
                || !DataValidUtils.isPropertyIdValid(propertyId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        ReportSubDevTypeRequest reportSubDevTypeRequest =
                new ReportSubDevTypeRequest(deviceId, serviceId, propertyId, autoIndex);
        // The caller's callback is wrapped so that the result is delivered on this manager's pool;
        // the wrapper is built even when callBack is null.
        reportSubDevTypeRequest.setCallback(new ReportSubDevTypeCallbackImpl(callBack, executorService));
        runWithReadLock(() -> {
            DMLog.i(TAG, "reportSubDevType Start");
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            // A null callback is rejected only after the connection check, so a disconnected
            // service reports SERVICE_NOT_CONNECT rather than INVALID_ARGUMENT.
            if (callBack == null) {
                DMLog.e(TAG, "callback == null");
                throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
            }
            remote.reportSubDevType(reportSubDevTypeRequest);
        });
    }

    /**
     * checkSTAvailable
     *
     * @return return status
     * @throws DeviceException DeviceException
     */
    public int checkSTAvailable() throws DeviceException {
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle params = new Bundle();
            // Sends ST_SUPPORT_STATUS (-1) as the probe value. The answer comes back under
            // checkSTAvailableValue, and getInt yields 0 when the service did not set it.
            params.putInt("checkSTAvailableKey", ST_SUPPORT_STATUS);
            remote.getSimpleData(params);
            int retData = params.getInt("checkSTAvailableValue");
            DMLog.i(TAG, "checkSTAvailable result is: " + retData);
            return retData;
        });
    }

    /**
     * doDeviceAction
     *
     * @param nodeId nodeId
     * @param serviceId serviceId
     * @param actions action
     * @return return first action of the service, or null
     * @throws DeviceException DeviceException
     */
    Action doDeviceAction(String nodeId, String serviceId, Action actions)
            throws DeviceException {
        // Node and service ids must be non-empty and an action must be given; the request is built
        // for this app's package.
        if (TextUtils.isEmpty(nodeId)
                || TextUtils.isEmpty(serviceId)
                || actions == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceControlRequest deviceControlRequest = new DeviceControlRequest
                .Builder(nodeId, context.getPackageName())
                .setAction(serviceId, actions)
                .build();
        Map<String, List<Action>> actionMap = doDeviceAction(deviceControlRequest);
        // Returns null both when the service returned no actions at all and when it returned none
        // for this service. Otherwise it returns the first action in the list for serviceId.
        if (actionMap == null || actionMap.isEmpty()) {
            return null;
        }
        List<Action> actionList = actionMap.get(serviceId);
        if (actionList == null || actionList.isEmpty()) {
            return null;
        }
        return actionList.get(0);
    }

    /**
     * doDeviceActions
     *
     * @param nodeId deviceId
     * @param serviceId serviceId
     * @param actions actions list
     * @return return action list
     * @throws DeviceException DeviceException
     */
    List<Action> doDeviceActions(String nodeId, String serviceId, List<Action> actions)
            throws DeviceException {
        // Unlike the single-action form, an empty action list is also rejected.
        if (TextUtils.isEmpty(nodeId)
                || TextUtils.isEmpty(serviceId)
                || actions == null || actions.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceControlRequest deviceControlRequest = new DeviceControlRequest
                .Builder(nodeId, context.getPackageName())
                .setAction(serviceId, actions)
                .build();
        Map<String, List<Action>> actionMap = doDeviceAction(deviceControlRequest);
        // A null or empty map gives an empty list. A non-empty map without serviceId gives
        // whatever get returns, which is null.
        if (actionMap == null || actionMap.isEmpty()) {
            return Collections.emptyList();
        }
        return actionMap.get(serviceId);
    }

    /**
     * doDeviceActions
     *
     * @param nodeId nodeId
     * @param actions actions
     * @return return action map
     * @throws DeviceException DeviceException
     */
    Map<String, List<Action>> doDeviceActions(String nodeId,
                                                     Map<String, List<Action>> actions) throws DeviceException {
        // Sends actions for several services in one request. The returned map is keyed by service
        // id, as filled in by the service.
        if (TextUtils.isEmpty(nodeId) || actions == null || actions.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceControlRequest deviceControlRequest = new DeviceControlRequest
                .Builder(nodeId, context.getPackageName())
                .setAction(actions)
                .build();
        return doDeviceAction(deviceControlRequest);
    }

    /**
     * Shared end of all three action paths: the main-thread guard first, then the control request
     * under the read lock.
     */
    private Map<String, List<Action>> doDeviceAction(DeviceControlRequest deviceControlRequest)
            throws DeviceException {
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        return runWithReadLock(() -> controlDeviceRemote(deviceControlRequest));
    }

    /**
     * set device name
     *
     * @param nodeId nodeId
     * @param nickName nickName
     * @throws DeviceException DeviceException
     */
    void setDeviceNickName(String nodeId, String nickName) throws DeviceException {
        // Both ids must be non-empty. The builder produces the update request that is handed to
        // the private overload.
        if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(nickName)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        DeviceNameUpdateRequest nameUpdateRequest =
                new DeviceNameUpdateRequest.Builder(nodeId, nickName).build();
        setDeviceNickName(nameUpdateRequest);

    }

    /**
     * Main-thread guard, then the remote update, whose error code is checked in
     * setDeviceNickNameRemote.
     */
    private void setDeviceNickName(DeviceNameUpdateRequest nameUpdateRequest) throws DeviceException {
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        runWithReadLock(() -> setDeviceNickNameRemote(nameUpdateRequest));
    }

    /**
     * set properties
     *
     * @param nodeId nodeId
     * @param serviceId serviceId
     * @param propertyList propertyList
     * @throws DeviceException DeviceException
     */
    void setDeviceProperties(String nodeId, String serviceId, List<Property> propertyList)
            throws DeviceException {
        // Rejects empty ids and a null or empty property list before building a single-service
        // update for this app's package.
        if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(serviceId) || propertyList == null
                || propertyList.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceUpdateRequest deviceUpdateRequest = new DeviceUpdateRequest
                .Builder(nodeId, context.getPackageName())
                .setProperty(serviceId, propertyList)
                .build();
        setDeviceProperty(deviceUpdateRequest);
    }

    /**
     * set property
     *
     * @param nodeId nodeId
     * @param serviceId serviceId
     * @param property property
     * @throws DeviceException DeviceException
     */
    void setDeviceProperty(String nodeId, String serviceId, Property property)
            throws DeviceException {
        // Single-property form; the builder wraps the one property for serviceId.
        if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(serviceId) || property == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceUpdateRequest request = new DeviceUpdateRequest.Builder(nodeId, context.getPackageName())
                .setProperty(serviceId, property)
                .build();
        setDeviceProperty(request);
    }


    /**
     * set properties
     *
     * @param nodeId nodeId
     * @param serviceIdToProperties serviceIdToProperties
     * @throws DeviceException DeviceException
     */
    void setDeviceProperties(String nodeId, Map<String, List<Property>> serviceIdToProperties)
            throws DeviceException {

        // Multi-service form: the whole map from service id to properties goes into one update
        // request.
        if (TextUtils.isEmpty(nodeId) || serviceIdToProperties == null || serviceIdToProperties.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        DeviceUpdateRequest deviceUpdateRequest = new DeviceUpdateRequest
                .Builder(nodeId, context.getPackageName())
                .setProperty(serviceIdToProperties)
                .build();
        setDeviceProperty(deviceUpdateRequest);
    }

    /**
     * Common path of the three setters: the main-thread guard, then updateDeviceRemote under the
     * read lock, which throws on a non-success error code.
     */
    private void setDeviceProperty(DeviceUpdateRequest deviceUpdateRequest) throws DeviceException {
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        runWithReadLock(() -> updateDeviceRemote(deviceUpdateRequest));
    }

    /**
     * subscribeDevicePropertyObserver
     *
     * @param nodeId nodeId
     * @param serviceIdToProperties serviceIdToProperties
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    void subscribeDevicePropertyObserver(String nodeId,
                                         Map<String, List<String>> serviceIdToProperties, DevicePropertyObserver observer)
            throws DeviceException {

        DMLog.i(TAG, "subscribeDevicePropertyObserver nodeId: "
                + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ", svcIdPropertyIds:" + serviceIdToProperties);
        // No argument checks are made on this path. The subscribe request carries the
        // service-to-property-ids map and this app's package.
        PropertySubRequest request = new PropertySubRequest(nodeId);
        request.setRequestParams(serviceIdToProperties);
        request.setCallingPkgName(context.getPackageName());

        // The local observer is registered only after the service accepts the subscription, inside
        // subscribePropertyRemote.
        runWithReadLock(() -> subscribePropertyRemote(request, nodeId, serviceIdToProperties, observer));
    }

    /**
     * unsubscribeDevicePropertyObserver
     *
     * @param nodeId nodeId
     * @param serviceIdToProperties serviceIds
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    void unsubscribeDevicePropertyObserver(String nodeId,
                                           Map<String, List<String>> serviceIdToProperties, DevicePropertyObserver observer)
            throws DeviceException {

        DMLog.i(TAG, "unsubscribeDevicePropertyObserver nodeId: "
                + PrivacyPrintUtils.getPriPrintId(nodeId) + ", svcIdPropertyIds:"
                + serviceIdToProperties);

        // The local observer is removed before the service is asked, so it stops receiving events
        // even if the remote unsubscribe fails.
        watcher.unregisterDevicePropertySubObserver(nodeId, serviceIdToProperties, observer);

        PropertyUnsubRequest request = new PropertyUnsubRequest(nodeId);
        request.setRequestParams(serviceIdToProperties);
        request.setCallingPkgName(context.getPackageName());

        // The unsubscribe request mirrors the subscribe one; its error code is checked in
        // unsubscribePropertyRemote.
        runWithReadLock(() -> unsubscribePropertyRemote(request));
    }

    /**
     * get product model of a device
     *
     * @param deviceId deviceId
     * @return return product model
     * @throws DeviceException DeviceException
     */
    public ProductModel getDeviceProductModel(String deviceId) throws DeviceException {
        // The main-thread guard and device id validation run before the lock. The lookup passes a
        // null product id and the device id.
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        if (!DataValidUtils.isDevIdValid(deviceId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "devId invalid");
        }
        return runWithReadLock(() -> queryProductModelByDevIdRemote(deviceId));
    }

    /**
     * checkServiceUsable
     *
     * @return return true if usable
     * @throws DeviceException DeviceException
     */
    public boolean checkServiceUsable() throws DeviceException {
        // The key serves as both request and reply: false is sent, and the answer is whatever
        // boolean the service leaves under the key, or false if it is absent.
        final Boolean isUsable = runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle params = new Bundle();
            params.putBoolean("checkServiceUsableKey", false);
            remote.getSimpleData(params);
            return params.getBoolean("checkServiceUsableKey");
        });
        // A null result reads as false.
        return isUsable != null && isUsable;
    }

    /**
     * getLocalDevice
     *
     * @return return Device
     * @throws DeviceException DeviceException
     */
    public Device getLocalDevice() throws DeviceException {
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }

            // Attaches this manager to the returned device, as this class does for each Device it
            // hands out; a null device passes through.
            Device device = remote.getLocalDevice();
            if (device != null) {
                device.manager = (DeviceManager) this;
            }
            return device;
        });
    }

    /**
     * getDevice
     *
     * @param devId devId
     * @return return device, or null
     * @throws DeviceException DeviceException
     */
    public Device getDevice(String devId) throws DeviceException {
        // A valid id is turned into a single-device filter. The first match is returned, or null
        // when the service found none.
        if (!DataValidUtils.isDevIdValid(devId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        List<Device> devices = getDevices(new DeviceFilter.Builder().singleDev(devId).build());
        return devices != null && !devices.isEmpty() ? devices.get(0) : null;
    }

    /**
     * getDevices
     *
     * @return return list
     * @throws DeviceException DeviceException
     */
    public List<Device> getDevices() throws DeviceException {
        // A null filter is passed through unchanged into the request.
        return getDevices(null);
    }

    /**
     * getDevices
     *
     * @param filter filter
     * @return return list
     * @throws DeviceException DeviceException
     */
    public List<Device> getDevices(DeviceFilter filter) throws DeviceException {
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            // The request carries the filter, this app's package and the client id; the service
            // returns the list directly.
            List<Device> devices = remote.getDevice(new DeviceGetRequest(filter,
                    context.getPackageName(), clientID));
            if (devices != null) {
                // Null entries are skipped when the manager is attached but stay in the returned
                // list; a null list is returned as null.
                devices.stream().filter(Objects::nonNull).forEach(this::attachManagerToDevice);
            }
            return devices;
        });
    }

    /**
     * getOnlineDevices
     *
     * @return return list
     * @throws DeviceException DeviceException
     */
    public List<Device> getOnlineDevices() throws DeviceException {
        // A null list becomes an empty one. Null entries and devices whose status is not
        // OnlineStatus.Online are dropped.
        List<Device> devices = getDevices();
        if (devices == null) {
            return Collections.emptyList();
        }
        return devices.stream()
                .filter(dev -> dev != null && dev.getOnlineStatus() == OnlineStatus.Online)
                .collect(Collectors.toList());
    }

    /**
     * getOtaUpdater
     *
     * @param device device
     * @return return ota updater of the device
     * @throws DeviceException DeviceException
     */
    public OTAUpdater getOtaUpdater(Device device) throws DeviceException {
        // A device without a node id cannot get an updater. The factory receives the node id, the
        // shared watcher and this manager.
        if (device == null || TextUtils.isEmpty(device.getNodeId()) || watcher == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return otaUpdaterFactory.getOtaUpdater(device.getNodeId(), watcher, this);
    }

    /**
     * doOtaControl
     *
     * @param request request
     * @throws DeviceException DeviceException
     */
    void doOtaControl(OtaControlRequest request) throws DeviceException {
        // Main-thread guard, then doOtaControlRemote, which stamps the package name and checks the
        // request's error code.
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        runWithReadLock(() -> doOtaControlRemote(request));
    }

    /**
     * hasConnected
     *
     * @return true if the remote service is connected
     */
    public boolean hasConnected() {
        Boolean isConnected;
        try {
            // Reads remote under the read lock, so the answer waits for any connect or disconnect
            // write section in progress. It is true only while a binder is held.
            isConnected = runWithReadLock(() -> remote != null);
        } catch (DeviceException e1) {
            DMLog.i(TAG, "hasConnected: device exception:" + e1.getMessage());
            isConnected = null;
        }
        return isConnected != null && isConnected;
    }

    /**
     * Same as attachManager; used by getDevices.
     */
    private void attachManagerToDevice(Device device) {
        device.manager = this;
    }

    /**
     * get device udid
     *
     * @param devId devId
     * @return return udid
     * @throws DeviceException DeviceException
     */
    public String getUdidByNodeId(String devId) throws DeviceException {
        // Only emptiness is checked here, not the stricter id validation used elsewhere.
        if (TextUtils.isEmpty(devId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle params = new Bundle();
            Bundle data = new Bundle();
            // devId is sent under both nodeId and udid in the nested bundle, and the reply is a
            // nested bundle under the same getUdid key. An empty string is returned when no nested
            // bundle comes back, and null when the bundle lacks udid.
            data.putString("nodeId", devId);
            data.putString("udid", devId);
            params.putBundle("getUdid", data);
            remote.getSimpleData(params);
            Bundle retData = params.getBundle("getUdid");
            String udid = "";
            if (retData != null) {
                udid = retData.getString("udid");
            }
            return udid;
        });
    }

    /**
     * get device mac
     *
     * @param nodeId nodeId
     * @return return mac, empty on failure
     */
    protected String getMacByNodeId(String nodeId) {
        // Any DeviceException, including a lost connection, becomes an empty string. getMacRemote
        // itself can still return null when the reply has no mac entry.
        try {
            return runWithReadLock(() -> getMacRemote(nodeId));
        } catch (DeviceException e1) {
            DMLog.e(TAG, "getMacByNodeId: remote exception: " + e1.getMessage());
            return "";
        }
    }

    /**
     * register device observer
     *
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    public void registerDeviceObserver(DeviceObserver observer) throws DeviceException {
        // Registration is purely local: the watcher stores the observer whether or not the service
        // is connected, and no lock is taken.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDeviceObserver(observer);
    }

    /**
     * unregister device observer
     *
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    public void unregisterDeviceObserver(DeviceObserver observer) throws DeviceException {
        // Also local only; a null observer is rejected before the watcher is asked.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceObserver(observer);
    }

    /**
     * register device list ready observer
     *
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    public void registerDeviceListReadyObserver(DeviceListReadyObserver observer)
            throws DeviceException {
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDeviceListReadyObserver(observer);
    }

    /**
     * unregisterDeviceListReadyObserver
     *
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    public void unregisterDeviceListReadyObserver(DeviceListReadyObserver observer)
            throws DeviceException {
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceListReadyObserver(observer);
    }

    /**
     * isScreenOn
     *
     * @param nodeId nodeId
     * @throws DeviceException DeviceException
     */
    protected boolean isScreenOn(String nodeId) throws DeviceException {
        // The nested request bundle under getScreenStatusKey carries the node id, and the reply is
        // a nested bundle under the same key. A missing reply means false, as does a reply without
        // screenStatus.
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle params = new Bundle();
            Bundle data = new Bundle();
            data.putString("nodeId", nodeId);
            params.putBundle("getScreenStatusKey", data);
            remote.getSimpleData(params);
            Bundle retData = params.getBundle("getScreenStatusKey");
            if (retData == null) {
                DMLog.i(TAG, "isScreenOn: retData is null");
                return false;
            }
            DMLog.i(TAG, "isScreenOn:" + data.hashCode() + " " + retData.hashCode());
            return retData.getBoolean("screenStatus");
        });
    }

    /**
     * get device name
     *
     * @param nodeId nodeId
     * @return device name, empty on failure
     */
    String getDeviceName(String nodeId) {
        try {
            // Reads the devName property of the deviceInfo service through getProperty, so the
            // main-thread guard applies. A main-thread refusal, a lost connection or an invalid
            // property all give an empty string.
            Property property = getProperty(nodeId, "deviceInfo", "devName");
            if (!DataValidUtils.isStringPropertyValid(property)) {
                DMLog.e(TAG, "getDeviceName: invalid device name property");
                return "";
            }
            DMLog.i(TAG, "getDeviceName, nodeId:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                    + ", get name:" + (String) property.getPropertyValue());
            return (String) property.getPropertyValue();
        } catch (DeviceException ex) {
            DMLog.e(TAG, "getDeviceName: catch exception: " + ex.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Each node-scoped observer registration below validates the node id with isDevIdValid,
     * requires a non-null observer, and then only updates the watcher; no service call is made.
     */
    void registerDeviceLinkStateObserver(String nodeId, DeviceLinkStateObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDeviceLinkStateObserver(nodeId, observer);
    }

    void unregisterDeviceLinkStateObserver(String nodeId, DeviceLinkStateObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceLinkStateObserver(nodeId, observer);
    }

    /**
     * registerDeviceEarphoneCfgObserver
     *
     * @param nodeId nodeId
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    void registerDeviceEarphoneCfgObserver(String nodeId, DeviceEarphoneCfgObserver observer)
            throws DeviceException {

        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDeviceEarphoneCfgObserver(nodeId, observer);
    }

    /**
     * unregisterDeviceEarphoneCfgObserver
     *
     * @param nodeId nodeId
     * @param observer observer
     * @throws DeviceException DeviceException
     */
    void unregisterDeviceEarphoneCfgObserver(String nodeId, DeviceEarphoneCfgObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceEarphoneCfgObserver(nodeId, observer);
    }

    /**
     * The match type is passed to the watcher without checks.
     */
    void registerDeviceOnlineStatusObserver(String nodeId, DeviceOnlineStatusObserver observer,
                                            OnlineStatusChangeInfo.NotificationMatchType matchType)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDeviceOnlineStatusObserver(nodeId, observer, matchType);
    }

    void unregisterDeviceOnlineStatusObserver(String nodeId, DeviceOnlineStatusObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceOnlineStatusObserver(nodeId, observer);
    }

    void registerDeviceProfileObserver(String nodeId, DeviceProfileObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDeviceProfileObserver(nodeId, observer);
    }

    void unregisterDeviceProfileObserver(String nodeId, DeviceProfileObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceProfileObserver(nodeId, observer);
    }

    /**
     * Service observers also need a non-empty service id.
     */
    void registerDeviceServiceObserver(String nodeId, String serviceId,
            DeviceServiceObserver observer) throws DeviceException {

        if (!DataValidUtils.isDevIdValid(nodeId) || TextUtils.isEmpty(serviceId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        watcher.registerDeviceServiceObserver(nodeId, serviceId, observer);
    }

    void unregisterDeviceServiceObserver(String nodeId, String serviceId,
                                         DeviceServiceObserver observer) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || TextUtils.isEmpty(serviceId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDeviceServiceObserver(nodeId, serviceId, observer);
    }

    /**
     * Property observers need non-empty service and property ids in addition to a valid node id.
     */
    void registerDevicePropertyObserver(String nodeId, String serviceId, String propertyId,
                                        DevicePropertyObserver observer) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId)
                || TextUtils.isEmpty(serviceId)
                || TextUtils.isEmpty(propertyId)
                || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDevicePropertyObserver(nodeId, serviceId, propertyId, observer);
    }

    void unregisterDevicePropertyObserver(String nodeId, String serviceId, String propertyId,
                                          DevicePropertyObserver observer) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId)
                || TextUtils.isEmpty(serviceId)
                || TextUtils.isEmpty(propertyId)
                || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDevicePropertyObserver(nodeId, serviceId, propertyId, observer);
    }

    /**
     * The cloud id goes through the same validator as node ids. Failures are logged before the
     * exception is thrown.
     */
    void registerDevicePropertyObserverByCloudId(String cloudId, String serviceId, String propertyId,
                                                 DevicePropertyObserverOther observer) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(cloudId)
                || TextUtils.isEmpty(serviceId)
                || TextUtils.isEmpty(propertyId)
                || observer == null) {
            DMLog.e(TAG, "registerDevicePropertyObserverByCloudId invalid argument");
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerDevicePropertyObserverByCloudId(cloudId, serviceId, propertyId, observer);
    }

    void unregisterDevicePropertyObserverByCloudId(String cloudId, String serviceId, String propertyId,
                                                   DevicePropertyObserverOther observer) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(cloudId)
                || TextUtils.isEmpty(serviceId)
                || TextUtils.isEmpty(propertyId)
                || observer == null) {
            DMLog.e(TAG, "unregisterDevicePropertyObserverByCloudId invalid argument");
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterDevicePropertyObserverByCloudId(cloudId, serviceId, propertyId, observer);
    }

    void registerTripartiteBleDevObserver(String nodeId, TripartiteBleDevObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.registerTripartiteBleDevObserver(nodeId, observer);
    }

    void unregisterTripartiteBleDevObserver(String nodeId, TripartiteBleDevObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        watcher.unregisterTripartiteBleDevObserver(nodeId, observer);
    }

    /**
     * proxy register a device
     *
     * @param deviceId deviceId
     * @param callback callback
     * @throws DeviceException DeviceException
     */
    public void proxyRegisterDevice(String deviceId, ProxyOperationCallback callback)
            throws DeviceException {

        // Only emptiness of the id is checked. The callback is not checked and goes to the wrapper
        // as given.
        if (TextUtils.isEmpty(deviceId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        runWithReadLock(() -> proxyRegisterRemote(deviceId, callback));
    }

    private void proxyRegisterRemote(String deviceId, ProxyOperationCallback callback) throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        // The wrapper delivers the service's answer to the callback on this manager's pool.
        // Registration and unregistration use the same request type and differ only in the binder
        // method called.
        ProxyRegisterRequest registerRequest = new ProxyRegisterRequest(deviceId,
                new ProxyOperationCallbackImpl(callback, executorService));
        remote.proxyRegisterDevice(registerRequest);
    }

    /**
     * single unregister
     *
     * @param deviceId deviceId
     * @param callback callback
     * @throws DeviceException DeviceException
     */
    public void proxyUnregisterDevice(String deviceId, ProxyOperationCallback callback)
            throws DeviceException {

        if (TextUtils.isEmpty(deviceId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        runWithReadLock(() -> proxyUnregisterRemote(deviceId, callback));
    }

    private void proxyUnregisterRemote(String deviceId, ProxyOperationCallback callback) throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        ProxyRegisterRequest registerRequest = new ProxyRegisterRequest(deviceId,
                new ProxyOperationCallbackImpl(callback, executorService));
        remote.proxyUnregisterDevice(registerRequest);
    }

    /**
     * wake up a device
     *
     * @param deviceId deviceId
     * @return flag
     * @throws DeviceException exp
     */
    protected Future<Boolean> wakeUpDevice(String deviceId) throws DeviceException {
        // No validation of deviceId. The returned future is the one carried inside the request, so
        // its value depends on what the service sets on it; the caller must wait on it.
        return runWithReadLock(()->{
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }

            RemoteCallableFuture<Boolean> task = new RemoteCallableFuture<>();
            DMLog.i(TAG, "begin to wake up device.");
            remote.wakeUpDevice(new DeviceWakeUpRequest(deviceId, task));
            return task;
        });
    }

    /**
     * registerProductModelObserver
     *
     * @param observer observer
     * @throws DeviceException exp
     */
    public void registerProductModelObserver(ProductModelObserver observer) throws DeviceException {
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }
    }

    /**
     * unregisterProductModelObserver
     *
     * @param observer observer
     * @throws DeviceException exp
     */
    public void unregisterProductModelObserver(ProductModelObserver observer)
            throws DeviceException {
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }
    }

    /**
     * get product model by product id
     *
     * @param productId productId
     * @return product
     * @throws DeviceException exp
     */
    public ProductModel getProductModel(String productId) throws DeviceException {
        // Product id validation happens before the lock. The lookup passes the product id and a
        // null device id, the mirror of getDeviceProductModel.
        if (!DataValidUtils.isProdIdValid(productId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "productId invalid");
        }
        return runWithReadLock(()-> queryProductModelByProdIdRemote(productId));
    }

    /**
     * get cloud devices
     *
     * @return devices
     * @throws DeviceException exp
     */
    public List<Device> getCloudDevices() throws DeviceException {
        // Returns the service's cloud device list, with this manager attached to each non-null
        // device.
        return runWithReadLock(()-> queryCloudDevicesRemote());
    }

    /**
     * disassociate a cloud device
     *
     * @param cloudId cloudId
     * @param callback callback
     * @throws DeviceException exp
     */
    public void disassociateCloudDevice(String cloudId, DeleteCallback callback)
            throws DeviceException {
        // No checks before the lock; deleteCloudDeviceRemote validates inside it.
        runWithReadLock(() -> deleteCloudDeviceRemote(cloudId, callback));
    }

    private void deleteCloudDeviceRemote(String cloudId, DeleteCallback callback) throws RemoteException, DeviceException {
        // Here the null check comes before the connection check, so a null id gives
        // INVALID_ARGUMENT even when disconnected. An empty string is not rejected.
        if (cloudId == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "param invalid");
        }
        List<String> cloudIds = new ArrayList<>();
        cloudIds.add(cloudId);
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        // Cloud-id deletions send type byte 1 with an empty caller type. The wrapper reports
        // success or a failure code on the pool.
        remote.deleteDevice(new DeviceDeleteRequest((byte) 1, "",
                cloudIds, new DeleteCallbackImpl(callback, executorService)));
    }

    /**
     * disassociate cloud devices
     *
     * @param cloudIds cloudIds
     * @param callback callback
     * @throws DeviceException exp
     */
    public void disassociateCloudDevices(List<String> cloudIds, DeleteCallback callback)
            throws DeviceException {
        runWithReadLock(() -> deleteCloudDevicesRemote(cloudIds, callback));
    }

    private void deleteCloudDevicesRemote(List<String> cloudIds, DeleteCallback callback) throws
            RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        // The list variant checks the connection first, then rejects a null or empty list.
        if (cloudIds == null || cloudIds.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "param invalid");
        }
        remote.deleteDevice(new DeviceDeleteRequest(
                (byte) 1, "", cloudIds,
                new DeleteCallbackImpl(callback, executorService)));
    }

    /**
     * disassociate a device
     *
     * @param devId devId
     * @param callerType callerType
     * @param callback callback
     * @throws DeviceException exp
     */
    public void disassociateDevice(String devId, String callerType, DeleteCallback callback)
            throws DeviceException {
        runWithReadLock(() -> disassociateDeviceRemote(devId, callerType, callback));
    }

    private void disassociateDeviceRemote(String devId, String callerType, DeleteCallback callback)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        // Both the device id and the caller type must be non-empty. The single id is wrapped in a
        // one-element list and sent with type byte 0.
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(callerType)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "param invalid");
        }
        remote.deleteDevice(new DeviceDeleteRequest((byte) 0, callerType,
                Collections.singletonList(devId), new DeleteCallbackImpl(callback, executorService)));
    }

    /**
     * disassociate devices
     *
     * @param devIds devIds
     * @param callback callback
     * @throws DeviceException exp
     */
    public void disassociateDevice(List<String> devIds, DeleteCallback callback)
            throws DeviceException {
        runWithReadLock(() -> disassociateDevicesRemote(devIds, callback));
    }

    private void disassociateDevicesRemote(List<String> devIds, DeleteCallback callback)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        if (devIds == null || devIds.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "param invalid");
        }
        // Multi-device deletion sends type byte 0 with an empty caller type.
        remote.deleteDevice(new DeviceDeleteRequest((byte) 0, "",
                devIds, new DeleteCallbackImpl(callback, executorService)));
    }

    /**
     * get push token
     *
     * @return pushtoken
     * @throws DeviceException exp
     */
    public String getPushToken() throws DeviceException {
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle params = new Bundle();
            // The key serves as both request and reply: an empty string is sent, and the string
            // under the key after the call is returned.
            params.putString("getPushTokenKey", "");
            remote.getSimpleData(params);
            return params.getString("getPushTokenKey");
        });
    }

    /**
     * get event
     *
     * @param devId devId
     * @param serviceId serviceId
     * @param event event
     * @return event, or null
     * @throws DeviceException exp
     */
    Event getEvent(String devId, String serviceId, String event)
            throws DeviceException {
        // The service id is validated here and again in the list form. The event id is wrapped in
        // a one-element list, and the first result is returned, or null when there is none.
        if (!DataValidUtils.isServiceIdValid(serviceId)) {
            DMLog.e(TAG, "getEvent, invalid argument.");
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        List<Event> eventList = getEvent(devId, serviceId, Collections.singletonList(event));
        if (eventList == null || eventList.size() <= 0) {
            return null;
        }
        return eventList.get(0);
    }

    /**
     * get events
     *
     * @param devId devId
     * @param serviceId serviceId
     * @param events events
     * @return event list
     * @throws DeviceException exp
     */
    List<Event> getEvent(String devId, String serviceId,
                                List<String> events) throws DeviceException {
        if (!DataValidUtils.isServiceIdValid(serviceId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        // One-entry map from service id to event ids. The list under serviceId is returned, or
        // null when the service omitted it.
        Map<String, List<String>> eventsMap = new HashMap<>();
        eventsMap.put(serviceId, events);
        Map<String, List<Event>> result = getEvent(devId, eventsMap);
        return result.get(serviceId);
    }

    /**
     * get events
     *
     * @param devId devId
     * @param eventsMap eventsMap
     * @return map
     * @throws DeviceException exp
     */
    Map<String, List<Event>> getEvent(String devId,
                                      Map<String, List<String>> eventsMap) throws DeviceException {
        // The request carries the service-to-event-ids map; the service fills its result map,
        // which is read in queryEventsRemote.
        EventGetRequest eventGetRequest = new EventGetRequest(devId);
        eventGetRequest.setServiceIdEventIdsMap(eventsMap);
        return getDeviceEvent(eventGetRequest);
    }

    private Map<String, List<Event>> getDeviceEvent(EventGetRequest eventGetRequest)
            throws DeviceException {
        return runWithReadLock(() -> queryEventsRemote(eventGetRequest));
    }


    /**
     * get device name by cloud id
     *
     * @param devId devId
     * @return value
     */
    String getDevNameByCloudId(String devId) {
        // An invalid id or any DeviceException yields an empty string; a reply without a name
        // passes null through.
        if (!DataValidUtils.isDevIdValid(devId)) {
            DMLog.e(TAG, "cloudId is null");
            return "";
        }
        try {
            return runWithReadLock(()-> queryDevNameByCloudIdRemote(devId));
        } catch (DeviceException e) {
            DMLog.e(TAG, "getDevNameByCloudId: remote exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * verify device
     *
     * @param devId devid
     * @param callback callback result
     * @throws DeviceException exp
     */
    public void verifyDevice(String devId, VerifyCallback callback)
            throws DeviceException {
        DMLog.i(TAG, "verifyDevice start brMac: " + PrivacyPrintUtils.getPriPrintMac(devId));
        // Both the id and the callback are required; the request itself is built in
        // verifyDeviceRemote.
        if (TextUtils.isEmpty(devId) || callback == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        runWithReadLock(()-> verifyDeviceRemote(devId, callback));
    }

    private void verifyDeviceRemote(String devId, VerifyCallback callback)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        VerifyDeviceRequest verifyDeviceRequest = new VerifyDeviceRequest(devId,
                new VerifyCallbackImpl(callback, executorService));
        // This local catch logs the binder failure's message before conversion; the resulting code
        // is the same REMOTE_EXCEPTION that runWithReadLock would give.
        try {
            remote.verifyDevice(verifyDeviceRequest);
        } catch (RemoteException exp) {
            DMLog.e(TAG, "verifyDevice, error: " + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    /**
     * refresh devices
     *
     * @param manufactureId operator
     * @param callback callback
     */
    public void refreshDevices(int manufactureId, RefreshCallback callback) throws DeviceException {
        // Passes an empty node id and forwards manufactureId as the operator value.
        refreshDevice(manufactureId, "", callback);
    }

    /**
     * refresh devices
     *
     * @param operator operator
     * @throws DeviceException exp
     */
    public void refreshDevices(int operator) throws DeviceException {
        // No callback, so the wrapper gets null. For example, refreshDevices(FULL_CLOUD_REFRESH)
        // sends operator 0 with node id "".
        refreshDevice(operator, "", null);
    }


    /**
     * refresh device
     *
     * @param operator operator
     * @param devId device
     * @param callback RefreshCallback
     * @throws DeviceException DeviceException
     */
    public void refreshDevice(int operator, String devId, RefreshCallback callback) throws
            DeviceException {
        if (Utils.isMainThread() && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        runWithReadLock(() -> refreshDeviceRemote(operator, devId, callback));
    }

    private void refreshDeviceRemote(int operator, String devId, RefreshCallback callback)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        } else if (operator < 0) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "operator is invalid.");
        } else {
            // The request carries the operator, the client id, the node id, and a wrapper that
            // reports failed device ids or an error code on the pool.
            DeviceRefreshRequest deviceRefreshRequest = new DeviceRefreshRequest(operator);
            deviceRefreshRequest.setClientId(clientID);
            deviceRefreshRequest.setNodeId(devId);
            deviceRefreshRequest.setCallback(new DeviceRefreshCallbackImpl(callback, executorService));
            remote.refreshDevice(deviceRefreshRequest);
        }
    }

    /**
     * checkCloudLinkStatus
     *
     * @param nodeId nodeId
     * @throws DeviceException DeviceException
     */
    protected ErrorCode checkCloudLinkStatus(String nodeId) throws DeviceException {
        return runWithReadLock(()-> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle params = new Bundle();
            Bundle data = new Bundle();
            data.putString("nodeId", nodeId);
            params.putBundle("checkCloudLinkStatusKey", data);
            remote.getSimpleData(params);
            Bundle retData = params.getBundle("checkCloudLinkStatusKey");
            // No nested reply maps to FAIL. A reply without cloudLinkStatusKey defaults to FAIL's
            // numeric code before being mapped back through ErrorCode.getStatus.
            if (retData == null) {
                DMLog.i(TAG, "checkCloudLinkStatus: retData is null");
                return ErrorCode.FAIL;
            }
            return ErrorCode.getStatus(
                    retData.getInt("cloudLinkStatusKey", ErrorCode.FAIL.getErrorCode()));
        });
    }

    /**
     * setMainThreadCheckStatus
     *
     * @param checkStatus checkStatus
     */
    public void setMainThreadCheckStatus(boolean checkStatus) {
        // Affects every guarded call from now on, on all threads, because the atomic flag is read
        // at each call.
        isCheckMainThread.set(checkStatus);
        DMLog.i(TAG, "MainThreadCheckStatus Changed to " + checkStatus);
    }

    /**
     * set device type filter
     *
     * @param devtypeFilter devtype filter
     * @throws DeviceException exp
     * @return result
     */
    public int setDeviceTypeFilter(String devtypeFilter) throws DeviceException {
        if (TextUtils.isEmpty(devtypeFilter)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        // The filter string and this app's package go in a nested bundle; the int result is 0 when
        // the service sets none.
        return runWithReadLock(()-> setDevTypeFilterRemote(devtypeFilter));
    }

    /**
     * set earphone config
     *
     * @param devId devId
     * @param earphoneStatus earphoneStatus
     * @throws DeviceException exp
     */
    public void setEarphoneCfg(String devId, String earphoneStatus) throws DeviceException {
        // Both values must be non-empty; setEarphoneCfgRemote converts a binder failure itself.
        if (TextUtils.isEmpty(devId) ||TextUtils.isEmpty(earphoneStatus)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        runWithReadLock(()-> setEarphoneCfgRemote(devId, earphoneStatus));
    }

    /**
     * getDeviceFeature
     *
     * @param nodeId nodeId
     * @param cloudId cloudId
     */
    DeviceFeature getDeviceFeature(String nodeId, String cloudId) {
        // Only the case where both ids are empty is rejected, so either id alone is enough. Any
        // DeviceException and a missing reply both give DeviceFeature.NONE.
        if (TextUtils.isEmpty(nodeId) && TextUtils.isEmpty(cloudId)) {
            DMLog.w(TAG, "getDeviceFeature: node id and cloud id are empty");
            return DeviceFeature.NONE;
        }

        try {
            return runWithReadLock(() -> queryDeviceFeatureRemote(nodeId, cloudId));
        } catch (DeviceException e) {
            DMLog.e(TAG, "getDeviceFeature: remote exception: " + e.getMessage());
            return DeviceFeature.NONE;
        }
    }

    /**
     * getShapeFeature
     *
     * @param nodeId nodeId
     * @param cloudId cloudId
     * @return return shape, -1 on failure
     */
    int getShapeFeature(String nodeId, String cloudId) {
        // -1 marks both ids empty or a DeviceException. A reply without the value key reads as 0
        // from getInt.
        if (TextUtils.isEmpty(nodeId) && TextUtils.isEmpty(cloudId)) {
            DMLog.w(TAG, "getShapeFeature: node id and cloud id are empty");
            return -1;
        }

        try {
            return runWithReadLock(() -> getShapeFeatureRemote(nodeId, cloudId));
        } catch (DeviceException e) {
            DMLog.e(TAG, "getShapeFeature: remote exception: " + e.getMessage());
            return -1;
        }
    }

    /**
     * getDeviceByCloudid
     *
     * @param cloudId cloudId
     * @return return device
     * @throws DeviceException DeviceException
     */
    public Device getDeviceByCloudId(String cloudId) throws DeviceException {
        // The device is unparcelled from the reply bundle with this manager attached; the result
        // is null when nothing is found.
        if (!DataValidUtils.isDevIdValid(cloudId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return runWithReadLock(() -> queryDeviceByCloudIdRemote(cloudId));
    }

    /**
     * getDeviceByUdid
     *
     * @param uDid uDid
     * @return return device
     * @throws DeviceException DeviceException
     */
    public Device getDeviceByUdid(String uDid) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(uDid)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return runWithReadLock(() -> queryDeviceByUdidRemote(uDid));
    }

    /**
     * get encode type for earphone
     *
     * @param nodeId nodeId
     * @return return
     * @throws DeviceException DeviceException
     */
    int getEncodeTypeValue(String nodeId) throws DeviceException {
        // The main-thread guard for this call lives inside getEncodeTypeRemote, so it is checked
        // while the read lock is held.
        return runWithReadLock(() -> getEncodeTypeRemote(nodeId));
    }

    /**
     * read ble characteristic
     *
     * @param nodeId nodeId
     * @return return
     * @throws DeviceException DeviceException
     */
    RemoteCallableFuture<byte[]> readCharacteristic(String nodeId,
                                                    Characteristic characteristic) throws DeviceException {
        // Bluetooth state and permission are checked on this side before the request is sent. The
        // future is returned as soon as the binder call returns and yields the characteristic
        // bytes once they are set.
        return runWithReadLock(() -> readCharacteristicRemote(nodeId, characteristic));
    }

    /**
     * write ble characteristic
     *
     * @param nodeId nodeId
     * @return return
     * @throws DeviceException DeviceException
     */
    ErrorCode writeCharacteristic(String nodeId, Characteristic characteristic,
                                  byte[] value) throws DeviceException {
        // Checks Bluetooth locally, then returns the write result carried back in the request, or
        // FAIL when the service set none.
        return runWithReadLock(() -> doWriteCharacteristic(nodeId, characteristic, value));
    }

    /**
     * create ble connection
     *
     * @param nodeId nodeId
     * @return return
     * @throws DeviceException DeviceException
     */
    boolean createBleConnection(String nodeId,
                                List<Characteristic> characteristicList) throws DeviceException {
        // Creating, reading and writing require Bluetooth to be on and permitted;
        // closeBleConnection skips that check.
        return runWithReadLock(() -> createBleConnectionRemote(nodeId, characteristicList));
    }

    /**
     * close ble connection
     *
     * @param nodeId nodeId
     * @return return
     * @throws DeviceException DeviceException
     */
    boolean closeBleConnection(String nodeId) throws DeviceException {
        // Returns false when the service did not set closeBleConnectionResult.
        return runWithReadLock(()-> closeBleConnectionRemote(nodeId));
    }

    /**
     * get account hash
     *
     * @param userId userId
     * @return accountHash
     */
    String getAccountHash(String userId) {
        // An empty user id, a DeviceException or a reply without the hash all give an empty
        // string.
        if (TextUtils.isEmpty(userId)) {
            DMLog.w(TAG, "isFoldScreen: node id is empty");
            return "";
        }

        try {
            return runWithReadLock(() -> queryAccountHashRemote(userId));
        } catch (DeviceException e1) {
            DMLog.e(TAG, "getAccountHash: remote exception: " + e1.getMessage());
            return "";
        }
    }

    /**
     * internal get Device product subType
     *
     * @param deviceId deviceId
     * @return productSubType
     */
    String getProductSubType(String deviceId) throws DeviceException {
        // Returns null when the service sends back no nested bundle.
        return runWithReadLock(()-> getProductSubTypeRemote(deviceId));
    }

    /**
     * updateSTApplicationstate
     * @param isActive isActive
     * @throws DeviceException exp
     */
    public boolean updateSTApplicationstate(boolean isActive) throws DeviceException{
        // Reports this app's active state together with its package name; the result is false if
        // the service set none.
        return runWithReadLock(()-> updateSTApplicationStateRemote(isActive));
    }

    /**
     * updateNearFieldSyncState
     * @param callingPkgName callingPkgName
     * @throws DeviceException exp
     */
    public void updateNearFieldSyncState(String callingPkgName) throws DeviceException {
        DMLog.i(TAG, "UpdateNearFieldSyncState");
        // Sends the caller-supplied package as the request value and this app's package next to
        // it; no reply is read.
        runWithReadLock(()-> updateNearFieldSyncStateRemote(callingPkgName));
    }

    /**
     * set HA status
     */
    public void setHAStatus(boolean activeStatus, int url_type) throws DeviceException {
        // url_type matches HA_RELEASE_URL, HA_PRE_RELEASE_URL or HA_TEST_URL among the constants,
        // but it is not range-checked.
        runWithReadLock(()-> setHAStatusRemote(activeStatus, url_type));
    }

    /**
     * get ear phone cfg
     */
    String getEarPhoneCfg(String sn) throws DeviceException {
        // The serial is checked with the device id validator before the lock is taken.
        if (!DataValidUtils.isDevIdValid(sn)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return runWithReadLock(()-> getEarPhoneCfgRemote(sn));
    }

    /**
     * register as master dev node
     */
    public void selfRegisterAsMasterDev() throws DeviceException {
        DMLog.i(TAG, "selfRegisterAsMasterDev");

        // getAndSet makes the check and the update one atomic step: the first call flips false to
        // true and goes to the service, while a second call sees true and returns at once. If the
        // remote step fails, registerAsMasterDevRemote puts the flag back to false, so a retry can
        // proceed.
        if (registeredAsMasterDev.getAndSet(true)) {
            DMLog.i(TAG, "already registered as master dev, return directly");
            return;
        }
        runWithReadLock(()-> registerAsMasterDevRemote());
    }

    /**
     *  unregister as master dev node
     *
     * @param isHonorIdLogout whether honor id is logout
     */
    public void selfUnregisterFromMasterDev(boolean isHonorIdLogout) throws DeviceException {
        DMLog.i(TAG, "selfUnregisterFromMasterDev");

        // Mirror of registration: only a call that flips true to false reaches the service, and a
        // failure restores true. A manager that never registered returns here without a service
        // call.
        if (!registeredAsMasterDev.getAndSet(false)) {
            DMLog.i(TAG, "already unregistered from master dev, return directly");
            return;
        }
        runWithReadLock(()-> unregisterAsMasterDevRemote(isHonorIdLogout));
    }

    /**
     * set offline delay time
     */
    void setOfflineDelayTime(String nodeId, long delayTime) throws DeviceException {
        // The node id and delay are passed straight to the binder without local checks.
        runWithReadLock(()-> setOfflineDelayTimeRemote(nodeId, delayTime));
    }

    /**
     * logout account
     */
    public void accountLogout(AccountLogoutCallback callback) throws DeviceException {
        // The callback is wrapped to run on the pool; no validation happens here.
        runWithReadLock(() -> logoutAccountRemote(callback));
    }

    private void logoutAccountRemote(AccountLogoutCallback callback) throws RemoteException,
            DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        AccountLogoutRequest accountLogoutRequest = new AccountLogoutRequest();
        accountLogoutRequest.setCallback(new AccountLogoutCallbackImpl(callback, executorService));
        remote.accountLogout(accountLogoutRequest);
    }



    /**
     * set account info
     */
    public void setAccountInfo(String accountName,
                               AccountCallback callback) throws DeviceException {
        // The account string is sent under setAccountInfoKey. When a callback is given, it is
        // attached to the bundle as a binder.
        runWithReadLock(()-> setAccountInfoRemote(accountName, callback));
    }
    /**
     * set account info
     */
    @Deprecated
    public void setAccountInfo(String accountInfo) throws DeviceException {
        // Sends no callback binder at all.
        setAccountInfo(accountInfo, null);
    }

    /**
     * get device link state
     *
     * @param nodeId deviceId
     */
    int getLinkState(String nodeId) throws DeviceException {
        // Empty ids are rejected. A binder failure is converted inside the lambda, with its own
        // log line.
        if (TextUtils.isEmpty(nodeId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return runWithReadLock(() -> {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            try {
                return remote.getLinkState(nodeId);
            } catch (RemoteException exp) {
                DMLog.e(TAG, "getLinkState, error: " + exp.getLocalizedMessage());
                throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
            }
        });
    }

    /**
     * getEarPhoneDeviceNodeIds
     */
    public List<String> getEarPhoneDeviceNodeIds(String nodeId) throws DeviceException {
        // The node id goes to the binder unchecked, and the list is returned exactly as the
        // service gives it.
        return runWithReadLock(()-> getEarPhoneDeviceNodeIdsRemote(nodeId));
    }

    /**
     * startAutoDiscovery
     *
     * @throws DeviceException exp
     */
    public boolean startAutoDiscovery()
            throws DeviceException {
        // Start and stop each send this app's package under their command key and return the
        // boolean result key, false when it is absent.
        return runWithReadLock(() -> startAutoDiscoveryRemote());
    }

    private Boolean startAutoDiscoveryRemote() throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        DMLog.i(TAG, "startAutoDiscovery");
        Bundle params = new Bundle();
        params.putString("startAutoDiscovery", context.getPackageName());
        remote.getSimpleData(params);
        return params.getBoolean("startAutoDiscoveryResult");
    }

    /**
     * stopAutoDiscovery
     *
     * @throws DeviceException exp
     */
    public boolean stopAutoDiscovery()
            throws DeviceException {
        return runWithReadLock(() -> stopAutoDiscoveryRemote());
    }

    private Boolean stopAutoDiscoveryRemote() throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        DMLog.i(TAG, "stopAutoDiscovery");
        Bundle params = new Bundle();
        params.putString("stopAutoDiscovery", context.getPackageName());
        remote.getSimpleData(params);
        return params.getBoolean("stopAutoDiscoveryResult");
    }

    // get earPhone cfg
    private String getEarPhoneCfgRemote(String sn) throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle retData = new Bundle();

        // The class loader is set for unparcelling the reply. The serial goes under the request
        // key, and the value comes back under a separate reply key.
        retData.setClassLoader(getClass().getClassLoader());
        retData.putString("getEarphoneCfgKey", sn);
        remote.getSimpleData(retData);

        final String value = retData.getString("getEarphoneCfgValue");
        DMLog.i(TAG, "getEarPhoneCfg earphoneCfg: " + PrivacyPrintUtils.getPriPrintStr(value));
        return value;
    }

    private void setHAStatusRemote(boolean activeStatus, int url_type)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle params = new Bundle();
        params.putBoolean("setHAStatusKey", activeStatus);
        // Both values travel in the top-level bundle through setSimpleData; no reply is read.
        params.putInt("setHAURLKey", url_type);
        remote.setSimpleData(params);
    }

    private void updateNearFieldSyncStateRemote(String callingPkgName) throws
            RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle params = new Bundle();
        Bundle data = new Bundle();
        data.putString("request", callingPkgName);
        data.putString("packageName", context.getPackageName());
        params.putBundle("UpdateNearFieldSyncState", data);
        remote.setSimpleData(params);
    }

    private Boolean updateSTApplicationStateRemote(boolean isActive) throws
            RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        DMLog.i(TAG, "updateSTApplicationstate");
        Bundle params = new Bundle();
        Bundle data = new Bundle();
        data.putBoolean("isActive", isActive);
        data.putString("packageName", context.getPackageName());
        params.putBundle("updateSTApplicationstate", data);
        remote.getSimpleData(params);
        return params.getBoolean("updateSTApplicationstateResult");
    }

    private String getProductSubTypeRemote(String nodeId) throws
            RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle retData = new Bundle();
        Bundle data = new Bundle();
        // The client id and node id travel in a nested bundle, and the reply replaces it under the
        // same key.
        data.putString("clientId", clientID);
        data.putString("nodeId", nodeId);
        retData.putBundle("getProductSubTypeKey", data);
        remote.getSimpleData(retData);
        Bundle bundle = retData.getBundle("getProductSubTypeKey");
        return bundle != null ? bundle.getString("productSubTypeValue") : null;
    }

    private void registerAsMasterDevRemote() throws RemoteException, DeviceException {
        if (remote == null) {
            // With no binder, the flag set by selfRegisterAsMasterDev is reset to false before
            // throwing, so the local state matches a registration that never happened.
            registeredAsMasterDev.set(false);
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle params = new Bundle();
        Bundle data = new Bundle();
        data.putBoolean(IS_REGISTER_OR_NOT_KEY, true);
        params.putBundle("masterDevSelfRegisterUnregister", data);
        try {
            remote.setSimpleData(params);
        } catch (RemoteException exp) {
            // A binder failure also resets the flag, then rethrows for runWithReadLock to convert
            // into REMOTE_EXCEPTION.
            registeredAsMasterDev.set(false);
            throw exp;
        }
    }

    private void unregisterAsMasterDevRemote(boolean isHonorIdLogout)
            throws RemoteException, DeviceException {
        if (remote == null) {
            // Unregistration restores true on both failure paths, so the manager still counts as
            // registered.
            registeredAsMasterDev.set(true);
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle params = new Bundle();
        Bundle data = new Bundle();
        data.putBoolean(IS_REGISTER_OR_NOT_KEY, false);
        data.putBoolean(IS_HONOR_ID_LOGOUT_KEY, isHonorIdLogout);
        params.putBundle("masterDevSelfRegisterUnregister", data);
        try {
            remote.setSimpleData(params);
        } catch (RemoteException exp) {
            registeredAsMasterDev.set(true);
            throw exp;
        }
    }

    private void setOfflineDelayTimeRemote(String nodeId, long delayTime)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        remote.setOfflineDelayTime(nodeId, delayTime);

    }

    private void setAccountInfoRemote(String accountInfo,
                                      AccountCallback callback) throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle params = new Bundle();
        params.putString("setAccountInfoKey", accountInfo);
        // Without a callback, only the account string is sent.
        if (callback != null) {
            AccountCallbackImpl callbackImpl = new AccountCallbackImpl(callback, executorService);
            params.putBinder("setAccountCallback", callbackImpl);
        }
        remote.setSimpleData(params);
    }

    private DeviceFeature queryDeviceFeatureRemote(String nodeId, String cloudId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle params = new Bundle();
        // DeviceFeature is read with getParcelable, so the class loader must be set for it to be
        // rebuilt from the reply.
        params.setClassLoader(getClass().getClassLoader());
        Bundle data = new Bundle();
        data.putString("nodeId", nodeId);
        data.putString("cloudIdDataKey", cloudId);
        params.putBundle("getDeviceFeatureKey", data);
        remote.getSimpleData(params);
        DeviceFeature feature = params.getParcelable("getDeviceFeatureValue");
        if (feature == null) {
            return DeviceFeature.NONE;
        }
        return feature;
    }

    private List<String> getEarPhoneDeviceNodeIdsRemote(String nodeId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        return remote.getEarPhoneDeviceNodeIds(nodeId);
    }

    private Map<String, List<Action>> controlDeviceRemote(DeviceControlRequest deviceControlRequest)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        if (deviceControlRequest == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
        }
        remote.controlDevice(deviceControlRequest);
        // The action map filled in by the service inside the request is returned as the result.
        return deviceControlRequest.getActionMap();
    }

    private void updateDeviceRemote(DeviceUpdateRequest deviceUpdateRequest)
            throws RemoteException, DeviceException {
        // RemoteException is caught here so that it is logged with its message before conversion;
        // DeviceExceptions thrown inside the try propagate unchanged.
        try {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }

            if (deviceUpdateRequest == null) {
                throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
            }
            remote.updateDevice(deviceUpdateRequest);
            ErrorCode errCode = deviceUpdateRequest.getErrorCode();
            // A null code counts as success; any other non-success code is thrown with its own
            // message.
            if (errCode != null && errCode != ErrorCode.SUCCESS) {
                DMLog.e(TAG, "setDeviceProperty failed, errorCode:" + errCode.getErrorMsg());
                throw new DeviceException(errCode, errCode.getErrorMsg());
            }
            DMLog.i(TAG, "setDeviceProperty succeed.");
        } catch (RemoteException exp) {
            DMLog.e(TAG, "setDeviceProperty, error: " + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    private Integer getEncodeTypeRemote(String nodeId) throws
            RemoteException, DeviceException {
        if ((Utils.isMainThread()) && isCheckMainThread.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }

        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle retValue = new Bundle();
        retValue.putString("getEncodeTypeValue", nodeId);
        remote.getSimpleData(retValue);
        // The node id goes under the request key, and the encode type comes back under a separate
        // result key, 0 when absent.
        int result = retValue.getInt("getEncodeTypeValueResult");
        DMLog.i(TAG, "getEncodeTypeValue: prodId: " + nodeId + ", result: " + result);
        return result;
    }

    private String getMacRemote(String nodeId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle params = new Bundle();
        params.putString("getMac", nodeId);
        remote.getSimpleData(params);

        // The node id goes under getMac and the answer comes back under mac, null when the service
        // sets none.
        String mac = params.getString("mac");
        return mac;
    }

    /**
     * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted to this app's package; a missing
     * PackageManager counts as not granted.
     */
    private boolean isAppHaveBluetoothPermission() {
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            DMLog.e(TAG, "pkg mgr is null for bluetooth permission check");
            return false;
        } else {
            int canBtUser = pm.checkPermission(Manifest.permission.BLUETOOTH,
                    context.getPackageName());
            int canBtAdminUser = pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
                    context.getPackageName());
            return (canBtUser == PackageManager.PERMISSION_GRANTED) &&
                    (canBtAdminUser == PackageManager.PERMISSION_GRANTED);
        }
    }

    private boolean isBluetoothStateOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int curState = bluetoothAdapter.getState();
        // Only STATE_ON counts; turning on, turning off and off all read as false.
        return curState == BluetoothAdapter.STATE_ON ? true : false;
    }

    private void checkBluetoothState() throws DeviceException {
        // The adapter state is checked before permissions, so with Bluetooth off the caller sees
        // BLUETOOTH_STATE_IS_NOT_ON_ERROR whatever its permissions are.
        if (isBluetoothStateOn() == false) {
            DMLog.e(TAG, "bluetooth state is not on");
            throw new DeviceException(ErrorCode.BLUETOOTH_STATE_IS_NOT_ON_ERROR);
        }

        if (isAppHaveBluetoothPermission() == false) {
            DMLog.e(TAG, "app not have bluetooth permission, pkgName: " + context.getPackageName());
            throw new DeviceException(ErrorCode.APP_NOT_HAVE_BLUETOOTH_PERMISSION);
        }

    }

    private Boolean createBleConnectionRemote(String nodeId, List<Characteristic> characteristicList)
            throws RemoteException, DeviceException {
        // The connection check comes before the local Bluetooth check, so a disconnected service
        // is reported ahead of any Bluetooth error.
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        checkBluetoothState();
        DMLog.i(TAG, "createBleConnection: " + PrivacyPrintUtils.getPriPrintId(nodeId));
        Bundle params = new Bundle();
        Bundle data = new Bundle();
        // The nested bundle carries Characteristic parcelables, so it gets that class's loader.
        data.setClassLoader(Characteristic.class.getClassLoader());
        data.putString("nodeId", nodeId);
        // putParcelableArrayList takes an ArrayList, so the caller's list is copied into one.
        ArrayList<Characteristic> list = new ArrayList<>(characteristicList);
        data.putParcelableArrayList("characteristics", list);
        params.putBundle("createBleConnection", data);
        remote.setSimpleData(params);

        // The result is read from the top-level params after setSimpleData, false when absent.
        return params.getBoolean("createBleConnectionResult");
    }

    private Boolean closeBleConnectionRemote(String nodeId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        DMLog.i(TAG, "closeBleConnection: " + PrivacyPrintUtils.getPriPrintId(nodeId));
        Bundle params = new Bundle();
        params.putString("closeBleConnection", nodeId);
        remote.setSimpleData(params);

        return params.getBoolean("closeBleConnectionResult");
    }

    private ErrorCode doWriteCharacteristic(String nodeId,
                                            Characteristic characteristic, byte[] value) throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        checkBluetoothState();
        DMLog.i(TAG, "writeCharacteristic: " + PrivacyPrintUtils.getPriPrintId(nodeId));

        CharacteristicWriteRequest request =
                new CharacteristicWriteRequest(nodeId, characteristic, value);
        remote.writeCharacteristic(request);
        // isResultSet separates a real write result from a request the service never answered; an
        // unanswered request becomes FAIL.
        if (request.isResultSet()) {
            return request.getWriteResult();
        }
        return ErrorCode.FAIL;
    }

    private RemoteCallableFuture<byte[]> readCharacteristicRemote(
            String nodeId, Characteristic characteristic) throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        checkBluetoothState();
        DMLog.i(TAG, "readCharacteristic: " + PrivacyPrintUtils.getPriPrintId(nodeId));
        // The future travels inside the read request and is returned as soon as the binder call
        // returns.
        RemoteCallableFuture<byte[]> callable = new RemoteCallableFuture<>();
        CharacteristicReadRequest request =
                new CharacteristicReadRequest(nodeId, characteristic, callable);
        remote.readCharacteristic(request);
        return callable;
    }

    private String queryAccountHashRemote(String userId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle retData = new Bundle();
        retData.putString("getAccountHashKey", userId);
        remote.getSimpleData(retData);

        // Defaults to an empty string when the reply has no hash.
        final String value = retData.getString("getAccountHashValue", "");
        return value;
    }

    private ProductModel queryProductModelByDevIdRemote(String devId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        return remote.getDeviceProductModel(null, devId);
    }

    private Device queryDeviceByUdidRemote(String udid)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle params = new Bundle();
        // The class loader is needed to unparcel the Device from the reply; the cloud id lookup
        // below follows the same Key and Value pattern.
        params.setClassLoader(getClass().getClassLoader());
        params.putString("getDeviceByUdidKey", udid);
        remote.getSimpleData(params);
        Device device = params.getParcelable("getDeviceByUdidValue");
        if (device != null) {
            device.manager = this;
        }
        return device;
    }

    private Device queryDeviceByCloudIdRemote(String cloudId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle params = new Bundle();
        params.setClassLoader(getClass().getClassLoader());
        params.putString("getDeviceByCloudidKey", cloudId);
        remote.getSimpleData(params);
        Device device = params.getParcelable("getDeviceByCloudidValue");
        if (device != null) {
            device.manager = this;
        }
        return device;
    }

    private String queryDevNameByCloudIdRemote(String devId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle params = new Bundle();
        params.putString("getDevNameByCloudIdKey", devId);
        remote.getSimpleData(params);
        String devName = params.getString("getDevNameByCloudIdValue");
        DMLog.i(TAG, "getDevNameByCloudId devName: " + devName);
        return devName;
    }

    private Map<String, List<Event>> queryEventsRemote(EventGetRequest eventGetRequest)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        remote.getEvents(eventGetRequest);
        // A null result map becomes an empty map, so the get call in getEvent never runs on null.
        if (eventGetRequest.getServiceIdEventsMap() == null) {
            DMLog.e(TAG, "result is null.");
            return Collections.emptyMap();
        }
        return eventGetRequest.getServiceIdEventsMap();
    }

    private ProductModel queryProductModelByProdIdRemote(String prodId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        return remote.getDeviceProductModel(prodId, null);
    }

    private List<Device> queryCloudDevicesRemote() throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        // Same request shape as getDevices, but with a null filter, sent to the cloud device call.
        List<Device> devices = remote.getCloudDevice(new DeviceGetRequest(null,
                context.getPackageName(), clientID));
        if (devices != null) {
            devices.stream().filter(Objects::nonNull).forEach(this::attachManager);
        }
        return devices;
    }

    /**
     * Twin of attachManagerToDevice, used for cloud devices.
     */
    private void attachManager(Device dev) {
        dev.manager = this;
    }

    private void doOtaControlRemote(OtaControlRequest request)
            throws RemoteException, DeviceException {
        try {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            } else if (request == null) {
                throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
            }

            // setCallingPkgName returns the request, so stamping the package and sending happen in
            // one expression; the service then writes an error code into the same request.
            remote.doOtaControl(request.setCallingPkgName(context.getPackageName()));
            ErrorCode errCode = request.getErrorCode();
            if (errCode != null && errCode != ErrorCode.SUCCESS) {
                throw new DeviceException(errCode, errCode.getErrorMsg());
            }
        } catch (RemoteException exp) {
            DMLog.e(TAG, "doOtaControl: remote exception: " + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    private void setDeviceNickNameRemote(DeviceNameUpdateRequest nameUpdateRequest)
            throws RemoteException, DeviceException {
        // Same pattern as updateDeviceRemote: RemoteException is converted locally with logging,
        // and a non-success code from the request is thrown as a DeviceException.
        try {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            if (nameUpdateRequest == null) {
                throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
            }
            remote.setDeviceNickName(nameUpdateRequest);
            ErrorCode errCode = nameUpdateRequest.getErrorCode();
            if (errCode != null && errCode != ErrorCode.SUCCESS) {
                DMLog.e(TAG, "setDeviceNickName failed, errorCode:" + errCode.getErrorMsg());
                throw new DeviceException(errCode, errCode.getErrorMsg());
            }
            DMLog.i(TAG, "setDeviceNickName succeed.");
        } catch (RemoteException exp) {
            DMLog.e(TAG, "setDeviceNickName, error: " + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    private Integer getShapeFeatureRemote(String nodeId, String cloudId)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle params = new Bundle();
        params.setClassLoader(getClass().getClassLoader());
        Bundle data = new Bundle();
        data.putString("nodeId", nodeId);
        data.putString("cloudIdDataKey", cloudId);
        params.putBundle("getShapeFeatureKey", data);
        remote.getSimpleData(params);
        return params.getInt("getShapeFeatureValue");
    }

    private void subscribePropertyRemote(PropertySubRequest request,
            String nodeId, Map<String, List<String>> serviceIdToProperties, DevicePropertyObserver observer)
            throws RemoteException, DeviceException {
        try {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            remote.subscriblePropertyMsgHandle(request);
            ErrorCode errCode = request.getErrorCode();
            if (errCode != null && errCode != ErrorCode.SUCCESS) {
                DMLog.e(TAG, "subscribeDevicePropertyObserver failed.");
                throw new DeviceException(errCode, errCode.getErrorMsg());
            }
            // The watcher registration happens only after the service accepted the subscription,
            // so a rejected or failed subscribe leaves no local observer behind.
            watcher.registerDevicePropertySubObserver(nodeId, serviceIdToProperties, observer);
            DMLog.i(TAG, "subscribeDevicePropertyObserver succeed.");
        } catch (RemoteException exp) {
            DMLog.e(TAG, "subscribeDevicePropertyObserver, error: " + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    private void unsubscribePropertyRemote(PropertyUnsubRequest request)
            throws RemoteException, DeviceException {
        try {
            if (remote == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            remote.unsubscriblePropertyMsgHandle(request);
            // Checks the service's error code after the unsubscribe; the local observer was
            // already removed by the caller.
            ErrorCode errCode = request.getErrorCode();
            if (errCode != null && errCode != ErrorCode.SUCCESS) {
                DMLog.e(TAG, "unsubscribeDevicePropertyObserver failed.");
                throw new DeviceException(errCode, errCode.getErrorMsg());
            }
            DMLog.i(TAG, "unsubscribeDevicePropertyObserver succeed.");
        } catch (RemoteException exp) {
            DMLog.e(TAG, "unsubscribeDevicePropertyObserver, error: "
                    + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    private int setDevTypeFilterRemote(String devtypeFilter)
            throws RemoteException, DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle params = new Bundle();
        Bundle data = new Bundle();
        data.putString("packageName", context.getPackageName());
        data.putString("devTypeFilterInfo", devtypeFilter);
        params.putBundle("setDevTypeFilterKey", data);
        remote.getSimpleData(params);
        int result = params.getInt("setDevTypeFilterValue");
        DMLog.i(TAG, "setDeviceTypeFilter result:" + result);
        return result;
    }

    private void setEarphoneCfgRemote(String nodeId, String earphoneCfg) throws RemoteException,
            DeviceException {
        if (remote == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        try {
            remote.setEarphoneCfg(nodeId, earphoneCfg);
        } catch (RemoteException exp) {
            DMLog.e(TAG, "setEarphoneCfg, error: " + exp.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    /**
     * Write-locked reset that disconnect runs off the caller's thread. It matches onDestroyed, so
     * a later connect starts with no binder and an unknown version.
     */
    private void clearRemoteRef() {
        runWithWriteLock(() -> {
            remote = null;
            serviceVersion = 0;
        });
    }
}
