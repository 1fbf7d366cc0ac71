/*
 * Drives a full-screen recognition effect. The constructor takes a screenshot, hands the bitmap to
 * a OneTouchView surface added to the container, and waits for that surface to be created. Surface
 * creation posts a message to the handler, which sets a blend mode on the surface by reflection
 * and asks the audio manager to play a ring. When the sound reports that it has played, the
 * identify animation and a haptic pattern start and showing becomes true. Subclasses start
 * one-shot timers that can end the effect through listener.onVisualTimeOut, and the showing flag
 * is shared between those timer threads and the other callers.
 */
package app.onetouch2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.hihonor.android.screenrecorder.activities.SurfaceControlEx;

import app.callback.SoundPlayCallback;
import app.callback.VisualEventListener;
import app.log.OneTouchLog;
import app.onetouch.OneTouchView;
import app.onetouch.SurfaceCreatedListener;
import state.TriggerType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base class for visual Manager
 *
 */
public class BaseVisualManager implements SoundPlayCallback {
    private static final String TAG = "BaseVisualManager";

    /**
     * The surface-created listener in the constructor sends this code; BaseVisualHandler turns the
     * remaining codes into listener callbacks.
     */
    private static final int MSG_BASE_VISUAL_HANDLER_SURFACE_CREATED = 6001;

    private static final int MSG_BASE_VISUAL_HANDLER_VISUAL_RISE_TO_TOP = 6003;

    private static final int MSG_BASE_VISUAL_HANDLER_VISUAL_RISE_START = 6004;

    private static final int MSG_BASE_VISUAL_HANDLER_VISUAL_DROP_START = 6005;

    private static final int MSG_BASE_VISUAL_HANDLER_VISUAL_DROP_FINISHED = 6006;

    private static final int MSG_BASE_VISUAL_HANDLER_VISUAL_DROP_TO_HALF = 6007;

    private static final int MSG_BASE_VISUAL_HANDLER_VISUAL_RISE_TO_HALF = 6008;

    /**
     * Default for minAnimationTimeout. Both the wait-connecting timer and isNoMinTimeRunning
     * measure against it, so by default they use 2750 ms after construction.
     */
    private static final int MIN_ANIMATION_TIMEOUT = 2750;

    /**
     * Default delay for the max-duration timer; a negative value passed to setMaxAnimationTimeout
     * keeps that timer from starting.
     */
    private static final int MAX_ANIMATION_TIMEOUT = 15000;

    /**
     * Volatile because the timeout tasks read and clear it on their executor threads, while
     * onSoundPlayed and cancel write it from the callers' threads.
     */
    protected volatile boolean showing = false;

    private int minAnimationTimeout = MIN_ANIMATION_TIMEOUT;

    private int maxAnimationTimeout = MAX_ANIMATION_TIMEOUT;

    /**
     * Set once in the constructor. The elapsed-time checks measure from this moment, not from the
     * start of any animation.
     */
    private long startTime = 0;

    protected VisualEventListener listener;

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that constructs this object; surface-created handling therefore
     * runs on that thread.
     */
    protected Handler handler = new BaseVisualHandler();

    private ViewGroup container;

    private WindowManager windowManager;

    protected OneTouchAudioManager audioManager;

    private Context context;

    private OneTouchView effectView;

    private HapticEffectPlayer vibrator;

    /**
     * The empty-touch and wait-connecting timers end the effect only when this is true; the
     * max-duration timer ignores it.
     */
    private boolean needToExit = false;

    /**
     * Stays -1 when the constructor returns early because of a null argument.
     */
    protected int type = -1;

