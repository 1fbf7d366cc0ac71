/*
 * Handles NFC touch events for the doll and printer business types. It checks the bundle and the
 * target app, shows a share animation through OneTouchInstance, and starts the target once the
 * animation's visual drop finishes. onNfcTouchEvent routes by privateBizId either to
 * handleDollTouch, which prepares an activity Intent, or to handlePrintTouch, which keeps the
 * bundle for a callback. AnimationListener callbacks and the timeout are turned into ShareHandler
 * messages that start the target, time the task out or close it when the animation ends. Results
 * go through notifyTaskFinish as JSON to TalroRelTaskService's handler and to TouchRecordHelper.
 */
package onetouch.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import animation.AnimationCallback;
import app.card.OneTouchCapsuleManager;
import state.CapsuleStatus;
import app.log.OneTouchLog;
import app.log.TalroRelThread;
import app.log.OtShareUtils;
import app.onetouch2.OneTouchInstance;
import record.TouchRecordHelper;
import app.res3.StringRes;

import com.hihonor.android.talrorel.TalroRelTaskService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务处理类
 *
 */
public class TalroRelManager implements TouchCallback {

    /**
     * Runs one touch task at a time. A task counts as started only after its animation is shown.
     * hasTask is cleared when the target starts, the 6 s animation timeout fires or the animation
     * finishes. Touch events, app status, the visual-drop callback, target start, timeout and
     * animation finish synchronize on LOCK.
     */
    private static final String TAG = "NfcTagShareManager";

    /**
     * MSG_HIDE_ANIMATION works as the animation timeout: if it fires, handleTaskTimeout fails the
     * task, and onVisualDropFinished removes it to claim the task for starting.
     */
    private static final int MSG_HIDE_ANIMATION = 1;
    private static final int MSG_START_TARGET = 2;
    private static final int MSG_SHOW_NO_FILE_NOTIFY = 3;
    private static final int MSG_EVENT_FINISH = 4;

    // 动画超时时长
    private static final int ANIMATION_TIMEOUT = 6000;

    // 拉起目标页面前的延时
    private static final long DELAYED = 500L;

    private static final String SMART_PKG_NAME = "com.hihonor.hnsmartwarehub";
    private static final String SMART_MAIN_CLASS_NAME = "com.hihonor.hnsmartwarehub.view.MainActivity";
    private static final String SMART_CLASS_NAME = "com.hihonor.hnsmartwarehub.view.QueryDataActivity";
    /**
     * App id "01" is the only key in componentByApp and the only app id accepted for printer
     * touches.
     */
    private static final String SMART_APP_ID = "01";

    private static final String DOLL = "doll";
    private static final String PRINT = "printer";
    private static final String CHANGCHENG = "changcheng";

    private static final String APP = "app";
    private static final String BIZ = "biz";
    private static final String APP_DATA = "APP_DATA";
    private static final String CALL_FROM = "callFrom";
    private static final String ONE_TOUCH_SHARE_CALL_VALUE = "talroRel";
    private static final String PRIVATE_BIZ_ID = "privateBizId";
    private static final String KIT_BIZ_ID = "kitBizId";
    private static final String TOUCH_ID = "touchId";
    private static final String STATE = "state";
    private static final String ERR_CODE = "errCode";
    private static final String REMOTE_DEV_TYPE = "remoteDevType";
    private static final String EXTRA_STR = "extraStr";

    /**
     * Bit mask tested against kitBizId: 5 & 4 = 4 supports printing, while 3 & 4 = 0 makes the
     * touch unsupported.
     */
    private static final int KITBIZ_PRINT = 4;

    // 任务状态
    private static final int TASK_STATE_FAILED = 1;
    private static final int TASK_STATE_START_TARGET = 2;
    private static final int TASK_STATE_WAITING = 3;

