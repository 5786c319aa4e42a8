/*
 * Switches the Audio253546 screen from dialog 3 to the track-info dialog for an item without
 * fetched metadata. Only the title and description are filled; the other info fields are blanked.
 */
package com.mivorio.dev698257.app729053;

final class ShowTrackRunnable implements Runnable {
	final Audio253546 audio;
	final AudioItem item;
	
	ShowTrackRunnable(Audio253546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3 is the loading dialog, dialog 2 shows the track info
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.getShuffleMode();
		audio.trackInfoTitle = item.title;
		// Clearing these fields keeps values from a previously shown track out of the dialog.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
