package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253502$19 implements Runnable {

    final Audio253502 owner;
    
    Audio253502$19(Audio253502 audio)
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
