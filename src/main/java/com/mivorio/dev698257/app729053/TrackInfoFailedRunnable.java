/*
 * Closes the track-info wait dialog on the given Audio253558, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio253558 audio;

	TrackInfoFailedRunnable(Audio253558 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(Audio253558.TRACK_INFO_WAIT_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
