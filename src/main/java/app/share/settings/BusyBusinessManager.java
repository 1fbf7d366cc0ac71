/*
 * Turns busy and conflict status codes from the sharing flow into toasts. showAbnormalToast
 * accepts four codes and does the slow lookups on a new worker thread. It queries the running
 * services, and when any are found shows a conflict message naming them. Otherwise it falls back
 * to fixed messages or showBusyToast, which finds the conflicting local service through the device
 * manager and maps its id to a display name. Every toast is posted to the static main-looper
 * handler that the constructor creates.
 */
package app.share.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.instantshare.R;
import com.hihonor.controlcenter_aar.DccAarApi;
import com.hihonor.controlcenter_aar.bean.ServiceInfo;
import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.Service;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.elnedor.utils.ElneDorLog;

/**
 * Device busy business
 *
 */
public class BusyBusinessManager {
    private static final String TAG = "BusyBusinessManager";
    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance publish a
     * fully built object.
     */
    private static volatile BusyBusinessManager instance;
    /**
     * Static but assigned in the constructor, so it is set only once an instance exists, and each
     * construction replaces it.
     */
    private static Handler mainHandler;

    BusyBusinessManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static BusyBusinessManager getInstance() {
        if (instance == null) {
            synchronized (BusyBusinessManager.class) {
                if (instance == null) {
                    instance = new BusyBusinessManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null for a null or empty map, an empty key, or a key with no property, so callers
     * must type-check the result.
     */
    private Object getPropertyValue(Map<String, Property> propertyMap, String key) {
        if (propertyMap == null || propertyMap.isEmpty() || TextUtils.isEmpty(key)) {
            ElneDorLog.logError(TAG, "propertyMap, propertyMap is null or empty");
            return null;
        }
        Property property = propertyMap.get(key);
        return property != null ? property.getPropertyValue() : null;
    }

    /**
     * Gives an empty list for bad input or a DeviceException, but otherwise returns whatever
     * device.getServices returns, which is why callers still check for null.
     */
    private List<Service> getServicesByIds(Device device, List<String> serviceIdList) {
        List<Service> serviceList = new LinkedList<>();
        if (device == null || serviceIdList == null || serviceIdList.isEmpty()) {
            ElneDorLog.logError(TAG, "getServiceListByIds, serviceIdList is null or empty");
            return serviceList;
        }

        try {
            ElneDorLog.logWarn(TAG, "getServiceListByIds begin");
            serviceList = device.getServices(serviceIdList);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getServiceListByIds, occurs DeviceException : " + e.getMessage());
        }

        return serviceList;
    }

    /**
     * Toast.makeText needs a thread with a Looper, which is why these helpers are only called
     * through mainHandler.
     */
    private static void showHotspotDisconnectToast(Context context) {
        Toast.makeText(context, R.string.disconnect_hotspot_tip, Toast.LENGTH_LONG).show();
    }

    private static void showShortToast(Context context, String tip) {
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    private static void showWifiConflictToast(Context context) {
        Toast.makeText(context, R.string.error_dialogue_p2p_content_wifi_conflict_receiver,
            Toast.LENGTH_SHORT).show();
    }

    private static void showOpenWifiToast(Context context) {
        Toast.makeText(context, R.string.receiver_need_open_wifi_tip, Toast.LENGTH_SHORT).show();
    }

    private static void showLongToast(Context context, String tips) {
        Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
    }

    private void postHotspotToast(Context context) {
        mainHandler.post(() -> showHotspotDisconnectToast(context));
    }

    /**
     * Picks a message by how many businesses are running. One uses the single-name string, while
     * two and more use their own strings but both pass only the first two names. For example, [A,
     * B, C] gives service_conflict_more with the name, A and B. Posting to mainHandler lets this
     * run from the worker thread.
     */
    private void showConflictToast(Context context, String name, List<String> values) {
        if (context != null && !TextUtils.isEmpty(name) && !values.isEmpty()) {
            String tips = "";
            int countSize = values.size();
            if (countSize == 1) {
                tips = context.getResources().getString(R.string.service_conflict_one, name, values.get(0));
            } else if (countSize >= 2) {
                int stringId = (countSize == 2) ? R.string.service_conflict_two : R.string.service_conflict_more;
                tips = context.getResources().getString(stringId, name, values.get(0), values.get(1));
            } else {
                Log.w(TAG, "checkConflictServiceInfo, size" + countSize);
            }

            if (!TextUtils.isEmpty(tips)) {
                Log.w(TAG, "checkConflictServiceInfo, tips" + tips);
                final String toastTips = tips;
                mainHandler.post(() -> showLongToast(context, toastTips));
            }
        } else {
            Log.e(TAG, "showConflictToast, params invalid");
        }
    }

    /**
     * getBusinessName
     *
     * @param context context
     * @param businessId serviceId
     * @return String businessName
     */
    public String getBusinessName(Context context, String businessId) {
        String businessName = "";
        if (TextUtils.isEmpty(businessId) || context == null) {
            return businessName;
        }

        ElneDorLog.detailLog(TAG, "getBusinessNameId = " + businessId);

        int stringId;
        // Several ids share one string; any unlisted id logs and leaves -1, which the check below
        // turns into an empty name.
        switch (businessId) {
            case "DccPcPadAccompanying":
                stringId = R.string.pc_pad_accompanying;
                break;
            case "DccPhoneOrPadMiracast":
            case "DccPhoneOrPadCastPlus":
                stringId = R.string.phone_or_pad_miracast;
                break;
            case "DccPcTVCast":
                stringId = R.string.pc_tv_cast;
                break;
            case "superNotification":
            case "DccSuperNotificationOsdCast":
                stringId = R.string.super_notification;
                break;
            case "superCall":
                stringId = R.string.super_call;
                break;
            case "superIo":
                stringId = R.string.super_io;
                break;
            case "crossDeviceHardwareShare":
                stringId = R.string.device_hardware_share;
                break;
            case "crossDeviceServiceShare":
                stringId = R.string.device_service_share;
                break;
            case "superHandoff":
                stringId = R.string.super_hand_off;
                break;
            case "DccPhonePcCollaboration":
            case "DccPhonePadCollaboration":
                stringId = R.string.phone_pad_collaboration;
                break;
            default:
                ElneDorLog.logError(TAG, "unknown: " + businessId);
                stringId = -1;
                break;
        }
        if (stringId > 0) {
            businessName = context.getString(stringId);
        }

        return businessName;
    }

    /**
     * getDeviceConflictBusinessId
     *
     * @param device device
     * @return String
     */
    public String getConflictBusinessId(Device device) {
        if (device == null) {
            ElneDorLog.logError(TAG, "getDeviceConflictBusinessId, device is null");
            return "";
        }

        // Asks the device only for the services listed in CollaborationCapabilities.capabilities;
        // a null or empty answer means no conflict can be found.
        List<Service> serviceList = getServicesByIds(device, CollaborationCapabilities.capabilities);
        if (serviceList == null || serviceList.isEmpty()) {
            ElneDorLog.logError(TAG, "getDeviceConflictBusinessId, serviceList is null or empty");
            return "";
        }

        for (Service service : serviceList) {
            if (TextUtils.isEmpty(service.getServiceId())) {
                continue;
            }

            Map<String, Property> propertyList = service.getProperties();
            if (propertyList == null || propertyList.isEmpty()) {
                continue;
            }

            Object property = getPropertyValue(propertyList, "status");
            // Only an Integer status other than 0 counts; a missing or non-Integer property skips
            // the service.
            if ((property instanceof Integer) && ((Integer) property != 0)) {
                Object connectProperty = getPropertyValue(propertyList, "physicalConnectType");
                // a running service whose physical connect type has the 0x02 flag set is the conflict
                if ((connectProperty instanceof Integer) && (((Integer) connectProperty) & 0x02) != 0) {
                    // Example: physicalConnectType 3 gives 3 & 2 = 2 and returns this id, while 5
                    // gives 5 & 2 = 0 and the loop goes on; the first match in list order wins.
                    return service.getServiceId();
                }
            }
        }

        ElneDorLog.logError(TAG, "getDeviceConflictBusinessId, can not find conflict businessId");
        // An empty id makes getBusinessName return an empty name, which showBusyToast turns into
        // its generic message.
        return "";
    }

    /**
     * showAbnormalToast, 显示业务冲突异常弹窗
     *
     * @param context context
     * @param status status
     * @param logParam logParam
     * @param cachedUdid cachedUdid
     */
    public void showAbnormalToast(final Context context, final int status, final String logParam,  final String cachedUdid) {
        // Any other status returns at once, so no thread is started.
        boolean isValidParam = status == 1013
            || status == 1014
            || status == 1018
            || status == 1019;

        if (!isValidParam) {
            return;
        }

        ElneDorLog.logInfo(TAG, "makeAbnormalToast enter. status = " + status);
        // A new thread per call keeps the service queries off the caller's thread; UI work goes
        // back through mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ServiceInfo> serviceInfos = null;
                if (status == 1013) {
                    List<String> value = new ArrayList<>();
                    // A non-empty cachedUdid wins; otherwise the id is looked up by logParam, and
                    // with no id at all the Wi-Fi conflict toast is shown.
                    String udid = !TextUtils.isEmpty(cachedUdid)
                        ? cachedUdid
                        : SuperDeviceManager.getInstance().getCachedUdid(logParam);

                    if (TextUtils.isEmpty(udid)) {
                        postWifiConflictToast(context);
                        return;
                    }

                    value.add(udid);
                    serviceInfos = DccAarApi.queryRunningServiceInfo(context, false, value);
                } else if (status == 1014) {
                    // For this code the query is not limited to one device id.
                    serviceInfos = DccAarApi.queryRunningServiceInfo(context, true, null);
                } else if (status == 1019) {
                    postOpenWifiToast(context);
                    return;
                }

                // Status 1018 runs no query, so serviceInfos stays null and it always ends in the
                // hotspot toast below.
                List<String> businessNames = new ArrayList<>();
                if (serviceInfos != null && !serviceInfos.isEmpty()) {
                    String deviceName = "";
                    for (ServiceInfo serviceInfo : serviceInfos) {
                        // Each pass overwrites deviceName, so the toast names the device of the
                        // last entry together with every business name.
                        deviceName = serviceInfo.getDeviceName();
                        businessNames.add(serviceInfo.getBusinessName());
                        ElneDorLog.logInfo(TAG, "deviceName = " + deviceName
                            + ", businessNames = " + serviceInfo.getDeviceName());
                    }
                    showConflictToast(context, deviceName, businessNames);
                } else {
                    if (status == 1013) {
                        postWifiConflictToast(context);
                    } else if (status == 1018) {
                        postHotspotToast(context);
                    } else {
                        // Reached only for status 1014, the one code showBusyToast acts on, so its
                        // device-manager lookup runs on this worker thread.
                        showBusyToast(status);
                    }
                }
            }
        }).start();
    }

    /**
     * showBusyToast, 显示忙弹窗
     *
     * @param status status
     */
    public void showBusyToast(int status) {
        if (status != 1014) {
            return;
        }

        // Uses the application context so it needs no caller context; the conflict lookup below
        // queries the device manager on the calling thread.
        Context context = ElneDorApplication.getContext();
        Device device = SuperDeviceManager.getInstance().getLocalDevice();
        String businessName = "";
        if (device != null) {
            String businessId = getConflictBusinessId(device);
            businessName = getBusinessName(context, businessId);
        }

        // An empty business name, from no local device, no conflicting service or an unknown id,
        // selects the generic message; otherwise the name is formatted into the business-specific
        // one.
        String text = TextUtils.isEmpty(businessName)
            ? context.getString(R.string.error_dialogue_p2p_content_wifi_conflict_1)
            : context.getString(R.string.error_dialogue_p2p_content_wifi_conflict_business, businessName);
        if (!TextUtils.isEmpty(text)) {
            mainHandler.post(() -> showShortToast(context, text));
        }

        ElneDorLog.logInfo(TAG, "makeBusyToast: text = " + text);
    }

    /**
     * Public so other callers can post this toast from any thread.
     */
    public void postWifiConflictToast(Context context) {
        mainHandler.post(() -> showWifiConflictToast(context));
    }

    public void postOpenWifiToast(Context context) {
        mainHandler.post(() -> showOpenWifiToast(context));
    }
}
