/*
 * Shows a translucent OpenGL ES 3 surface above the window and drives its renderer from a separate
 * pacing thread. The renderer is built at construction, attached in start and redrawn only when
 * that thread calls requestRender. release stops the loop, frees the renderer on the GL thread and
 * hides the view. The remaining public methods pass settings and animation triggers straight to
 * the renderer.
 */
package app.onetouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

public class OneTouchView extends GLSurfaceView {

    private Context context;

    private OneTouchRenderer renderer;
    private Thread renderThread;
    protected int frameRate = 60;

    private volatile boolean running = false;
    private boolean rendererAttached = false;
    /**
     * Computed once at field initialization: 1000 / 60 gives 16 by integer division, so later
     * changes to frameRate leave it unchanged.
     */
    private long frameIntervalMs = 1000 / frameRate;

    public OneTouchView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setEGLContextClientVersion(3);
        // Eight bits for each color and alpha channel, with no depth or stencil buffer; the alpha
        // channel, translucent format and top Z order let transparent pixels show what lies
        // beneath.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

        // Created here but attached only in start.
        renderer = new OneTouchRenderer(this.context);
    }

    private void startRenderThread() {
        // A new pacing thread is created only when none exists or the previous one has finished.
        if (renderThread == null || !renderThread.isAlive()) {
            running = true;

            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        long startTime = System.currentTimeMillis();
                        requestRender();
                        long endTime = System.currentTimeMillis();
                        long drawingTime = endTime - startTime;
                        // requestRender only marks the surface dirty, so drawingTime is usually
                        // near zero and the sleep close to 16 ms; if it took longer, the next
                        // request follows at once.
                        long nextFrameTime = frameIntervalMs - drawingTime;
                        if (nextFrameTime > 0) {
                            try {
                                Thread.sleep(nextFrameTime);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged, and the loop continues until
                                // running is cleared.
                                Log.e("OneTouch", "Thread was interrupted = ", e);
                            }
                        }
                    }
                }
            });

            renderThread.start();
        }
    }

    public void release() {
        Log.i("OneTouch", "OneTouch cancel, relese resources");
        // Clearing the flag ends the pacing loop after its current sleep; renderer.release is
        // queued so it runs on the GL thread that owns the context.
        running = false;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
        onPause();
        setVisibility(View.GONE);
    }

    public void start() {
        Log.i("OneTouch", "OneTouch init");
        // GLSurfaceView accepts setRenderer only once per view, so this flag lets start be called
        // again without attaching it twice.
        if (!rendererAttached) {
            setRenderer(renderer);
            rendererAttached = true;
        }
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (running) {
            return;
        }
        setVisibility(View.VISIBLE);
        startRenderThread();
    }

    public void startIdentify() {
        Log.i("OneTouch", "OneTouch startIdentif");
        renderer.startBoom();
    }

    public void startTrans() {
        Log.i("OneTouch", "OneTouch startTrans");
        renderer.startTrans();
    }

    public void setHighPerformanceShaderEnabled(boolean enabled) {
        renderer.setAlternateShader(enabled);
    }

    public void setProportion(float p) {
        Log.i("OneTouch", "OneTouch setProportion");
        renderer.setTopAlpha(p);
    }

    public void setScreenshot(Bitmap bitmap) {
        renderer.setScreenshot(bitmap);
    }

    public void setSurfaceCreatedListener(SurfaceCreatedListener listener) {
        renderer.setListener(listener);
    }

    public void setTransTime(float transTime) {
        renderer.setTransProgress(transTime);
    }
}
