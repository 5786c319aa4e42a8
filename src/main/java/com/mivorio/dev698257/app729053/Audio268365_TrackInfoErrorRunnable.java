/*
 * Runnable for a failed track-info lookup: it removes the get-info dialog and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio268365_TrackInfoErrorRunnable
implements Runnable {
    final Audio268365 activity;

    Audio268365_TrackInfoErrorRunnable(Audio268365 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio268365.GET_INFO_DIALOG);
        // The dialog is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
