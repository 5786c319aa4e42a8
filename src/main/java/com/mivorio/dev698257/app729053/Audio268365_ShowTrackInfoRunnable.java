/*
 * Runnable that closes the get-info dialog and opens the track info dialog for one item, using
 * only the item's title and description and clearing the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev698257.app729053;

final class Audio268365_ShowTrackInfoRunnable
implements Runnable {
    final Audio268365 activity;
    final AudioItem item;

    Audio268365_ShowTrackInfoRunnable(Audio268365 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio268365.GET_INFO_DIALOG);
        this.activity.hideRefreshAction();
        this.activity.refreshList();
        this.activity.trackInfoTitle = this.item.title;
        // This path has no metadata, so the fields are cleared instead of keeping values from the
        // previously shown track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio268365.TRACK_INFO_DIALOG);
    }
}
