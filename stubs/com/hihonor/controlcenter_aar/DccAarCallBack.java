package com.hihonor.controlcenter_aar;

import android.util.Log;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.DccResult;

/**
 * Stand-in for the control center's reply channel of one command: the business's result of the
 * operation goes back to the control center (written to the log).
 */
public class DccAarCallBack {
    public void replyOperationResult(CallBusinessCmd cmd, int retCode) {
        reply(cmd, "code=" + retCode);
    }

    public void replyOperationResult(CallBusinessCmd cmd, DccResult result) {
        reply(cmd, String.valueOf(result));
    }

    private void reply(CallBusinessCmd cmd, String result) {
        Log.i("DccAar", "operation " + cmd.getOperation() + " of " + cmd.getTimestamp() + ": " + result);
    }
}
