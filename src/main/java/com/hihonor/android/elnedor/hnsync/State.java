package com.hihonor.android.elnedor.hnsync;

import android.os.Message;

/**
 * A state of a StateMachine. The machine calls processMessage; the states of WifiSyncStateMachine
 * handle their messages in processMsg, which processMessage hands them on to.
 */
public abstract class State implements SyncListener {
    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message msg) {
        return processMsg(msg);
    }

    public boolean processMsg(Message msg) {
        return false;
    }

    public String getName() {
        return getClass().getSimpleName();
    }
}
