package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253556_TrackInfoErrorRunnable implements Runnable {

	final Audio253556 owner;
	
	Audio253556_TrackInfoErrorRunnable(Audio253556 audio) {
		super();
		owner = audio;
	}

	@Override
	public final void run()	{
		// Dialog 3 is removed first so it does not stay open behind the toast. The duration 1 is
		// Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	
}
