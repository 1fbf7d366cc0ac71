/*
 * Gives callers one shared object that forwards page and event reports to PageReporter and
 * EventRecorder. The first init with a non-null context stores it under a lock and starts both
 * reporters with it. Any later init keeps the stored context and calls
 * UpgradeDataManager.upgradeSpKey, with an empty map, for the app id and for each service name
 * from ConfigAccess. Each event method passes its arguments straight to EventRecorder, and the
 * methods do not check whether init ran; onEventWithType first maps version through
 * ReportMerger.reportTypeOf and adds ConfigAccess.getCountry().
 */
package app.analytics;

import android.content.Context;

import app.core.ConfigAccess;
import app.core.EventRecorder;
import app.core.PageReporter;
import app.core.ReportMerger;
import app.core.UpgradeDataManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AnalyticsFacade {
    /**
     * Set by the first createInstance call and never replaced afterwards.
     */
    private static AnalyticsFacade instance = null;

    /**
     * Guards the check and the write of appContext in init, so two concurrent init calls cannot
     * both take the first-call branch.
     */
    private final Object lock = new Object();

    private Context appContext;

    private AnalyticsFacade() {}

    /**
     * The first null test skips locking once the instance exists. createInstance tests again under
     * the class lock, so callers racing on first use all get the same object.
     */
    public static AnalyticsFacade getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new AnalyticsFacade();
        }
    }

    public void init(Context context, String appId) {
        synchronized (lock) {
            // Later calls return here without starting the reporters again. For example, with two
            // configured service names, upgradeSpKey runs three times: once for appId and once for
            // each name.
            if (this.appContext != null) {
                UpgradeDataManager.getInstance().upgradeSpKey(appId, new HashMap<>());
                for (String service : ConfigAccess.getServiceNames()) {
                    UpgradeDataManager.getInstance().upgradeSpKey(service, new HashMap<>());
                }

                return;
            }

            this.appContext = context;
        }

        // Runs outside the lock, and only for a call that found appContext null. If that call
        // passed a null context, appContext stays null and the next init takes this path again.
        EventRecorder.getInstance().init(appContext);
        PageReporter.init(appContext);
    }

    public void reportPage(String activityPathName) {
        PageReporter.reportPage(activityPathName);
    }

    public void onEvent(String eventId, int version, String category, LinkedHashMap<String, String> events) {
        EventRecorder.getInstance().onEvent(eventId, version, category, events);
    }

    public void onEventWithDetails(String eventId, int version, String category, LinkedHashMap<String, String> events, Map<String, String> extras, Map<String, String> fields) {
        EventRecorder.getInstance().onEventWithDetails(eventId, version, category, events, extras, fields);
    }

    public void onEventWithFlag(String eventId, int version, String category, LinkedHashMap<String, String> events, boolean displaySession) {
        EventRecorder.getInstance().onEventWithFlag(eventId, version, category, events, displaySession);
    }

    public void onEventWithSwitch(String eventId, int version, boolean immediate) {
        EventRecorder.getInstance().onEventWithSwitch(eventId, version, immediate);
    }

    public void onSessionStart(String packageName, Context context) {
        EventRecorder.getInstance().onSessionStart(packageName, context);
    }

    public void onEventWithType(String packageName, Context context, int version) {
        EventRecorder.getInstance().onEventWithType(packageName, context, ReportMerger.reportTypeOf(version), ConfigAccess.getCountry());
    }

    public void onEventWithIds(String eventId, Context context, String level, String mode) {
        EventRecorder.getInstance().onEventWithIds(eventId, level, mode);
    }

    public void onEventWithMap(String eventId, Context context, LinkedHashMap<String, String> events) {
        EventRecorder.getInstance().onEventWithMap(eventId, context, events);
    }

    public void onEventWithTag(String eventId, String tag, LinkedHashMap<String, String> events) {
        EventRecorder.getInstance().onEventWithTag(eventId, tag, events);
    }

    public void onEventWithCustomData(String eventId, int version, String tag, LinkedHashMap<String, String> events, Map<String, String> extras, Map<String, String> fields) {
        EventRecorder.getInstance().onEventWithCustomData(eventId, version, tag, events, extras, fields);
    }

    public void onSessionEnd(String packageName, Context context) {
        EventRecorder.getInstance().onSessionEnd(packageName, context);
    }

    public void onEventWithContext(String eventId, Context context, LinkedHashMap<String, String> events) {
        EventRecorder.getInstance().onEventWithContext(eventId, context, events);
    }

    public void onEventWithLabel(String eventId, String label, LinkedHashMap<String, String> events) {
        EventRecorder.getInstance().onEventWithLabel(eventId, label, events);
    }
}
