/*
 * A Task that reads stored events either for one key and type pair or, on a flush, for everything.
 * It merges user data with app action data and then sends the result. Sending goes through
 * EventUploader per batch, or through UpgradeDataManager when flushing. After that it clears the
 * cached events and asks ReportScheduler for the next run. The legacy flag chooses LegacyStore and
 * the legacy readers over CurrentStore and the current readers in every storage step.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.CurrentStore;
import storage.LegacyStore;

/**
 * 处理单个HiAnalytics Task并上报给服务器
 */
public final class EventReportTask implements Task {
    private Context context;

    private String eventKey;

    private String eventType;

    /**
     * Stays -1 unless CurrentStore reports a pending flush, in which case it becomes 1. It is
     * handed to the scheduler at the end of run.
     */
    private int flushState = -1;

    private String appId;

    private boolean legacy;

    public EventReportTask(Context context, String eventKey, String eventType, String appId, boolean legacy) {
        this.context = context;
        this.eventKey = eventKey;
        this.eventType = eventType;
        this.appId = appId;
        this.legacy = legacy;
    }

    @Override
    public void run() {
        // CurrentStore is opened in both modes, because the flush decision below is always read
        // from CurrentStore, even when legacy storage holds the events.
        if (legacy) {
            LegacyStore.openFile("stat_v2_1");
        }
        CurrentStore.openStore("stat_v2_1");
        boolean isFlush;
        String eventKeySP = eventKey;
        isFlush = CurrentStore.shouldFlush();
        // Three cases. A store-requested flush sets flushState to 1. A task with both type and key
        // empty also flushes, but flushState stays -1. Otherwise the key may be combined with the
        // type, for example key "login" with type "click" becomes "login-click".
        if (isFlush) {
            flushState = 1;
        } else if (TextUtils.isEmpty(eventType) && TextUtils.isEmpty(eventKey)) {
            isFlush = true;
        } else {
            // "allType" is accepted only with "_default_config_tag". Any other key paired with it
            // ends the task before anything is read, cleared or rescheduled.
            if (!"_default_config_tag".equals(eventKey) && "allType".equals(eventType)) {
                DebugLog.warn("EventReportTask", "eventType UnKnown,Stop Report!");
                return;
            }
            // "_default_config_tag" keeps its bare key whatever the type.
            if (!("_default_config_tag".equals(eventKey)) && !"allType".equals(eventType)) {
                eventKeySP = eventKeySP + "-" + eventType;
            }
        }
        DebugLog.infoFormat("HianalyticsSDK", "run report.TAG : %s,TYPE: %s,isFlush=%b,eventKeySP=%s", eventKey, eventType, isFlush, eventKeySP);
        // 读取数据
        Map<String, Map<String, List<UpgradeEvent>>> mapUserData;
        long userDataStartTime = System.currentTimeMillis();
        mapUserData = queryUserData(eventKeySP, isFlush);
        long userDataEndTime = System.currentTimeMillis();
        DebugLog.info("HianalyticsSDK", "EventReportTask usersData dataSize=" + (null == mapUserData ? null : mapUserData.size()) + ",spendTime=" + (userDataEndTime - userDataStartTime));
        long appActionDataStartTime = System.currentTimeMillis();
        Map<String, Map<String, List<UpgradeEvent>>> mapAppActionDatas;
        mapAppActionDatas = queryAppActions(eventKeySP, isFlush);
        long appActionDataEndTime = System.currentTimeMillis();
        DebugLog.info("HianalyticsSDK", "EventReportTask appActionDatas dataSzie=" + (null == mapAppActionDatas ? null : mapAppActionDatas.size()) + ",spendTime=" + (appActionDataEndTime - appActionDataStartTime));
        // A null map from either reader, or both maps being empty, ends the task early. In that
        // case the cache is not cleared and no new schedule is requested.
        if (mapUserData == null || mapAppActionDatas == null) {
            DebugLog.error("HianalyticsSDK", "Unknown anomaly,data error!");
            return;
        }
        if (mapUserData.size() == 0 && mapAppActionDatas.size() == 0) {
            DebugLog.error("HianalyticsSDK", "Unknown anomaly,No data send!");
            return;
        }
        // After this call only mapAppActionDatas is read below, so the merge must precede both
        // branches.
        ReportMerger.merge(mapUserData, mapAppActionDatas);
        if (isFlush) {
            // The flush path passes all app action data to UpgradeDataManager first. It then runs
            // upgradeSpKey once per service name with the "common_nc" map.
            Map<String, String> commonConfig = loadCommonConfig();
            UpgradeDataManager.getInstance().setUpgradeData(mapAppActionDatas, appId, legacy);
            for (String channel : ConfigAccess.getServiceNames()) {
                UpgradeDataManager.getInstance().upgradeSpKey(channel, commonConfig);
            }
        } else {
            // The non-flush path sends only the entries stored under the combined key. There is
            // one upload per inner list.
            Map<String, List<UpgradeEvent>> hashRecords = mapAppActionDatas.get(eventKeySP);
            if (hashRecords != null) {
                DebugLog.infoFormat("HianalyticsSDK", "EventReportTask hanData function eventKeySP=%s, hashRecordsSize=%d", eventKeySP, hashRecords.size());
                for (Map.Entry<String, List<UpgradeEvent>> records : hashRecords.entrySet()) {
                    sendBatch(eventKeySP, records.getValue());
                }
            }
        }
        DebugLog.infoFormat("HianalyticsSDK", "EventReportTask hanData endReportRun and StartClear eventKeySP=%s ", eventKeySP);
        // Clearing runs after sending on both paths, with the same key and flush flag that were
        // used for reading.
        clearCache(eventKeySP, isFlush);
        ReportScheduler.getInstance(context).schedule(ReportPolicy.current(), flushState);
    }

    private Map<String, String> loadCommonConfig() {
        return legacy ?
                LegacyStore.parseMap(LegacyStore.readString("common_nc")) :
                CurrentStore.toMap(CurrentStore.getString("common_nc"));
    }

    private void sendBatch(String eventKeySP, List<UpgradeEvent> dataList) {
        // A null or empty list creates no uploader.
        if (null != dataList && dataList.size() > 0) {
            UpgradeEvent[] data = new UpgradeEvent[dataList.size()];
            new EventUploader(context, eventKeySP, dataList.toArray(data), appId, "", new HashMap<>(), legacy).upload();
        }
    }

    private void clearCache(String eventKeySP, boolean isFlush) {
        if (legacy) {
            LegacyStore.clearEvents(eventKeySP, isFlush);
        } else {
            CurrentStore.deleteEvents(eventKeySP, isFlush);
        }
    }

    private Map<String, Map<String, List<UpgradeEvent>>> queryAppActions(String eventKeySP, boolean isFlush) {
        return legacy ?
                AppActionReader.readLegacyActions(context, eventKeySP, isFlush) :
                AppActionReader.readActions(context, eventKeySP, isFlush);
    }

    private Map<String, Map<String, List<UpgradeEvent>>> queryUserData(String eventKeySP, boolean isFlush) {
        return legacy ?
                UserDataReader.readLegacyUserData(context, eventKeySP, isFlush) :
                UserDataReader.readUserData(context, eventKeySP, isFlush);
    }

}
