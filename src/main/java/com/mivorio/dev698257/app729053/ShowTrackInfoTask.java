/*
 * Runnable that shows the track-info dialog using only the item's own title and description. It
 * removes the wait dialog, blanks the artist, album, year and shoutcast fields, refreshes the
 * playlist view and marks track info as showing before opening the dialog.
 */
package com.mivorio.dev698257.app729053;

final class ShowTrackInfoTask implements Runnable {

    final Audio253549 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio253549 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void run() {
        audio.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
        audio.hideRefreshAction();
        audio.getShuffleMode();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";            
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(SoundScreen.TRACK_INFO_DIALOG);
    }
}
