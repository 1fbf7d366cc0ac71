package thumbnail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import app.elnedor.utils.ElneDorLog;

/**
 * Plays a frame animation on an image view: each frame is shown for its duration, then the next, and
 * after the last one it starts over, until stopped.
 */
public class FrameAnimator {
    private static final String TAG = "FrameAnimator";

    private final HwImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int[] frames = new int[0];
    private int[] durations = new int[0];
    private int frame;
    private boolean running;
    private String name;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!running || frames.length == 0) {
                return;
            }
            imageView.setImageResource(frames[frame]);
            long duration = durations[frame];
            frame = (frame + 1) % frames.length;
            handler.postDelayed(this, duration);
        }
    };

    public FrameAnimator(Context context, HwImageView imageView) {
        this.imageView = imageView;
    }

    /** The frames and how long each is shown (parallel arrays); index only names the set in the log. */
    public void configure(int[] frames, int[] durations, int index) {
        this.frames = frames;
        this.durations = durations;
        this.frame = 0;
        ElneDorLog.detailLog(TAG, "configure set ", index, ", frames ", frames.length);
        if (frames.length > 0) {
            imageView.setImageResource(frames[0]);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void start() {
        if (running) {
            return;
        }
        ElneDorLog.detailLog(TAG, "start ", name);
        running = true;
        frame = 0;
        handler.post(next);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(next);
    }

    public boolean isRunning() {
        return running;
    }

    public void release() {
        stop();
        imageView.setImageDrawable(null);
    }

    @Override
    public String toString() {
        return "FrameAnimator{" + name + ", running=" + running + "}";
    }
}