    // 触碰处理结果
    private static final int RESULT_START_ACTIVITY = 1;
    /**
     * RESULT_START_ACTIVITY starts the target 500 ms after the visual drop, RESULT_START_CALLBACK
     * starts it with no delay, and RESULT_UNSUPPORTED starts nothing and shows a no-file notice
     * when the animation ends.
     */
    private static final int RESULT_START_CALLBACK = 2;
    private static final int RESULT_UNSUPPORTED = 3;

    // 错误码
    private static final int CONFLICT_ERROR = -1000000;
    private static final int WAITING_ERROR = -1000001;
    private static final int APP_BUSINESS_ERROR = -2000000;
    private static final int TRIGGER_ERROR = -2000001;
    private static final int APP_ERROR = -2000002;
    private static final int DEFAULT_ERROR = -2000003;
    private static final int EVENT_FINISH_ERROR = -2000004;

    // 动画类型
    private static final int CIRCLE_E_HM_ONETOUCH = 1001;
    private static final int CIRCLE_E_HM_ONETOUCH_SHARE_DOLL = 1002;
    private static final int CIRCLE_E_HM_ONETOUCH_SHARE_CHANGCHENG = 1003;
    private static final int CIRCLE_E_HM_ONETOUCH_SHARE_PRINT = 1004;

    /**
     * Static, so it is shared by every instance together with the static hasTask flag.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final Handler handler;
    private String touchType;
    private int touchId;
    /**
     * Set by the last successful startAnimation; read by onVisualDropFinished to choose the start
     * delay and by handleAnimationFinish to choose the result.
     */
    private int resultState;
    /**
     * Consumed by startTargetActivity or startTargetService; cleared after a successful start, on
     * timeout and when the animation ends with the task still open.
     */
    private Intent targetIntent;
    /**
     * Volatile, so that hasTask() can read it without taking LOCK.
     */
    private static volatile boolean hasTask = false;
    private static volatile TalroRelManager instance = null;
    /**
     * Set by handlePrintTouch; startTargetByCallback turns its app and biz values into the
     * callback's extraStr.
     */
    private Bundle pendingBundle;// 打印业务回调时使用
    // key: app, value: componentName
    private final Map<String, ComponentName> componentByApp = new HashMap<>();
    // 监听动画结束回调
    private AnimationListener animationListener;
    private final Map<String, String> bizByApp = new HashMap<>();

    /**
     * Uses TalroRelThread's looper when one exists, and otherwise starts a dedicated HandlerThread
     * named FileShareManager, so ShareHandler messages run on a looper thread and not on the
     * caller's thread.
     */
    public TalroRelManager(Context context) {
        this.context = context;
        componentByApp.put(
            SMART_APP_ID,
            new ComponentName(
                SMART_PKG_NAME,
                SMART_MAIN_CLASS_NAME));

        if (TalroRelThread.getThreadLooper() != null) {
            handler = new ShareHandler(TalroRelThread.getThreadLooper());
        } else {
            HandlerThread fileCastHandlerThread = new HandlerThread("FileShareManager");
            fileCastHandlerThread.start();
            handler = new ShareHandler(fileCastHandlerThread.getLooper());
        }
    }

