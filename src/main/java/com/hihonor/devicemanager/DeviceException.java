/*
 * Checked exception that carries the ErrorCode of a failed device manager call along with its
 * message.
 */
package com.hihonor.devicemanager;

/**
 * A failed device manager call, with its error code.
 */
public class DeviceException extends Exception {
    private final ErrorCode errorCode;

    public DeviceException(ErrorCode errorCode) {
        // The message comes from the code; a null code gives an empty message instead of a
        // NullPointerException.
        this(errorCode, errorCode == null ? "" : errorCode.getErrorMsg());
    }

    public DeviceException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "DeviceException{" + errorCode + ", " + getMessage() + "}";
    }
}
