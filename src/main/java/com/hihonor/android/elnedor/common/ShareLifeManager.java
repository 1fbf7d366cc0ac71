/*
 * Process-wide singleton that runs a ten-minute discoverability timeout and decides when the
 * sharing process may exit. Public methods only set flags or post messages to a private
 * HandlerThread, and onMessage does the work there. START schedules the deadline, STOP cancels it,
 * TIMEOUT backs up the alarm, and CHECK_APP_LIFE polls every 30 s until the app is in the
 * background and checkAllServicesInactive holds, then kills the process. The deadline is stored as
 * wall-clock milliseconds in the instantshare_pref preferences, so getRemainingTimeout, the
 * screen-on receiver and a later scheduleTimeoutAlarm all read the same value. A timeout that
 * lands while mIsSharing is set takes the setDiscoverOnlyClose callback path, and shareFinish
 * later resets or hides discoverability.
 */
package com.hihonor.android.elnedor.common;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ElneDorLog;
import app.link.LinkWithIosManager;
import app.log.OtShareUtils;
import app.share.settings.SuperDeviceManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Message;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.elnedor.service.SwitcherService;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ShareLifeManager implements WeakHandler.MessageCallback{
    /**
     * Message codes for mHandler; posting them is how callers on any thread hand work to the
     * handler thread. TIMEOUT duplicates the alarm so the timeout still fires if the alarm does
     * not, and mIsTimeout stops both from acting.
     */
    private static final int ALARM_MSG_START_TIMEOUT = 1;
    private static final int ALARM_MSG_STOP_TIMEOUT = 2;
    private static final int ALARM_MSG_CHECK_APP_LIFE = 3;
    private static final int ALARM_MSG_TIMEOUT = 4;

    private static final String TAG = "AppLifeManager";
    /**
     * Assigned only inside the synchronized getInstance, so the first caller builds the single
     * instance.
     */
    private static volatile ShareLifeManager sInstance;
    private WeakHandler mHandler;
    private Context mContext;
    private ShareAdapter mCallback;
    /**
     * Used only in the nearby-pull branch of scheduleTimeoutAlarm; kept so the next schedule or
     * cancelAlarmInternal can cancel it.
     */
    private PendingIntent alarmIntent;

    /**
     * Set by startSharing; cleared by shareFinish, scheduleTimeoutAlarm and cancelAlarmInternal.
     * The alarm reads it to choose between the callback and hiding.
     */
    private boolean mIsSharing;

    // is widget service alive
    private boolean mIsWidgetServiceAlive = false;

    // is receive service alive
    private boolean mIsReceiveServiceAlive = false;

    // is hnsync service alive
    private boolean mIsHnsyncServiceAlive = false;
    /**
     * Set by START and cleared by STOP on the handler thread; resetTimeoutAlarm uses it to decide
     * whether to restart the countdown.
     */
    private boolean mIsDoingTimeout = false;
    private boolean mIsMagicRingSharing = false;
    /**
     * When true, the timeout uses a broadcast PendingIntent instead of mAlarmListener, and
     * checkAllServicesInactive ignores the discoverable switch. STOP resets it to false.
     */
    private boolean mSupportNearbyPull = false;
    /**
     * Guard shared by mAlarmListener and the TIMEOUT message: whichever runs first sets it, and
     * the other returns. scheduleTimeoutAlarm clears it for each new countdown.
     */
    private boolean mIsTimeout;

    private ShareLifeManager() {
        mContext = ElneDorApplication.getAppContext();
        // A dedicated looper thread handles messages one at a time, so START, STOP, TIMEOUT and
        // life checks never overlap one another.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new WeakHandler(this, thread.getLooper());
        // The screen-on receiver, like the fallback TIMEOUT message, is used only when the current
        // user id is not 0.
        if (ActivityManagerEx.getCurrentUser() != 0) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mScreenReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                ElneDorLog.warn(TAG, "action is null, return");
                return;
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                ElneDorLog.d(TAG, "ACTION_SCREEN_ON");
                long timeoutDuration = 10 * 60 * 1000L;
                long timeoutTime = getTimeoutTime();
                if (timeoutTime <= 0 || mHandler == null) {
                    return;
                }
                // Back-computes the countdown start as the deadline minus ten minutes, so
                // timePassed = now - start.
                long startTime = timeoutTime - timeoutDuration;
                // Only re-aligns a fallback that already exists; if none is pending, nothing is
                // queued. Handler delays count uptime, which stops in deep sleep, so the queued
                // delay can fall behind the wall-clock deadline.
                if (mHandler.hasMessages(ALARM_MSG_TIMEOUT)) {
                        long timePassed = System.currentTimeMillis() - startTime;
                        // Past the deadline, the fallback fires at once; otherwise it is re-posted
                        // for the remaining time plus 3 s. Example: with the deadline 4 min away,
                        // timePassed is 6 min and the delay is 3 s + 10 min - 6 min = 4 min 3 s.
                        if (System.currentTimeMillis() > timeoutTime) {
                            mHandler.removeMessages(ALARM_MSG_TIMEOUT);
                            mHandler.sendEmptyMessage(ALARM_MSG_TIMEOUT);
                        } else {
                            mHandler.removeMessages(ALARM_MSG_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(ALARM_MSG_TIMEOUT, 3 * 1000L + timeoutDuration - timePassed);
                        }
            }
            } else {
                ElneDorLog.e(TAG, "Wrong screen status");
            }
        }
    };

    private void sendLocalBroadcast(String action) {
        // Local broadcast only, so the START and STOP notifications stay inside this app process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
    }

    private boolean checkAllServicesInactive(){
        boolean discoverableState = SwitcherService.isDiscoverableByUser(mContext);
        boolean hnsyncState = SwitcherService.getSharingMode() == 1;
        boolean isConnectWithIOS = LinkWithIosManager.getInstance().isConnectedWithIos();
        boolean isOneTouchActive = OtShareUtils.isOneTouchActive();

        // True only when every source of activity is off. The discoverable switch counts only when
        // nearby pull is not supported, so with nearby pull on, an open switch does not keep the
        // process alive. hnsync sharing mode 1 counts as active.
        return !mIsWidgetServiceAlive
                && (isSupportNearbyPull() || !discoverableState)
                && !mIsHnsyncServiceAlive
                && !hnsyncState
                && !mIsMagicRingSharing
                && !isConnectWithIOS
                && !isOneTouchActive
                && !mIsReceiveServiceAlive;
    }

    private long getTimeoutTime() {
        // -1 means "no deadline", both for a missing context and for an unset preference;
        // saveTimeout(-1) writes the same marker.
        if (mContext == null) {
            return -1;
        }
        SharedPreferences preference = mContext.getSharedPreferences(
                "instantshare_pref", Context.MODE_PRIVATE);
        return preference.getLong("should_show_close_share_switch_time", -1);
    }

    public static synchronized ShareLifeManager getInstance() {
        // The first call creates the instance, which starts the handler thread and, for non-zero
        // users, registers the screen receiver.
        if (sInstance == null) sInstance = new ShareLifeManager();
        return sInstance;
    }

    /**
     * Handles STOP on the handler thread. It clears the stored deadline, then queues a life check
     * 30 s later so the process can exit once timing stops. Both the listener alarm and
     * alarmIntent are cancelled here.
     */
    private void cancelAlarmInternal() {
        saveTimeout(-1);
        mIsSharing = false;
        if (mHandler != null) {
            if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
            }
            mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
        } else {
            ElneDorLog.e(TAG, "handleCancelTimeoutAlarm: mHandler is null");
        }

        // The deadline, sharing flag and life check are already updated at this point, so they
        // take effect even when the AlarmManager lookup fails and the method returns early.
        Object obj = mContext.getSystemService(Context.ALARM_SERVICE);
        if (!(obj instanceof AlarmManager)) {
            ElneDorLog.e(TAG, "alarmManager == null in cancelDiscoverableAlarm, return");
            return;
        }

        AlarmManager alarmMgr = (AlarmManager)obj;
        alarmMgr.cancel(mAlarmListener);
        if (alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

    private void scheduleTimeoutAlarm() {
        if (mContext == null) {
            ElneDorLog.e(TAG, "handleStartTimeoutAlarm mContext == null, return");
            return;
        }
        long alarmTime;
        // A stored deadline still in the future is reused, so rescheduling continues the running
        // countdown instead of restarting it; a past or -1 value starts a fresh ten minutes.
        // Example: a stored deadline 4 min ahead becomes alarmTime. resetTimeoutAlarm clears the
        // deadline first to get the full ten minutes.
        long timeoutTime = getTimeoutTime();
        if (timeoutTime > System.currentTimeMillis()) {
            alarmTime = timeoutTime;
            ElneDorLog.warn(TAG, "handleStartTimeoutAlarm: remain time: "
                + (alarmTime - System.currentTimeMillis()));
        } else {
            alarmTime = 10 * 60 * 1000L + System.currentTimeMillis();
        }
        // A new countdown starts with no share in progress and not timed out, which re-arms the
        // mIsTimeout guard.
        mIsSharing = false;
        mIsTimeout = false;
        Object obj = mContext.getSystemService(Context.ALARM_SERVICE);
        if (!(obj instanceof AlarmManager)) {
            ElneDorLog.e(TAG, "alarmManager is null in cancelDiscoverableAlarm, return");
            return;
        }
        AlarmManager alarmMgr = mContext.getSystemService(AlarmManager.class);
        // Nearby-pull mode schedules a broadcast to TimeoutAlarmReceiver. FLAG_UPDATE_CURRENT with
        // request code 0 reuses one PendingIntent slot, and the previous intent is cancelled
        // first.
        if (isSupportNearbyPull()) {
            if (alarmIntent != null) {
                alarmMgr.cancel(alarmIntent);
            }
            Intent intent = new Intent("com.hihonor.android.instantshare.ACTION_SHARE_TIMEOUT");
            intent.setClass(mContext, TimeoutAlarmReceiver.class);
            alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            ElneDorLog.d(TAG, "handleStartTimeoutAlarm set alarmManager SupportNearbyPull alarmTime:" + alarmTime);
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        } else {
            ElneDorLog.d(TAG, "handleStartTimeoutAlarm: cancel prev alarm");
            // Cancelling the same listener first leaves at most one listener alarm registered.
            // With a null handler argument, the callback runs on the main thread.
            alarmMgr.cancel(mAlarmListener);

            ElneDorLog.d(TAG, "handleStartTimeoutAlarm: set alarmManager");
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, "ShareTimeoutAlarm", mAlarmListener, null);
        }
        // The fallback delay is fixed at 10 min 3 s from now, even when alarmTime reuses an
        // earlier deadline; the screen-on receiver later re-aligns it to the stored deadline.
        if (mHandler != null && ActivityManagerEx.getCurrentUser() != 0) {
            if (mHandler.hasMessages(ALARM_MSG_TIMEOUT)) {
                mHandler.removeMessages(ALARM_MSG_TIMEOUT);
            }
            // fallback timeout message, fired shortly after the alarm time
            mHandler.sendEmptyMessageDelayed(ALARM_MSG_TIMEOUT, 3 * 1000L + 10 * 60 * 1000L);
        }
        // Saved after both timers are set; getRemainingTimeout and the screen receiver read this
        // value.
        saveTimeout(alarmTime);
    }

    /**
     * Runs on the main thread when the listener alarm fires, or on the handler thread through the
     * TIMEOUT fallback.
     */
    private final AlarmManager.OnAlarmListener mAlarmListener = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            if (mContext == null) {
                ElneDorLog.e(TAG, "mAlarmListener onAlarm, context is null");
                return;
            }
            // Whichever of the alarm and the fallback arrives first sets mIsTimeout, and the other
            // then returns here.
            if (mIsTimeout) {
                ElneDorLog.e(TAG, "mAlarmListener onAlarm, mIsTimeout is true,return");
                return;
            }
            ElneDorLog.info(TAG, "mAlarmListener onAlarm");
            mIsTimeout = true;
            // The pending fallback is dropped because the timeout is now being handled.
            if (mHandler != null && mHandler.hasMessages(ALARM_MSG_TIMEOUT)) {
                mHandler.removeMessages(ALARM_MSG_TIMEOUT);
            }

            // mIsTimeout is already true, so if the switch is closed, the timeout is used up
            // without any UI change.
            if (!SwitcherService.isDiscoverableByUser(mContext)) {
                ElneDorLog.warn(TAG, "Switch is closed,return");
                return;
            }
            // During a share, the callback handles closing and shareFinish completes it later;
            // otherwise discoverability is hidden now.
            if (mIsSharing && mCallback != null) {
                mCallback.setDiscoverOnlyClose();
            } else {
                UiUtil.hideDiscoverable(mContext);
            }
        }
    };

    public void setReceiveServiceAlive() {
        ElneDorLog.d(TAG, " setReceiveServiceAlive");
        mIsReceiveServiceAlive = true;
    }

    public void setReceiveServiceDestroyed() {
        // Only a real change from alive to destroyed triggers a check, and it is posted with no
        // delay, unlike the 30 s used by the other destroyed setters.
        if (mIsReceiveServiceAlive) {
            mIsReceiveServiceAlive = false;
            if (mHandler != null) {
                if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                    mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
                }
                mHandler.sendEmptyMessage(ALARM_MSG_CHECK_APP_LIFE);
            } else {
                ElneDorLog.e(TAG, "setReceiveServiceDestroyed: mHandler is null");
            }
        } else {
            ElneDorLog.e(TAG, "setReceiveServiceDestroyed mIsReceiveServiceAlive is false");
        }
    }

    public void setSupportNearbyPull(boolean value) {
        mSupportNearbyPull = value;
    }

    public void setTimedOut(boolean timedOut) {
        // Writing true suppresses both mAlarmListener and the TIMEOUT fallback until
        // scheduleTimeoutAlarm clears the flag.
        this.mIsTimeout = timedOut;
    }

    public void setWidgetServiceAlive() {
        mIsWidgetServiceAlive = true;
    }

    public void setWidgetServiceDestroyed() {
        mIsWidgetServiceAlive = false;
        // Replacing any pending check restarts the 30 s wait from now.
        if (mHandler != null) {
            if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
            }
            mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
        } else {
            ElneDorLog.e(TAG, "setWidgetServiceDestroyed: mHandler is null");
        }
    }

    public void shareFinish() {
        ElneDorLog.d(TAG, "shareFinish");
        // The previous value is captured before clearing, so a timeout that happened mid-share is
        // acted on once here.
        boolean isSharing = mIsSharing;
        mIsSharing = false;
        if (mIsTimeout && isSharing) {
            // The cleanup depends on ElneDorConstants.honorShareEnabled: discoverability is reset
            // when it is set and hidden otherwise.
            if (ElneDorConstants.honorShareEnabled) {
                UiUtil.resetDiscoverable(mContext);
            } else {
                UiUtil.hideDiscoverable(mContext);
            }
        }
    }

    public void startSharing() {
        ElneDorLog.d(TAG, "startSharing");
        mIsSharing = true;
    }

    public void startTimeoutAlarm() {
        ElneDorLog.info(TAG, "startTimeoutAlarm");
        if (mHandler != null) {
            // Clearing the pending START, life check and fallback first means only the new START
            // runs, and no life check stays queued until a later STOP or service-destroyed call
            // posts one.
            if (mHandler.hasMessages(ALARM_MSG_START_TIMEOUT)) {
                mHandler.removeMessages(ALARM_MSG_START_TIMEOUT);
            }
            if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
            }
            if (mHandler.hasMessages(ALARM_MSG_TIMEOUT)) {
                mHandler.removeMessages(ALARM_MSG_TIMEOUT);
            }
            mHandler.sendEmptyMessage(ALARM_MSG_START_TIMEOUT);
        } else {
            ElneDorLog.e(TAG, "startTimeoutAlarm: mHandler is null");
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case ALARM_MSG_START_TIMEOUT:
                scheduleTimeoutAlarm();
                // Sent after scheduling, so receivers that read the preferences see the new
                // deadline, unless scheduling returned early.
                sendLocalBroadcast("com.hihonor.instantshare.action.LOCAL_ACTION_START_TIMEOUT_FOR_SHARE");
                mIsDoingTimeout = true;
                break;

            case ALARM_MSG_STOP_TIMEOUT:
                cancelAlarmInternal();
                sendLocalBroadcast("com.hihonor.instantshare.action.LOCAL_ACTION_STOP_TIMEOUT_FOR_SHARE");
                mIsDoingTimeout = false;
                // Nearby-pull mode lasts for one countdown; scheduleTimeoutAlarm takes the
                // broadcast branch only if setSupportNearbyPull(true) is called again before the
                // next START.
                setSupportNearbyPull(false);
                break;

            case ALARM_MSG_CHECK_APP_LIFE:
                // While the app is in the foreground, the check only re-arms itself every 30 s.
                if (UiUtil.isAppInForeground(mContext) && mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
                    ElneDorLog.e(TAG, "isForeground or handler is null, break");
                    break;
                }
                // These locals feed only the log line in the else branch; the decision itself uses
                // checkAllServicesInactive.
                boolean discoverableState = SwitcherService.isDiscoverableByUser(mContext);
                boolean hnsyncState = SwitcherService.getSharingMode() == 1;
                boolean isConnectWithIOS = LinkWithIosManager.getInstance().isConnectedWithIos();
                boolean isOneTouchActive = OtShareUtils.isOneTouchActive();

                if (checkAllServicesInactive()) {
                    // Inactivity is checked again after removing the service property; if anything
                    // became active in between, the exit is abandoned and polling continues every
                    // 30 s.
                    SuperDeviceManager.getInstance().removeServiceProperty("DccFileCirculation");
                    if (!checkAllServicesInactive()) {
                        if (mHandler != null) {
                            ElneDorLog.d(TAG, "checkAllServicesInactive false");
                            mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
                        } else {
                            ElneDorLog.e(TAG, "mHandler is null");
                        }
                    } else {
                        // Exit order: stop the handler, unbind the nearby service, release resources,
                        // then kill the process. Nothing after killProcess runs.
                        if (mHandler != null) {
                            mHandler.quit();
                        }
                        if (mCallback != null) {
                            mCallback.unbindDtcpService();
                        }
                        ElneDorLog.warn(TAG, "[MagicRingTag] Exit countdown ends, killProcess.");
                        CommTransUtils.releaseShareResources(mContext);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                } else {
                    ElneDorLog.info(TAG, "mIsWidgetServiceAlive= " + mIsWidgetServiceAlive + ", discoverableState= " + discoverableState
                        + "mIsHnsyncServiceAlive= " + mIsHnsyncServiceAlive + ", hnsyncState= " + hnsyncState
                        + ", isMagicRingSharing= " + mIsMagicRingSharing + ", isConnectWithIOS= " + isConnectWithIOS
                        + ", isOneTouchActive= " + isOneTouchActive  + ", mIsReceiveServiceAlive= " + mIsReceiveServiceAlive);
                    // Some service or state is still active, so polling continues.
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
                    } else {
                        ElneDorLog.e(TAG, "mHandler is null");
                    }
                }
                break;

            case ALARM_MSG_TIMEOUT:
                // Fallback path that reuses the alarm listener on the handler thread; it is
                // skipped if the alarm already ran.
                if (!mIsTimeout) {
                    mAlarmListener.onAlarm();
                }
                break;

            default:
                ElneDorLog.e(TAG, "onHandleMessage unknown msg.what");
                break;
        }
    }

    public void cancelTimeoutAlarm() {
        ElneDorLog.d(TAG, "cancelTimeoutAlarm.");
        if (mHandler != null) {
            // A pending START is left queued, so START and then STOP run in order and STOP decides
            // the final state.
            if (mHandler.hasMessages(ALARM_MSG_STOP_TIMEOUT)) {
                mHandler.removeMessages(ALARM_MSG_STOP_TIMEOUT);
            }
            if (mHandler.hasMessages(ALARM_MSG_TIMEOUT)) {
                mHandler.removeMessages(ALARM_MSG_TIMEOUT);
            }
            mHandler.sendEmptyMessage(ALARM_MSG_STOP_TIMEOUT);
        } else {
            ElneDorLog.e(TAG, "cancelTimeoutAlarm: mHandler is null");
        }
    }

    public long getRemainingTimeout() {
       // With no stored deadline, this is -1 minus the current time, a large negative value; a
       // deadline that has passed also gives a negative result.
       return getTimeoutTime() - System.currentTimeMillis();
    }

    public boolean isTimeoutRunning() {
        return mIsDoingTimeout;
    }

    public boolean isSupportNearbyPull() {
        return mSupportNearbyPull;
    }

    public boolean isTimedOut() {
        return mIsTimeout;
    }

    public void resetNearbyPull() {
        // Unlike setReceiveServiceDestroyed, this clears the flag unconditionally and waits 30 s
        // before checking.
        mIsReceiveServiceAlive = false;
        if (mHandler != null) {
            if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
            }
            ElneDorLog.d(TAG, "killProcessSupportNearbyPull");
            mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
        } else {
            ElneDorLog.e(TAG, "killProcessSupportNearbyPull: mHandler is null");
        }
    }

    public void resetMagicRingSharing() {
        mIsMagicRingSharing = false;
        ElneDorLog.d(TAG, "[MagicRingTag] resetMagicRingSharing.");
        if (mHandler != null) {
            if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
            }
            ElneDorLog.d(TAG, "[MagicRingTag] kill delay 15 min");
            // Magic-ring sharing gets a 15 min grace period before the next life check.
            mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 15 * 60 * 1000L);
        } else {
            ElneDorLog.e(TAG, "resetMagicRingSharing: mHandler is null");
        }
    }

    public void resetTimeoutAlarm() {
        boolean discoverableState = SwitcherService.isDiscoverableByUser(mContext);
        // Restarts only when a countdown is running or the switch is open. Clearing the stored
        // deadline first forces a full ten minutes, because scheduleTimeoutAlarm would otherwise
        // reuse a future deadline.
        if (isTimeoutRunning() || discoverableState) {
            ElneDorLog.info(TAG, "resetTimeoutAlarm , resetting 10-minute timeout alarm");
            saveTimeout(-1);
            startTimeoutAlarm();
        } else {
            ElneDorLog.info(TAG, "resetTimeoutAlarm , isDoingTimeout false");
        }
    }

    public void saveTimeout(long timeoutTimeMillis) {
        if (mContext == null) {
            return;
        }
        SharedPreferences sp = mContext.getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("should_show_close_share_switch_time", timeoutTimeMillis);
        // commit writes synchronously, so a getTimeoutTime call right afterwards sees the new
        // value; -1 means no deadline.
        editor.commit();
    }

    public void setCallback(ShareAdapter callback) {
        // The alarm path and the exit path of the life check read mCallback; when it is null,
        // those calls are skipped.
        mCallback = callback;
    }

    public void setHnsyncServiceAlive() {
        mIsHnsyncServiceAlive = true;
    }

    public void setHnsyncServiceDestroyed() {
        // Same 30 s restart of the life check as setWidgetServiceDestroyed.
        mIsHnsyncServiceAlive = false;
        if (mHandler != null) {
            if (mHandler.hasMessages(ALARM_MSG_CHECK_APP_LIFE)) {
                mHandler.removeMessages(ALARM_MSG_CHECK_APP_LIFE);
            }
            mHandler.sendEmptyMessageDelayed(ALARM_MSG_CHECK_APP_LIFE, 30 * 1000L);
        } else {
            ElneDorLog.e(TAG, "setHnsyncServiceDestroyed: mHandler is null");
        }
    }

    public void setMagicRingSharing() {
        // No life check is queued here; the flag blocks exit until resetMagicRingSharing clears
        // it.
        mIsMagicRingSharing = true;
        ElneDorLog.d(TAG, "[MagicRingTag] setMagicRingSharing.");
    }
}
