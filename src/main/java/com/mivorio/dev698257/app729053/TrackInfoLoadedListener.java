/*
 * Fills the Audio253546 track-info fields from fetched metadata and then shows dialog 2. The title
 * and description always come from the item.
 */
package com.mivorio.dev698257.app729053;

final class TrackInfoLoadedListener implements MetadataCallback {
	final Audio253546 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio253546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		// dialog 3 is the loading dialog, dialog 2 shows the track info
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupList();
		audio.showingTrackInfo = true;
		audio.getShuffleMode();
		audio.showDialog(2);
	}
}
