/*
 * Shows a full-screen overlay made from a screenshot when there is no preview stream, and ties it
 * to a ring, a vibration and a fixed 2750 ms window. The constructor captures the screen, adds a
 * OneTouchView showing the capture to the container and waits for its surface. Once the surface
 * exists, handler message 6001 sets a compose blend mode on the view's blast SurfaceControl
 * through reflection, then asks the audio manager to play a ring. The audio manager's
 * onSoundPlayed callback starts identification: a haptic pattern, the view's identify and transfer
 * animations, and the identifying flag. A scheduler thread fires 2750 ms after construction and
 * reports a timeout only if identification is still showing then.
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

import app.log.OneTouchLog;
import app.onetouch.OneTouchView;
import app.onetouch.SurfaceCreatedListener;

import app.callback.SoundPlayCallback;
import app.callback.VisualEventListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 无预览流场景视觉点亮管理类
 */
public class VisualWithoutPreviewManager implements SoundPlayCallback {
    private Context context;

    private ViewGroup container;

    private WindowManager windowManager;

    private OneTouchAudioManager controller;

    private HapticEffectPlayer hapticPlayer;

    private OneTouchView screenshotView;

    private VisualEventListener eventListener;

    /**
     * Set once the overlay is built; it stays 0 when the constructor returns early, so
     * isWithinTimeout is then false.
     */
    private long startTime = 0L;

    /**
     * Read from any thread through isShowing. It is cleared on the scheduler thread in
     * finishTimeoutTask and in cancel, both under this object's lock.
     */
    private volatile boolean identifying = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so 6001
     * is handled on that thread.
     */
    private Handler handler = new VisualHandler();

    public VisualWithoutPreviewManager(Context context, ViewGroup container, WindowManager windowManager,
        OneTouchAudioManager controller, HapticEffectPlayer hapticPlayer) {
        // An early return leaves every field null; startIdentification then returns at its null
        // check, and cancel does nothing.
        if (context == null || container == null || windowManager == null) {
            OneTouchLog.warn("VisualWithoutPreviewManager", "prams is null return");
            return;
        }
        OneTouchLog.info("VisualWithoutPreviewManager", "OneTouch visual manager create");
        this.context = context;
        this.container = container;
        this.windowManager = windowManager;
        this.controller = controller;
        // Registering here lets the audio manager call onSoundPlayed, which starts identification.
        this.controller.setCallback(this); // 绑定回调
        this.hapticPlayer = hapticPlayer;

        // 全屏截屏
        Bitmap bitmap = captureScreenshot();
        // When capture fails, no view is added and no timeout task is scheduled.
        if (bitmap == null) {
            OneTouchLog.warn("VisualWithoutPreviewManager", "screenshot bitmap is null return");
            return;
        }
        screenshotView = new OneTouchView(this.context);
        screenshotView.setScreenshot(bitmap);
        screenshotView.start();

        // 全屏视图始终位于顶部
        screenshotView.setZOrderOnTop(true);
        // 容器显示
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
            this.container.addView(screenshotView);
        }

        // 设置监听
        screenshotView.setSurfaceCreatedListener(new SurfaceCreatedListener() {
            @Override
            public void onSurfaceCreated() {
                OneTouchLog.info("VisualWithoutPreviewManager", "OneTouch onSurfaceCreated");
                // The blend mode needs the view's surface, so it is applied only after creation is
                // reported, and it runs on the handler's thread.
                handler.sendEmptyMessage(6001);
            }
        });

