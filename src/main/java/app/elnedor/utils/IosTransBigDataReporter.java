/*
 * Collects per-transfer statistics in one process-wide instance, as SendReportData records in a
 * ConcurrentHashMap keyed by a summary string. Each setter fetches the record for its summary
 * through getTargetReportData, which supplies a fresh record when none is stored, writes one field
 * and puts the record back. The first setter called for a summary is therefore what registers it.
 * resetTargetReportDataForRec drops a summary's record, keeping only link type, session id and
 * remote app version when the link type is above 0. The mutating methods are synchronized on the
 * instance, so a fetch-modify-put in one setter never interleaves with another setter or a reset.
 */
package app.elnedor.utils;

import android.text.TextUtils;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 传输大数据上报类
 */
public class IosTransBigDataReporter {
    /**
     * Values are never null, because ConcurrentHashMap rejects null values. An entry exists only
     * after a setter has put it or a reset has put a retained record.
     */
    private ConcurrentHashMap<String, SendReportData> dataMap = new ConcurrentHashMap<>();

    /**
     * The constructor is private, so the holder's INSTANCE is the only instance.
     */
    private IosTransBigDataReporter() {
    }

    /**
     * IosTransBigDataReporter getInstance
     *
     * @return IosTransBigDataReporter
     */
    public static IosTransBigDataReporter getInstance() {
        // The holder class is initialised on the first call, so the instance is created lazily.
        // JVM class initialisation ensures it is created exactly once, even when several threads
        // make the first call together.
        return InstanceHolder.INSTANCE;
    }