    private void showToast() {
        Toast.makeText(context, StringRes.one_touch_unsupported_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the local-business-conflict capsule with the conflict sender name; it does nothing
     * when context is null.
     */
    private void notifyConflict() {
        if (context != null) {
            OneTouchCapsuleManager.getInstance().setSenderName(context.getString(StringRes.local_biz_conflict_sender));
            OneTouchCapsuleManager.getInstance().showNotification(context, CapsuleStatus.LOCAL_BIZ_CONFLICT);
        }
    }

    /**
     * Posts to the main looper, so the toast can be shown whatever thread the touch callback runs
     * on.
     */
    private void showToastOnMain() {
        new Handler(Looper.getMainLooper()).post(() -> showToast());
    }

    /**
     * Acts only for components of SMART_PKG_NAME. It opens the query activity in a fresh task with
     * the biz data while the animation runs. Failures are only logged: the task stays started, and
     * targetIntent still holds the main activity to launch later.
     */
    private void pullSmartWareHub(ComponentName componentName, String biz) {
        if (componentName == null || !SMART_PKG_NAME.equals(componentName.getPackageName())) {
            return;
        }
        if (context == null) {
            OneTouchLog.error(TAG, "pullSmartWareHubAppBeforeAnimation, mContext null");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(SMART_PKG_NAME, SMART_CLASS_NAME);
            intent.putExtra(APP_DATA, biz);
            intent.putExtra(CALL_FROM, ONE_TOUCH_SHARE_CALL_VALUE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            OneTouchLog.info(TAG, "pullSmartWareHubAppBeforeAnimation");
            context.startActivity(intent);
        } catch (Exception e) {
            OneTouchLog.error(TAG, "pullSmartWareHubAppBeforeAnimation, Exception");
        }
    }

    /**
     * When showOtherAnimationActivity returns 0 the task fails with CONFLICT_ERROR, and the
     * conflict notice appears only if the current share state differs from the requested animation
     * type. On success it records resultStatus, drops any stale start or timeout messages and arms
     * the 6 s timeout.
     */
    private boolean startAnimation(int touchId, int resultStatus, String touchType, String appId) {
        if (animationListener == null) {
            animationListener = new AnimationListener();
        }
        // 根据业务类型选择动画类型
        int animationState = resolveTouchType(touchType, appId);

        if (OneTouchInstance.getInstance()
            .showOtherAnimationActivity(context,
                animationListener, resultStatus, animationState) == 0) {
            if (OneTouchInstance.getInstance().getShareState() != animationState) {
                notifyConflict();
            }
            notifyTaskFinish(touchId, TASK_STATE_FAILED, CONFLICT_ERROR);
            return false;
        }
        this.resultState = resultStatus;
        handler.removeMessages(MSG_START_TARGET);
        handler.removeMessages(MSG_HIDE_ANIMATION);
        handler.sendEmptyMessageDelayed(MSG_HIDE_ANIMATION, ANIMATION_TIMEOUT);
        return true;
    }

    // 根据业务类型选择动画类型
    private int resolveTouchType(String touchType, String appId) {
        switch (touchType) {
            case DOLL:
                if (SMART_APP_ID.equals(appId)) {
                    return CIRCLE_E_HM_ONETOUCH_SHARE_DOLL;
                }
                return CIRCLE_E_HM_ONETOUCH;
            case PRINT:
                return CIRCLE_E_HM_ONETOUCH_SHARE_PRINT;
            case CHANGCHENG:
                return CIRCLE_E_HM_ONETOUCH_SHARE_CHANGCHENG;
            default:
                return CIRCLE_E_HM_ONETOUCH;
        }
    }

    /**
     * getInstance
     *
     * @param context 上下文参数
     * @return TalroRelManager
     */
    public static TalroRelManager getInstance(Context context) {
        // Double-checked locking on the volatile field; the context passed by the first caller is
        // the one kept.
        if (instance == null) {
            synchronized (TalroRelManager.class) {
                if (instance == null) {
                    instance = new TalroRelManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * On success it clears targetIntent and reports TASK_STATE_START_TARGET; a SecurityException
     * or ActivityNotFoundException reports DEFAULT_ERROR instead. With a null context or intent it
     * only logs and reports nothing.
     */
    private void startTargetActivity() {
        if (context == null || targetIntent == null) {
            OneTouchLog.error(TAG, "startTargetActivity, mContext or intent null");
            return;
        }
        OneTouchLog.info(TAG, "startTargetActivity");
        try {
            context.startActivity(targetIntent);
            OneTouchInstance.getInstance().onCommandToUi(100203, 0, null);
            targetIntent = null;
            notifyTaskFinish(touchId, TASK_STATE_START_TARGET, 0);
            return;
        } catch (SecurityException e) {
            OneTouchLog.error(TAG, "startTargetActivity SecurityException");
        } catch (ActivityNotFoundException e) {
            OneTouchLog.error(TAG, "startTargetActivity ActivityNotFoundException");
        }
        notifyTaskFinish(touchId, TASK_STATE_FAILED, DEFAULT_ERROR);
    }

    /**
     * Builds an extraStr such as {"app":"01","APP_DATA":<biz>} from pendingBundle, or an empty
     * string when no bundle is held or the JSON fails. It sends this as a waiting-send callback
     * and then reports the task as started.
     */
    private void startTargetByCallback() {
        String biz = "";
        try {
            if (pendingBundle != null) {
                JSONObject bizObject = new JSONObject();
                bizObject.put(APP, pendingBundle.getString(APP));
                bizObject.put(APP_DATA, pendingBundle.getString(BIZ));
                biz = bizObject.toString();
            }
        } catch (JSONException e) {
            OneTouchLog.error(TAG, "startTargetByCallbackTouchEvent, mBundle is null");
        }
        OneTouchLog.info(TAG, "startTargetByCallbackTouchEvent, extraStr:" + biz);
        callbackWaitingSend(touchId, 3, biz);
        notifyTaskFinish(touchId, TASK_STATE_START_TARGET, 0);
    }

    /**
     * Same flow as startTargetActivity but through startService, and any exception counts as a
     * DEFAULT_ERROR failure.
     */
    private void startTargetService() {
        if (context == null || targetIntent == null) {
            OneTouchLog.error(TAG, "startTargetService, mContext or intent null");
            return;
        }
        OneTouchLog.info(TAG, "startTargetService");
        try {
            context.startService(targetIntent);
            OneTouchInstance.getInstance().onCommandToUi(100203, 0, null);
            targetIntent = null;
            notifyTaskFinish(touchId, TASK_STATE_START_TARGET, 0);
            return;
        } catch (SecurityException e) {
            OneTouchLog.error(TAG, "startTargetService SecurityException");
        } catch (Exception e) {
            OneTouchLog.error(TAG, "startTargetService Exception");
        }
        notifyTaskFinish(touchId, TASK_STATE_FAILED, DEFAULT_ERROR);
    }
    /**
     * Sends touchId, state and errCode as JSON only when the task service handler exists; the
     * touch record is updated in either case.
     */
    private void notifyTaskFinish(int touchId, int state, int codeNum) {
        Handler taskHandler = TalroRelTaskService.getHandler();
        if (taskHandler != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(TOUCH_ID, touchId);
                jsonObject.put(STATE, state);
                jsonObject.put(ERR_CODE, codeNum);
                Message message = taskHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_TASK_RESULT.getMsgCode(),
                        jsonObject.toString());
                taskHandler.sendMessage(message);
            } catch (JSONException e) {
                OneTouchLog.error(TAG, "notifyShareTaskFinish: JSONException");
            }
        }
        TouchRecordHelper.getInstance(context).onTouchTaskFinish(touchId);
    }

    /**
     * Nothing is sent when the task service has no handler; unlike notifyTaskFinish, no touch
     * record is updated here.
     */
    private void callbackWaitingSend(int touchId, int type, String extraStr) {
        Handler taskHandler = TalroRelTaskService.getHandler();
        if (taskHandler != null) {
            try {
                OneTouchLog.debug(TAG, "callbackTouchEvent");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(TOUCH_ID, touchId);
                jsonObject.put(REMOTE_DEV_TYPE, type);
                jsonObject.put(EXTRA_STR, extraStr);
                Message message = taskHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_WAITING_SEND.getMsgCode(),
                        jsonObject.toString());
                taskHandler.sendMessage(message);
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackWaitingSend: JSONException");
            }
        }
    }

    /**
     * Unknown app ids fail with TRIGGER_ERROR and a package that is not installed fails with
     * APP_ERROR, both with a toast. hasTask, touchType, targetIntent and touchId are set only
     * after startAnimation succeeds, so a refused animation changes none of them.
     */
    private void handleDollTouch(int touchId, Bundle bundle) {
        String appId = bundle.getString(APP);
        ComponentName componentName = componentByApp.get(appId);
        if (componentName == null) {
            OneTouchLog.error(TAG, "handleDollTouchEvent, unknown pkgName");
            showToastOnMain();
            notifyTaskFinish(touchId, TASK_STATE_FAILED, TRIGGER_ERROR);
            return;
        }
        /* 异常处理：如果目标应用未安装 */
        if (!OtShareUtils.checkAppInstalled(context, componentName.getPackageName())) {
            OneTouchLog.error(TAG,
                    "handleDollTouchEvent, " + componentName.getPackageName() + " not install, return");
            showToastOnMain();
            notifyTaskFinish(touchId, TASK_STATE_FAILED, APP_ERROR);
            return;
        }
        if (!startAnimation(touchId, RESULT_START_ACTIVITY, DOLL, appId)) {
            OneTouchLog.warn(TAG, "handleDollTouchEvent, IS_ANIMATION_SHOWING, return");
            return;
        }
        hasTask = true;
        touchType = DOLL;
        String biz = bundle.getString(BIZ);
        OneTouchLog.info(TAG, "handleDollTouchEvent, " + componentName + " bizValue:" + biz);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.putExtra(APP_DATA, biz);
        intent.putExtra(CALL_FROM, ONE_TOUCH_SHARE_CALL_VALUE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is only stored here; startTargetActivity launches it once the visual drop
        // finishes.
        targetIntent = intent;
        this.touchId = touchId;
        // Called after targetIntent is stored, so the query activity opens during the animation
        // and the main activity follows later.
        pullSmartWareHub(componentName, biz);
    }
    /**
     * Only app id "01" is accepted. kitBizId comes from the device JSON with 0 as default and must
     * carry the KITBIZ_PRINT bit; otherwise the animation still runs, but with RESULT_UNSUPPORTED.
     * Example: kitBizId 6 gives 6 & 4 = 4 and a callback start, while 0 gives an unsupported
     * touch.
     */
    private void handlePrintTouch(int touchId, JSONObject biz, Bundle bundle) {
        String appId = bundle.getString(APP);
        if (!SMART_APP_ID.equals(appId)) {
            OneTouchLog.error(TAG, "handlePrintTouchEvent, unknown appId " + appId);
            showToastOnMain();
            notifyTaskFinish(touchId, TASK_STATE_FAILED, TRIGGER_ERROR);
            return;
        }
        int kitBizId = biz.optInt(KIT_BIZ_ID, 0);
        OneTouchLog.info(TAG, "handlePrintTouchEvent, kitBiz: " + kitBizId);
        int resultState = RESULT_START_CALLBACK;
        /* 异常处理：碰的不是打印业务 */
        if ((kitBizId & KITBIZ_PRINT) == 0) {
            OneTouchLog.error(TAG, "handlePrintTouchEvent, unknown kitBizId " + kitBizId);
            resultState = RESULT_UNSUPPORTED;
        }
        if (!startAnimation(touchId, resultState, PRINT, appId)) {
            OneTouchLog.info(TAG, "handlePrintTouchEvent, IS_ANIMATION_SHOWING, return");
            return;
        }
        hasTask = true;
        touchType = PRINT;
        this.touchId = touchId;
        // The bundle is kept until startTargetByCallback builds the callback payload.
        pendingBundle = bundle;
    }
    public static boolean hasTask() {
        return hasTask;
    }

    /**
     * onAppStatus
     *
     * @param resultState codeNum state 结果
     * @param pkgName 扩展参数
     */
    @Override
    public void onAppStatus(int resultState, String pkgName) {
        // Only statuses -2 and -1 fail the task, reported against the stored touchId; other
        // statuses are ignored. pkgName is parsed only when it equals "-1", so the error code is
        // -1 - 1400000 = -1400001 for "-1" and 0 - 1400000 = -1400000 for anything else. Status -1
        // also shows a capsule: the no-file one for "-1", otherwise the sender-share-fail one.
        OneTouchLog.info(TAG, "onAppStatus: status=" + resultState + ", extParam:" + pkgName);
        synchronized (LOCK) {
            int extParamInt = 0;
            switch (resultState) {
                case -2:
                    if ("-1".equals(pkgName)) {
                        try {
                            extParamInt = Integer.parseInt(pkgName);
                        } catch (NumberFormatException | NullPointerException e) {
                            OneTouchLog.error(TAG, "onAppStatus: extParam parseInt err");
                        }
                    }
                    notifyTaskFinish(touchId, TASK_STATE_FAILED, extParamInt - 1400000);
                    break;
                case -1:
                    CapsuleStatus capsuleStatus = CapsuleStatus.SENDER_SHARE_FAIL;
                    if ("-1".equals(pkgName)) {
                        capsuleStatus = CapsuleStatus.ONE_TOUCH_NO_FILE;
                        try {
                            extParamInt = Integer.parseInt(pkgName);
                        } catch (NumberFormatException | NullPointerException e) {
                            OneTouchLog.error(TAG, "onAppStatus: extParam parseInt err");
                        }
                    }
                    notifyTaskFinish(touchId, TASK_STATE_FAILED, extParamInt - 1400000);
                    OneTouchCapsuleManager.getInstance().showNotification(context, capsuleStatus);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * onNfcTouchEvent
     *
     * @param touchId 触碰id
     * @param devType 设备类型
     * @param isSource 是否是碰一碰发送端
     * @param deviceObject 设备json
     * @param bundle 其他参数
     */
    @Override
    public void onNfcTouchEvent(
            int touchId,
            int devType,
            boolean isSource,
            JSONObject deviceObject,
            Bundle bundle) {
        // A null bundle fails before the lock is taken. Under LOCK, a running task rejects the new
        // touch with CONFLICT_ERROR and shows the conflict notice only when the new privateBizId
        // differs from the running touchType: a second doll touch during a doll task fails
        // silently, while a printer touch during it also shows the notice.
        if (bundle == null) {
            notifyTaskFinish(touchId, TASK_STATE_FAILED,
                    APP_BUSINESS_ERROR);
            showToastOnMain();
            return;
        }
        synchronized (LOCK) {
            String bizStatus = deviceObject.optString(PRIVATE_BIZ_ID);
            if (hasTask) {
                OneTouchLog.error(TAG, "onNfcTouchEvent, mHasTask now, return");
                if (touchType != null && !touchType.equals(bizStatus)) {
                    notifyConflict();
                }
                notifyTaskFinish(touchId, TASK_STATE_FAILED, CONFLICT_ERROR);
                return;
            }
            // Any other privateBizId, including a missing one for which optString returns an empty
            // string, gets a toast and APP_BUSINESS_ERROR.
            switch (bizStatus) {
                case DOLL:
                    handleDollTouch(touchId, bundle);
                    break;
                case PRINT:
                    handlePrintTouch(touchId, deviceObject, bundle);
                    break;
                default:
                    showToastOnMain();
                    notifyTaskFinish(touchId, TASK_STATE_FAILED,
                            APP_BUSINESS_ERROR);
            }
        }
    }

    private class AnimationListener implements AnimationCallback {
        @Override
        public void onProgress(int event) {
        }

        /**
         * The pending MSG_HIDE_ANIMATION works as a token. Only if the 6 s timeout has not fired
         * is it removed and the start scheduled: 500 ms later for activities, at once for print
         * callbacks. RESULT_UNSUPPORTED schedules nothing and leaves handleAnimationFinish to
         * close the task. Checking and removing under LOCK stops the timeout and the start from
         * both happening.
         */
        @Override
        public void onVisualDropFinished() {
            synchronized (LOCK) {
                boolean hideAnimation = handler.hasMessages(MSG_HIDE_ANIMATION);
                OneTouchLog.info(TAG, "onVisualDropFinished, mHasTask:" + hasTask + " " + hideAnimation);
                if (hideAnimation) {
                    handler.removeMessages(MSG_HIDE_ANIMATION);
                    switch (resultState) {
                        case RESULT_START_ACTIVITY:
                            handler.sendEmptyMessageDelayed(MSG_START_TARGET, DELAYED);
                            break;
                        case RESULT_START_CALLBACK:
                            handler.sendEmptyMessageDelayed(MSG_START_TARGET, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Rejection and animation end both post MSG_EVENT_FINISH, so either one closes the task on
         * the handler thread.
         */
        @Override
        public void onReject() {
            OneTouchLog.info(TAG, "onReject, mHasTask:" + hasTask);
            handler.sendEmptyMessage(MSG_EVENT_FINISH);
        }
        @Override
        public void onAnimationEnd(boolean isRectify) {
            OneTouchLog.info(TAG, "onAnimationEnd, mHasTask:" + hasTask);
            handler.sendEmptyMessage(MSG_EVENT_FINISH);
        }
    }
    private class ShareHandler extends Handler {

        ShareHandler(Looper looper) {
            super(looper);
        }
        /**
         * Clears hasTask before starting, so a new touch is accepted from this point on even if
         * the start then fails; touchType chooses an activity, callback or service start.
         */
        private void handleStartTarget() {
            synchronized (LOCK) {
                hasTask = false;
                switch (touchType) {
                    case DOLL:
                        startTargetActivity();
                        break;
                    case PRINT:
                        startTargetByCallback();
                        break;
                    case CHANGCHENG:
                        startTargetService();
                        break;
                    default:
                        break;
                }
            }
        }
        /**
         * Runs when MSG_HIDE_ANIMATION was not removed within 6 s: the task fails with
         * EVENT_FINISH_ERROR and the prepared intent is dropped.
         */
        private void handleTaskTimeout() {
            synchronized (LOCK) {
                hasTask = false;
                targetIntent = null;
                notifyTaskFinish(touchId, TASK_STATE_FAILED,
                        EVENT_FINISH_ERROR);
            }
        }
        /**
         * Does nothing when hasTask is already false, that is, after the target has started or the
         * task has timed out. Otherwise the animation ended before a start: pending messages are
         * removed and the task is reported as waiting with code 0. For RESULT_UNSUPPORTED it fails
         * with WAITING_ERROR after queueing the no-file notice, which carries the print tip text
         * for printer touches.
         */
        private void handleAnimationFinish() {
            OneTouchLog.info(TAG, "handleAnimationFinish, mHasTask:" + hasTask);
            synchronized (LOCK) {
            if (hasTask) {
                handler.removeMessages(MSG_HIDE_ANIMATION);
                handler.removeMessages(MSG_START_TARGET);
                targetIntent = null;
                hasTask = false;
                if (resultState == RESULT_UNSUPPORTED) {
                    if (PRINT.equals(touchType)
                            && context != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BIZ, context.getString(StringRes.print_no_file_tip));
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_NO_FILE_NOTIFY, bundle));
                    } else {
                        handler.sendEmptyMessage(MSG_SHOW_NO_FILE_NOTIFY);
                    }
                    notifyTaskFinish(touchId, TASK_STATE_FAILED,
                            WAITING_ERROR);
                } else {
                    notifyTaskFinish(touchId, TASK_STATE_WAITING, 0);
                }
            }
            }
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OneTouchLog.info(TAG, "ShareHandler: what = " + msg.what);
            switch (msg.what) {
                case MSG_START_TARGET:
                    handleStartTarget();
                    break;
                case MSG_HIDE_ANIMATION:
                    handleTaskTimeout();
                    break;
                case MSG_SHOW_NO_FILE_NOTIFY:
                    // A Bundle obj supplies the tip text; without one, null is passed to
                    // showCapsuleNotify.
                    Bundle bundle = null;
                    if (msg.obj instanceof Bundle) {
                        bundle = (Bundle) msg.obj;
                    }
                    OneTouchCapsuleManager.getInstance().showCapsuleNotify(context, CapsuleStatus.ONE_TOUCH_NO_FILE,
                                bundle);
                    break;
                case MSG_EVENT_FINISH:
                    handleAnimationFinish();
                    break;
                default:
                    break;
            }
        }
    }
}
