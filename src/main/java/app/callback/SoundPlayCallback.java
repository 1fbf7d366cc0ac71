package app.callback;

/**
 * Told by OneTouchAudioManager once a ring has played.
 */
public interface SoundPlayCallback {
    void onSoundPlayed();
}