    /**
     * Constructor method of base visual manager
     *
     * @param context Context
     * @param type Entry event type
     * @param container View Container
     * @param windowManager Window state manager
     * @param audioManager Media/music manager
     * @param vibrator Vibrator
     */
    public BaseVisualManager(Context context, int type, ViewGroup container, WindowManager windowManager,
                             OneTouchAudioManager audioManager, HapticEffectPlayer vibrator) {
        // Returning here leaves the audio callback unregistered and effectView null, so later
        // calls skip all their view work.
        if (context == null || container == null || windowManager == null) {
            OneTouchLog.warn(TAG, "prams is null return");
            return;
        }
        OneTouchLog.info(TAG, "OneTouch visual manager create");
        this.context = context;
        this.type = type;
        startTime = System.currentTimeMillis();
        this.container = container;
        this.windowManager = windowManager;
        this.audioManager = audioManager;
        if (audioManager != null) {
            // Registers this object so that the audio manager's sound-played notification reaches
            // onSoundPlayed and starts the identify animation.
            audioManager.setCallback(this);
        }
        this.vibrator = vibrator;
        // The screenshot is taken before effectView is added to the container, so the captured
        // bitmap does not contain the effect itself.
        Bitmap bitmap = captureScreenshot();
        if (bitmap == null) {
            OneTouchLog.warn(TAG, "screenshot bitmap is null return");
            return;
        }
        effectView = new OneTouchView(this.context);
        effectView.setScreenshot(bitmap);
        effectView.start();
        // Places the effect surface above the window so it draws over the container's other
        // content.
        effectView.setZOrderOnTop(true);
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
            this.container.addView(effectView);
        }
        // The callback only posts a message, so the blend mode and the ring start run on the
        // handler's thread, not inside the surface callback.
        effectView.setSurfaceCreatedListener(new SurfaceCreatedListener() {
            @Override
            public void onSurfaceCreated() {
                OneTouchLog.info(TAG, "OneTouch onSurfaceCreated");
                handler.sendEmptyMessage(MSG_BASE_VISUAL_HANDLER_SURFACE_CREATED);
            }
        });
    }

    /*
     * Get the SurfaceControl corresponding to the SurfaceView through the key "mBlastSurfaceControl" in the
     * SurfaceView.
     *
     * @param [in] surfaceView view
     *
     * @return SurfaceControl
     */
    @SuppressLint("BlockedPrivateApi")
    private SurfaceControl getBlastSurfaceControl(SurfaceView surfaceView) {
        try {
            OneTouchLog.info(TAG, "start get blast surfacecontrol");
            // Reads the private field by reflection. Any failure, such as a missing field, is
            // logged and becomes null, which makes setComposeBlendMode skip its work.
            Class<?> clazz = Class.forName("android.view.SurfaceView");
            Field field = clazz.getDeclaredField("mBlastSurfaceControl");
            field.setAccessible(true);
            return (SurfaceControl) field.get(surfaceView);
        } catch (Exception e) {
            OneTouchLog.error(TAG, "getBlastSurfaceControl: Exception: " + e);
            return null;
        }
    }

    /**
     * Capture screenshot
     *
     * @return Bitmap
     */
    private Bitmap captureScreenshot() {
        Bitmap bitmap = SurfaceControlEx.screenshot(new Rect(), windowManager.getDefaultDisplay().getWidth(),
                windowManager.getDefaultDisplay().getHeight(), windowManager.getDefaultDisplay().getRotation());
        if (bitmap != null) {
            // Copies the capture into a mutable ARGB_8888 bitmap and recycles the original, so the
            // view gets a modifiable bitmap and the capture's memory is freed at once.
            Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = copiedBitmap;
        } else {
            OneTouchLog.error(TAG, "bitmap is null");
            return null;
        }
        return bitmap;
    }

    // Empty touch detection timeout task
    private void onEmptyTouchTimeout(ScheduledExecutorService scheduledExecutorService) {
        // Runs on the scheduler thread 1500 ms after startEmptyTouchTimer. It ends the effect only
        // when the effect is still showing and needToExit is set; for example, showing true with
        // needToExit false does nothing. Clearing showing afterwards stops the other timers from
        // firing onVisualTimeOut a second time.
        OneTouchLog.info(TAG, "doing " + 1500 + " MS task, isShowing: " + showing + " , isNeedToExit: " + needToExit);
        if (showing) {
            if (needToExit) {
                listener.onVisualTimeOut();
                showing = false;
            }
        }
        // Each timer owns its own single-thread executor; shutting it down here lets that thread
        // exit once this one-shot task is done.
        scheduledExecutorService.shutdown();
    }

    // Maximum timeout detection task
    private void onMaxDurationTimeout(ScheduledExecutorService scheduledExecutorService) {
        // Unlike the other two timers, this one checks whether the effect view is still visible
        // instead of checking needToExit. It therefore ends a visible effect after the maximum
        // time even if no exit was requested.
        boolean isShown = effectView != null && effectView.isShown();
        OneTouchLog.info(TAG,
                "doing " + maxAnimationTimeout + " MS task, isShowing: " + showing + ", isEffectShown: " + isShown);
        if (showing) {
            if (isShown) {
                listener.onVisualTimeOut();
                showing = false;
            }
        }
        scheduledExecutorService.shutdown();
    }

    // Connection wait timeout detection task
    private void onWaitConnectingTimeout(ScheduledExecutorService scheduledExecutorService) {
        // Applies the same rule as the empty-touch task, but runs after minAnimationTimeout
        // instead of 1500 ms.
        OneTouchLog.info(TAG,
                "doing " + minAnimationTimeout + " MS task, isShowing: " + showing + " , isNeedToExit: " + needToExit);
        if (showing) {
            if (needToExit) {
                listener.onVisualTimeOut();
                showing = false;
            }
        }
        scheduledExecutorService.shutdown();
    }

    /**
     * Set the graphic blending mode after surface creation is completed
     */
    private void setComposeBlendMode() {
        try {
            // This needs the surface to exist, which is why it is only called from the
            // surface-created message.
            SurfaceControl surfaceControl = getBlastSurfaceControl(effectView);
            if (surfaceControl == null) {
                OneTouchLog.warn(TAG, "surfaceControl is null return");
                return;
            }
            @SuppressLint("SoonBlockedPrivateApi")
            Class<?> clazz = Class.forName("android.view.SurfaceControl$Transaction");
            Object object = clazz.newInstance();
            Method method = clazz.getDeclaredMethod("setClientComposeBlendMode", SurfaceControl.class, int.class);
            method.setAccessible(true);
            method.invoke(object, surfaceControl, 12);
            clazz.getMethod("apply").invoke(object);
            OneTouchLog.info(TAG, "set compose blend mode: 12");
        } catch (Exception e) {
            // Reflection errors reach the listener as onVisualError, whereas a null surface
            // control above returns without notifying anyone.
            OneTouchLog.error(TAG, "setClientComposeBlendMode: Exception: " + e);
            if (listener != null) {
                listener.onVisualError();
            }
        }
    }

    @Override
    public void onSoundPlayed() {
        OneTouchLog.info(TAG, "on sound played");
        // Only a sound played while not showing starts the identify animation, so repeated sound
        // callbacks cannot restart it; cancel(false) clears this guard.
        if (!showing) {
            startIdentifyAnimation();
            showing = true;
        }
    }

    /**
     * Actively cancel
     *
     * @param showing Whether it is displaying
     */
    public void cancel(boolean showing) {
        OneTouchLog.info(TAG, "cancel");
        if (effectView != null) {
            // Releasing the view does not stop pending timers. They still fire later and act on
            // whatever showing value is passed here.
            effectView.release();
        }
        this.showing = showing;
    }

    public boolean getNeedToExit() {
        return needToExit;
    }

    /**
     * Empty touch detection animation timeout
     *
     * @return Whether the Animation is running
     */
    public boolean isNoEmptyTouchRunning() {
        // Measured from construction: a call 900 ms after the constructor ran returns true, and a
        // call at 1600 ms returns false.
        final int MIN_EMPTY_TOUCH_TIME = 1500;
        boolean isNoEmptyTouchTimeRuning = false;
        long time = System.currentTimeMillis() - startTime;
        if (time < MIN_EMPTY_TOUCH_TIME) {
            isNoEmptyTouchTimeRuning = true;
        }
        OneTouchLog.info(TAG, "already running time: " + time + " ms, isNoEmptyTouchTimeRuning: "
                + isNoEmptyTouchTimeRuning);
        return isNoEmptyTouchTimeRuning;
    }

    public boolean isNoMinTimeRunning() {
        boolean isNoMinTimeRuning = false;
        long time = System.currentTimeMillis() - startTime;
        // Same check, made against minAnimationTimeout (2750 ms by default), so a call at 2000 ms
        // returns true.
        if (time < minAnimationTimeout) {
            isNoMinTimeRuning = true;
        }
        OneTouchLog.info(TAG, "already running time: " + time + " ms, isNoMinTimeRuning: " + isNoMinTimeRuning);
        return isNoMinTimeRuning;
    }

    public boolean getShowing() {
        return showing;
    }

    /**
     * Set the maximum waiting time
     *
     * @param timeout Maximum waiting time
     */
    protected void setMaxAnimationTimeout(int timeout) {
        OneTouchLog.info(TAG, "setMaxAnimationTimeOut " + timeout + " ms");
        // Only affects timers started afterwards, because startMaxTimeout reads the value when it
        // schedules the task.
        this.maxAnimationTimeout = timeout;
    }

    /**
     * Set the minimum waiting time
     *
     * @param timeout Minimum waiting time
     */
    protected void setMinAnimationTimeout(int timeout) {
        OneTouchLog.info(TAG, "setMinAnimationTimeOut " + timeout + " ms");
        minAnimationTimeout = timeout;
    }

    public void setNeedToExit(boolean needToExit) {
        this.needToExit = needToExit;
    }

    /**
     * Set up event listening
     *
     * @param listener Visual event respond listener
     */
    public void setListener(VisualEventListener listener) {
        OneTouchLog.info(TAG, "set visual EventListener");
        this.listener = listener;
    }

    /**
     * Start to detect empty blanks
     */
    protected void startEmptyTouchTimer() {
        OneTouchLog.info(TAG, "start empty touch for min duration: " + 1500 + " MS timeout machine");
        ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
        // The executor is passed into the task so the task can shut down its own executor after it
        // runs.
        scheduled.schedule(() -> onEmptyTouchTimeout(scheduled), 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Start the animation of recognition
     */
    protected void startIdentifyAnimation() {
        OneTouchLog.info(TAG, "start identif animation, isShowing: " + showing);
        if (effectView != null) {
            OneTouchLog.info(TAG, "start identif, start to show identif");
            // The identify animation and the haptic pattern start together; each is skipped when
            // its object is null.
            effectView.startIdentify();
        }
        if (vibrator != null) {
            OneTouchLog.info(TAG, "start identif, start to vibrator");
            // A JSON haptic description handed unchanged to playEffect. It holds one continuous
            // event of 879 ms whose curve points shape intensity and frequency over that time.
            String vibrationString = "{\n" +
                    "  \"Metadata\":{\n" +
                    "    \"Version\":1,\n" +
                    "    \"Created\":\"15 08 2025\",\n" +
                    "    \"Description\":\"Haptic editor design connect\"\n" +
                    "  },\n" +
                    "  \"Pattern\":[\n" +
                    "    {\n" +
                    "      \"Event\":{\n" +
                    "        \"Type\":\"continuous\",\n" +
                    "        \"RelativeTime\":0,\n" +
                    "        \"Duration\":879,\n" +
                    "        \"Parameters\":{\n" +
                    "          \"Intensity\":50,\n" +
                    "          \"Frequency\":10,\n" +
                    "          \"Curve\":[\n" +
                    "            {\"Time\":0,\"Intensity\":0,\"Frequency\":0},\n" +
                    "            {\"Time\":450,\"Intensity\":1,\"Frequency\":70},\n" +
                    "            {\"Time\":500,\"Intensity\":1,\"Frequency\":40},\n" +
                    "            {\"Time\":879,\"Intensity\":0,\"Frequency\":0}\n" +
                    "          ]\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}";
            vibrator.playEffect(vibrationString);
        }
    }

    /**
     * Timer for the start of Maximum timeout detection
     */
    protected void startMaxTimeout() {
       // A negative timeout means no max-duration timer; zero still schedules a check that runs
       // immediately.
       if (maxAnimationTimeout < 0) {
            OneTouchLog.info(TAG, "start time out for min duration - return due to time < 0");
            return;
        }
        OneTouchLog.info(TAG, "start mini " + maxAnimationTimeout + " MS timeout machine");
        ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
        scheduled.schedule(() -> onMaxDurationTimeout(scheduled), maxAnimationTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Start switching animations
     */
    protected void startTransAnimation() {
        OneTouchLog.info(TAG, "start trans animation");
        if (audioManager != null) {
            // For these trigger types the surface-created handler requested ring 0, so ring 1
            // plays here at the transition. Every other type already got ring 1 at surface
            // creation, so it is not repeated.
            if (type == TriggerType.BASE_TYPE ||
                    type == 1003 ||
                    type == 1002 ||
                    type == 1004) {
                audioManager.playRing(1);
            }
        }
        if (effectView != null) {
            effectView.startTrans();
        }
        if (vibrator != null) {
            // Transfer pattern: a continuous event lasting 1913 ms, followed at 1920 ms by a
            // single transient event, so the strong tap lands just after the continuous part ends.
            String vibrationString = "{\n" +
                    "  \"Metadata\":{\n" +
                    "    \"Version\":1,\n" +
                    "    \"Created\":\"15 08 2025\",\n" +
                    "    \"Description\":\"Haptic editor design transfer\"\n" +
                    "  },\n" +
                    "  \"Pattern\":[\n" +
                    "    {\n" +
                    "      \"Event\":{\n" +
                    "        \"Type\":\"continuous\",\n" +
                    "        \"RelativeTime\":0,\n" +
                    "        \"Duration\":1913,\n" +
                    "        \"Parameters\":{\n" +
                    "          \"Intensity\":55,\n" +
                    "          \"Frequency\":20,\n" +
                    "          \"Curve\":[\n" +
                    "            {\"Time\":0,\"Intensity\":0,\"Frequency\":0},\n" +
                    "            {\"Time\":1097,\"Intensity\":1,\"Frequency\":70},\n" +
                    "            {\"Time\":1176,\"Intensity\":1,\"Frequency\":60},\n" +
                    "            {\"Time\":1913,\"Intensity\":0,\"Frequency\":0}\n" +
                    "          ]\n" +
                    "        }\n" +
                    "      }\n" +
                    "    },\t\n" +
                    "    {\n" +
                    "      \"Event\":{\n" +
                    "        \"Type\":\"transient\",\n" +
                    "        \"RelativeTime\":1920,\n" +
                    "        \"Duration\":0,\n" +
                    "        \"Parameters\":{\"Intensity\":100,\"Frequency\":50}\n" +
                    "      }\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}";
            vibrator.playEffect(vibrationString);
        }
    }

    /**
     * Connection wait timeout detection timer start
     */
    protected void startWaitConnectingTimeout() {
        // A negative minimum disables only this timer; isNoMinTimeRunning still compares elapsed
        // time against the same value.
        if (minAnimationTimeout < 0) {
            OneTouchLog.info(TAG, "start wait connecting for min duration - return due to time < 0");
            return;
        }
        OneTouchLog.info(TAG, "start wait connecting for min duration: " + minAnimationTimeout + " MS timeout machine");
        ScheduledExecutorService startWaitConnectingTimeout = Executors.newSingleThreadScheduledExecutor();
        startWaitConnectingTimeout.schedule(() -> onWaitConnectingTimeout(startWaitConnectingTimeout),
                minAnimationTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * This Handler manager visual effect events.
     */
    private class BaseVisualHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_BASE_VISUAL_HANDLER_SURFACE_CREATED:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , surface created");
                    // The blend mode is applied before the ring is requested. When the ring
                    // reports that it played, onSoundPlayed starts the identify animation on this
                    // surface.
                    setComposeBlendMode();
                    if (audioManager != null) {
                        // BASE_TYPE, 1002, 1003 and 1004 get ring 0 here and ring 1 later in
                        // startTransAnimation; any other type gets ring 1 right away.
                        audioManager.playRing(type == TriggerType.BASE_TYPE ||
                                type == 1002 ||
                                type == 1003 ||
                                type == 1004 ? 0 : 1);
                    }
                    break;
                // Each remaining code is forwarded to its matching listener callback on the
                // handler's thread, and is skipped when no listener is set.
                case MSG_BASE_VISUAL_HANDLER_VISUAL_RISE_TO_TOP:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , visual rise to top");
                    if (listener != null) {
                        listener.onVisualRiseToTop();
                    }
                    break;
                case MSG_BASE_VISUAL_HANDLER_VISUAL_RISE_START:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , visual start to rise");
                    if (listener != null) {
                        listener.onVisualStartToRise();
                    }
                    break;
                case MSG_BASE_VISUAL_HANDLER_VISUAL_DROP_START:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , visual start to drop");
                    if (listener != null) {
                        listener.onVisualStartToDrop();
                    }
                    break;
                case MSG_BASE_VISUAL_HANDLER_VISUAL_DROP_FINISHED:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , visual drop finished");
                    if (listener != null) {
                        listener.onVisualDropFinished();
                    }
                    break;
                case MSG_BASE_VISUAL_HANDLER_VISUAL_DROP_TO_HALF:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , visual drop to half");
                    if (listener != null) {
                        listener.onVisualDropToHalf();
                    }
                    break;
                case MSG_BASE_VISUAL_HANDLER_VISUAL_RISE_TO_HALF:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  handleMessage: " + message.what + " , visual rise to half");
                    if (listener != null) {
                        listener.onVisualRiseToHalf();
                    }
                    break;
                default:
                    OneTouchLog.info(TAG,
                            "BaseVisualHandle  invalid msg");
                    break;
            }
        }
    }
}
