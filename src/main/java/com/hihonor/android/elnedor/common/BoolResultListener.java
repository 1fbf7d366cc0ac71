/*
 * Callback that reports a single boolean result from asynchronous work.
 */
package com.hihonor.android.elnedor.common;

public interface BoolResultListener {
    void onResult(boolean result);
}
