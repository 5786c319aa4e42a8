/*
 * Runnable for a failed track-info lookup: it removes the wait dialog and shows the
 * unable_to_get_track_info string as a long toast, with audio as the toast's Context.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio253549 audio;
    
    TrackInfoErrorTask(Audio253549 _audio) {
        audio = _audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
        Toast toast = Toast.makeText(
                audio, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG);
        toast.show();
    }
}
