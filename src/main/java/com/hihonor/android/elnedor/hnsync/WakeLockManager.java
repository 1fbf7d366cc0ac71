/*
 * Wraps one wake lock tagged Hnsync_dim so callers can acquire and release it repeatedly without
 * counting. Both calls are synchronized and check isHeld first.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.os.PowerManager;

import app.elnedor.utils.ElneDorLog;

class WakeLockManager {
  private PowerManager.WakeLock wakeLock;
  
  WakeLockManager(Context paramContext) {
    // If the power service is missing or is not a PowerManager, wakeLock stays null and acquire
    // and release do nothing.
    Object object = paramContext.getSystemService("power");
    if (object == null || !(object instanceof PowerManager))
      return; 
    this.wakeLock = ((PowerManager)object).newWakeLock(536870918, "Hnsync_dim");
    // Not reference-counted, so one release drops the lock however many times it was acquired.
    this.wakeLock.setReferenceCounted(false);
  }
  
  synchronized void acquire() {
    if (this.wakeLock != null && !this.wakeLock.isHeld()) {
      ElneDorLog.logInfo("DimLockManager", "acquire wakelock Hnsync_dim");
      // No timeout: the lock stays held until release is called.
      this.wakeLock.acquire();
    } 
  }
  
  synchronized void release() {
    ElneDorLog.detailLog("DimLockManager", "trying release wakelock!");
    if (this.wakeLock != null && this.wakeLock.isHeld()) {
      ElneDorLog.logInfo("DimLockManager", "release wakelock Hnsync_dim");
      this.wakeLock.release();
    } 
  }
}
