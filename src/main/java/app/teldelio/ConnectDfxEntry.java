/*
 * Collects measurements about one connection attempt and turns them into a flat JSON record.
 * Callers fill it through setters, and toJson reads the fields once at report time.
 */
package app.teldelio;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDfxEntry {
    private int accountLoggedIn;

    private long bleTime;

    private int btState;

    private long connectEndTime;

    private long connectStartTime;

    private long e2eEndTime;

    private long e2eStartTime;

    private int linkType = 2;

    /**
     * protoType has no setter, so every record reports 3.
     */
    private int protoType = 3;

    private int wifiState;

    private String remoteAppVersion;

    private int recvDevType;

    private String recvBrand;

    private int reportSide;

    private int resultCode;

    private String sendBrand;

    private int sendDevType;

    private String sessionId;

    /**
     * sameAccount and transTime have no setters, so records carry 1 and -1.
     */
    private int sameAccount = 1;

    private int transTime = -1;

    public void setBtState(int paramInt) {
        this.btState = paramInt;
    }

    public void setConnectEndTime(long paramLong) {
        this.connectEndTime = paramLong;
    }

    public void setConnectStartTime(long paramLong) {
        this.connectStartTime = paramLong;
    }

    public void setE2eEndTime(long paramLong) {
        this.e2eEndTime = paramLong;
    }

    public void setE2eStartTime(long paramLong) {
        this.e2eStartTime = paramLong;
    }

    public void setAccountLoggedIn(int paramInt) {
        this.accountLoggedIn = paramInt;
    }

    public void setLinkType(int paramInt) {
        this.linkType = paramInt;
    }

    public void setRecvBrand(String paramString) {
        this.recvBrand = paramString;
    }

    public void setRecvDevType(int paramInt) {
        this.recvDevType = paramInt;
    }

    public void setReportSide(int paramInt) {
        this.reportSide = paramInt;
    }

    public void setResultCode(int paramInt) {
        this.resultCode = paramInt;
    }

    public void setSendBrand(String paramString) {
        this.sendBrand = paramString;
    }

    public void setSendDevType(int paramInt) {
        this.sendDevType = paramInt;
    }

    public void setSessionId(String paramString) {
        this.sessionId = paramString;
    }

    public void setWifiState(int paramInt) {
        this.wifiState = paramInt;
    }

    /**
     * Durations are end minus start, clamped at zero. Start 1000 and end 1450 give 450, while an
     * unset end of 0 after a start of 1000 gives 0 instead of -1000. String fields still null are
     * omitted, because JSONObject.put removes the key for a null value.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("protoType", this.protoType);
        jSONObject.put("resultCode", this.resultCode);
        jSONObject.put("reportSide", this.reportSide);
        jSONObject.put("sendBrand", this.sendBrand);
        jSONObject.put("recvBrand", this.recvBrand);
        jSONObject.put("sendDevType", this.sendDevType);
        jSONObject.put("recvDevType", this.recvDevType);
        jSONObject.put("remoteAppVersion", this.remoteAppVersion);
        jSONObject.put("linkType", 3);
        jSONObject.put("e2eTime", Math.max(0L, this.e2eEndTime - this.e2eStartTime));
        jSONObject.put("connectTime", Math.max(0L, this.connectEndTime - this.connectStartTime));
        jSONObject.put("confirmTime", 0);
        jSONObject.put("bleTime", this.bleTime);
        jSONObject.put("sessionId", this.sessionId);
        jSONObject.put("wifiState", this.wifiState);
        jSONObject.put("btState", this.btState);
        jSONObject.put("isAccountLoggedIn", this.accountLoggedIn);
        jSONObject.put("isSameAccount", this.sameAccount);
        jSONObject.put("transTime", this.transTime);
        return jSONObject;
    }
}
