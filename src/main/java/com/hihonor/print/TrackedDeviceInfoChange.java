package com.hihonor.print;

/**
 * printer device info changed
 */
public class TrackedDeviceInfoChange {
    /**
     * printer used
     */
    public static final int RESULT_CONNECTED = 1;

    /**
     * for get current capability
     */
    public static final int RESULT_GET_CAPABILITY = 2;

    /**
     * current printer not valid(remove or disappeared)
     */
    public static final int RESULT_ERROR_CODE_INVALID = 3;

    /**
     * connect fail
     */
    public static final int RESULT_ERROR_CODE_CONNECT_FAIL = 4;

    /**
     * unknown error
     */
    public static final int RESULT_ERROR_CODE_UNKNOWN = 5;

    /**
     * password error
     */
    public static final int RESULT_ERROR_CODE_WRONG_PASSWORD = 6;

    /**
     * time out
     */
    public static final int RESULT_ERROR_CODE_TIME_OUT = 7;

    /**
     * p2p channel busy
     */
    public static final int RESULT_ERROR_P2P_CHANNEL_BUSY = 8;

    /**
     * password dialog cancel
     */
    public static final int RESULT_ERROR_PASSWD_DIALOG_CANCEL = 9;

    /**
     * need get user confirm
     */
    public static final int RESULT_NEED_BT_CONNECTION_CONFIRM = 10;
}
