package com.hihonor.controlcenter_aar.bean;

/** Stand-in for the control center's operation result: a code and a message. */
public class DccResult {
    private int retCode;
    private String msg;

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "code=" + retCode + " msg=" + msg;
    }
}
