/*
 * Requests music-stream audio focus from the system AudioManager with this object as listener,
 * then maps focus changes to a FocusCallback: each loss calls onFocusLost, a plain gain calls
 * onFocusGained, and other codes are ignored.
 */
package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusCallback listener;

    public AudioFocusHelper(Context context, FocusCallback focusCallback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = focusCallback;
    }

    /**
     * durationHint goes straight to requestAudioFocus, for example AudioManager.AUDIOFOCUS_GAIN or
     * AUDIOFOCUS_GAIN_TRANSIENT.
     */
    public final boolean requestFocus(int durationHint) {
        // Returns true only when the request is granted.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // A null listener turns every focus change into a no-op.
        if (this.listener != null) {
            switch (focusChange) {
                // The flag is true only for a loss that allows ducking; transient and permanent
                // losses both pass false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    this.listener.onFocusLost(true);
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    this.listener.onFocusLost(false);
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    this.listener.onFocusLost(false);
                    return;
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
                    return;
                default:
                    return;
            }
        }
    }
}