    /**
     * getTargetReportData
     *
     * @param summary summary
     * @return Optional<SendReportData>
     */
    public Optional<SendReportData> getTargetReportData(String summary) {
        // Returns the stored record for a summary, or a new unstored record when there is none;
        // the Optional is empty only for a null or empty summary. This method is not synchronized
        // and does not insert. A new record is stored only by the calling setter's put, and one
        // returned to any other caller for an unknown summary stays outside the map.
        if (TextUtils.isEmpty(summary)) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter", "getTargetReportData: summary is null.");
            return Optional.empty();
        }
        SendReportData reportData;
        // containsKey and get are two separate reads, so a reset may remove the entry between
        // them. The null check then falls through to creating a new record.
        if (dataMap.containsKey(summary)) {
            reportData = dataMap.get(summary);
            if (reportData != null) {
                // The stored instance itself is returned, so changes made to it show in the map
                // without a put.
                return Optional.of(reportData);
            }
        }
        // 数据为null时创建新的数据，由调用方放入map
        reportData = new SendReportData();
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "getTargetReportData: create IOSSendReportData.");
        return Optional.of(reportData);
    }

    /**
     * resetTargetReportDataForRec 重置summary对应的上报数据，linkType大于0时保留linkType、sessionId和remoteAppVersion
     *
     * @param summary summary
     */
    public synchronized void resetTargetReportDataForRec(String summary) {
        // Example: a record with linkType 2, sessionId s1 and remoteAppVersion v is replaced by a
        // new record carrying only those three values, with every timestamp, count and time back
        // at 0. With linkType 0, the default when setLinkType was never called, the summary is
        // simply removed.
        if (TextUtils.isEmpty(summary)) {
            ElneDorLog.warn("[IOSReportTag] IOSTransBigDataReporter", "resetTargetReportDataForRec: summary is null.");
            return;
        }
        // A summary with no record is left absent rather than created.
        if (!dataMap.containsKey(summary)) {
            ElneDorLog.warn("[IOSReportTag] IOSTransBigDataReporter", "resetTargetReportDataForRec: not have target data.");
            return;
        }
        // These defaults apply if the record vanished after containsKey. linkType -1 then makes
        // the method end with the summary removed.
        int linkType = -1;
        String sessionId = "";
        String remoteAppVersion = "";
        SendReportData reportData = dataMap.get(summary);
        if (reportData != null) {
            linkType = reportData.getLinkType();
            sessionId = reportData.getSessionId();
            remoteAppVersion = reportData.getRemoteAppVersion();
        }
        // The old record is removed before the retained one is put. The method holds the instance
        // lock throughout, so no setter runs between the two steps.
        dataMap.remove(summary);
        // Only a positive link type produces the retained record; 0 and negative values lead to
        // plain removal.
        if (linkType > 0) {
            ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
                "resetTargetReportDataForRec: retain linkType: " + linkType);
            // 按summary重新放入只保留linkType、sessionId和remoteAppVersion的数据
            SendReportData linkTypeData = new SendReportData();
            linkTypeData.setLinkType(linkType);
            linkTypeData.setSessionId(sessionId);
            linkTypeData.setRemoteAppVersion(remoteAppVersion);
            dataMap.put(summary, linkTypeData);
        } else {
            ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter", "resetTargetReportDataForRec: finished.");
        }
    }

    /**
     * setBleConnectedTimestamp
     *
     * @param summary             summary
     * @param bleConnectedTimeStamp bleConnectedTimeStamp
     */
    public synchronized void setBleConnectedTimestamp(String summary, long bleConnectedTimeStamp) {
        // This holds for every setter below. An empty Optional means only that the summary was
        // null or empty, and nothing is stored. Otherwise the record, new or existing, is updated
        // and then put back, and that put is what stores a new record.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setBleConnectedTimestamp: get data failed, timestamp: " + bleConnectedTimeStamp);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setBleConnectedTimestamp(bleConnectedTimeStamp);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setBleConnectedTimestamp: set bleConnectedTimestamp: " + bleConnectedTimeStamp);
        // Without this put, a record that getTargetReportData created for a new summary would be
        // lost. For an existing record it rewrites the same instance.
        dataMap.put(summary, reportData);
    }

    /**
     * setConfirmTime
     *
     * @param summary     summary
     * @param confirmTime confirmTime
     */
    public synchronized void setConfirmTime(String summary, int confirmTime) {
        // confirmTime is an int, unlike the long timestamps, and a reset returns it to 0.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setConfirmTime: get data failed, confirmTime: " + confirmTime);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setConfirmTime(confirmTime);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter", "setConfirmTime:" + confirmTime);
        dataMap.put(summary, reportData);
    }

    /**
     * setConnSuccessTimestamp
     *
     * @param summary                summary
     * @param connSuccessTimeStamp connSuccessTimeStamp
     */
    public synchronized void setConnSuccessTimestamp(String summary, long connSuccessTimeStamp) {
        // Each call overwrites connSuccessTimestamp, so the record holds only the latest value
        // until a reset clears it.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setConnSuccessTimestamp: get data failed, timestamp: " + connSuccessTimeStamp);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setConnSuccessTimestamp(connSuccessTimeStamp);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setConnSuccessTimestamp: set connSuccessTimestamp: " + connSuccessTimeStamp);
        dataMap.put(summary, reportData);
    }

    /**
     * setLinkType
     *
     * @param summary  summary
     * @param linkType linkType
     */
    public synchronized void setLinkType(String summary, int linkType) {
        // The link type set here decides what a reset does. A value above 0 keeps linkType,
        // sessionId and remoteAppVersion across resetTargetReportDataForRec; anything else lets
        // the reset drop the whole record.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setLinkType: get data failed, linkType: " + linkType);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setLinkType(linkType);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter", "setLinkType: " + linkType);
        dataMap.put(summary, reportData);
    }

    /**
     * setLivePhotoConvertTime
     *
     * @param summary                 summary
     * @param livePhotoConvertTime livePhotoConvertTime
     */
    public synchronized void setLivePhotoConvertTime(String summary, int livePhotoConvertTime) {
        // livePhotoConvertTime and livePhotoConvertTimeAfterTrans are separate int fields, and
        // setting one leaves the other unchanged.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setLivePhotoNum: get data failed, livePhotoConvertTime: " + livePhotoConvertTime);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setLivePhotoConvertTime(livePhotoConvertTime);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setLivePhotoConvertTime: set livePhotoConvertTime: " + livePhotoConvertTime);
        dataMap.put(summary, reportData);
    }

    /**
     * setLivePhotoConvertTimeAfterTrans
     *
     * @param summary                          summary
     * @param livePhotoConvertTimeAfterTrans livePhotoConvertTimeAfterTrans
     */
    public synchronized void setLivePhotoConvertTimeAfterTrans(String summary, int livePhotoConvertTimeAfterTrans) {
        // Called after a reset that dropped the summary, this creates a fresh record whose other
        // fields are all 0 or null.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setLivePhotoConvertTimeAfterTrans: get data failed: " + livePhotoConvertTimeAfterTrans);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setLivePhotoConvertTimeAfterTrans(livePhotoConvertTimeAfterTrans);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setLivePhotoConvertTimeAfterTrans: " + livePhotoConvertTimeAfterTrans);
        dataMap.put(summary, reportData);
    }

    /**
     * setLivePhotoNum
     *
     * @param summary      summary
     * @param livePhotoNum livePhotoNum
     */
    public synchronized void setLivePhotoNum(String summary, int livePhotoNum) {
        // livePhotoNum is independent of totalFileNum, and each is written only by its own setter.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setLivePhotoNum: get data failed, livePhotoNum: " + livePhotoNum);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setLivePhotoNum(livePhotoNum);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setLivePhotoNum: set livePhotoNum: " + livePhotoNum);
        dataMap.put(summary, reportData);
    }

    /**
     * setRecvFinishTimestamp
     *
     * @param summary             summary
     * @param recvFinishTimeStamp recvFinishTimeStamp
     */
    public synchronized void setRecvFinishTimestamp(String summary, long recvFinishTimeStamp) {
        // recvFinishTimestamp and startRecvTimestamp are set by separate calls, so either may be
        // recorded first. The record holds the latest value of each.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setRecvFinishTimestamp: get data failed, timestamp: " + recvFinishTimeStamp);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setRecvFinishTimestamp(recvFinishTimeStamp);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setRecvFinishTimestamp: set recvFinishTimestamp: " + recvFinishTimeStamp);
        dataMap.put(summary, reportData);
    }

    /**
     * setRemoteAppVersion
     *
     * @param summary          summary
     * @param remoteAppVersion remoteAppVersion
     */
    public synchronized void setRemoteAppVersion(String summary, String remoteAppVersion) {
        // remoteAppVersion is one of the three fields a reset keeps when linkType is above 0. On a
        // new record it starts as null, not as an empty string.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setRemoteAppVersion: get data failed, remoteAppVersion: " + remoteAppVersion);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setRemoteAppVersion(remoteAppVersion);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setRemoteAppVersion:" + remoteAppVersion);
        dataMap.put(summary, reportData);
    }

    /**
     * setSessionId
     *
     * @param summary   summary
     * @param sessionId sessionId
     */
    public synchronized void setSessionId(String summary, String sessionId) {
        // sessionId also survives a reset with a positive linkType. The reset copies whatever
        // value is stored, which is null if this setter was never called.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setSessionId: get data failed, sessionId: " + sessionId);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setSessionId(sessionId);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter", "setSessionId:" + sessionId);
        dataMap.put(summary, reportData);
    }

    /**
     * setStartRecvTimestamp
     *
     * @param summary              summary
     * @param startRecvTimeStamp startRecvTimeStamp
     */
    public synchronized void setStartRecvTimestamp(String summary, long startRecvTimeStamp) {
        // Any setter, this one included, can be the first call for a summary. The record it
        // creates has every other field at its default.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setStartRecvTimestamp: get data failed, startRecvTimestamp: " + startRecvTimeStamp);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setStartRecvTimestamp(startRecvTimeStamp);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setStartRecvTimestamp: set startRecvTimestamp: " + startRecvTimeStamp);
        dataMap.put(summary, reportData);
    }

    /**
     * setStartSendTimestamp
     *
     * @param summary              summary
     * @param startSendTimeStamp startSendTimeStamp
     */
    public synchronized void setStartSendTimestamp(String summary, long startSendTimeStamp) {
        // startSendTimestamp is separate from startTimestamp, and each setter writes only its own
        // field.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setStartSendTimestamp: get data failed, startSendTimestamp: " + startSendTimeStamp);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setStartSendTimestamp(startSendTimeStamp);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setStartSendTimestamp: set startSendTimestamp: " + startSendTimeStamp);
        dataMap.put(summary, reportData);
    }

    /**
     * setStartTimestamp
     *
     * @param summary           summary
     * @param startTimeStamp startTimeStamp
     */
    public synchronized void setStartTimestamp(String summary, long startTimeStamp) {
        // A reset returns startTimestamp to 0, because the retained record is built from scratch
        // with only three fields copied.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setStartTimestamp: get data failed, startTimestamp: " + startTimeStamp);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setStartTimestamp(startTimeStamp);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setStartTimestamp: set startTimestamp: " + startTimeStamp);
        dataMap.put(summary, reportData);
    }

    /**
     * setTotalFileNum
     *
     * @param summary      summary
     * @param totalFileNum totalFileNum
     */
    public synchronized void setTotalFileNum(String summary, int totalFileNum) {
        // totalFileNum is an int while totalFileSize is a long, and they are set by separate
        // calls.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setTotalFileNum: get data failed, totalFileNum: " + totalFileNum);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setTotalFileNum(totalFileNum);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setTotalFileNum: set totalFileNum: " + totalFileNum);
        dataMap.put(summary, reportData);
    }

    /**
     * setTotalFileSize
     *
     * @param summary       summary
     * @param totalFileSize totalFileSize
     */
    public synchronized void setTotalFileSize(String summary, long totalFileSize) {
        // totalFileSize is held as a long, so values beyond the int range are kept. A reset
        // returns it to 0.
        Optional<SendReportData> reportDataOptional = getTargetReportData(summary);
        if (!reportDataOptional.isPresent()) {
            ElneDorLog.error("[IOSReportTag] IOSTransBigDataReporter",
                "setTotalFileSize: get data failed, totalFileSize: " + totalFileSize);
            return;
        }
        SendReportData reportData = reportDataOptional.get();
        reportData.setTotalFileSize(totalFileSize);
        ElneDorLog.info("[IOSReportTag] IOSTransBigDataReporter",
            "setTotalFileSize: set totalFileSize: " + totalFileSize);
        dataMap.put(summary, reportData);
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first initialised, which happens on the
     * first getInstance call.
     */
    private static final class InstanceHolder {
        static final IosTransBigDataReporter INSTANCE = new IosTransBigDataReporter();
    }

    /**
     * A mutable per-summary record with a getter and a setter for each field. It has no
     * synchronization of its own; writes through the outer setters happen under the reporter's
     * lock. As an inner class, each instance holds a reference to the enclosing reporter. New
     * records start with all numbers at 0 and both strings null.
     */
    class SendReportData {
        // 业务起始时间戳
        private long startTimestamp;

        // 传输开始时间戳
        private long startSendTimestamp;

        // 接收开始时间戳
        private long startRecvTimestamp;

        // 接收结束时间戳
        private long recvFinishTimestamp;

        // 连接成功时间戳
        private long connSuccessTimestamp;

        // ble 连接成功时间戳
        private long bleConnectedTimestamp;

        // 传输后LivePhoto转换耗时
        private int livePhotoConvertTimeAfterTrans;

        // LivePhoto转换耗时
        private int livePhotoConvertTime;

        // LivePhoto数量
        private int livePhotoNum;

        // 文件总大小
        private long totalFileSize;

        // 文件个数
        private int totalFileNum;

        // 链路类型
        private int linkType;

        // 本次会话Id
        private String sessionId;

        // 确认时间
        private int confirmTime;

        // 对端应用版本号
        private String remoteAppVersion;

        /**
         * Records are created only by getTargetReportData and resetTargetReportDataForRec.
         */
        SendReportData() {
        }

        public void setStartSendTimestamp(long startSendTimestamp) {
            this.startSendTimestamp = startSendTimestamp;
        }

        public void setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }

        public void setTotalFileNum(int totalFileNum) {
            this.totalFileNum = totalFileNum;
        }

        public void setTotalFileSize(long totalFileSize) {
            this.totalFileSize = totalFileSize;
        }

        public long getBleConnectedTimestamp() {
            return bleConnectedTimestamp;
        }

        public int getConfirmTime() {
            return confirmTime;
        }

        public long getConnSuccessTimestamp() {
            return connSuccessTimestamp;
        }

        /**
         * getLinkType, getSessionId and getRemoteAppVersion are read by
         * resetTargetReportDataForRec to build the retained record.
         */
        public int getLinkType() {
            return linkType;
        }

        public int getLivePhotoConvertTime() {
            return livePhotoConvertTime;
        }

        public int getLivePhotoConvertTimeAfterTrans() {
            return livePhotoConvertTimeAfterTrans;
        }

        public int getLivePhotoNum() {
            return livePhotoNum;
        }

        public long getRecvFinishTimestamp() {
            return recvFinishTimestamp;
        }

        public String getRemoteAppVersion() {
            return remoteAppVersion;
        }

        public String getSessionId() {
            return sessionId;
        }

        public long getStartRecvTimestamp() {
            return startRecvTimestamp;
        }

        public long getStartSendTimestamp() {
            return startSendTimestamp;
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public int getTotalFileNum() {
            return totalFileNum;
        }

        public long getTotalFileSize() {
            return totalFileSize;
        }

        public void setBleConnectedTimestamp(long bleConnectedTimestamp) {
            this.bleConnectedTimestamp = bleConnectedTimestamp;
        }

        public void setConfirmTime(int confirmTime) {
            this.confirmTime = confirmTime;
        }

        public void setConnSuccessTimestamp(long connSuccessTimestamp) {
            this.connSuccessTimestamp = connSuccessTimestamp;
        }

        public void setLinkType(int linkType) {
            this.linkType = linkType;
        }

        public void setLivePhotoConvertTime(int livePhotoConvertTime) {
            this.livePhotoConvertTime = livePhotoConvertTime;
        }

        public void setLivePhotoConvertTimeAfterTrans(int livePhotoConvertTimeAfterTrans) {
            this.livePhotoConvertTimeAfterTrans = livePhotoConvertTimeAfterTrans;
        }

        public void setLivePhotoNum(int livePhotoNum) {
            this.livePhotoNum = livePhotoNum;
        }

        public void setRecvFinishTimestamp(long recvFinishTimestamp) {
            this.recvFinishTimestamp = recvFinishTimestamp;
        }

        public void setRemoteAppVersion(String remoteAppVersion) {
            this.remoteAppVersion = remoteAppVersion;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setStartRecvTimestamp(long startRecvTimestamp) {
            this.startRecvTimestamp = startRecvTimestamp;
        }
    }
}
