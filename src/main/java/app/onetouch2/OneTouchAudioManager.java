/*
 * Plays a short ring on the music stream and restores the audio state afterwards. playRing reads
 * the current music volume, ringer mode and maximum volume, takes transient audio focus, and runs
 * SoundLoadTask. In that task, onPreExecute builds a one-stream SoundPool, doInBackground loads
 * the ring chosen by soundType, and the load-complete listener plays it and reports through the
 * SoundPlayCallback. stopRing undoes all of this: it cancels pending volume steps and the task,
 * releases the pool, abandons focus, and restores the saved volume or ringer mode. setCallback
 * must be called before the sound plays for the callback to fire.
 */
package app.onetouch2;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.callback.SoundPlayCallback;
import app.log.OneTouchLog;
import app.util2.RingSoundManager;

/**
 * OneTouch audio manager
 *
 */
public class OneTouchAudioManager {
    private static final String TAG = "OneTouchAudioManager";

    private static final int HANDLE_MSG_INCREASE_VOLUME = 20;

    private static final int INCREASE_DELAY_TIME = 800;

    private Handler volumeHandler;

    private AudioManager audioManager;

    private SoundPlayCallback callback;

    private SoundPool soundPool = null;

    private AudioFocusRequest focusRequest;

    /**
     * Starts out silent; playRing overwrites it with the device's ringer mode, and both
     * onPreExecute and resetRingVolume branch on that value.
     */
    private int ringerMode = AudioManager.RINGER_MODE_SILENT;

    private int maxRingVolume = 0;

    private int currentRingVolume = 0;

    /**
     * The step-up level; playRing does not reset it, so a later ring continues from the step
     * already reached.
     */
    private int increaseStep = 0;

    private AsyncTask<Void, Void, Void> loadTask = null;

    private RingSoundManager soundLoader;

    private Activity activity;

    private int soundType = 0;

    /**
     * Constructor method for audio manager
     *
     * @param activity Activity
     */
    public OneTouchAudioManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Read the current ringtone volume info
     */
    private void readCurrentVolume() {
        OneTouchLog.info(TAG, "getCurrentMusicVolume()...");
        if (audioManager != null) {
            currentRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            ringerMode = audioManager.getRingerMode();
            OneTouchLog.info(TAG, "getCurrentMusicVolume()... currentRingVolume="
                    + currentRingVolume + " ,currentRingerMode=" + ringerMode);
        }
    }

    /**
     * Get the maximum volume of ringtone
     */
    private void readMaxRingVolume() {
        OneTouchLog.info(TAG, "getMaxRingVolume()...");
        if (audioManager != null) {
            maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            OneTouchLog.info(TAG, "maxRingVolume = " + maxRingVolume);
        }
    }

    /**
     * Increase Volume
     *
     * @param delayMills Length of delay
     */
    private void increaseVolume(Long delayMills) {
        // Raises the stream one level per message, with messages 800 ms apart, until the step
        // reaches the maximum. With a maximum of 15, the 14 steps after the first take about 11.2
        // seconds. A maximum of 0 does nothing.
        if (maxRingVolume > 0 && increaseStep < maxRingVolume) {
            increaseStep++;
            setRingVolume(increaseStep);
            if (volumeHandler != null) {
                volumeHandler.sendEmptyMessageDelayed(HANDLE_MSG_INCREASE_VOLUME, delayMills);
            }
        }
    }

