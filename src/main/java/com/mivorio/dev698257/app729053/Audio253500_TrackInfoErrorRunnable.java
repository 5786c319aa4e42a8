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
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
