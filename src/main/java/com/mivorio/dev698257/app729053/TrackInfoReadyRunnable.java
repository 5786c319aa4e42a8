/*
 * Replaces the wait dialog on an Audio253558 with the track-info dialog, filling its track-info
 * fields from the given AudioItem and refreshing the playlist view first.
 */
package com.mivorio.dev698257.app729053;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio253558 audio;
    final AudioItem item;

	TrackInfoReadyRunnable(Audio253558 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(Audio253558.TRACK_INFO_WAIT_DIALOG);
        audio.hideRefreshAction();
        audio.loadShuffleMode();
        audio.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked so
        // values left from an earlier track are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio253558.TRACK_INFO_DIALOG);
	}
}
