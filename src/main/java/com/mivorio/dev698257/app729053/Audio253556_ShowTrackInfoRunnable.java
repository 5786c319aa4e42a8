/*
 * Runs on the owner activity to close the wait dialog and show the track info dialog for an item
 * using only its title and description.
 */
package com.mivorio.dev698257.app729053;

final class Audio253556_ShowTrackInfoRunnable implements Runnable {

	final Audio253556 owner;
	final AudioItem item;
	
	Audio253556_ShowTrackInfoRunnable(Audio253556 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio253556.TASK_DIALOG_ID);
		owner.hideRefreshAction();
		owner.getSavedShuffleMode();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so values from a previous track are not
		// shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio253556.TRACK_INFO_DIALOG_ID);
	}
	
}
