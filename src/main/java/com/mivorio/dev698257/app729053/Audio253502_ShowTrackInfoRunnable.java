/*
 * Closes the track-info wait dialog and opens the track-info dialog for one audio item. Only the
 * item's title and description fill the owner's fields, and artist, album, year and shoutcast are
 * set to empty strings. The playlist view is refreshed before the dialog opens.
 */
package com.mivorio.dev698257.app729053;

final class Audio253502_ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio253502 owner;
    
    Audio253502_ShowTrackInfoRunnable(Audio253502 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
    	owner.hideRefreshAction();
       	owner.getShuffleMode();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(SoundScreen.TRACK_INFO_DIALOG);
    }
}