        startTime = System.currentTimeMillis();
        // 开启2750MS超时任务
        startTimeoutMachine();
    }

    // 反射获取SurfaceView的mBlastSurfaceControl
    @SuppressLint("BlockedPrivateApi")
    private SurfaceControl getBlastSurfaceControl(SurfaceView surfaceView) {
        // Reads the hidden SurfaceView field mBlastSurfaceControl. Any failure, such as a missing
        // field, is logged and gives null.
        try {
            OneTouchLog.info("VisualWithoutPreviewManager", "start get blast surfacecontrol");
            Class<?> surfaceViewClass = Class.forName("android.view.SurfaceView");
            Field field = surfaceViewClass.getDeclaredField("mBlastSurfaceControl");
            field.setAccessible(true);
            // 获取字段值
            Object fieldValue = field.get(surfaceView);
            return (SurfaceControl) fieldValue;
        } catch (Exception e) {
            OneTouchLog.error("VisualWithoutPreviewManager", "getBlastSurfaceControl: Exception: " + e);
        }
        return null;
    }

    // 使用 SurfaceControlEx 截取全屏
    private Bitmap captureScreenshot() {
        // 参数：截图区域、屏幕宽度、屏幕高度、屏幕旋转角度
        Bitmap bitmap = SurfaceControlEx.screenshot(new Rect(),
                windowManager.getDefaultDisplay().getWidth(),  // 获取屏幕宽度
                windowManager.getDefaultDisplay().getHeight(), // 获取屏幕高度
                windowManager.getDefaultDisplay().getRotation()
        );

        // The screenshot is taken with an empty Rect at the display's width, height and rotation.
        // The copy is a mutable ARGB_8888 bitmap, and the original is recycled so that only the
        // copy stays in memory.
        if (bitmap != null) {
            // 复制为可变位图（ARGB_8888）
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle(); // 释放原位图资源
            return mutableBitmap;
        }
        OneTouchLog.error("VisualWithoutPreviewManager", "bitmap is null");
        return null;
    }

    /**
     * Runs on the scheduler thread, so onVisualTimeOut is called off the handler thread. The lock
     * makes checking and clearing the flag one step with respect to cancel. If cancel ran first,
     * or identification never started, no timeout is reported.
     */
    private void finishTimeoutTask(ScheduledExecutorService executor) {
        OneTouchLog.info("VisualWithoutPreviewManager", "doing 2750 MS task, isShowing: " + identifying);
        synchronized (this) {
            if (identifying) {
                VisualEventListener listener = eventListener;
                if (listener != null) {
                    listener.onVisualTimeOut();
                }
                identifying = false;
            }
        }
        // Shutting down after the single task lets the scheduler's thread end.
        executor.shutdown();
    }

    /**
     * A null SurfaceControl returns quietly, but an exception from the reflective Transaction
     * calls is reported through onVisualError.
     */
    private void setComposeBlendMode() {
        try {
            SurfaceControl sc = getBlastSurfaceControl(screenshotView);
            if (sc == null) {
                OneTouchLog.warn("VisualWithoutPreviewManager", "surfaceControl is null return");
                return;
            }
            Class<?> transactionCls = Class.forName("android.view.SurfaceControl$Transaction");
            Object transaction = transactionCls.newInstance();
            // 获取 setClientComposeBlendMode 方法
            Method setBlendMode = transactionCls.getDeclaredMethod("setClientComposeBlendMode", SurfaceControl.class, int.class);
            setBlendMode.setAccessible(true);
            // 调用 setClientComposeBlendMode 方法
            setBlendMode.invoke(transaction, sc, 12);
            //apply
            Method apply = transactionCls.getMethod("apply");
            apply.invoke(transaction);
            OneTouchLog.info("VisualWithoutPreviewManager", "set compose blend mode: " + 12);
        } catch (Exception e) {
            OneTouchLog.error("VisualWithoutPreviewManager", "setClientComposeBlendMode: Exception: " + e);
            if (eventListener != null) {
                eventListener.onVisualError();
            }
        }
    }

    private void startTimeoutMachine() {
        OneTouchLog.info("VisualWithoutPreviewManager", "start mini 2750 MS timeout machine");
        // Each call creates its own single-thread scheduler, which finishTimeoutTask shuts down.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> {
            // 2750MS后执行结束逻辑
            finishTimeoutTask(executor);
        }, 2750L, TimeUnit.MILLISECONDS);
    }

    private void startTransAnimation() {
        OneTouchLog.info("VisualWithoutPreviewManager", "start trans animation");

        if (screenshotView != null) {
            screenshotView.startTrans();
        }

        // The listener hears about the rise straight away, because the transfer animation is
        // started early.
        if (eventListener != null) {
            eventListener.onVisualStartToRise();
        }
    }

    /**
     * Called by the audio manager through the callback registered in the constructor.
     */
    @Override
    public void onSoundPlayed() {
        OneTouchLog.info("VisualWithoutPreviewManager", "on sound played");

        // 开始识别动画
        startIdentification();
    }

    /**
     * Clearing the flag before releasing the view stops a pending timeout task from reporting a
     * timeout.
     */
    public void cancel() {
        OneTouchLog.info("VisualWithoutPreviewManager", "cancel");
        if (screenshotView != null) {
            synchronized (this) {
                identifying = false;
            }
            screenshotView.release();
        }
    }

    /**
     * Example: with startTime at 10000 ms, a call at 12000 ms gives 2000 < 2750, which is true; at
     * 12750 ms it is false.
     */
    public boolean isWithinTimeout() {
        return System.currentTimeMillis() - startTime < 2750L;
    }

    /**
     * 是否正在点亮动画
     *
     * @return 是否正在点亮动画中
     */
    public boolean isShowing() {
        return identifying;
    }

    public void setEventListener(VisualEventListener l) {
        OneTouchLog.info("VisualWithoutPreviewManager", "set visual EventListener");
        this.eventListener = l;
    }

    /**
     * 提前开启动画，直接开始传输动画
     */
    public void startIdentification() {
        // The guards make a repeated call a no-op while identification is already showing. The
        // steps run in order: vibration, identify animation, transfer animation, and only then the
        // flag.
        OneTouchLog.info("VisualWithoutPreviewManager", "start identif animation, isShowing: " + identifying);
        if (screenshotView == null || hapticPlayer == null) {
            return;
        }

        if (identifying) {
            return;
        }
        // The pattern is a continuous event from 0 to 1430 ms that follows a curve, plus a
        // transient event at 1544 ms.
        String data = "{\n" +
                "  \"Metadata\":{\n" +
                "    \"Version\":1,\n" +
                "    \"Created\":\"14 07 2025\",\n" +
                "    \"Description\":\"Haptic editor design\"\n" +
                "  },\n" +
                "  \"Pattern\":[\n" +
                "    {\n" +
                "      \"Event\":{\n" +
                "        \"Type\":\"continuous\",\n" +
                "        \"RelativeTime\":0,\n" +
                "        \"Duration\":1430,\n" +
                "        \"Parameters\":{\n" +
                "          \"Intensity\":55,\n" +
                "          \"Frequency\":20,\n" +
                "          \"Curve\":[\n" +
                "            {\"Time\":0,\"Intensity\":0,\"Frequency\":0},\n" +
                "            {\"Time\":1097,\"Intensity\":1,\"Frequency\":70},\n" +
                "            {\"Time\":1176,\"Intensity\":1,\"Frequency\":60},\n" +
                "            {\"Time\":1430,\"Intensity\":0,\"Frequency\":0}\n" +
                "          ]\n" +
                "        }\n" +
                "      }\n" +
                "    },\t\n" +
                "    {\n" +
                "      \"Event\":{\n" +
                "        \"Type\":\"transient\",\n" +
                "        \"RelativeTime\":1544,\n" +
                "        \"Duration\":0,\n" +
                "        \"Parameters\":{\"Intensity\":100,\"Frequency\":50}\n" +
                "      }\n" +
                "    }\n" +
                "  ]\n" +
                "}";
        // When haptic feedback is off in settings this plays nothing, but the animations below
        // still start.
        hapticPlayer.playEffect(data);
        // 1.收到播放完毕之后执行满屏点亮
        screenshotView.startIdentify();
        // 提前执行传输动画
        startTransAnimation();
        identifying = true;
    }

    /**
     * Handles only 6001; any other message is logged and ignored.
     */
    private class VisualHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            OneTouchLog.info("VisualWithoutPreviewManager", "VisHander  handleMessage: " + message.what);
            switch (message.what) {
                case 6001: {
                    // The blend mode is set before the ring is requested, and the ring is what
                    // leads to onSoundPlayed.
                    setComposeBlendMode();
                    if (controller != null) {
                        controller.playRing(1);
                    }
                    break;
                }
                default: {
                    OneTouchLog.info("VisualWithoutPreviewManager", "VisHander  invalid msg");
                    break;
                }
            }
        }
    }
}
