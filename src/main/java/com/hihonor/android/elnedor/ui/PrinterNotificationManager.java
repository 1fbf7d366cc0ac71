/*
 * Shows and updates one status notification per print job and one shared result notification, and
 * turns taps on their actions back into callbacks. createJobNotification hands out a
 * PrintJobNotification with a fresh id from the shared counter and maps that id to its HwPrintJob.
 * The job's update methods then post under that id through the outer NotificationManager. Success
 * and failure replace the job's notification with a result under the fixed id 9999, which a
 * success clears after a delay through the handler. Cancel, dismiss and tap actions come back as
 * package-targeted broadcasts to printActionReceiver. release must come last, since it unregisters
 * the receiver and nulls the context and manager.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.elnedor.common.WeakHandler;
import com.hihonor.android.instantshare.R;
import com.hihonor.print.HwPrintJob;

import java.util.concurrent.atomic.AtomicInteger;

public class PrinterNotificationManager implements WeakHandler.MessageCallback {
  private static final String TAG = "PrinterNotificationManager";

  private static final int PRINT_NOTIFICATION_COMPLETE = 0;

  private static final String NOTIFICATION_GROUP = "PrinterNotification";

  /**
   * Shared id for both the success and the failure result notifications, and the request code of
   * their PendingIntents. It stays below the job ids, which start at 10001.
   */
  private static final int PRINT_SUCCESS_NOTIFICATION_ID = 9999;

  private static final String NOTIFICATION_CHANNEL_ID = "PrinterNotificationManager";

  private static final String CHANNEL_NAME = "PrinterNotification Channel";

  private static final String NOTIFICATION_CHANNEL_DESC = "HonorShare PrinterNotification";

  /**
   * Delay in milliseconds before onMessage removes the success notification.
   */
  private static final int DELAY_MILLISECOND = 2000;

  /**
   * Job states. CANCELLED and FINISHED are terminal: every update method returns at once in either
   * of them.
   */
  private static final int STATE_QUEUEING = 1;

  private static final int STATE_PRINTING = 2;

  private static final int STATE_FINISHED = 3;

  private static final int STATE_CANCELLED = 4;

  private static final int STATE_STOPPED = 5;

  private Context context;

  private NotificationManager notificationManager;

  private PrinterCallback callback;

  /**
   * Source of job notification ids: incrementAndGet gives 10001 for the first job and 10002 for
   * the next. release cancels every id from 10000 up to the current value.
   */
  private AtomicInteger notificationIdCounter = new AtomicInteger(10000);

  /**
   * Maps a job notification id to the print job it was created for, so the cancel broadcast can
   * find the job from its session_id extra.
   */
  private SparseArray<HwPrintJob> printJobs = new SparseArray<>();

  /**
   * Per-job handle on the notification. As an inner class it reads the outer context,
   * notificationManager and handler, so it only works until release nulls them.
   */
  public class PrintJobNotification {
    private int state = STATE_QUEUEING;

    /**
     * True until the first progress or queueing update, which is built as important so it sounds
     * and vibrates; later updates stay quiet.
     */
    private boolean isFirstUpdate = true;

    /**
     * Taken from the outer counter at construction. The constructor is private, so only
     * createJobNotification makes these, and it also records the id in printJobs.
     */
    private int notificationId = notificationIdCounter.incrementAndGet();

    private PrintJobNotification() { }

    private void cancelNotification() {
      ElneDorLog.logInfo(TAG, "cancelNotification id: " + notificationId);
      if (notificationManager != null) {
        notificationManager.cancel(NOTIFICATION_GROUP, notificationId);
      }
    }

    private void addCancelAction(Notification.Builder builder, String label) {
      // The broadcast carries this notification's id as session_id, which the receiver looks up in
      // printJobs. Using the id as the request code keeps each job's PendingIntent separate.
      // FLAG_UPDATE_CURRENT refreshes the extras when the action is added again on every update.
      Intent cancelPrintIntent = new Intent("com.hihonor.elnedor.action.cancel_print");
      cancelPrintIntent.setPackage(context.getPackageName());
      cancelPrintIntent.putExtra("session_id", notificationId);
      cancelPrintIntent.putExtra("notification_id", notificationId);
      PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
          notificationId, cancelPrintIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Action cancelAction = new Notification.Action.Builder(
          R.drawable.notification_small_icon, label, cancelPendingIntent).build();
      builder.addAction(cancelAction);
    }

    /**
     * Marks the job terminal before removing its notification, so any later update call returns
     * without reposting it.
     */
    public void cancelJob() {
      state = STATE_CANCELLED;
      cancelNotification();
    }

    public void onPrintProgress(String deviceName, boolean isSend) {
      if (state == STATE_CANCELLED || state == STATE_FINISHED) {
        return;
      }
      if (notificationManager == null) {
        ElneDorLog.logError(TAG, "onPrintProgress failed, mNotificationManager is null");
        return;
      }

      state = STATE_PRINTING;
      // Only the first update of this job is built as important. After that isFirstUpdate is false
      // and the builder uses setOnlyAlertOnce.
      Notification.Builder notificationBuilder = buildNotification(true, isFirstUpdate);
      isFirstUpdate = false;
      String title;
      String content;
      String cancel;
      // isSend picks the sending text and a cancel-send label. Otherwise the printer-working text
      // with the device name and a cancel-print label are used.
      if (isSend) {
        title = context.getResources().getString(R.string.share_print_title);
        cancel = context.getResources().getString(R.string.cancel_send);
        content = context.getResources().getString(R.string.sending_to_printer);
      } else {
        title = context.getResources().getString(R.string.share_print_title);
        cancel = context.getResources().getString(R.string.cancel_print_button);
        if (deviceName == null) {
          // A null name becomes empty, so the formatted string does not show null.
          deviceName = "";
        }
        content = context.getResources().getString(R.string.print_devices_was_working, deviceName);
      }
      notificationBuilder.setContentTitle(title);
      notificationBuilder.setContentText(content);
      addCancelAction(notificationBuilder, cancel);
      Notification notification = notificationBuilder.build();
      // Posting under the same tag and id replaces this job's previous notification instead of
      // adding a new one.
      notificationManager.notify(NOTIFICATION_GROUP, notificationId, notification);
      ElneDorLog.detailLog(TAG, "onPrintProgress change notify success");
    }

    public void onQueueing() {
      if (state == STATE_CANCELLED || state == STATE_FINISHED) {
        return;
      }
      if (notificationManager == null) {
        ElneDorLog.logError(TAG, "onQueueing failed, mNotificationManager is null");
        return;
      }

      // Queueing leaves the job in a non-terminal state, so later progress, success or failure
      // calls still apply.
      state = STATE_PRINTING;
      Notification.Builder notificationBuilder = buildNotification(true, isFirstUpdate);
      isFirstUpdate = false;
      notificationBuilder.setContentTitle(context.getResources().getString(R.string.share_print_title));
      notificationBuilder.setContentText(context.getResources().getString(R.string.print_queueing));
      addCancelAction(notificationBuilder,
          context.getResources().getString(R.string.cancel_print_button));
      Notification notification = notificationBuilder.build();
      notificationManager.notify(NOTIFICATION_GROUP, notificationId, notification);
      ElneDorLog.detailLog(TAG, "onQueueing change notify success");
    }

    public void onPrintSuccess() {
      if (state == STATE_CANCELLED || state == STATE_FINISHED) {
        return;
      }
      if (notificationManager == null) {
        ElneDorLog.logError(TAG, "onPrintSuccess failed, mNotificationManager is null");
        return;
      }

      state = STATE_FINISHED;
      // The ongoing job notification is removed first. The result goes under the shared id 9999,
      // so a later job's result replaces this one.
      cancelNotification();
      String content = context.getResources().getString(R.string.print_finish_title);
      Notification.Builder notificationBuilder = buildNotification(false, false);
      notificationBuilder.setContentTitle(context.getResources().getString(R.string.share_print_title));
      notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(content));
      notificationBuilder.setContentText(content);
      Intent intent = new Intent("com.hihonor.elnedor.action.clear_print_counter");
      intent.setPackage(context.getPackageName());
      // When the user swipes the result away, the clear_print_counter broadcast reaches the
      // receiver, which only logs it.
      notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(
          context, PRINT_SUCCESS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      Notification notification = notificationBuilder.build();
      notificationManager.notify(NOTIFICATION_GROUP, PRINT_SUCCESS_NOTIFICATION_ID, notification);
      // After 2000 ms this message leads to onMessage, which cancels id 9999. A failure posted
      // before then removes the message first.
      handler.sendEmptyMessageDelayed(PRINT_NOTIFICATION_COMPLETE, DELAY_MILLISECOND);
      ElneDorLog.detailLog(TAG, "onPrintSuccess change notify success");
    }

    public void onPrintFailed(String errorMessage) {
      if (state == STATE_CANCELLED || state == STATE_FINISHED) {
        return;
      }
      if (notificationManager == null) {
        ElneDorLog.logError(TAG, "onPrintFail failed, mNotificationManager is null");
        return;
      }

      state = STATE_FINISHED;
      cancelNotification();
      // A null or empty message is replaced by the generic text that asks the user to tap for the
      // reason.
      if (errorMessage == null || errorMessage.isEmpty()) {
        errorMessage = context.getResources().getString(R.string.click_known_fail_reason);
      }
      Notification.Builder notificationBuilder = buildNotification(false, false);
      notificationBuilder.setContentTitle(context.getResources().getString(R.string.share_print_fail_title));
      notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(errorMessage));
      notificationBuilder.setContentText(errorMessage);
      Intent intent = new Intent("com.hihonor.elnedor.action.clear_print_counter");
      intent.setPackage(context.getPackageName());
      notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context,
          PRINT_SUCCESS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      Intent intent1 = new Intent("com.hihonor.instantshare.action.skip.web.reason");
      intent1.setPackage(context.getPackageName());
      // Tapping the failure sends skip.web.reason, which the receiver turns into opening the
      // print-failure FAQ. It shares request code 9999 with the delete intent, but its action
      // differs, so the two PendingIntents stay distinct.
      notificationBuilder.setContentIntent(PendingIntent.getBroadcast(context,
          PRINT_SUCCESS_NOTIFICATION_ID, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      Notification printFailNotification = notificationBuilder.build();
      // Drops a pending dismissal from an earlier success, which would otherwise cancel this
      // failure notification under the same id.
      handler.removeMessages(PRINT_NOTIFICATION_COMPLETE);
      notificationManager.notify(NOTIFICATION_GROUP, PRINT_SUCCESS_NOTIFICATION_ID, printFailNotification);
      ElneDorLog.detailLog(TAG, "onPrintFail change notify success");
    }

    public void onPrintBlocked(String reason, boolean isSend) {
      if (state == STATE_CANCELLED || state == STATE_FINISHED) {
        return;
      }
      if (notificationManager == null) {
        ElneDorLog.logError(TAG, "onPrintBlock failed, mNotificationManager is null");
        return;
      }

      state = STATE_STOPPED;
      // A blocked update is always built as important, so unlike progress updates each one sounds
      // and vibrates again. It stays ongoing with a cancel action.
      Notification.Builder notificationBuilder = buildNotification(true, true);
      isFirstUpdate = false;
      notificationBuilder.setContentTitle(context.getResources().getString(R.string.print_stopped));
      notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(reason));
      notificationBuilder.setContentText(reason);
      addCancelAction(notificationBuilder, isSend
          ? context.getResources().getString(R.string.cancel_send)
          : context.getResources().getString(R.string.cancel_print_button));
      Notification notification = notificationBuilder.build();
      notificationManager.notify(NOTIFICATION_GROUP, notificationId, notification);
      ElneDorLog.detailLog(TAG, "onPrintBlock change notify success");
    }
  }

  public interface PrinterCallback {

    /**
     * 通知点击了取消的回调
     *
     * @param job HwPrintJob
     */
    void onJobCancelled(HwPrintJob job);
  }

  private BroadcastReceiver printActionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (context == null) {
        ElneDorLog.logError(TAG, "mPrintActionReceiver onReceive, context is null");
        return;
      }
      if (intent == null) {
        ElneDorLog.logError(TAG, "mPrintActionReceiver onReceive, intent is null");
        return;
      }

      String action = intent.getAction();
      ElneDorLog.detailLog(TAG, "receive broadcast ");
      if (action == null) {
        return;
      }
      switch (action) {
        case "com.hihonor.elnedor.action.cancel_print":
          // Integer.MIN_VALUE marks a missing extra; real ids are 10001 or above.
          int sessionId = IntentUtils.getIntExtra(intent, "session_id", Integer.MIN_VALUE);
          ElneDorLog.logInfo(TAG, "sessionId = " + sessionId);
          if (sessionId == Integer.MIN_VALUE) {
            ElneDorLog.logWarn(TAG, "no session id in broadcast!");
            break;
          }
          // SparseArray.get returns null for an id it does not hold, and the value found is passed
          // to the callback unchanged.
          HwPrintJob job = printJobs.get(sessionId);
          callback.onJobCancelled(job);
          break;
        case "com.hihonor.elnedor.action.clear_print_counter":
          ElneDorLog.logInfo(TAG, "notification cleared!");
          break;
        case "com.hihonor.instantshare.action.skip.web.reason":
          HwPrintUtils.skipToFaq(context, context.getResources().getString(R.string.url_file_of_print_failed));
          DataReport.reportCustomEvent(96);
          break;
        default:
          break;
      }
    }
  };

  /**
   * Each null check returns early, leaving no channel and no registered receiver; any fields not
   * yet assigned stay null.
   */
  public PrinterNotificationManager(Context context, PrinterCallback callback) {
    if (context == null) {
      ElneDorLog.logError(TAG, "PrinterNotificationManager construction, context is null");
      return;
    }

    if (callback == null) {
      ElneDorLog.logError(TAG, "PrinterNotificationManager construction, callback is null");
      return;
    }

    this.context = context;
    this.callback = callback;
    notificationManager = context.getSystemService(NotificationManager.class);
    if (notificationManager == null) {
      ElneDorLog.logError(TAG, "PrinterNotificationManager construction, mNotificationManager is null");
      return;
    }
    // Every notification built here goes to this high-importance channel.
    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESC);
    notificationManager.createNotificationChannel(notificationChannel);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.hihonor.elnedor.action.cancel_print");
    intentFilter.addAction("com.hihonor.elnedor.action.clear_print_counter");
    intentFilter.addAction("com.hihonor.instantshare.action.skip.web.reason");
    // The receiver is registered as not exported and with a sender permission. The PendingIntents
    // above set this package on their intents.
    context.registerReceiver(printActionReceiver, intentFilter,
        "com.hihonor.android.instantshare.permission.BROADCAST_NOTIFICATION", null,
        Context.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Common base for every notification. Ongoing ones cannot be swiped and do not auto-cancel,
   * while finished ones auto-cancel on tap. Important ones use the default sound and vibration;
   * the others alert only once per id.
   */
  private Notification.Builder buildNotification(boolean isOnGoing, boolean isImportant) {
    ElneDorLog.logInfo(TAG, "build notification,isImportant: " + isImportant);
    Notification.Builder notificationBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
    notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
    notificationBuilder.setSmallIcon(ShareUiUtils.drawableToIcon(context,
        R.drawable.notification_small_icon));
    notificationBuilder.setColor(context.getResources().getColor(
        R.color.user_icon_progress, context.getTheme()));
    notificationBuilder.setOngoing(isOnGoing);
    notificationBuilder.setAutoCancel(!isOnGoing);
    if (isImportant) {
      ElneDorLog.detailLog(TAG, "now is important!");
      notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    } else {
      notificationBuilder.setOnlyAlertOnce(true);
    }
    return notificationBuilder;
  }

  @Override
  public void onMessage(Message msg) {
    ElneDorLog.logError(TAG, "dismiss notification");
    if (notificationManager != null) {
      notificationManager.cancel(NOTIFICATION_GROUP, PRINT_SUCCESS_NOTIFICATION_ID);
    }
  }

  private Handler handler = new WeakHandler(this);

  /**
   * Call once per print job before any update. The new id becomes both the notification id and the
   * cancel action's session id.
   */
  public PrintJobNotification createJobNotification(HwPrintJob printJob) {
    PrintJobNotification job = new PrintJobNotification();
    printJobs.put(job.notificationId, printJob);
    ElneDorLog.detailLog(TAG, "notification id = ", job.notificationId);
    return job;
  }

  /**
   * Call this last and only once; afterwards context and notificationManager are null.
   */
  public void release() {
    context.unregisterReceiver(printActionReceiver);
    if (notificationManager != null) {
      notificationManager.cancel(NOTIFICATION_GROUP, PRINT_SUCCESS_NOTIFICATION_ID);
      // Cancels every job id handed out so far: with three jobs the counter is 10003, and ids
      // 10000 to 10003 are cancelled.
      for (int i = 10000; i <= notificationIdCounter.get(); i++) {
        notificationManager.cancel(NOTIFICATION_GROUP, i);
      }
    }
    // Drops a pending success dismissal so it does not run after release.
    handler.removeCallbacksAndMessages(null);
    notificationManager = null;
    context = null;
  }
}
