package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusCallback listener;

    public AudioFocusHelper(Context context, FocusCallback focusCallback) {
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.listener = focusCallback;
    }

    public final boolean requestFocus(int streamType) {
        // Uses STREAM_MUSIC (3). The value passed in becomes the focus duration hint. Returns true
        // only when the request is granted (1).
        return 1 == this.audioManager.requestAudioFocus(this, 3, streamType);
    }

    @Override
    public final void onAudioFocusChange(int i) {
        if (this.listener != null) {
            switch (i) {
                // Transient loss where the app may duck. The true argument tells the listener it
                // may lower volume.
                case -3:
                    this.listener.onFocusLost(true);
                    return;
                // Transient and permanent loss both report false, because playback cannot continue
                // at a lowered volume.
                case -2:
                    this.listener.onFocusLost(false);
                    return;
                case -1:
                    this.listener.onFocusLost(false);
                    return;
                case 1:
                    this.listener.onFocusGained();
                    return;
                default:
                    return;
            }
        }
    }
}
