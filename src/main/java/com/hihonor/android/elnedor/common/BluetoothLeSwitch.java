/*
 * Turns the default Bluetooth adapter's low-energy mode on and off through reflective calls, and
 * remembers whether this class was the one that switched it on. enableBle and disableBle both run
 * under one shared lock, so checking the LE state, switching it and updating the flag happen as
 * one step. disableBle switches LE off only when the flag shows enableBle turned it on, so an LE
 * mode started elsewhere keeps running. Reflection failures are logged and then treated as LE off,
 * or the switch call simply does nothing.
 */
package com.hihonor.android.elnedor.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.HiLogAuthUtils;
import app.elnedor.utils.ElneDorLog;

import app.share.settings.SuperDeviceManager;

public final class BluetoothLeSwitch {
    /**
     * Set just before enableBleInternal runs and cleared after disableBleInternal runs, and only
     * touched inside lock. It is set before the reflective call, so it stays true even when that
     * enable call fails.
     */
    private static boolean bleEnabledByApp;
    /**
     * Guards bleEnabledByApp and the check-then-switch sequence shared by enableBle and
     * disableBle.
     */
    private static final Object lock = new Object();

    // The LE switch methods are hidden BluetoothAdapter APIs, so they are reached by reflection.
    private static boolean isLeEnabled(BluetoothAdapter adapter) {
        // Defaults to false, so a missing method, a failed invoke or a non-Boolean result all read
        // as LE off. In that case enableBle goes on to try enabling LE.
        boolean z = false;
        try {
            Object result = adapter.getClass().getMethod("isLeEnabled", new Class[0]).invoke(adapter, new Object[0]);
            if (result instanceof Boolean) {
                z = ((Boolean) result).booleanValue();
            }
        } catch (IllegalAccessException e) {
            ElneDorLog.logError("SwitchWrapper", "get LeEnabled failed");
        } catch (InvocationTargetException e2) {
            ElneDorLog.logError("SwitchWrapper", "get LeEnabled failed");
        } catch (NoSuchMethodException e3) {
            ElneDorLog.logError("SwitchWrapper", "get LeEnabled failed");
        }
        return z;
    }

    /**
     * Failures are only logged, so callers get no signal that LE is still on.
     */
    private static void disableBleInternal(BluetoothAdapter adapter) {
        try {
            adapter.getClass().getMethod("disableBLE", new Class[0]).invoke(adapter, new Object[0]);
        } catch (IllegalAccessException e) {
            ElneDorLog.logError("SwitchWrapper", "disable ble failed");
        } catch (InvocationTargetException e2) {
            ElneDorLog.logError("SwitchWrapper", "disable ble failed");
        } catch (NoSuchMethodException e3) {
            ElneDorLog.logError("SwitchWrapper", "disable ble failed");
        }
    }

    private static void enableBleInternal(BluetoothAdapter adapter) {
        try {
            adapter.getClass().getMethod("enableBLE", new Class[0]).invoke(adapter, new Object[0]);
        } catch (IllegalAccessException e) {
            ElneDorLog.logError("SwitchWrapper", "enable ble failed");
        } catch (InvocationTargetException e2) {
            ElneDorLog.logError("SwitchWrapper", "enable ble failed");
        } catch (NoSuchMethodException e3) {
            ElneDorLog.logError("SwitchWrapper", "enable ble failed");
        }
    }

    public static void disableBle(Context context) {
        synchronized (lock) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                ElneDorLog.logError("SwitchWrapper", "adapter is null");
            } else if (isLeEnabled(adapter)) {
                DataReport.reportBleAction("stop");
                // Without this check, LE that another component enabled would be shut down.
                // Clearing the flag afterwards makes a second disableBle do nothing until
                // enableBle switches LE on again.
                if (bleEnabledByApp) {
                    ElneDorLog.detailLog("SwitchWrapper", "try disable BT");
                    disableBleInternal(adapter);
                    bleEnabledByApp = false;
                    HiLogAuthUtils.printAuthLog("disableLeBle", "\u5173\u95ed\u65e0\u7ebf\u5916\u56f4\u63a5\u53e3:\u84dd\u7259", context);
                }
            } else {
                ElneDorLog.logError("SwitchWrapper", "ble is off");
            }
        }
    }

    public static void enableBle(Context context) {
        synchronized (lock) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                ElneDorLog.logError("SwitchWrapper", "adapter is null");
                return;
            }
            // Full Bluetooth being on is recorded in SuperDeviceManager but does not end the
            // method; the LE check below still decides.
            if (adapter.isEnabled()) {
                SuperDeviceManager.getInstance().setBtOn(true);
                ElneDorLog.detailLog("SwitchWrapper", "bt is enabled");
            }
            // When LE is already on, the flag is left as it is, so disableBle will not turn this
            // LE off unless an earlier enableBle call set the flag.
            if (isLeEnabled(adapter)) {
                ElneDorLog.detailLog("SwitchWrapper", "leble is enabled");
                SuperDeviceManager.getInstance().setBleOn(true);
                return;
            }
            DataReport.reportBleAction("start");
            ElneDorLog.detailLog("SwitchWrapper", "try enable BT");
            bleEnabledByApp = true;
            enableBleInternal(adapter);
            HiLogAuthUtils.printAuthLog("enableLeBle", "\u5f00\u542f\u65e0\u7ebf\u5916\u56f4\u63a5\u53e3:\u84dd\u7259", context);
        }
    }
}
