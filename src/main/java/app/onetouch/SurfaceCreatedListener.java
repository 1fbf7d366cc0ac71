package app.onetouch;

/**
 * Told by the one-touch renderer once its GL surface is ready to draw.
 */
public interface SurfaceCreatedListener {
    void onSurfaceCreated();
}
