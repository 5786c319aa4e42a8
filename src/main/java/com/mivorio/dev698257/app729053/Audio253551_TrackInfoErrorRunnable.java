/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253551_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio253551 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio253551_TrackInfoErrorRunnable(Audio253551 audio253551)
    {
        owner = audio253551;
    }
}
