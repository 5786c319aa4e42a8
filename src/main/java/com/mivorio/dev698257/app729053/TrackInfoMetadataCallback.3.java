package com.mivorio.dev698257.app729053;

/**
 * Fills the track info fields from loaded metadata and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio253558 audio;
    final AudioItem item;

	TrackInfoMetadataCallback(Audio253558 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata info) {
        audio.removeDialog(3);
        Audio253558.hideRefreshAction(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata clears artist, album and year, so values left over from an earlier track
        // do not show.
        if (null != info) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared; this path has no value of its own for the field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after all fields are assigned so the reset sees the new values.
        Audio253558.resetTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio253558.updateTrackInfoViews(audio);
        audio.showDialog(2);
	}
}
