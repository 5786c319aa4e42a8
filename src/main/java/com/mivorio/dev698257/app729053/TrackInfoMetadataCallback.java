/*
 * Callback that fills the track-info fields on audio and opens the track-info dialog. The title
 * and description come from the item, artist, album and year come from the loaded TrackInfo, and
 * shoutcast is always blank.
 */
package com.mivorio.dev698257.app729053;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Audio253549 audio;
    final AudioItem item;
    
    TrackInfoMetadataCallback(Audio253549 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        audio.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with the three metadata fields blank.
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
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.getShuffleMode();
        audio.showDialog(SoundScreen.TRACK_INFO_DIALOG);
    }
    
}
