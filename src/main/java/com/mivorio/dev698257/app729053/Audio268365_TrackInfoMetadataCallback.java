/*
 * Callback that fills the activity's track-info fields from loaded metadata together with the
 * item's title and description, sets showingTrackInfo, and opens the track info dialog in place of
 * the get-info dialog.
 */
package com.mivorio.dev698257.app729053;

final class Audio268365_TrackInfoMetadataCallback
implements MetadataCallback {
    final Audio268365 activity;
    final AudioItem item;

    Audio268365_TrackInfoMetadataCallback(Audio268365 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio268365.GET_INFO_DIALOG);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // When the metadata is null, artist, album and year fall back to empty strings, so the
        // dialog shows only the title and the description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        this.activity.refreshList();
        this.activity.showDialog(Audio268365.TRACK_INFO_DIALOG);
    }
}
