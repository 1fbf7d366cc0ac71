/*
 * Holds the details of one failed or released link and renders them as a JSON record for
 * reporting.
 */
package app.teldelio;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkFailDfxEntry {
    private long endTime;

    private int linkFailCode;

    private int linkType = 2;

    private int localDevType;

    /**
     * The two brand fields have no setters, so every record carries these fixed values.
     */
    private String localBrand = "HONOR";

    private int protoType = 3;

    private int releaseType;

    private String remoteBrand = "APPLE";

    private int remoteDevType;

    private int reportSide;

    private long startTime;

    public void setStartTime(long paramLong) {
        this.startTime = paramLong;
    }

    public void setEndTime(long paramLong) {
        this.endTime = paramLong;
    }

    public void setLinkFailCode(int paramInt) {
        this.linkFailCode = paramInt;
    }

    public void setLinkType(int paramInt) {
        this.linkType = paramInt;
    }

    public void setLocalDevType(int paramInt) {
        this.localDevType = paramInt;
    }

    public void setReleaseType(int paramInt) {
        this.releaseType = paramInt;
    }

    public void setRemoteDevType(int paramInt) {
        this.remoteDevType = paramInt;
    }

    public void setReportSide(int paramInt) {
        this.reportSide = paramInt;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("releaseType", this.releaseType);
        jSONObject.put("linkFailCode", this.linkFailCode);
        jSONObject.put("protoType", this.protoType);
        jSONObject.put("remoteBrand", this.remoteBrand);
        jSONObject.put("localBrand", this.localBrand);
        // Elapsed time is clamped at zero: start 2000 and end 2300 give 300, and an unset end
        // gives 0.
        jSONObject.put("connectTime", Math.max(this.endTime - this.startTime, 0L));
        jSONObject.put("linkType", this.linkType);
        jSONObject.put("reportSide", this.reportSide);
        jSONObject.put("localDevType", this.localDevType);
        jSONObject.put("remoteDevType", this.remoteDevType);
        return jSONObject;
    }
}
