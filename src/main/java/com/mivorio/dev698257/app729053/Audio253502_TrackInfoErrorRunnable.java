/*
 * Closes the track-info wait dialog and shows a long toast saying the track info could not be
 * fetched, using the owner as the toast's context.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253502_TrackInfoErrorRunnable implements Runnable {

    final Audio253502 owner;
    
    Audio253502_TrackInfoErrorRunnable(Audio253502 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
