/*
 * Runnable that removes the owner's track info wait dialog and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253500_TrackInfoErrorRunnable implements Runnable {

    final Audio253500 owner;
    
    Audio253500_TrackInfoErrorRunnable(Audio253500 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio253500.TRACK_INFO_WAIT_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
