/*
 * Keeps one process-wide SoundPool that loads two sound resources, and rebuilds it when the
 * preview flag changes. getInstance creates the manager, and its constructor builds the pool for
 * preview use or for a legacy stream type. The constructor then posts the loading to a Handler on
 * the calling thread. Each load completion increments loadedCount, and the last one opens
 * loadedCondition. getItemId maps a position to one of the resource ids.
 */
package app.util2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseIntArray;

import app.log.OneTouchLog;
import app.res3.ResourceIdsQuaternary;

public final class RingSoundManager {
    private static final String TAG = "OneTouch_RingManager";

    /**
     * itemIds points at this array. Its two entries set both the pool's maximum stream count and
     * how many completions open loadedCondition.
     */
    private static final int[] soundIds =  new int[] {
            ResourceIdsQuaternary.thirdId,
            ResourceIdsQuaternary.fourthId
    };
    private static volatile RingSoundManager instance = null;

    private Context context;

    private int streamType;

    private int[] itemIds = null;
    private SoundPool soundPool = null;
    private final ConditionVariable loadedCondition = new ConditionVariable();
    /**
     * Maps each resource id to the sample id that SoundPool.load returned for it.
     */
    private final SparseIntArray idToStream = new SparseIntArray();
    private int loadedCount = 0;
    private boolean preview = false;

    private RingSoundManager(Context appContext,  int streamType, boolean preview) {
        this.preview = preview;
        this.context = appContext;
        this.streamType = streamType;
        loadResources(preview);
    }

    private void loadSounds() {

        OneTouchLog.info(TAG, "doLoadSounds");
        // The count resets and the listener is set before any load call, so no completion is
        // missed.
        loadedCount = 0;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                ++loadedCount;
                // Completions are counted whatever their status, so a failed load still counts
                // toward opening the condition.
                if (loadedCount == itemIds.length) {
                    OneTouchLog.info(TAG, "loadFilesEnd fileCnt:" + loadedCount);
                    loadedCondition.open();
                } else {
                    OneTouchLog.info(TAG, "loadFiles fileCnt:" + loadedCount);
                }
            }
        });

        for (int i = 0; i < itemIds.length; i++) {
            OneTouchLog.info(TAG, "load "+ i + " sound ");
            int stream = soundPool.load(context, itemIds[i], 1);
            idToStream.put(itemIds[i], stream);
        }
    }


    public static RingSoundManager getInstance(Context appContext, int streamType, boolean preview) {
        OneTouchLog.info(TAG, "getInstance");
        // A new instance is built only when none exists or when preview differs. A call with a
        // different streamType or context but the same preview returns the existing pool. The old
        // pool is released before it is replaced.
        if (null == instance || instance.isPreview() != preview) {
            if (null != instance && null != instance.soundPool) {
                instance.soundPool.release();
            }
            instance = new RingSoundManager(appContext,  streamType, preview);
        }
        return instance;
    }

    private void initSoundPool(boolean preview) {
        OneTouchLog.info(TAG, "initSoundPool : preview = " + preview);
        if (preview) {
            int mode = 0;
            try {
                // If the setting is missing, mode stays 0 and ringtone usage is chosen.
                mode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
            } catch (Settings.SettingNotFoundException e) {
                OneTouchLog.error(TAG, "initSoundPool SettingNotFoundException");
            }

            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            if (mode == 2) {
                attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            }  else {
                attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
            }

            soundPool = new SoundPool.Builder().setAudioAttributes(attrBuilder.build())
                    .setMaxStreams(itemIds.length)
                    .build();
        } else {
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            // Outside preview, the caller's stream type is turned into audio attributes through
            // the legacy stream setting.
            attrBuilder.setLegacyStreamType(streamType);
            soundPool = new SoundPool.Builder().setMaxStreams(itemIds.length).setAudioAttributes(attrBuilder.build()).build();
        }
    }

    private boolean isPreview() {
        return preview;
    }

    private void loadResources(boolean preview) {
        OneTouchLog.info(TAG,"loadResources");
        itemIds = soundIds;
        initSoundPool(preview);
        postLoadSounds();
    }

    private void postLoadSounds() {
        // new Handler() binds to the calling thread's Looper, so that thread needs one, and
        // loading runs on it after the constructor returns.
        new Handler().post(new Runnable() {
            public void run() {
                loadSounds();
            }
        });
    }

    public int getItemId(int pos) {
        OneTouchLog.info(TAG, "getItemIds : position = " + pos);
        // Out-of-range positions, including negative ones, fall back to the first sound.
        if (pos >= 0 && pos < itemIds.length) {
            return itemIds[pos];
        }
        return itemIds[0];
    }
}
