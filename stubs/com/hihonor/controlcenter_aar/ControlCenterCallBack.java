package com.hihonor.controlcenter_aar;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;

/** Stand-in for the device control center's business callback: the control center asks the business to act. */
public interface ControlCenterCallBack {
    boolean checkBeforeOperation(CallBusinessCmd cmd);

    boolean connect(CallBusinessCmd cmd);

    boolean disConnect(CallBusinessCmd cmd);

    boolean operate(CallBusinessCmd cmd);
}
