/*
 * Receives loaded metadata, closes the wait dialog and fills the owner's track info fields from
 * the item and the metadata before showing the track info dialog.
 */
package com.mivorio.dev698257.app729053;

final class Audio253556_TrackInfoMetadataCallback implements MetadataCallback {

	final Audio253556 owner;
	final AudioItem item;
	
	Audio253556_TrackInfoMetadataCallback(Audio253556 context, AudioItem audioItem) {
		owner = context;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackinfo) {
		owner.removeDialog(Audio253556.TASK_DIALOG_ID);
		owner.hideRefreshAction();
		owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left empty and only
		// the item's title and description shown.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.getSavedShuffleMode();
		owner.showDialog(Audio253556.TRACK_INFO_DIALOG_ID);
	}
	
}
