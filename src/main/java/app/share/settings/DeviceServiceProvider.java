/*
 * Answers the device manager's requests for this app's default service descriptions.
 * getDefaultServices picks matching entries out of the given list by service id and passes each to
 * a builder. The builder fills in a fixed property list and creates a new Service when none
 * matched, so the result always holds three services in a fixed order. getDefaultService builds
 * only the first of them, stop may end the whole process, and property sets are answered with 0
 * without being applied.
 */
package app.share.settings;

import android.content.Context;
import android.os.Process;
import android.os.RemoteException;

import com.hihonor.android.elnedor.service.SwitcherService;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.Service;
import com.hihonor.devicemanager.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

import app.elnedor.utils.ElneDorLog;

public class DeviceServiceProvider extends ServiceProvider {
    private static final String TAG = "DeviceServiceProvider";

    private final Context context;

    public DeviceServiceProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Each builder works the same way: a passed service with the builder's id gets the properties
     * set on that same object, which is returned, while null or any other id yields a new Service
     * with that id.
     */
    private Service buildFileCirculationService(Service service) {
        ElneDorLog.logInfo(TAG, " getDccFileCirculationService");
        List<Property> propertyList = new ArrayList<>();
        // Only this builder adds version and deviceType alongside the status, switch and
        // connectedDeviceList entries the others share.
        propertyList.add(new Property("version", "2.00"));
        propertyList.add(new Property("status", 0));
        propertyList.add(new Property("switch", 2));
        propertyList.add(new Property("deviceType", 79));
        propertyList.add(new Property("connectedDeviceList", "unknow;status:0;role:sink"));

        if (service != null && "DccFileCirculation".equals(service.getServiceId())) {
            ElneDorLog.logInfo(TAG, " getDccFileCirculation：service is exit");
            service.setProperties(propertyList);
            return service;
        }

        ElneDorLog.logInfo(TAG, " getDccFileCirculation：service is null");
        Service serviceInfo = new Service("DccFileCirculation");
        serviceInfo.setProperties(propertyList);
        return serviceInfo;
    }

    private Service buildHonorShareService(Service service) {
        ElneDorLog.logInfo(TAG, " getDccHonorShareService");
        List<Property> propertyList = new ArrayList<>();
        propertyList.add(new Property("status", 0));
        propertyList.add(new Property("switch", 2));
        propertyList.add(new Property("connectedDeviceList", "unknow;status:0;role:sink"));

        if (service != null && "DccHonorShare".equals(service.getServiceId())) {
            ElneDorLog.logInfo(TAG, " getDccHonorShareService：service is exit");
            service.setProperties(propertyList);
            return service;
        }

        ElneDorLog.logInfo(TAG, " getDccHonorShareService：service is null");
        Service newService = new Service("DccHonorShare");
        newService.setProperties(propertyList);
        return newService;
    }

    private Service buildHonorShareToOtherService(Service service) {
        ElneDorLog.logInfo(TAG, " getDccHonorShareToOtherService");
        List<Property> propertyList = new ArrayList<>();
        propertyList.add(new Property("status", 0));
        propertyList.add(new Property("switch", 2));
        // This builder gives an empty connected-device list, where the other two use a placeholder
        // entry.
        propertyList.add(new Property("connectedDeviceList", ""));

        if (service != null && "DccHonorShare2other".equals(service.getServiceId())) {
            ElneDorLog.logInfo(TAG, " getDccHonorShareToOtherService：service is exit");
            service.setProperties(propertyList);
            return service;
        }

        ElneDorLog.logInfo(TAG, " getDccHonorShareToOtherService：service is null");
        Service newService = new Service("DccHonorShare2other");
        newService.setProperties(propertyList);
        return newService;
    }

    @Override
    public Service getDefaultService(Service service) throws RemoteException {
        // Always returns the service with status, switch and a placeholder connected-device list,
        // reusing the argument only when its id matches.
        ElneDorLog.logInfo(TAG, " getDefaultService");
        return buildHonorShareService(service);
    }

    @Override
    public List<Service> getDefaultServices(List<Service> service) throws RemoteException {
        ElneDorLog.logInfo(TAG, " getDefaultServices");
        Service honorShareSer = null;
        Service fileCirculationService = null;
        Service honorShareToOther = null;
        // A null or empty list is allowed and leaves all three slots null, so all three services
        // are built new; if an id appears twice, the later item wins.
        if (service != null && !service.isEmpty()) {
            for (Service item : service) {
                if ("DccHonorShare".equals(item.getServiceId())) {
                    honorShareSer = item;
                }

                if ("DccFileCirculation".equals(item.getServiceId())) {
                    fileCirculationService = item;
                }

                if ("DccHonorShare2other".equals(item.getServiceId())) {
                    honorShareToOther = item;
                }
            }
        }

        // The output order is fixed here, independent of the input order.
        List<Service> defaultServices = new ArrayList<>();
        defaultServices.add(buildHonorShareService(honorShareSer));
        defaultServices.add(buildFileCirculationService(fileCirculationService));
        defaultServices.add(buildHonorShareToOtherService(honorShareToOther));

        return defaultServices;
    }

    @Override
    public void start() {
        ElneDorLog.logInfo(TAG, " start");
    }

    @Override
    public void stop() {
        ElneDorLog.logInfo(TAG, " stop");
        // When the user has not made the device discoverable, stopping kills this app's own
        // process, so nothing after this call runs.
        if (!SwitcherService.isDiscoverableByUser(context)) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public int onPropertySet(String serviceId, String action, String businessAction, Property property)
        throws RemoteException {
        // Returns 0 for every request; the property is not stored.
        return 0;
    }
}
