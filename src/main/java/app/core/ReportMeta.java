/*
 * Plain holder for one report's timestamp, event key, trace id and session id, with getters and
 * setters and no validation. The timestamp starts at 0 and the strings stay null until set.
 */
package app.core;

public class ReportMeta {
    private long timestamp = 0;
    private String eventKey;
    private String traceId;
    private String sessionId;

    public String getEventKey() {
        return eventKey;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
