/*
 * Holds pending events grouped first by storage key and then by an inner key, and drains one
 * storage key at a time into background uploads. setUpgradeData installs the map together with the
 * appId and flag that every later upload uses. upgradeSpKey picks the storage keys to drain, and
 * each matching entry is queued as an UpgradeEventsTask and then removed, so it is uploaded once.
 * Calling upgradeSpKey before setUpgradeData only logs and returns.
 */
package app.core;

import app.elnedor.utils.ElneDorLog;

import java.util.List;
import java.util.Map;

public class UpgradeDataManager {
    private static UpgradeDataManager instance;

    private Map<String, Map<String, List<UpgradeEvent>>> upgradeData;

    private String appId;

    private boolean upgradeFlag = false;

    public static UpgradeDataManager getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new UpgradeDataManager();
        }
    }

    public void setUpgradeData(Map<String, Map<String, List<UpgradeEvent>>> upgradeData, String appId,
                               boolean upgradeFlag) {
        this.upgradeData = upgradeData;
        ElneDorLog.info("UpgradeDataManager", "upgradeData size: " + upgradeData.size());
        this.appId = appId;
        this.upgradeFlag = upgradeFlag;
    }

    /**
     * Synchronized so that two calls cannot both queue and remove the same entry. A key other than
     * the default tag expands to three entries: for "abc" these are "abc-oper", "abc-maint" and
     * "abc-diffprivacy". The default tag drains only itself.
     */
    public synchronized void upgradeSpKey(String spKey, Map<String, String> extra) {
        if (upgradeData == null) {
            ElneDorLog.debug("UpgradeDataManager", "upgradeData is null");
            return;
        }
        if (!"_default_config_tag".equals(spKey)) {
            removeInstanceData(spKey + "-oper", extra);
            removeInstanceData(spKey + "-maint", extra);
            spKey = spKey + "-diffprivacy";
        }
        removeInstanceData(spKey, extra);
    }

    /**
     * Missing or empty entries are only logged. The task keeps a reference to the inner map, so
     * removing the outer entry afterwards does not empty the work it will upload.
     */
    private void removeInstanceData(String spKey, Map<String, String> extra) {
        Map<String, List<UpgradeEvent>> instanceData = upgradeData.get(spKey);
        if (instanceData == null || instanceData.size() <= 0) {
            ElneDorLog.info("UpgradeDataManager",
                "instanceData is null" + "，not have this spKey data,or instanceData size == 0," + spKey);
            return;
        }
        TaskExecutor.submit(new UpgradeEventsTask(instanceData, spKey, appId, extra, upgradeFlag));
        ElneDorLog.info("UpgradeDataManager", "remove instance data , spkey: " + spKey);
        upgradeData.remove(spKey);
    }

    public static class UpgradeEventsTask implements ReportTask {
        private String spKey;

        private String appId;

        private Map<String, String> extra;

        private Map<String, List<UpgradeEvent>> eventMap;

        private boolean diffPrivacy;

        UpgradeEventsTask(Map<String, List<UpgradeEvent>> eventMap, String spKey, String appId,
                          Map<String, String> extra, boolean diffPrivacy) {
            this.eventMap = eventMap;
            this.spKey = spKey;
            this.appId = appId;
            this.extra = extra;
            this.diffPrivacy = diffPrivacy;
        }

        /**
         * Runs on the executor's thread and creates one uploader for each inner key. Each uploader
         * gets that key's list as an array and the stored upgrade flag as its diffPrivacy
         * argument.
         */
        @Override
        public void run() {
            ElneDorLog.info("UpgradeDataManager", "UpgradeEventsTask is running");
            for (Map.Entry<String, List<UpgradeEvent>> entry : eventMap.entrySet()) {
                UpgradeEvent[] array = new UpgradeEvent[entry.getValue().size()];
                new EventUploader(ConfigAccess.getContext(), spKey, entry.getValue().toArray(array), appId, "", extra,
                    diffPrivacy).upload();
            }
        }
    }
}
