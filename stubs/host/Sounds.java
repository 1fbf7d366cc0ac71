package host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the sound pool's loading (named in robolectric.properties): Robolectric's pool never finishes a
 * load. Here a sound loaded from a resource is read, and the load-complete listener hears of it on the looper of
 * the thread that set it (the main one if that thread has none), with status 0, or 1 where it can't be read.
 * Playing is Robolectric's (recorded, silent).
 */
@Implements(SoundPool.class)
public class Sounds extends ShadowSoundPool {
    @RealObject
    private SoundPool pool;
    private SoundPool.OnLoadCompleteListener loaded;
    private Handler handler;

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        loaded = listener;
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        int status;
        try (InputStream in = context.getResources().openRawResource(resId)) {
            status = in.read() < 0 ? 1 : 0;
        } catch (IOException e) {
            status = 1;
        }
        SoundPool.OnLoadCompleteListener listener = loaded;
        int result = status;
        if (listener != null) {
            handler.post(() -> listener.onLoadComplete(pool, id, result));
        }
        return id;
    }
}
