/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio253546 audio;
	
	TrackInfoErrorRunnable(Audio253546 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
