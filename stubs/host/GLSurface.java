package host;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPU surface of GLSurfaceView, which never gets one under Robolectric (named in
 * robolectric.properties). Once the view is attached and shown with a size (at its pre-draw, where a SurfaceView
 * makes its surface), its GL thread calls the renderer's onSurfaceCreated, then onSurfaceChanged with the view's
 * size, and draws a first frame while the UI thread waits for it, as on a phone. After that it draws a frame for
 * each requestRender (one after another, a display refresh apart, in RENDERMODE_CONTINUOUSLY) and runs the queued
 * events. The GL calls draw nothing here. The thread ends when the view leaves its window, or when a new process
 * starts (end).
 */
@Implements(GLSurfaceView.class)
public class GLSurface extends ShadowSurfaceView {
    private static final List<GLSurface> LIVE = new ArrayList<>();

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final List<Runnable> events = new ArrayList<>();
    private int mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width;
    private int height;
    private boolean created;
    private boolean sized;
    private boolean requested;
    private boolean drawn;
    private boolean paused;
    private boolean exited;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        view.getViewTreeObserver().addOnPreDrawListener(() -> {
            surface();
            return true;
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                exit();
            }
        });
        synchronized (LIVE) {
            LIVE.add(this);
        }
        // Not in the app's thread group: the host does not wait for a frame drawn after another (Host.run).
        Thread thread = new Thread(Thread.currentThread().getThreadGroup().getParent(), this::loop, "GLThread " + LIVE.size());
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void setRenderMode(int renderMode) {
        mode = renderMode;
        notifyAll();
    }

    @Implementation
    protected synchronized int getRenderMode() {
        return mode;
    }

    @Implementation
    protected synchronized void requestRender() {
        requested = true;
        notifyAll();
    }

    @Implementation
    protected synchronized void queueEvent(Runnable event) {
        if (event == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        events.add(event);
        notifyAll();
    }

    /** The EGL context goes while paused; after onResume the renderer gets onSurfaceCreated again. */
    @Implementation
    protected synchronized void onPause() {
        paused = true;
        created = false;
    }

    @Implementation
    protected synchronized void onResume() {
        paused = false;
        sized = true;
        requested = true;
        notifyAll();
    }

    /** The GL threads of an earlier process end, as that process did. */
    public static void end() {
        synchronized (LIVE) {
            LIVE.forEach(GLSurface::exit);
            LIVE.clear();
        }
    }

    private synchronized void exit() {
        exited = true;
        notifyAll();
    }

    /** At the view's pre-draw: the surface takes the view's size while it is shown, none else. */
    private void surface() {
        int w = view.isShown() ? view.getWidth() : 0;
        int h = view.isShown() ? view.getHeight() : 0;
        synchronized (this) {
            if (w == width && h == height) {
                return;
            }
            width = w;
            height = h;
            sized = true;
            requested = true;
            drawn = false;
            notifyAll();
            while (!exited && !paused && width > 0 && height > 0 && !drawn) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void loop() {
        try {
            while (true) {
                Runnable event = null;
                boolean create;
                boolean size;
                int w;
                int h;
                synchronized (this) {
                    while (!exited && events.isEmpty() && (paused || width <= 0 || height <= 0
                            || !requested && mode == GLSurfaceView.RENDERMODE_WHEN_DIRTY)) {
                        wait();
                    }
                    if (exited) {
                        return;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    }
                    create = event == null && !created;
                    size = event == null && sized;
                    created |= create;
                    sized &= !size;
                    requested &= event != null;
                    w = width;
                    h = height;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (create) {
                    renderer.onSurfaceCreated(null, null);
                }
                if (size) {
                    renderer.onSurfaceChanged(null, w, h);
                }
                renderer.onDrawFrame(null);
                synchronized (this) {
                    drawn = true;
                    notifyAll();
                    if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                        wait(16); // the display's next refresh
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exit();
        }
    }
}