    /**
     * Reset ringtone volume
     */
    private void resetRingVolume() {
        OneTouchLog.info(TAG, "resetRingVolume, currentRingerMode = " + ringerMode);
        // A normal ringer mode means only the volume was touched; in any other mode the saved
        // ringer mode is written back instead.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Restore ringtone volume
            setRingVolume(currentRingVolume);
        } else {
            // Restore ringtone mode
            if (audioManager != null) {
                audioManager.setRingerMode(ringerMode);
            }
        }
    }

    /**
     * Set ringtone volume
     *
     * @param volume Ringtone volume
     */
    private void setRingVolume(int volume) {
        if (audioManager != null) {
            // Flag 0 changes the level without showing the volume UI or playing a feedback sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * Stop Ringtone Playback
     */
    public void stopRing() {
        OneTouchLog.info(TAG, "finishRing");
        if (volumeHandler != null) {
            volumeHandler.removeMessages(HANDLE_MSG_INCREASE_VOLUME);
        }
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) may interrupt the background load; the task reference is dropped in
            // either case.
            loadTask.cancel(true);
        }
        loadTask = null;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (audioManager != null && focusRequest != null) {
            // Focus is abandoned before the volume or ringer mode is restored.
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        resetRingVolume();
    }

    /**
     * Play Ringtone
     *
     * @param type Ringtone type
     */
    public void playRing(int type) {
        OneTouchLog.info(TAG, "play ring, type = " + type);
        // A new handler is created on each call, so volume steps run on the looper of the thread
        // that calls playRing.
        this.volumeHandler = new VolumeIncreaseHandler();
        this.soundType = type;
        // Configure ringtone information
        if (activity.getSystemService(Context.AUDIO_SERVICE) instanceof AudioManager) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        // The loader is set up for the music stream; doInBackground asks it for the resource that
        // matches soundType.
        soundLoader = RingSoundManager.getInstance(activity, AudioManager.STREAM_MUSIC, false);
        // Read volume
        readCurrentVolume();
        readMaxRingVolume();
        // Request audio focus
        AudioManager.OnAudioFocusChangeListener changeListener = new AudioManager.OnAudioFocusChangeListener() {
            /**
             * onAudioFocusChange
             *
             * @param focusChange The type of audio focus gain/loss
             */
            @Override
            public void onAudioFocusChange(int focusChange) {
                OneTouchLog.info(TAG, "onAudioFocusChange:" + focusChange);
            }
        };
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        // Abandons focus held from an earlier playRing before requesting new focus, so repeated
        // calls do not stack focus requests.
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        // Transient focus that accepts a delayed grant; the change listener only logs. The result
        // of requestAudioFocus is not checked, so loading starts whether or not focus is granted.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(changeListener)
                .build();
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusRequest);
        }
        // Load ringtone
        loadTask = new SoundLoadTask();
        loadTask.execute();
    }

    /**
     * Set sound play callback
     *
     * @param callback Sound Play Callback
     */
    public void setCallback(SoundPlayCallback callback) {
        this.callback = callback;
    }

    /**
     * Increase ringtone volume step by step
     */
    private class VolumeIncreaseHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (message.what == HANDLE_MSG_INCREASE_VOLUME) {
                OneTouchLog.info(TAG, "HANDLE_MSG_INCREASE_VOLUME");
                increaseVolume((long) INCREASE_DELAY_TIME);
            }
        }
    }

    /**
     * Ringtone Load Task
     */
    class SoundLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * doInBackground
         *
         * @param params Parameters
         * @return Void
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Reads the pool once into a local. onPreExecute builds it before this runs, but
            // builds no new pool when the ringer mode is not normal.
            SoundPool pool = soundPool;
            if (pool != null) {
                OneTouchLog.info(TAG, "doInBackground");
                // Loads with priority 0; the sample plays from the load-complete listener, not
                // here.
                pool.load(activity, soundLoader.getItemId(soundType), 0);
            }
            return null;
        }

        /**
         * Run on the UI thread before backgrounding
         */
        @Override
        protected void onPreExecute() {
            // In silent or vibrate mode the sound is skipped but the callback still fires, so the
            // visual flow carries on without audio.
            if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                OneTouchLog.warn(TAG, "Ringer mode is not normal, can not play sound");
                if (callback != null) {
                    callback.onSoundPlayed();
                }
                return;
            }

            // Flag 64 bypasses the interruption policy
            AudioAttributes savSoundAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(64)
                    .build();
            if (soundPool != null) {
                // Releases the pool from an earlier load before replacing it; allowing at most one
                // stream keeps rings from overlapping.
                soundPool.release();
            }
            soundPool = new SoundPool.Builder().setAudioAttributes(savSoundAttrs).setMaxStreams(1).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                /**
                 * @param loadedPool Sound pool that loaded the sample
                 * @param sampleId Sampling ID
                 * @param status State
                 */
                @Override
                public void onLoadComplete(SoundPool loadedPool, int sampleId, int status) {
                    OneTouchLog.info(TAG, "onLoadComplete, sampleId = " + sampleId + ", status = " + status);
                    // Status 0 means the load succeeded; for any other status nothing plays and
                    // the callback is not called.
                    if (status == 0 && loadedPool != null) {
                        // Apply the current volume
                        setRingVolume(currentRingVolume);
                        OneTouchLog.info(TAG, "Play sound");
                        // Plays at full left and right volume, priority 1, loop 0 (play once) and
                        // normal rate 1.
                        loadedPool.play(sampleId, 1, 1, 1, 0, 1);
                        if (callback != null) {
                            callback.onSoundPlayed();
                        }
                    }
                }
            });
        }
    }
}
