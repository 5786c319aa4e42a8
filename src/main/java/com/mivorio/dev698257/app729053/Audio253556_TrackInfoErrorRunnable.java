package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253556_TrackInfoErrorRunnable implements Runnable {

	final Audio253556 this$0;
	
	Audio253556_TrackInfoErrorRunnable(Audio253556 aaudio) {
		super();
		this$0 = aaudio;
	}

	@Override
	public final void run()	{
		// Dialog 3 is removed first so it does not stay open behind the toast. The duration 1 is
		// Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
}
