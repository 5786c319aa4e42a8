package com.mivorio.dev698257.app729053;

import android.widget.Toast;

/**
 * Runnable that closes the wait dialog and reports the failure in a long toast.
 */
final class Audio253556_TrackInfoErrorRunnable implements Runnable {

	final Audio253556 owner;
	
	Audio253556_TrackInfoErrorRunnable(Audio253556 audio) {
		owner = audio;
	}

	@Override
	public final void run()	{
		// The wait dialog is removed first so it does not stay open behind the toast.
		owner.removeDialog(Audio253556.TASK_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
